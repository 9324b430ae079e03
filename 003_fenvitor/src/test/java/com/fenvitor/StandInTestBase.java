/*
 * Boots the program's Spring context on a random port, with its remote addresses, address look-up
 * URLs and data folder redirected to a stub application started once per JVM on its own random
 * port. The stub must be running before the context is built, so its start happens inside the
 * dynamic property hook, which also sets the static globals the program would otherwise get from
 * its main method. Subclasses use call for JSON requests to either application, stubState for the
 * stub's records and await for polling background work; before each test a 7za link and the
 * working directory are prepared.
 */
package com.fenvitor;

import com.fenvitor.infra.conf.GlobalConfig;
import com.fenvitor.infra.constant.StaticObjects;
import com.fenvitor.infra.utils.PathUtils;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.standin.remote.StubApplication;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import static org.assertj.core.api.Assertions.assertThat;

import org.junit.jupiter.api.BeforeEach;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;

/**
 * The program's own context on a free port, pointed at the remote-services stand-in, which is
 * started once in this JVM on a free port. Every test class that extends this shares one context.
 */
@SpringBootTest(classes = XmaxTransporterApplication.class, webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
public abstract class StandInTestBase {
    /**
     * The same token is handed to the program and to the stub, so the program's authenticated
     * calls are accepted.
     */
    protected static final String AUTH_TOKEN = "test-token";
    protected static final ObjectMapper JSON = new ObjectMapper();
    /**
     * Absolute, so paths stay the same whatever working directory a later step sets; everything
     * the tests write goes under target/it.
     */
    protected static final Path WORK = Paths.get("target", "it").toAbsolutePath();
    /**
     * Null until the first startStub call; its presence is what makes later calls return at once.
     */
    protected static ConfigurableApplicationContext stub;
    protected static String stubUrl;

    @Autowired
    protected TestRestTemplate rest;

    @DynamicPropertySource
    static void standIn(DynamicPropertyRegistry registry) {
        // Property sources are read while the context is being built, so the stub has to be up
        // here for its port to be known.
        startStub();
        registry.add("xmax.api.address", () -> stubUrl);
        registry.add("isp.ip-check-url", () -> stubUrl + "/isp/ip");
        registry.add("isp.lookup-url", () -> stubUrl + "/isp/json/");
        // The program's database and data files land under the work directory; StartupTest checks
        // main.db here.
        registry.add("data.dir", () -> WORK.resolve("data").toString());
    }

    /**
     * Synchronized with a null check so that concurrent or repeated callers start the stub only
     * once per JVM.
     */
    static synchronized void startStub() {
        if (stub != null) {
            return;
        }
        // what XmaxTransporterApplication.main reads from the environment
        GlobalConfig.currentUserId = "1";
        StaticObjects.authToken = AUTH_TOKEN;
        GlobalConfig.downloadRoot = WORK.resolve("downloads").toString();
        // Port 0 lets the server pick a free port; the stub keeps its stored objects under
        // stub-data.
        stub = StubApplication.start("--server.port=0", "--stub.root=" + WORK.resolve("stub-data"),
                "--stub.auth-token=" + AUTH_TOKEN, "--stub.user-id=1");
        // The port the server actually bound, published under local.server.port once it is
        // running.
        stubUrl = "http://127.0.0.1:" + stub.getEnvironment().getProperty("local.server.port");
    }

    /** CompressUtils runs "<working dir>/7z\7za.exe": link it to the machine's 7za. */
    @BeforeEach
    void sevenZip() throws Exception {
        Path dir = WORK.resolve("bin");
        // On a file system where the backslash is an ordinary character, this is a single file
        // named 7z\7za.exe directly inside bin, matching the path string the program builds.
        Path exe = dir.resolve("7z\\7za.exe");
        Path real = Paths.get("/usr/bin/7za");
        // NOFOLLOW_LINKS makes an existing link count even if its target is gone, so the link is
        // never created twice; without /usr/bin/7za nothing is linked.
        if (Files.exists(real) && !Files.exists(exe, java.nio.file.LinkOption.NOFOLLOW_LINKS)) {
            Files.createDirectories(dir);
            Files.createSymbolicLink(exe, real);
        }
        // Set before every test, whether or not a link was made.
        PathUtils.workingDir = dir.toString();
    }

    /** The JSON answer of the program, or of the stand-in for a path that is its full URL. */
    protected JsonNode call(HttpMethod method, String path, Object body) {
        HttpHeaders headers = new HttpHeaders();
        headers.setContentType(MediaType.APPLICATION_JSON);
        try {
            // A relative path goes to the program's own port; a full URL such as the stub's is
            // used as given. Any failure, including an unparsable body, becomes an
            // IllegalStateException.
            return JSON.readTree(rest.exchange(path, method, new HttpEntity<>(body, headers), String.class).getBody());
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** Everything the stand-in holds and was called with (its admin call). */
    protected JsonNode stubState() {
        return call(HttpMethod.GET, stubUrl + "/admin/state", null);
    }

    protected interface Condition {
        /**
         * May throw, so conditions can read files or the database; the exception ends the wait.
         */
        boolean met() throws Exception;
    }

    /** Waits up to 60 s for background work. */
    protected static void await(Condition done) throws Exception {
        await(done, 60);
    }

    protected static void await(Condition done, int seconds) throws Exception {
        // The long literal keeps seconds times 1000 from overflowing int for large waits.
        long end = System.currentTimeMillis() + seconds * 1000L;
        while (!done.met()) {
            // Fails with "timed out" only after the condition is false past the deadline; checked
            // every 50 ms.
            assertThat(System.currentTimeMillis()).as("timed out").isLessThan(end);
            Thread.sleep(50);
        }
    }
}
