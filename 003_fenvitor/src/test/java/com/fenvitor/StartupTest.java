/*
 * Checks that the shared context starts and its startup run fills the static holders, creates the
 * database file in the configured data folder and serves the client settings.
 */
package com.fenvitor;

import static org.assertj.core.api.Assertions.assertThat;

import com.fenvitor.infra.constant.StaticObjects;

import java.nio.file.Files;

import org.junit.jupiter.api.Test;

class StartupTest extends StandInTestBase {

    @Test
    void contextStartsAndStartupRunCompletes() {
        // StartupConfig.run hands its beans on and reads the client settings last
        assertThat(StaticObjects.xMaxApi).isNotNull();
        assertThat(StaticObjects.identityInformationHolder).isNotNull();
        assertThat(StaticObjects.modelRestTemplate).isNotNull();
        // main.db lies under the data folder that the base class points data.dir at.
        assertThat(Files.exists(WORK.resolve("data").resolve("main.db"))).isTrue();
        assertThat(rest.getForObject("/user/settings", String.class)).contains("\"code\":1");
    }
}
