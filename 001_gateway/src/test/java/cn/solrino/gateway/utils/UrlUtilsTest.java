/*
 * Checks how UrlUtils.getServerWebExchange rewrites a request path by dropping leading segments.
 */
package cn.solrino.gateway.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URI;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.springframework.cloud.gateway.support.ServerWebExchangeUtils;
import org.springframework.mock.http.server.reactive.MockServerHttpRequest;
import org.springframework.mock.web.server.MockServerWebExchange;
import org.springframework.web.server.ServerWebExchange;

class UrlUtilsTest {

    @Test
    void dropsLeadingSegments() {
        MockServerWebExchange exchange = MockServerWebExchange.from(MockServerHttpRequest.get("/api/user/list"));
        // Dropping one segment turns /api/user/list into /user/list. The test also expects the
        // untouched URI to be recorded in the gateway's original-request-URL attribute set.
        ServerWebExchange rewritten = UrlUtils.getServerWebExchange(exchange, exchange.getResponse(), 1);
        assertEquals("/user/list", rewritten.getRequest().getPath().value());
        Set<URI> originals = rewritten.getAttribute(ServerWebExchangeUtils.GATEWAY_ORIGINAL_REQUEST_URL_ATTR);
        assertTrue(originals.contains(URI.create("/api/user/list")));

        MockServerWebExchange all = MockServerWebExchange.from(MockServerHttpRequest.get("/api/user"));
        // Asking for 5 segments of a 2-segment path is expected to leave the root /, not an empty
        // path or an error.
        assertEquals("/", UrlUtils.getServerWebExchange(all, all.getResponse(), 5).getRequest().getPath().value());
    }
}
