/*
 * Decides whether a gateway request may proceed. Paths that IgnorePathService reports as ignored
 * are allowed without looking at authentication. For any other path, PermissionService supplies
 * the permissions the URL requires, and these are compared with the permissions held by the
 * authenticated principal.
 */
package cn.solrino.gateway.config;

import cn.solrino.gateway.service.IgnorePathService;
import cn.solrino.gateway.service.PermissionService;
import cn.solrino.oauth2.dto.CustomUser;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Configuration;
import org.springframework.http.server.reactive.ServerHttpRequest;
import org.springframework.security.authorization.AuthorizationDecision;
import org.springframework.security.authorization.ReactiveAuthorizationManager;
import org.springframework.security.core.Authentication;
import org.springframework.security.web.server.authorization.AuthorizationContext;

import reactor.core.publisher.Mono;

@Configuration
public class AuthorizationManager implements ReactiveAuthorizationManager<AuthorizationContext> {
    private static final Logger log = LoggerFactory.getLogger(AuthorizationManager.class);

    @Autowired
    IgnorePathService ignorePathService;
    @Autowired
    PermissionService permissionService;

    @Override
    public Mono<AuthorizationDecision> check(Mono<Authentication> authenticationMono, AuthorizationContext authorizationContext) {
        // 获取请求地址
        ServerHttpRequest request = authorizationContext.getExchange().getRequest();
        final String url = request.getPath().toString();
        // 忽略权限地址校验
        boolean ignored = ignorePathService.getIgnorePath(url);
        // This early return never subscribes to authenticationMono, so ignored paths are allowed
        // even without a login.
        if (ignored) {
            return Mono.just(new AuthorizationDecision(true));
        }

        // 获取请求URL需要的角色
        List<String> authorities = permissionService.getIgnorePath(url);

        // The principal must be a CustomUser, or the cast fails. Each permission is turned into a
        // String and checked against the required list, and access is granted on the first match.
        // For example, user permissions [1, 5] become "1" and "5", so a required list of ["5"]
        // grants access. An empty required list makes any() emit false, which denies access.
        // defaultIfEmpty only applies when there is no authentication at all.
        return authenticationMono.flatMapIterable(e -> ((CustomUser)e.getPrincipal()).getPermissions())
                .map(String::valueOf).any(authorities::contains) //判断是否具有所需角色
                .map(AuthorizationDecision::new) //转换为AuthorizationDecision类型
                .defaultIfEmpty(new AuthorizationDecision(false));
    }

}
