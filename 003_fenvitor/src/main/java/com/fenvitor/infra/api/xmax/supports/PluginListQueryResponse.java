/*
 * Serializable response body for the plugin panel: a plugin list, an advertisement list, a maximum
 * file size in gigabytes and a 0/1 flag for whether the upload file whitelist is on. Lombok
 * supplies accessors, both constructors, equals, hashCode and toString, and the Schema annotations
 * describe it for the API docs.
 */
package com.fenvitor.infra.api.xmax.supports;

import io.swagger.v3.oas.annotations.media.Schema;
import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;
import lombok.ToString;

import java.io.Serializable;
import java.util.List;

/**
 *
 * @description 插件面板获取信息返回体
 */
@Data
@ToString(callSuper = true)
@AllArgsConstructor
@NoArgsConstructor
@EqualsAndHashCode
@Schema(name = "插件面板获取信息返回体")
public class PluginListQueryResponse implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * 插件列表
     */
    @Schema(description = "插件列表")
    private List<PluginListInternalResponse> pluginList;

    /**
     * 广告列表
     */
    @Schema(description = "广告列表")
    private List<AdvertisementFrontListResponse> advertisementList;

    /**
     * max文件大小 ( G 单位）
     */
    @Schema(description = "max文件大小(G)", example = "")
    private Integer size;

    /**
     * 是否开启上传文件白名单，0：否  1：是
     */
    @Schema(description = "上传文件白名单，0：否 1：是", example = "")
    private Integer uploadWhitelist;

}
