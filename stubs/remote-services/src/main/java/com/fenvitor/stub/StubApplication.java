// Stand-in: one runnable server that plays the remote services 003_fenvitor calls (platform API,
// farm manager, transporter and its SDK protocol, object storage, public address look-ups).
package com.fenvitor.stub;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.boot.context.properties.EnableConfigurationProperties;

@SpringBootApplication
@EnableConfigurationProperties(StubProperties.class)
public class StubApplication {

    public static void main(String[] args) {
        SpringApplication.run(StubApplication.class, args);
    }
}
