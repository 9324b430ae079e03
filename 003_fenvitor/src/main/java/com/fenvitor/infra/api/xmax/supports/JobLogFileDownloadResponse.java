/*
 * Serializable holder identifying a log file to download by farm, job, execute job, camera and
 * order; every field may be null.
 */
package com.fenvitor.infra.api.xmax.supports;

import lombok.Data;
import lombok.ToString;

import java.io.Serializable;

@Data
@ToString(callSuper = true)
public class JobLogFileDownloadResponse implements Serializable {
    private static final long serialVersionUID = 4063431176846782049L;
    private Integer farmId;
    private Long jobId;
    private Long executeJobId;
    private String camera;
    private String orderId;

}
