/*
 * Carries one queue entry with no declared fields. All data is held in the inherited properties
 * map, which also drives equals and hashCode.
 */
package com.fenvitor.infra.api.xmax.supports;

import io.swagger.v3.oas.annotations.media.Schema;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.ToString;

import java.io.Serial;

/**
 * One entry of the queue list, passed through.
 */
@Data
@EqualsAndHashCode(callSuper = true)
@ToString(callSuper = true)
@Schema(name = "队列列表返回体")
public class QueuePluginListResponse extends PassThroughResponse {

    @Serial
    private static final long serialVersionUID = 1L;
}
