package com.fenvitor.infra.api.support;

import lombok.Data;

/**
 * A farm's transporter token and manager address, with the farm status, as the platform
 * returns them for one farm.
 */
@Data
public class FarmToken {

    /**
     * JWT sent as X-JWT-TOKEN to the farm's manager and transporters.
     */
    private String token;

    /**
     * Address of the farm's manager.
     */
    private String endpoint;

    /**
     * FarmStatus code.
     */
    private Integer status;
}
