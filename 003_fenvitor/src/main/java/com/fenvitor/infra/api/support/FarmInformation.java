/*
 * Cache entry for one farm, stored by id in IdentityInformation; its transporter list is scanned
 * in order to pick a client.
 */
package com.fenvitor.infra.api.support;

import lombok.Data;

import java.util.List;

/**
 * A farm with its manager endpoint and transporters, each holding a logged-in client.
 */
@Data
public class FarmInformation {

    private Integer id;

    /**
     * Address of the farm's manager.
     */
    private String endpoint;

    private List<TransporterInformation> transporterList;
}
