// Stand-in: sign-in checks and the server's own base URL, shared by the stand-in controllers.
package com.standin.remote.web;

import com.standin.remote.StubProperties;
import com.standin.remote.store.StubStore;

import jakarta.annotation.Resource;
import jakarta.servlet.http.HttpServletRequest;

import java.util.UUID;

import org.springframework.stereotype.Component;
import org.springframework.web.servlet.support.ServletUriComponentsBuilder;

@Component
public class StubContext {

    public static final String JWT_HEADER = "X-JWT-TOKEN";

    @Resource
    private StubProperties properties;
    @Resource
    private StubStore store;

    /** Base URL of this server: the public-url setting, else the scheme/host/port of the request. */
    public String baseUrl() {
        String configured = properties.getPublicUrl();
        if (configured != null && !configured.isBlank()) {
            return configured.endsWith("/") ? configured.substring(0, configured.length() - 1) : configured;
        }
        return ServletUriComponentsBuilder.fromCurrentContextPath().build().toUriString();
    }

    public boolean platformTokenValid(String token) {
        return token != null && token.equals(properties.getAuthToken());
    }

    /** The farm JWT token handed out for the farm, made on first use. */
    public String farmToken(Integer farmId) {
        return store.write(s -> {
            for (var e : s.tokens.entrySet()) {
                if (e.getValue().equals(farmId)) {
                    return e.getKey();
                }
            }
            String token = "farm-" + farmId + "-" + UUID.randomUUID();
            s.tokens.put(token, farmId);
            return token;
        });
    }

    /** Whether the request carries a farm JWT token that the platform handed out. */
    public boolean jwtValid(HttpServletRequest request) {
        String token = request.getHeader(JWT_HEADER);
        return token != null && store.read(s -> s.tokens.containsKey(token));
    }

    public Integer farmId() {
        return properties.getFarmId();
    }

    public String userId() {
        return properties.getUserId();
    }
}
