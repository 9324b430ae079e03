/*
 * Exercises the model download feature end to end over HTTP: each test puts generated objects into
 * the stub service's storage, queues downloads through the program's endpoints and then polls the
 * paged file list until the background processor moves a record to the awaited state. Before every
 * test the model download path is set to a folder under the shared work directory, so finished
 * files can be checked on disk. The database and the stub are shared by all test classes in the
 * JVM, so every name carries the per-run suffix and counts are checked as lower bounds.
 */
package com.fenvitor;

import static org.assertj.core.api.Assertions.assertThat;

import com.fasterxml.jackson.databind.JsonNode;
import com.fenvitor.web.repository.entity.ModelDownloadFileBean;
import com.fenvitor.web.service.IModelDownloadFileService;

import jakarta.annotation.Resource;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.function.Predicate;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.http.HttpMethod;
import org.springframework.util.LinkedMultiValueMap;

/**
 * Model downloads (model-download-task): queued by URL, fetched by ModelDownloadProcessor from the
 * stand-in's object storage into the model settings' download path, listed by page, deleted, and
 * resumed after a restart.
 */
class ModelDownloadTaskTest extends StandInTestBase {

    /**
     * Saved as the download path before each test; finished models and icons are looked up here by
     * name.
     */
    private static final Path MODELS = WORK.resolve("models");
    /**
     * Base-36 form of the nanosecond clock, appended to every model and object name so records and
     * files from earlier runs or other tests in the shared database never match.
     */
    private static final String RUN = Long.toString(System.nanoTime(), 36);

    @Resource
    private IModelDownloadFileService iModelDownloadFileService;

    @BeforeEach
    void modelSettings() {
        // Runs before every test so the processor always writes into MODELS, whatever an earlier
        // test left in the settings.
        JsonNode saved = call(HttpMethod.POST, "/user/model/settings", Map.of("downloadPath", MODELS.toString()));
        assertThat(saved.path("code").asInt()).isEqualTo(1);
    }

    @Test
    void downloadsModelsAndIconsIntoTheModelPathAndNotifiesThePlatform() throws Exception {
        // Taken before queuing, so only notifications caused by this test's downloads raise the
        // count checked at the end.
        long notified = notifications();
        String[] names = {"chair-" + RUN, "sofa-" + RUN};
        for (int i = 0; i < names.length; i++) {
            // The model sizes differ per index, 300,000 bytes for the first name and 600,000 for
            // the second, so a mixed-up file would fail the size check; each icon is 500 bytes.
            JsonNode answer = download(names[i], putObject(names[i] + ".max", 300_000 * (i + 1)), putObject(names[i] + ".png", 500));
            assertThat(answer.path("code").asInt()).isEqualTo(1);
        }
        for (int i = 0; i < names.length; i++) {
            // State 314 is the state that comes with progress 100 and complete files on disk, so
            // the test waits for it before looking at the folder.
            JsonNode file = awaitFile(names[i], f -> f.path("state").asInt() == 314);
            Path model = MODELS.resolve(names[i] + ".max");
            assertThat(file.path("path").asText()).isEqualTo(model.toString());
            assertThat(file.path("progress").asDouble()).isEqualTo(100.0);
            assertThat(Files.size(model)).isEqualTo(300_000L * (i + 1));
            assertThat(Files.size(MODELS.resolve(names[i] + ".png"))).isEqualTo(500L);
        }
        // At least two refresh notifications, one per finished model; other tests share the stub's
        // call log, so more may be recorded.
        assertThat(notifications()).isGreaterThanOrEqualTo(notified + 2);
    }

    @Test
    void listsRecordsPageByPageAndChecksThePageRequest() {
        // One object serves all six records; only the listing is under test here, not the
        // downloads.
        String url = putObject("page-" + RUN + ".max", 1000);
        for (int i = 0; i < 6; i++) {
            download("page-" + RUN + "-" + i, url, "");
        }
        JsonNode first = files("pageSize=5&pageIndex=1").path("data");
        JsonNode second = files("pageSize=5&pageIndex=2").path("data");
        // At least six because other tests add records to the same table; a first page of 5 out of
        // 6 or more must be full.
        assertThat(first.path("total").asLong()).isGreaterThanOrEqualTo(6);
        assertThat(first.path("list").size()).isEqualTo(5);
        assertThat(second.path("pageIndex").asLong()).isEqualTo(2);
        // newest first: the second page continues below the first one
        long lastOfFirst = first.path("list").get(4).path("id").asLong();
        assertThat(second.path("list").get(0).path("id").asLong()).isLessThan(lastOfFirst);

        // A page size of 3 is answered with code 10, while the same request with size 5 succeeds.
        assertThat(files("pageSize=3&pageIndex=1").path("code").asInt()).isEqualTo(10);
    }

    @Test
    void refusesBadRequestsAndFailsANameOutsideTheModelPath() {
        String url = putObject("bad-" + RUN + ".fbx", 100);
        // a URL whose size cannot be read: no record
        assertThat(download("missing-" + RUN, stubUrl + "/oss/models/none-" + RUN + ".fbx", "").path("code").asInt()).isEqualTo(110);
        assertThat(files("pageSize=5&pageIndex=1&modelName=missing-" + RUN).path("data").path("total").asLong()).isZero();
        // a name that leaves the download folder fails in the processor
        String name = "../bad-" + RUN;
        // The result is not checked, because the request is accepted and the failure only shows up
        // later in the record's state.
        download(name, url, "");
        JsonNode failed = awaitFile(name, f -> f.path("state").asInt() == 313);
        assertThat(failed.path("errorText").asText()).contains("bad-" + RUN + ".fbx");
        // Resolving the name against MODELS would land one folder higher; the file must not exist
        // there.
        assertThat(Files.exists(MODELS.getParent().resolve("bad-" + RUN + ".fbx"))).isFalse();
    }

