/*
 * Builds a copy of an exchange whose path has its first few segments removed and whose response is
 * the given decorator.
 */
package cn.solrino.gateway.utils;

import java.util.Arrays;
import java.util.stream.Collectors;

import org.springframework.cloud.gateway.support.ServerWebExchangeUtils;
import org.springframework.http.server.reactive.ServerHttpRequest;
import org.springframework.http.server.reactive.ServerHttpResponse;
import org.springframework.util.StringUtils;
import org.springframework.web.server.ServerWebExchange;

/**
 * 根据自定义的serverHttpResponseDecorator和
 * serverWebExchange重新创建一个ServerWebExchange
 */
public class UrlUtils {
    public static ServerWebExchange getServerWebExchange(ServerWebExchange exchange, ServerHttpResponse serverHttpResponseDecorator,int skip) {
        ServerHttpRequest request = exchange.getRequest();
        String rawPath = request.getURI().getRawPath();
        // Stores the original URI on the exchange before rewriting, so later filters can still see
        // the URL as it was before stripping.
        ServerWebExchangeUtils.addOriginalRequestUrl(exchange, request.getURI());
        // The path is split on "/" with empty tokens dropped. For "/api/user/list" with skip 1
        // this gives "/user/list", and a skip of at least the segment count gives "/".
        String newPath = "/" + Arrays.stream(StringUtils.tokenizeToStringArray(rawPath, "/"))
                .skip(skip).collect(Collectors.joining("/"));
        ServerHttpRequest serverHttpRequest = request.mutate().path(newPath).build();
        return exchange.mutate().request(serverHttpRequest).response(serverHttpResponseDecorator).build();
    }

}
