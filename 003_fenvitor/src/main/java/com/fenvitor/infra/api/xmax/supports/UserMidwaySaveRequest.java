/*
 * Request body for saving a sub-job's output partway through its run. It names the sub-job by its
 * numeric id and nothing else.
 */
package com.fenvitor.infra.api.xmax.supports;

import io.swagger.v3.oas.annotations.media.Schema;

import lombok.Data;
import lombok.ToString;

import java.io.Serial;
import java.io.Serializable;

/**
 * 过程中保存请求体
 */
@Data
@ToString(callSuper = true)
public class UserMidwaySaveRequest implements Serializable {

    @Serial
    private static final long serialVersionUID = 1L;

    @Schema(description = "子任务id")
    private Long id;
}
