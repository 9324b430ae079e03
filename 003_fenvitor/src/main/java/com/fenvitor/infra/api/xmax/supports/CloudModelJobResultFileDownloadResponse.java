/*
 * Serializable data holder for downloading a cloud model job's result: farm, job and order
 * identifiers, access token and endpoint, result directory and submit date.
 */
package com.fenvitor.infra.api.xmax.supports;

import lombok.Data;
import lombok.ToString;

import java.io.Serializable;

/**
 * With callSuper set and no declared superclass, toString also includes Object's
 * class-name-and-hash text.
 */
@Data
@ToString(callSuper = true)
public class CloudModelJobResultFileDownloadResponse implements Serializable {
    private static final long serialVersionUID = 4063431176846782049L;
    private Integer farmId;
    private String name;
    private String token;
    private String endpoint;
    private Integer cloudType;
    private String jobName;
    private String orderId;
    private String resultDir;
    /**
     * Submit date is kept as a plain String, so no date format is checked.
     */
    private String submitDate;
    private String maxTarget;
}
