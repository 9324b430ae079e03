/*
 * Fills the shared static ISPInfo.NETWORK_OPERATOR_NAME by querying ISPInfo only while that field
 * is null, empty or whitespace, so runs after a non-blank result do nothing.
 */
package com.fenvitor.infra.task;

import com.fenvitor.infra.utils.ISPInfo;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class GetNetworkOperatorInformation implements Runnable {
    private static final Logger log = LoggerFactory.getLogger(GetNetworkOperatorInformation.class);

    @Override
    public void run() {
        if (StringUtils.isBlank(ISPInfo.NETWORK_OPERATOR_NAME)) {
            log.info("Get network operator information");
            ISPInfo.NETWORK_OPERATOR_NAME = ISPInfo.getNetworkOperatorInformation();
        }
    }
}
