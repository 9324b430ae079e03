/*
 * Runnable Spring Boot application in the test sources that wires the gateway library into a
 * WebFlux app. Scanning cn.solrino picks up AuthorizationManager, the path services and
 * SpringContextUtil. HTTP Basic logs users in against two in-memory accounts, and two routes show
 * DataUtil and UrlUtils at work. Every request is decided by AuthorizationManager before a route
 * runs.
 */
package cn.solrino.gateway.example;

import java.util.List;
import java.util.Map;

import cn.solrino.gateway.config.AuthorizationManager;
import cn.solrino.gateway.utils.DataUtil;
import cn.solrino.gateway.utils.UrlUtils;
import cn.solrino.oauth2.dto.CustomUser;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.context.annotation.Bean;
import org.springframework.security.config.Customizer;
import org.springframework.security.config.web.server.ServerHttpSecurity;
import org.springframework.security.core.userdetails.ReactiveUserDetailsService;
import org.springframework.security.web.server.SecurityWebFilterChain;
import org.springframework.web.reactive.function.server.RouterFunction;
import org.springframework.web.reactive.function.server.RouterFunctions;
import org.springframework.web.reactive.function.server.ServerResponse;
import org.springframework.web.server.ServerWebExchange;
import reactor.core.publisher.Mono;

/**
 * Example host of the gateway library (run: mvn -pl 001_gateway spring-boot:test-run).
 * Rules are in src/test/resources/application.yml.
 */
@SpringBootApplication(scanBasePackages = "cn.solrino")
public class GatewayExampleApplication {

    public static void main(String[] args) {
        SpringApplication.run(GatewayExampleApplication.class, args);
    }

    /** AuthorizationManager decides every exchange; credentials come by HTTP Basic. */
    @Bean
    SecurityWebFilterChain securityWebFilterChain(ServerHttpSecurity http, AuthorizationManager authorizationManager) {
        // CSRF is off, and no path gets permitAll here. Paths that need no login must therefore be
        // let through by AuthorizationManager's own decision.
        return http.csrf(ServerHttpSecurity.CsrfSpec::disable)
                .httpBasic(Customizer.withDefaults())
                .authorizeExchange(e -> e.anyExchange().access(authorizationManager))
                .build();
    }

    /** In-memory users; the CustomUser itself becomes the principal. */
    @Bean
    ReactiveUserDetailsService userDetailsService() {
        // The {noop} prefix tells Spring Security's delegating password encoder to compare the
        // password as plain text. The two users hold different permissions, so the rules can be
        // tried with each.
        Map<String, CustomUser> users = Map.of(
                "alice", new CustomUser("alice", "{noop}alice-pass", List.of("user:list")),
                "bob", new CustomUser("bob", "{noop}bob-pass", List.of("order:list")));
        // An unknown name gives an empty Mono, which makes the Basic login fail.
        return username -> Mono.justOrEmpty(users.get(username));
    }

    @Bean
    RouterFunction<ServerResponse> routes() {
        return RouterFunctions.route()
                // DataUtil round trip under gateway.key
                .GET("/public/crypt", req -> {
                    String text = req.queryParam("text").orElse("hello");
                    // The reply shows the encoded form and its decoding, which should equal the
                    // input text.
                    String encoded = DataUtil.encodeBody(text.getBytes());
                    String decoded = DataUtil.decodeBody(encoded.getBytes());
                    return ServerResponse.ok().bodyValue("encoded: " + encoded + "\ndecoded: " + decoded + "\n");
                })
                // UrlUtils drops the first path segment
                .GET("/api/user/**", req -> {
                    // For /api/user/list the reply reads /api/user/list -> /user/list, with the
                    // first segment dropped as UrlUtilsTest expects.
                    ServerWebExchange exchange = UrlUtils.getServerWebExchange(req.exchange(), req.exchange().getResponse(), 1);
                    return ServerResponse.ok().bodyValue(req.path() + " -> " + exchange.getRequest().getPath() + "\n");
                })
                .build();
    }
}
