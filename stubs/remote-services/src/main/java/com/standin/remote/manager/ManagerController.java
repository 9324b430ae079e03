// Stand-in for the farm manager that 003_fenvitor's ManagerApi calls; this server plays the farm's
// only transporter.
package com.standin.remote.manager;

import com.standin.remote.web.Replies;
import com.standin.remote.web.StubContext;

import jakarta.annotation.Resource;
import jakarta.servlet.http.HttpServletRequest;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
public class ManagerController {

    /** Business class of the file transporters. */
    static final int TRANSPORT_BUSINESS_CLASS = 2;

    @Resource
    private StubContext context;

    /** The caller reached the farm with a valid token, so the farm network is connected. */
    @GetMapping("/manager/user/network/connect")
    public ResponseEntity<Map<String, Object>> networkConnect(HttpServletRequest request) {
        if (!context.jwtValid(request)) {
            return Replies.managerUnauthorized();
        }
        return Replies.managerOk(Map.of("connected", true));
    }

    /** Transporters of the business class: this server for class 2, none for others. */
    @GetMapping("/manager/transport/front")
    public ResponseEntity<Map<String, Object>> transporters(HttpServletRequest request,
                                                            @RequestParam(value = "businessClass", required = false) Integer businessClass) {
        if (!context.jwtValid(request)) {
            return Replies.managerUnauthorized();
        }
        List<Map<String, Object>> list = new ArrayList<>();
        if (businessClass != null && businessClass == TRANSPORT_BUSINESS_CLASS) {
            list.add(transporter(request));
        }
        return Replies.managerOk(list);
    }

    private Map<String, Object> transporter(HttpServletRequest request) {
        String base = context.baseUrl();
        String host = java.net.URI.create(base).getHost();
        Map<String, Object> t = new LinkedHashMap<>();
        t.put("id", context.farmId());
        t.put("endpoint", base);
        t.put("externalDomain", base);
        t.put("intranetDomain", base);
        t.put("host", host);
        t.put("osExternalDomain", base);
        t.put("osHost", host);
        // no Aspera service in the stand-in: its ports are left out
        t.put("FASPPort", null);
        t.put("SSHPort", null);
        t.put("osFASPPort", null);
        t.put("osSSHPort", null);
        // one rule: every file size
        Map<String, Object> rule = new LinkedHashMap<>();
        rule.put("fileMinSize", 0L);
        rule.put("fileMaxSize", null);
        t.put("ruleList", List.of(rule));
        return t;
    }
}
