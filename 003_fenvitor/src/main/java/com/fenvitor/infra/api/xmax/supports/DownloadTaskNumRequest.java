/*
 * Empty request body asking for download task settings; it carries no fields at all.
 */
package com.fenvitor.infra.api.xmax.supports;

import io.swagger.v3.oas.annotations.media.Schema;

import lombok.Data;
import lombok.ToString;

import java.io.Serializable;

@Data
@ToString(callSuper = true)
@Schema(name = "下载任务数请求体")
public class DownloadTaskNumRequest implements Serializable {

    private static final long serialVersionUID = 1;
}
