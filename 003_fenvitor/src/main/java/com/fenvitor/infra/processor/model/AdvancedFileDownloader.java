/*
 * Streams a model file from its download URL to the path stored on the bean, using the shared
 * RestTemplate held in StaticObjects. downloadFile builds browser-like request headers and hands
 * them to a request callback. A response extractor then checks the status, copies the body in
 * 8192-byte chunks and pushes progress to the listener at most about every 100 ms. Any exception
 * from directory creation, the request or the copy is caught and returned as an unsuccessful
 * DownloadFileResult with a fixed message, so callers read the outcome from the result rather than
 * catching.
 */
package com.fenvitor.infra.processor.model;

import com.fenvitor.infra.constant.StaticObjects;
import com.fenvitor.transport.model.DownloadFileResult;
import com.fenvitor.web.repository.entity.ModelDownloadFileBean;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.web.client.RequestCallback;
import org.springframework.web.client.ResponseExtractor;

public class AdvancedFileDownloader {
    private static final Logger log = LoggerFactory.getLogger(AdvancedFileDownloader.class);

    private static final int BUFFER_SIZE = 8192;

    /**
     * Needs a URL, a target path with a parent directory and an expected size on the bean; any
     * existing file at the path is overwritten.
     */
    public static DownloadFileResult downloadFile(IDownloadProgressListener listener, ModelDownloadFileBean downloadFileBean) {
        DownloadFileResult result = new DownloadFileResult();
        result.setSuccessful(true);
        try {
            String downloadUrl = downloadFileBean.getDownloadUrl();
            String filePath = downloadFileBean.getPath();
            long expectedSize = downloadFileBean.getSize();

            // 确保目录存在
            Path path = Paths.get(filePath);
            // A path with no parent makes this call fail, which lands in the catch as a failed
            // result.
            Files.createDirectories(path.getParent());

            // 设置请求头
            HttpHeaders headers = createHeaders();

            // 使用 RestTemplate 的 execute 方法
            StaticObjects.modelRestTemplate.execute(
                    downloadUrl,
                    HttpMethod.GET,
                    createRequestCallback(headers),
                    createResponseExtractor(filePath, expectedSize, listener)
            );

            // Reached only after the extractor has copied the whole body without throwing.
            result.setSuccessful(true);
            return result;
        } catch (Exception e) {
            log.error("下载模型文件失败: ", e);
            result.setSuccessful(false);
            result.setErrorMessage("下载模型文件失败，请将异常日志上传后，联系客服");
            return result;
        }
    }

    private static HttpHeaders createHeaders() {
        HttpHeaders headers = new HttpHeaders();
        headers.set("User-Agent",
                "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 " +
                        "(KHTML, like Gecko) Chrome/91.0.4472.124 Safari/537.36");
        headers.set("Accept", "*/*");
        headers.set("Accept-Language", "zh-CN,zh;q=0.9,en;q=0.8");
        return headers;
    }

    private static RequestCallback createRequestCallback(HttpHeaders headers) {
        // putAll replaces any same-named header already on the request with the values from
        // createHeaders.
        return request -> request.getHeaders().putAll(headers);
    }

    private static ResponseExtractor<Void> createResponseExtractor(
            String filePath, long expectedSize, IDownloadProgressListener listener) {

        return response -> {
            // 验证响应状态
            HttpStatus statusCode = (HttpStatus) response.getStatusCode();
            // Only 200 is accepted, so a 206 partial response is also rejected and surfaces
            // through the catch in downloadFile.
            if (statusCode != HttpStatus.OK) {
                throw new IOException("下载失败，HTTP状态码: " + statusCode);
            }

            // 获取内容长度
            long contentLength = response.getHeaders().getContentLength();
            // getContentLength gives -1 when the header is absent, so the bean's expected size is
            // used as the total; the copy still reads to end of stream either way.
            if (contentLength <= 0) {
                contentLength = expectedSize; // 使用预期大小
            }

            // 写入文件并报告进度
            try (InputStream inputStream = response.getBody();
                 FileOutputStream outputStream = new FileOutputStream(filePath)) {

                byte[] buffer = new byte[BUFFER_SIZE];
                int bytesRead;
                long totalBytesRead = 0;
                // Starting at 0 makes the first chunk always report progress.
                long lastProgressTime = 0;

                // read returns -1 at end of stream, which ends the copy.
                while ((bytesRead = inputStream.read(buffer)) != -1) {
                    outputStream.write(buffer, 0, bytesRead);
                    totalBytesRead += bytesRead;

                    // 报告进度 (每100ms更新一次)
                    long currentTime = System.currentTimeMillis();
                    if (currentTime - lastProgressTime > 100 || bytesRead == -1) {
                        // Computed in long before the cast. For example, 50,000,000 of 200,000,000
                        // bytes gives 25. The result is capped at 100 when the body exceeds the
                        // declared length, and is 0 while no length is known.
                        int progress = contentLength > 0 ? (int) ((totalBytesRead * 100) / contentLength) : 0;
                        progress = Math.min(progress, 100);

                        if (listener != null) {
                            listener.onProgress(totalBytesRead, contentLength, progress);
                        }

                        lastProgressTime = currentTime;
                    }
                }

                // 确保发送100%完成事件
                if (listener != null) {
                    // Reports contentLength as both done and total with 100 percent, regardless of
                    // the bytes actually read, so the listener ends on 100 whenever the copy
                    // finishes without an exception.
                    listener.onProgress(contentLength, contentLength, 100);
                }
            }
            return null;
        };
    }
}
