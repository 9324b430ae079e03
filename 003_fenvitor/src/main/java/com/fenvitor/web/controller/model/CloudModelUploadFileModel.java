/*
 * Subclass with no fields of its own; callSuper makes equals, hashCode and toString include the
 * inherited UploadFileModel state, so two records that differ only in inherited fields are
 * unequal.
 */
package com.fenvitor.web.controller.model;

import io.swagger.v3.oas.annotations.media.Schema;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.ToString;

import java.io.Serial;

/**
 * 云转模上传文件信息
 *
 * Same fields as UploadFileModel; its nested Progress is reached as
 * CloudModelUploadFileModel.Progress too.
 */
@Data
@EqualsAndHashCode(callSuper = true)
@ToString(callSuper = true)
@Schema(name = "云转模上传文件信息")
public class CloudModelUploadFileModel extends UploadFileModel {

    @Serial
    private static final long serialVersionUID = 1L;
}
