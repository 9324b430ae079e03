/*
 * Checks whether a preview file behind a URL has changed. It sends a GET with 5-second connect and
 * read timeouts, keys the file by its URL without the query string, and compares the response's
 * Last-Modified header with the time the preview cache service stores for that key. A changed or
 * first-seen file updates the stored time and returns true. An empty body, an unchanged time or
 * any exception returns false. The body is only checked for null, and fileSavePath appears only in
 * the log.
 */
package com.fenvitor.infra.utils;

import com.fenvitor.web.service.IPreviewCacheService;
import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;

import jakarta.annotation.Resource;

import java.time.Duration;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.web.client.RestTemplateBuilder;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Component;
import org.springframework.web.client.RestTemplate;

@Component
public class FileDownloader {
    private static final Logger log = LoggerFactory.getLogger(FileDownloader.class);
    // RestTemplate 设置接口调用的超时时间
    private RestTemplate restTemplate = new RestTemplateBuilder().setConnectTimeout(Duration.ofSeconds(5))
            .setReadTimeout(Duration.ofSeconds(5)).build();

    @Resource
    private IPreviewCacheService iPreviewCacheService;

    private Cache<String, String> fileUpdateDateCache = CacheBuilder.newBuilder().expireAfterWrite(2, TimeUnit.HOURS)
            .build();

    // 判断预览文件是否更新
    public boolean downloadFile(String fileUrl, String fileSavePath) {
        try {
            log.info("开始请求下载预览文件{},下载目录地址{}", fileUrl, fileSavePath);
            HttpHeaders headers = new HttpHeaders();
            HttpEntity<String> entity = new HttpEntity<>(headers);
            ResponseEntity<byte[]> response = restTemplate.exchange(fileUrl, HttpMethod.GET, entity, byte[].class);
            if (response.getBody() == null) {
                // 文件下载失败
                return false;
            }
            // 缓存键为不含Query部分的文件url
            String[] urlParts = fileUrl.split("\\?");
            // Everything before the first '?', e.g. /p/a.png?t=1 gives /p/a.png, so requests that
            // differ only in query share one cache record.
            String key = urlParts[0];
            // Ensures a record exists for the key before its time is read and updated.
            iPreviewCacheService.insertIgnore(key);
            HttpHeaders responseHeaders = response.getHeaders();
            String lastModified = responseHeaders.getFirst("Last-Modified"); // 响应头中的时间
            String fileModifiedTime = iPreviewCacheService.getFileModifiedTime(key); // 缓存中的时间
            log.info("响应头中的时间为{},缓存中的时间为{}", lastModified, fileModifiedTime);
            // A missing Last-Modified never counts as unchanged: the stored time becomes null and
            // every call returns true.
            if (lastModified != null && lastModified.equals(fileModifiedTime)) {
                log.info("文件未更新");
                // 文件未更新
                return false;
            } else {
                iPreviewCacheService.updateFileModifiedTime(key, lastModified);
            }
        } catch (Exception e) {
            log.error("文件下载失败", e);
            return false;
        }
        return true;
    }

}
