/*
 * Response giving the download thread count and shard size.
 */
package com.fenvitor.infra.api.xmax.supports;

import io.swagger.v3.oas.annotations.media.Schema;

import lombok.Data;
import lombok.ToString;

import java.io.Serializable;

@Data
@ToString(callSuper = true)
@Schema(name = "下载任务数返回实体")
public class DownloadTaskNumResponse implements Serializable {

    private static final long serialVersionUID = 1;

    /**
     * The example value 10 is documentation only; no range is enforced.
     */
    @Schema(description = "线程数", example = "10")
    private Integer count;

    /**
     * Per the schema the unit is megabytes, not bytes.
     */
    @Schema(description = "分片大小(M)")
    private Integer shard;

}
