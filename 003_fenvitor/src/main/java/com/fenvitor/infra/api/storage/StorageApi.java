/*
 * Uploads one local file to an object-storage host as a multipart form POST. The form carries the
 * object key, policy, access key id and signature, and an optional expire field, taken from the
 * UploadFileRequest. The file content goes in the last part. The result is only logged and nothing
 * is returned.
 */
package com.fenvitor.infra.api.storage;

import com.fenvitor.infra.api.storage.supports.UploadFileRequest;
import com.fenvitor.infra.constant.Constants;

import java.time.Duration;

import lombok.extern.slf4j.Slf4j;
import org.springframework.boot.web.client.RestTemplateBuilder;
import org.springframework.core.io.FileSystemResource;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Component;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;
import org.springframework.web.client.RestTemplate;

/**
 * 对象存储API
 *
 */
@Slf4j
@Component
public class StorageApi {

    private RestTemplate restTemplate;

    public StorageApi() {
        // No root URI is set, so every call must pass a complete URL, which buildUploadUrl
        // provides.
        this.restTemplate =
            new RestTemplateBuilder().setConnectTimeout(Duration.ofSeconds(Constants.CONNECT_TIMEOUT))
                .setReadTimeout(Duration.ofSeconds(Constants.READ_TIMEOUT)).build();
    }

    /**
     * 上传文件到对象存储
     *
     * @param request 上传请求参数
     */
    public void uploadFile(UploadFileRequest request) {
        String uploadUrl = buildUploadUrl(request.getHost());
        log.info("开始上传文件到对象存储: {}, 文件: {}", uploadUrl, request.getFile().getName());

        MultiValueMap<String, Object> body = buildRequestBody(request);
        HttpHeaders headers = new HttpHeaders();
        headers.setContentType(MediaType.MULTIPART_FORM_DATA);

        HttpEntity<MultiValueMap<String, Object>> requestEntity = new HttpEntity<>(body, headers);

        ResponseEntity<String> response = restTemplate.exchange(
            uploadUrl,
            HttpMethod.POST,
            requestEntity,
            String.class
        );

        // A non-2xx status that reaches this check is only logged, and the caller gets no error
        // from it.
        if (response.getStatusCode().is2xxSuccessful()) {
            log.info("文件上传成功");
        } else {
            log.error("文件上传失败: {}, 响应: {}", response.getStatusCode(), response.getBody());
        }
    }

    /**
     * LinkedMultiValueMap keeps insertion order, so the text fields go out before the file part.
     */
    private static MultiValueMap<String, Object> buildRequestBody(UploadFileRequest request) {
        MultiValueMap<String, Object> body = new LinkedMultiValueMap<>();

        // 添加表单字段
        body.add("key", request.getObjectName());
        body.add("policy", request.getPolicy());
        body.add("AccessKeyId", request.getAccessKeyId());
        body.add("signature", request.getSignature());

        // 可选字段
        if (request.getExpire() != null && !request.getExpire().trim().isEmpty()) {
            body.add("expire", request.getExpire());
        }

        // 文件字段
        body.add("file", new FileSystemResource(request.getFile()));
        return body;
    }

    private String buildUploadUrl(String host) {
        if (!host.startsWith("http://") && !host.startsWith("https://")) {
            return "https://" + host;
        }
        return host;
    }

}
