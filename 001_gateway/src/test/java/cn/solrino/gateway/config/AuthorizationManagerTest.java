/*
 * Exercises AuthorizationManager in a small Spring context holding only it, the two path services
 * and property binding. Each test builds an optional authentication and a mock GET exchange,
 * passes both to check, and reads whether access was granted. The cases are an ignored path, a
 * holder of one required permission, a user without it, an anonymous caller and a path with no
 * rule.
 */
package cn.solrino.gateway.config;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import cn.solrino.gateway.service.IgnorePathService;
import cn.solrino.gateway.service.PermissionService;
import cn.solrino.oauth2.dto.CustomUser;
import org.junit.jupiter.api.Test;
import org.springframework.boot.autoconfigure.AutoConfigurations;
import org.springframework.boot.autoconfigure.context.ConfigurationPropertiesAutoConfiguration;
import org.springframework.boot.test.context.runner.ApplicationContextRunner;
import org.springframework.mock.http.server.reactive.MockServerHttpRequest;
import org.springframework.mock.web.server.MockServerWebExchange;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.Authentication;
import org.springframework.security.web.server.authorization.AuthorizationContext;
import reactor.core.publisher.Mono;

class AuthorizationManagerTest {

    private final ApplicationContextRunner runner = new ApplicationContextRunner()
            .withConfiguration(AutoConfigurations.of(ConfigurationPropertiesAutoConfiguration.class))
            .withUserConfiguration(AuthorizationManager.class, IgnorePathService.class, PermissionService.class)
            .withPropertyValues("gateway.ignore.paths[0]=/public/**",
                    "gateway.permission.paths[/api/user/**]=user:list,user:admin");

    private static final CustomUser LISTER = new CustomUser("alice", "x", List.of("user:list"));
    private static final CustomUser OTHER = new CustomUser("bob", "x", List.of("order:list"));

    @Test
    void ignoredPathNeedsNoAuthentication() {
        runner.run(ctx -> assertTrue(granted(ctx.getBean(AuthorizationManager.class), "/public/hello", null)));
    }

    @Test
    void userHoldingARequiredPermissionIsGranted() {
        runner.run(ctx -> assertTrue(granted(ctx.getBean(AuthorizationManager.class), "/api/user/list", LISTER)));
    }

    @Test
    void userLackingThePermissionOrAnonymousIsDenied() {
        runner.run(ctx -> {
            AuthorizationManager manager = ctx.getBean(AuthorizationManager.class);
            assertFalse(granted(manager, "/api/user/list", OTHER));
            assertFalse(granted(manager, "/api/user/list", null));
            // a path without any rule is denied too
            assertFalse(granted(manager, "/api/other", LISTER));
        });
    }

    private static boolean granted(AuthorizationManager manager, String path, CustomUser user) {
        // An empty Mono stands for an anonymous caller. Otherwise the CustomUser is the principal
        // and its permissions are the authorities.
        Mono<Authentication> auth = user == null ? Mono.empty()
                : Mono.just(UsernamePasswordAuthenticationToken.authenticated(user, null, user.getAuthorities()));
        AuthorizationContext context = new AuthorizationContext(MockServerWebExchange.from(MockServerHttpRequest.get(path)));
        // block waits for the single decision that check emits.
        return manager.check(auth, context).block().isGranted();
    }
}
