// Stand-in: one runnable server that plays the remote services 003_fenvitor calls (platform API,
// farm manager, transporter and its SDK protocol, object storage, public address look-ups).
package com.standin.remote;

import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.boot.builder.SpringApplicationBuilder;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.boot.context.properties.EnableConfigurationProperties;

@SpringBootApplication
@EnableConfigurationProperties(StubProperties.class)
public class StubApplication {

    public static void main(String[] args) {
        start(args);
    }

    /** Starts the stand-in with its own settings file (remote-services.yml), also from tests. */
    public static ConfigurableApplicationContext start(String... args) {
        return new SpringApplicationBuilder(StubApplication.class)
                .properties("spring.config.name=remote-services").run(args);
    }
}
