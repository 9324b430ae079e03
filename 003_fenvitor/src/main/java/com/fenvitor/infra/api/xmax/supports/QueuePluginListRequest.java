/*
 * Serves as the request body type of the queue list call. Having no fields, it carries no filter
 * or paging value.
 */
package com.fenvitor.infra.api.xmax.supports;

import io.swagger.v3.oas.annotations.media.Schema;

import lombok.Data;
import lombok.ToString;

import java.io.Serial;
import java.io.Serializable;

/**
 * Declares no fields; the queue list is asked for without parameters.
 */
@Data
@ToString(callSuper = true)
@Schema(name = "队列列表请求实体")
public class QueuePluginListRequest implements Serializable {

    @Serial
    private static final long serialVersionUID = 1L;
}
