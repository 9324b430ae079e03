// Stand-in: signed upload policies of the stand-in object storage. A policy names one object key
// and an expiry; its signature is an HMAC-SHA256 keyed by the platform auth token.
package com.standin.remote.storage;

import com.standin.remote.StubProperties;
import com.standin.remote.store.StubStore;
import com.fasterxml.jackson.databind.SerializationFeature;

import jakarta.annotation.Resource;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.springframework.stereotype.Component;

@Component
public class UploadPolicy {

    public static final String ACCESS_KEY_ID = "stub-storage";
    /** Lifetime of a policy in seconds. */
    static final long LIFETIME = 3600;

    @Resource
    private StubProperties properties;
    @Resource
    private StubStore store;

    /** Policy, signature and expiry (epoch seconds) for an upload of the key. */
    public Map<String, String> issue(String key) {
        long expire = System.currentTimeMillis() / 1000 + LIFETIME;
        Map<String, Object> doc = new LinkedHashMap<>();
        doc.put("key", key);
        doc.put("expire", expire);
        String policy;
        try {
            policy = Base64.getEncoder().encodeToString(store.mapper().writer().without(SerializationFeature.INDENT_OUTPUT).writeValueAsBytes(doc));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        Map<String, String> out = new LinkedHashMap<>();
        out.put("policy", policy);
        out.put("signature", sign(policy));
        out.put("expire", String.valueOf(expire));
        out.put("accessKeyId", ACCESS_KEY_ID);
        return out;
    }

    /** Null when the form may store the key, else why not. */
    public String check(String key, String policy, String accessKeyId, String signature) {
        if (!ACCESS_KEY_ID.equals(accessKeyId)) {
            return "unknown AccessKeyId";
        }
        if (policy == null || signature == null || !sign(policy).equals(signature)) {
            return "signature does not match the policy";
        }
        try {
            Map<?, ?> doc = store.mapper().readValue(Base64.getDecoder().decode(policy), Map.class);
            if (!key.equals(doc.get("key"))) {
                return "key not allowed by the policy";
            }
            long expire = ((Number) doc.get("expire")).longValue();
            if (expire < System.currentTimeMillis() / 1000) {
                return "policy expired";
            }
        } catch (Exception e) {
            return "bad policy";
        }
        return null;
    }

    private String sign(String policy) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(properties.getAuthToken().getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            return Base64.getEncoder().encodeToString(mac.doFinal(policy.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
