/*
 * Serializable data holder with Lombok-generated accessors, equals, hashCode and toString,
 * grouping farm, job, order and result-location fields for one result file download.
 */
package com.fenvitor.infra.api.xmax.supports;

import java.io.Serial;
import java.io.Serializable;

import lombok.Data;
import lombok.ToString;

@Data
@ToString(callSuper = true)
public class JobResultFileDownloadResponse implements Serializable {

    @Serial
    private static final long serialVersionUID = 4063431176846782049L;

    private Integer farmId;

    private String name;

    private String token;

    private String endpoint;

    /**
     * Boxed Integer, so it stays null when unset.
     */
    private Integer cloudType;

    private String jobName;

    private String camera;

    private String orderId;

    private String resultDir;

    private String submitDate;

    private Long jobId;

    private Long executeJobId;
}