    @Test
    void deletesOnlyFinishedOrFailedRecords() {
        String done = "del-" + RUN;
        download(done, putObject(done + ".max", 2000), "");
        long doneId = awaitFile(done, f -> f.path("state").asInt() == 314).path("id").asLong();
        // a paused record (102) is never taken by the processor and may not be deleted
        ModelDownloadFileBean paused = record("paused-" + RUN, 102, putObject("paused-" + RUN + ".max", 10));

        assertThat(call(HttpMethod.DELETE, "/model-download-task", Map.of("id", doneId)).path("code").asInt()).isEqualTo(1);
        // The answer is ignored; the check that matters is that the record is still in the
        // database afterwards.
        call(HttpMethod.DELETE, "/model-download-task", Map.of("id", paused.getId()));

        // Filtering by the finished name returns nothing once its record is gone.
        assertThat(files("pageSize=5&pageIndex=1&modelName=" + done).path("data").path("total").asLong()).isZero();
        assertThat(iModelDownloadFileService.getById(paused.getId())).isNotNull();
    }

    @Test
    void resumesADownloadInterruptedByARestart() throws Exception {
        String name = "resume-" + RUN;
        // a record left in state 103 (downloading) when the program stopped
        record(name, 103, putObject(name + ".max", 40_000));
        // The record is picked up only through resumeWorkspace; it then finishes like any queued
        // download, and its file must hold all 40,000 bytes.
        assertThat(iModelDownloadFileService.resumeWorkspace()).isTrue();
        awaitFile(name, f -> f.path("state").asInt() == 314);
        assertThat(Files.size(MODELS.resolve(name + ".max"))).isEqualTo(40_000L);
    }

    // ---- helpers ----

    private ModelDownloadFileBean record(String name, int state, String url) {
        ModelDownloadFileBean bean = new ModelDownloadFileBean();
        bean.setModelName(name);
        bean.setModelType("max");
        bean.setDownloadUrl(url);
        bean.setSize(40_000L);
        bean.setState(state);
        bean.setRemark("");
        iModelDownloadFileService.save(bean);
        return bean;
    }

    /** Puts generated bytes into the stand-in's storage and returns their URL. */
    private String putObject(String name, long size) {
        // Form fields for the stub's admin endpoint: the storage key under models/ and the number
        // of bytes to generate.
        LinkedMultiValueMap<String, Object> form = new LinkedMultiValueMap<>();
        form.add("key", "models/" + name);
        form.add("size", Long.toString(size));
        Map<?, ?> reply = rest.postForObject(stubUrl + "/admin/objects", form, Map.class);
        // The stub answers with a map whose url entry is the download address of the new object.
        return reply.get("url").toString();
    }

    /**
     * Queues a download through the program with the model type always max; an empty icon argument
     * means a fresh 100-byte icon is put under a shared per-run name and used instead.
     */
    private JsonNode download(String name, String url, String icon) {
        if (icon.isEmpty()) {
            icon = putObject("icon-" + RUN + ".png", 100);
        }
        return call(HttpMethod.POST, "/model-download-task/download",
                Map.of("modelName", name, "modelType", "max", "downloadUrl", url, "iconUrl", icon));
    }

    private JsonNode files(String query) {
        // The query string is passed through unchanged, so callers pick page size, page index and
        // the optional modelName filter.
        return call(HttpMethod.GET, "/model-download-task/files?" + query, null);
    }

    /**
     * Polls the list filtered by name every 300 ms for up to 60 seconds and returns the first row
     * once the predicate holds.
     */
    private JsonNode awaitFile(String name, Predicate<JsonNode> done) {
        long end = System.currentTimeMillis() + 60_000;
        JsonNode file = null;
        while (System.currentTimeMillis() < end) {
            JsonNode list = files("pageSize=5&pageIndex=1&modelName=" + name).path("data").path("list");
            // An empty list means the record is not there yet; polling goes on rather than
            // failing.
            file = list.size() > 0 ? list.get(0) : null;
            if (file != null && done.test(file)) {
                return file;
            }
            sleep();
        }
        // The message carries the last row seen, or null if none ever appeared, to show how far
        // the download got.
        throw new AssertionError("model " + name + " not done: " + file);
    }

    /** Model list refresh notifications (type 3) the stand-in recorded. */
    private long notifications() {
        long count = 0;
        // Walks every call the stub has recorded since it started, not just this test's calls,
        // which is why callers compare against an earlier count.
        for (JsonNode c : stubState().path("calls")) {
            // Only calls named notification whose body has type 3 are counted; other notification
            // types are ignored.
            if ("notification".equals(c.path("name").asText()) && c.path("body").path("type").asInt() == 3) {
                count++;
            }
        }
        return count;
    }

    private static void sleep() {
        try {
            // A fixed 300 ms between polls keeps the 60-second window at about 200 list requests.
            Thread.sleep(300);
        } catch (InterruptedException e) {
            // The interrupt flag is restored and polling continues; the loop ends only by success
            // or by the deadline.
            Thread.currentThread().interrupt();
        }
    }
}
