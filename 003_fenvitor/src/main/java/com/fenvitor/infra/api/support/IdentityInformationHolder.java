/*
 * Spring bean owning a single IdentityInformation created with it, so every caller of obtain
 * shares the same cache.
 */
package com.fenvitor.infra.api.support;

import org.springframework.stereotype.Component;

/**
 * Holds the one IdentityInformation of this client; StartupConfig puts the bean into
 * StaticObjects.
 */
@Component
public class IdentityInformationHolder {

    private final IdentityInformation identityInformation = new IdentityInformation();

    public IdentityInformation obtain() {
        return identityInformation;
    }
}
