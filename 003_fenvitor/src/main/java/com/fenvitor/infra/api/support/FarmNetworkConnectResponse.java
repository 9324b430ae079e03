/*
 * Holds the connected flag read back from the manager's network connect call.
 */
package com.fenvitor.infra.api.support;

import lombok.Data;

@Data
public class FarmNetworkConnectResponse {

    private boolean connected;
}
