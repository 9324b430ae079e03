/*
 * Lombok data holder for the outcome of a mid-way save, whose success method reports whether
 * status equals the SUCCESS constant.
 */
package com.fenvitor.infra.task.message;

import lombok.Data;

import java.util.Objects;

/**
 * 中途存图消息: the outcome of a mid-way save; when it succeeded, the saved image is downloaded
 * from url.
 */
@Data
public class MiddleStoreMessage {

    /**
     * Status value of a successful save.
     */
    public static final int SUCCESS = 1;

    /**
     * 1: saved, anything else: failed.
     */
    private Integer status;

    private Long subJobId;

    private Integer farmId;

    private String jobName;

    private String camera;

    private String orderId;

    private String resultDir;

    private String submitDate;

    /**
     * Size in bytes.
     */
    private Long size;

    private String url;

    private Long jobId;

    private Long executeJobId;

    public boolean success() {
        // SUCCESS is boxed for the comparison, so a null status counts as failed instead of
        // throwing; status 1 gives true, while 0 or 2 give false.
        return Objects.equals(status, SUCCESS);
    }
}
