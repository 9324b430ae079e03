/*
 * Reports, per farm, whether its manager is reachable and the state of each transporter, held as a
 * nested list of TransporterConnectBean entries.
 */
package com.fenvitor.web.controller.model;

import io.swagger.v3.oas.annotations.media.Schema;

import lombok.Data;

import java.io.Serial;
import java.io.Serializable;
import java.util.List;

/**
 * 网络检测返回实体
 */
@Data
@Schema(name = "网络检测返回实体")
public class NetWorkConnectResponse implements Serializable {

    @Serial
    private static final long serialVersionUID = 1L;

    @Schema(description = "农场id")
    private Integer farmId;

    /**
     * Lombok turns this primitive field into isMs_connected and setMs_connected; being primitive
     * it defaults to false and is never null.
     */
    @Schema(description = "manager是否连通,true:是,false:否")
    private boolean ms_connected;

    @Schema(description = "manager异常详情")
    private String ms_detail;

    @Schema(description = "传输列表")
    private List<TransporterConnectBean> transporterConnectBeans;

    /**
     * Reachability of one transporter; detail can carry the error text.
     */
    @Data
    public static class TransporterConnectBean implements Serializable {

        @Serial
        private static final long serialVersionUID = 1L;

        @Schema(description = "transporter是否连通,true:是,false:否")
        private boolean connected;

        @Schema(description = "异常详情")
        private String detail;
    }
}
