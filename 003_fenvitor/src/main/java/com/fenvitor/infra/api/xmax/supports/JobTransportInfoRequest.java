/*
 * Serializable request body with Lombok-generated accessors, holding counts, byte sizes, speeds
 * and a start and end time for one order's transfer.
 */
package com.fenvitor.infra.api.xmax.supports;

import jakarta.validation.constraints.NotBlank;

import java.io.Serial;
import java.io.Serializable;
import java.time.LocalDateTime;

import lombok.Data;
import lombok.ToString;

@Data
@ToString(callSuper = true)
public class JobTransportInfoRequest implements Serializable {

    @Serial
    private static final long serialVersionUID = -748241448169338552L;

    /**
     * Bean Validation rejects null, empty or whitespace-only values, but only when this object is
     * actually validated.
     */
    @NotBlank
    private String orderId;

    private Integer totalCount;

    private Integer uploadCount;

    private Long fileSize;

    private Long uploadSize;

    private Integer realSpeed;

    private Integer feelSpeed;

    private LocalDateTime uploadStartTime;

    private LocalDateTime uploadEndTime;

    private String netBoss;
}
