/*
 * Carries one advertisement entry with no declared fields. Every field the platform sends lives in
 * the inherited properties map, and equals and hashCode compare that map.
 */
package com.fenvitor.infra.api.xmax.supports;

import io.swagger.v3.oas.annotations.media.Schema;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.ToString;

import java.io.Serial;

/**
 * One advertisement of the plugin panel, passed through.
 */
@Data
@EqualsAndHashCode(callSuper = true)
@ToString(callSuper = true)
@Schema(name = "广告返回体")
public class AdvertisementFrontListResponse extends PassThroughResponse {

    @Serial
    private static final long serialVersionUID = 1L;
}
