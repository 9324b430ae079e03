/*
 * Serializable data holder with Lombok-generated accessors, equals, hashCode and toString,
 * carrying two string keys and a farm id.
 */
package com.fenvitor.infra.api.xmax.supports;

import java.io.Serial;
import java.io.Serializable;

import lombok.Data;
import lombok.ToString;

@Data
@ToString(callSuper = true)
public class JobPreviewResponse implements Serializable {

    @Serial
    private static final long serialVersionUID = 8078765005375905264L;

    private String renderFrameKey;

    private String progressKey;

    private Integer farmId;
}
