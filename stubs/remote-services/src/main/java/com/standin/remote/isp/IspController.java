// Stand-in for the two public look-ups of 003_fenvitor's ISPInfo: the caller's public address
// (like checkip.amazonaws.com) and the operator record of an address (like ip-api.com/json/{ip}).
package com.standin.remote.isp;

import com.standin.remote.StubProperties;
import com.fasterxml.jackson.databind.ObjectMapper;

import jakarta.annotation.Resource;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.net.InetAddress;
import java.util.LinkedHashMap;
import java.util.Map;

import org.springframework.http.MediaType;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RestController;

@RestController
public class IspController {

    private final ObjectMapper mapper = new ObjectMapper();

    @Resource
    private StubProperties properties;

    // Both answers are written straight to the response: Java's URL connection sends an Accept
    // header that content negotiation refuses.

    /** The caller's address as seen by this server, one line of text. */
    @GetMapping("/isp/ip")
    public void ip(HttpServletRequest request, HttpServletResponse response) throws IOException {
        response.setContentType(MediaType.TEXT_PLAIN_VALUE);
        // The public address service reports the address the caller has on the internet, while
        // this stub answers with the remote address of the connection itself, which for a local
        // caller is a loopback or private address.
        response.getWriter().write(request.getRemoteAddr() + "\n");
    }

    /** Operator record of the address: the first configured range holding it, else status fail. */
    @GetMapping("/isp/json/{ip:.+}")
    public void lookup(@PathVariable("ip") String ip, HttpServletResponse response) throws IOException {
        response.setContentType(MediaType.APPLICATION_JSON_VALUE);
        response.setCharacterEncoding("UTF-8");
        mapper.writeValue(response.getWriter(), record(ip));
    }

    Map<String, Object> record(String ip) {
        Map<String, Object> record = new LinkedHashMap<>();
        InetAddress address;
        try {
            address = InetAddress.getByName(ip.trim());
        } catch (Exception e) {
            record.put("status", "fail");
            record.put("message", "invalid query");
            record.put("query", ip);
            return record;
        }
        // The public operator look-up answers for any public address from its own data and fails
        // only for private, reserved or invalid queries, but this stub knows only the configured
        // ranges and fails for every other address.
        for (StubProperties.Range range : properties.getIsp().getRanges()) {
            if (contains(range.getCidr(), address)) {
                // A success here carries only isp, org and as beside status and query, whereas the
                // public look-up also sends country, region, city, coordinates and time zone
                // fields.
                record.put("status", "success");
                record.put("query", address.getHostAddress());
                record.put("isp", range.getIsp());
                record.put("org", range.getOrg());
                record.put("as", range.getAs());
                return record;
            }
        }
        record.put("status", "fail");
        record.put("message", "no operator known for this address");
        record.put("query", address.getHostAddress());
        return record;
    }

    static boolean contains(String cidr, InetAddress address) {
        try {
            String[] parts = cidr.split("/");
            byte[] net = InetAddress.getByName(parts[0]).getAddress();
            byte[] addr = address.getAddress();
            if (net.length != addr.length) {
                return false;
            }
            int bits = parts.length > 1 ? Integer.parseInt(parts[1]) : net.length * 8;
            for (int i = 0; i < net.length && bits > 0; i++, bits -= 8) {
                int mask = bits >= 8 ? 0xFF : (0xFF << (8 - bits)) & 0xFF;
                if ((net[i] & mask) != (addr[i] & mask)) {
                    return false;
                }
            }
            return true;
        } catch (Exception e) {
            return false;
        }
    }
}
