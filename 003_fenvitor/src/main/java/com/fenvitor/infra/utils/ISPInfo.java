/*
 * Produces an operator label for the machine's network in two steps. First it reads the public IP
 * as the first line of one HTTP response, appends it to a lookup address and reads that JSON
 * reply. Then it classifies the lowercased isp, org and as fields by keyword groups checked in a
 * fixed order. The two addresses are static fields that Spring overwrites through instance
 * setters, so static callers see configured values only after the bean is created, and the
 * defaults before that.
 */
package com.fenvitor.infra.utils;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URL;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

/**
 * Resolves the public IP via checkip.amazonaws.com, looks it up on ip-api.com and maps the JSON to
 * an operator name (both addresses are settings, see the setters). Any failure yields "".
 */
@Component
public class ISPInfo {
    private static final Logger log = LoggerFactory.getLogger(ISPInfo.class);

    // Look-up addresses, set from the settings isp.ip-check-url and isp.lookup-url.
    private static String ipCheckUrl = "http://checkip.amazonaws.com";
    private static String lookupUrl = "http://ip-api.com/json/";

    @Value("${isp.ip-check-url:http://checkip.amazonaws.com}")
    public void setIpCheckUrl(String url) {
        ipCheckUrl = url;
    }

    @Value("${isp.lookup-url:http://ip-api.com/json/}")
    public void setLookupUrl(String url) {
        lookupUrl = url;
    }

    private static ObjectMapper objectMapper = new ObjectMapper();
    public static String NETWORK_OPERATOR_NAME = "";

    public static String getNetworkOperatorInformation() {
        return parseISPInfo(getISPInfo());
    }

    /**
     * Missing fields read as "" through path().asText(""), so lowercasing never meets null. The
     * first group that any field contains wins. For example, an as value of "AS1 Foo Mobile
     * Telecom" contains "telecom" and gets the first label, even though "mobile" also appears.
     */
    private static String parseISPInfo(String ispInfo) {
        String result = "";
        try {
            if (StringUtils.isBlank(ispInfo)) {
                return result;
            }
            JsonNode rootNode = objectMapper.readTree(ispInfo);

            // 多字段综合判断
            String isp = rootNode.path("isp").asText("").toLowerCase();
            String org = rootNode.path("org").asText("").toLowerCase();
            String as = rootNode.path("as").asText("").toLowerCase();

            // 中国运营商特征匹配
            if (containsAny(isp, org, as, "telecom", "chinanet")) {
                return "中国电信";
            } else if (containsAny(isp, org, as, "unicom")) {
                return "中国联通";
            } else if (containsAny(isp, org, as, "mobile", "cmcc")) {
                return "中国移动";
            } else if (containsAny(isp, org, as, "broad", "cbn")) {
                return "中国广电";
            } else if (containsAny(isp, org, as, "railway")) {
                return "中国铁通";
            } else if (containsAny(isp, org, as, "cernet")) {
                return "教育网";
            }

            // 补充未知运营商的判断逻辑
            if (isp.contains("china") || org.contains("china")) {
                return "中国其他运营商";
            }

            // 返回默认值
            return isp.isEmpty() ? "未知运营商" : rootNode.path("isp").asText();
        } catch (Exception e) {
            log.error("解析ISP信息异常");
        }
        return result;
    }

    // 辅助方法：检查多个字段是否包含关键词
    private static boolean containsAny(String... args) {
        // The three fields come first and the rest are keywords. With exactly three arguments no
        // keyword remains and the result is false; with fewer, the array size is negative and it
        // throws.
        String[] keywords = new String[args.length - 3]; // 前3个为待检查字段，其余为关键词
        System.arraycopy(args, 3, keywords, 0, keywords.length);

        for (int i = 0; i < 3; i++) { // 检查前3个ISP相关字段
            for (String keyword : keywords) {
                if (args[i].contains(keyword)) {
                    return true;
                }
            }
        }
        return false;
    }

    private static String getISPInfo() {
        String ispInfo = "";
        try {
            URL ipChecker = new URL(ipCheckUrl);
            BufferedReader in = new BufferedReader(new InputStreamReader(ipChecker.openStream()));
            // Only the first line is taken and appended unchanged, so the lookup address must end
            // where the IP belongs, as the default ending in '/' does.
            String publicIP = in.readLine();

            URL ispChecker = new URL(lookupUrl + publicIP);
            BufferedReader ispIn = new BufferedReader(new InputStreamReader(ispChecker.openStream()));
            StringBuilder response = new StringBuilder();
            String inputLine;
            // Lines are joined without separators, which the JSON parser accepts.
            while ((inputLine = ispIn.readLine()) != null) {
                response.append(inputLine);
            }
            ispInfo = response.toString();
            in.close();
            ispIn.close();
        } catch (Exception e) {
            log.error("查询ISP信息异常");
        }
        return ispInfo;
    }
}
