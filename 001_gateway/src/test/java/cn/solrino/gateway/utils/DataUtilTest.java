/*
 * Checks that DataUtil round-trips a JSON body under a configured gateway.key.
 */
package cn.solrino.gateway.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

import cn.solrino.common.utils.SpringContextUtil;
import org.junit.jupiter.api.Test;
import org.springframework.boot.test.context.runner.ApplicationContextRunner;

class DataUtilTest {

    @Test
    void encodeThenDecodeUnderConfiguredKey() {
        // Only SpringContextUtil is registered, which puts this context into its static field. The
        // DataUtil calls sit inside run so that this context and its gateway.key are present when
        // they execute.
        new ApplicationContextRunner().withUserConfiguration(SpringContextUtil.class)
                .withPropertyValues("gateway.key=test-key")
                .run(ctx -> {
                    String encoded = DataUtil.encodeBody("{\"name\":\"test\"}".getBytes());
                    assertNotEquals("{\"name\":\"test\"}", encoded);
                    assertEquals("{\"name\":\"test\"}", DataUtil.decodeBody(encoded.getBytes()));
                });
    }
}
