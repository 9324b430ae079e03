// Stand-in for the file-transport SDK (com.fenvitor.transport), which no registry serves.
package com.fenvitor.transport.common.auth;

/**
 * Holds the current credentials of a client; a refresh replaces them for all later calls.
 */
public class DefaultCredentialProvider {
    private volatile TokenCredentials credentials;

    public DefaultCredentialProvider(TokenCredentials credentials) {
        this.credentials = credentials;
    }

    public TokenCredentials getCredentials() {
        return credentials;
    }

    public void setCredentials(TokenCredentials credentials) {
        this.credentials = credentials;
    }
}
