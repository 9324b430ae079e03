/*
 * Response body holding a list of UploadFileModel entries for upload-file progress; Lombok's @Data
 * generates getters, setters, equals, hashCode and toString.
 */
package com.fenvitor.web.controller.model;

import io.swagger.v3.oas.annotations.media.Schema;

import lombok.Data;

import java.util.List;

@Data
@Schema(name = "云转模上传文件进度返回实体")
public class CloudModelUploadFileProgressResponse {

    @Schema(name = "uploadFileModel", description = "上传文件信息")
    private List<UploadFileModel> uploadFileModels;
}
