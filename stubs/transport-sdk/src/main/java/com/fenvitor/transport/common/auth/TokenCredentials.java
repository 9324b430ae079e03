// Stand-in for the file-transport SDK (com.fenvitor.transport), which no registry serves.
package com.fenvitor.transport.common.auth;

import lombok.Getter;

/**
 * A token sent as the HTTP header {@code name: token} with every request, e.g. X-JWT-TOKEN.
 */
@Getter
public class TokenCredentials {
    private final String name;
    private final String token;

    public TokenCredentials(String name, String token) {
        this.name = name;
        this.token = token;
    }
}
