package com.fenvitor.infra.utils;

import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.ResponseEntity;
import org.springframework.http.client.SimpleClientHttpRequestFactory;
import org.springframework.web.client.RestTemplate;

public class ModelImageDownloader {
    private static final Logger log = LoggerFactory.getLogger(ModelImageDownloader.class);

    /**
     * This replaces the JVM-wide default socket factory used by every HttpsURLConnection, not just
     * this template. Passing null key and trust managers selects the platform defaults. Returns
     * null if setup fails.
     */
    public static RestTemplate createSecureRestTemplate() {
        try {
            // 创建 SSLContext，使用系统默认的证书校验
            SSLContext sslContext = SSLContext.getInstance("TLSv1.2");
            sslContext.init(null, null, new SecureRandom());

            // 设置默认 SSLSocketFactory
            HttpsURLConnection.setDefaultSSLSocketFactory(sslContext.getSocketFactory());

            // 配置 RestTemplate
            SimpleClientHttpRequestFactory factory = new SimpleClientHttpRequestFactory();
            // Connect and read timeouts are 10 seconds each.
            factory.setConnectTimeout(10000); // 连接超时（毫秒）
            factory.setReadTimeout(10000);    // 读取超时（毫秒）

            return new RestTemplate(factory);
        } catch (Exception e) {
            log.error("Failed to create SSL RestTemplate", e);
            return null;
        }
    }


    /**
     * Lookup uses the exact Content-Type header value. A missing or unlisted value, or one
     * carrying parameters such as a charset, falls back to ".jpg".
     */
    private static final Map<String, String> CONTENT_TYPE_TO_EXTENSION = new HashMap<>();

    static {
        CONTENT_TYPE_TO_EXTENSION.put("image/jpeg", ".jpg");
        CONTENT_TYPE_TO_EXTENSION.put("image/png", ".png");
        CONTENT_TYPE_TO_EXTENSION.put("image/gif", ".gif");
        CONTENT_TYPE_TO_EXTENSION.put("image/webp", ".webp");
        CONTENT_TYPE_TO_EXTENSION.put("image/svg+xml", ".svg");
    }

    /**
     * 从URL下载图片到指定目录
     * @param imageUrl 图片URL
     * @param saveDir 保存目录
     * @param fileName 文件名(不含扩展名)
     */
    public static void download(String imageUrl, String saveDir, String fileName) {
        try {
            // 创建支持HTTPS的RestTemplate
            RestTemplate restTemplate = createSecureRestTemplate();
            // 创建请求头
            HttpHeaders headers = new HttpHeaders();
            HttpEntity<String> entity = new HttpEntity<>(headers);
            // 发送GET请求获取图片数据
            ResponseEntity<byte[]> response = restTemplate.exchange(
                    imageUrl,
                    HttpMethod.GET,
                    entity,
                    byte[].class
            );
            // 检查响应体
            if (response.getBody() == null || response.getBody().length == 0) {
                log.warn("图片下载失败，响应体为空: {}", imageUrl);
                return;
            }

            String contentType = response.getHeaders().getFirst(HttpHeaders.CONTENT_TYPE);
            String fileExtension = CONTENT_TYPE_TO_EXTENSION.getOrDefault(contentType, ".jpg");

            String fullFileName = fileName + fileExtension;
            Path savePath = Paths.get(saveDir, fullFileName);

            // saveDir may not exist yet.
            Files.createDirectories(savePath.getParent());

            // 保存图片
            try (FileOutputStream fos = new FileOutputStream(savePath.toFile())) {
                fos.write(response.getBody());
            }

            log.info("图片下载成功: {} -> {}", imageUrl, savePath);

        } catch (Exception e) {
            log.error("图片下载失败: {}", imageUrl, e);
        }
    }

}
