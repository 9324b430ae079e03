/*
 * Binds gateway.permission.paths to a map from Ant pattern to permission names, and collects the
 * names a request path requires.
 */
package cn.solrino.gateway.service;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import lombok.Data;
import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.stereotype.Service;
import org.springframework.util.AntPathMatcher;
import org.springframework.util.PathMatcher;

/**
 * 地址所需权限，配置项 gateway.permission.paths：Ant 风格地址 -> 权限列表，
 * yml 中地址写作 "[/api/user/**]"
 */
@Data
@Service
@ConfigurationProperties("gateway.permission")
public class PermissionService {

    private static final PathMatcher MATCHER = new AntPathMatcher();

    /**
     * 地址 -> 所需权限（具备其一即可）
     */
    private Map<String, List<String>> paths = new LinkedHashMap<>();

    /**
     * 请求地址所需的权限：所有匹配地址的权限合集，无匹配时为空
     */
    public List<String> getIgnorePath(String url) {
        return paths.entrySet().stream()
                .filter(e -> MATCHER.match(e.getKey(), url))
                .flatMap(e -> e.getValue().stream())
                .distinct()
                .toList();
    }
}
