/*
 * Declares the RestTemplate used for model file downloads. It is built on Spring's
 * SimpleClientHttpRequestFactory, which uses the JDK's HttpURLConnection, and its connect and read
 * timeouts are taken from Constants as seconds.
 */
package com.fenvitor.infra.conf;

import com.fenvitor.infra.constant.Constants;

import java.time.Duration;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.http.client.SimpleClientHttpRequestFactory;
import org.springframework.web.client.RestTemplate;

/**
 * 启动和处理器注入、但无人定义的 Bean。ThreadPoolTaskExecutor 由 Spring Boot 自动配置（applicationTaskExecutor）
 */
@Configuration
public class BeanConfig {

    /**
     * 模型文件下载（HEAD 取大小、GET 流式写文件）。The read timeout applies to each socket read, not
     * to the whole body, so large downloads are not cut off while data keeps arriving.
     */
    @Bean
    public RestTemplate modelRestTemplate() {
        SimpleClientHttpRequestFactory factory = new SimpleClientHttpRequestFactory();
        // Limits only how long opening the connection may take. Constants.CONNECT_TIMEOUT is read
        // as a number of seconds.
        factory.setConnectTimeout(Duration.ofSeconds(Constants.CONNECT_TIMEOUT));
        factory.setReadTimeout(Duration.ofSeconds(Constants.READ_TIMEOUT));
        return new RestTemplate(factory);
    }
}
