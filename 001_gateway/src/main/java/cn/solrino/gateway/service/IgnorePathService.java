/*
 * Binds gateway.ignore.paths to a list of Ant patterns and reports whether a request path matches
 * any of them.
 */
package cn.solrino.gateway.service;

import java.util.ArrayList;
import java.util.List;

import lombok.Data;
import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.stereotype.Service;
import org.springframework.util.AntPathMatcher;
import org.springframework.util.PathMatcher;

/**
 * 无需鉴权的地址，配置项 gateway.ignore.paths（Ant 风格，如 /public/**）
 */
@Data
@Service
@ConfigurationProperties("gateway.ignore")
public class IgnorePathService {

    private static final PathMatcher MATCHER = new AntPathMatcher();

    /**
     * 忽略鉴权的地址
     */
    private List<String> paths = new ArrayList<>();

    /**
     * 请求地址是否无需鉴权
     */
    public boolean getIgnorePath(String url) {
        return paths.stream().anyMatch(p -> MATCHER.match(p, url));
    }
}
