/*
 * Carries a local file together with the upload host and the signed policy fields needed to post
 * it to object storage. Lombok @Data supplies the accessors, and no field is checked here.
 */
package com.fenvitor.infra.api.storage.supports;

import lombok.Data;

import java.io.File;

/**
 * 上传文件到对象存储的请求参数: the signed form fields from UploadClientLogResponse and the file.
 */
@Data
public class UploadFileRequest {

    /**
     * Upload host; https:// is added when no scheme is given.
     */
    private String host;

    private String accessKeyId;

    /**
     * Object key, posted as the form field "key".
     */
    private String objectName;

    private String policy;

    private String signature;

    /**
     * Optional; posted only when not blank.
     */
    private String expire;

    private String domain;

    private File file;

}
