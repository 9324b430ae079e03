/*
 * Drives the download handlers end to end: one setup queues result, thumbnail, intermediate-image
 * and source messages on the stub server, and each test then polls the application's download
 * records by task id and type until they reach state 200 before checking paths and sizes on disk.
 * The job nodes live in static fields, so the setup work runs only once for the class and every
 * test depends on it. Expected sizes come from the "name:size" specs handed to put.
 */
package com.fenvitor.infra.task.handler;

import static org.assertj.core.api.Assertions.assertThat;

import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;
import com.fasterxml.jackson.databind.JsonNode;
import com.fenvitor.StandInTestBase;
import com.fenvitor.web.repository.entity.DownloadFileBean;
import com.fenvitor.web.service.IDownloadFileService;

import jakarta.annotation.Resource;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.http.HttpMethod;
import org.springframework.util.LinkedMultiValueMap;

/**
 * The downloads that the platform's messages queue (ResultHandler, ThumbnailHandler, SourceHandler,
 * MiddleStoreHandler) and the notices they send, once MessageQueueReader has read
 * them from the stand-in. All messages are queued once, so the reader is waited for only once.
 */
class DownloadHandlersTest extends StandInTestBase {

    private static final String RUN = Long.toString(System.nanoTime(), 36);
    /**
     * Per-run folder under WORK holding the download root, the jobs' result dirs and the collected
     * sources, so runs never share files.
     */
    private static final Path OUT = WORK.resolve("download-handlers-" + RUN);
    /**
     * Non-null once setup has run, which makes it the run-once flag checked in queueMessagesOnce.
     */
    private static JsonNode rendered;
    private static JsonNode collected;
    private static JsonNode unrendered;

    @Resource
    private IDownloadFileService iDownloadFileService;

    @BeforeEach
    void queueMessagesOnce() throws Exception {
        // JUnit builds a new instance per test, so only the static field can tell that the
        // messages were already queued.
        if (rendered != null) {
            return;
        }
        // Sets OUT/dl as the download root with resultAutoPush on; the result test relies on this
        // because it never requests the download itself.
        assertThat(call(HttpMethod.POST, "/user/settings", Map.of("downLoadType", 2, "commonDownLoadDir", OUT.resolve("dl").toString(),
                "resultAutoPush", true)).path("code").asInt()).isEqualTo(1);
        rendered = job("hall", List.of());
        // Each spec is "file name:byte count"; the result test later checks 4000 and 2000 bytes on
        // disk.
        put(rendered, "result", "hall_CamA.png:4000", "hall_CamA_alpha.png:2000");
        put(rendered, "thumbnail", "hall_small.jpg:300");
        // mid-way save of a rendered job and of one without any image yet
        assertThat(call(HttpMethod.GET, "/download-task/intermediate-image?id=" + rendered.path("id").asLong(), null).path("code").asInt()).isEqualTo(1);
        unrendered = job("bare", List.of());
        // The request for the job without images is still accepted; the middle-store test later
        // expects a call naming this job on the stub and no download record for it.
        assertThat(call(HttpMethod.GET, "/download-task/intermediate-image?id=" + unrendered.path("id").asLong(), null).path("code").asInt()).isEqualTo(1);
        // source collection of a job whose scene is on the farm
        String scene = "/scenes/" + RUN + "/lobby.max";
        collected = job("lobby", List.of(scene));
        LinkedMultiValueMap<String, Object> object = new LinkedMultiValueMap<>();
        // The key puts the scene under farm/1/resource, so the source collection finds it there as
        // a 6000-byte object.
        object.add("key", "farm/1/resource" + scene);
        object.add("size", "6000");
        rest.postForObject(stubUrl + "/admin/objects", object, String.class);
        assertThat(call(HttpMethod.GET, "/download-task/source?id=" + collected.path("id").asLong() + "&filePath=" + OUT.resolve("sources"), null)
                .path("code").asInt()).isEqualTo(1);
    }

    @Test
    void resultMessageDownloadsEveryResultFile() throws Exception {
        // Both result files must be recorded as type 1 and reach 200; 75 is the wait limit passed
        // to the base class's await.
        await(() -> files(rendered, 1).size() == 2 && files(rendered, 1).stream().allMatch(f -> f.getState() == 200), 75);
        Path root = Paths.get(files(rendered, 1).get(0).getRoot());
        // Root is download dir, then order id, then job name, then camera, e.g.
        // OUT/dl/<orderId>/hall-<RUN>.max/CamA.
        assertThat(root).isEqualTo(OUT.resolve("dl").resolve(rendered.path("orderId").asText()).resolve("hall-" + RUN + ".max").resolve("CamA"));
        assertThat(root.resolve("hall_CamA.png")).hasSize(4000L);
        assertThat(root.resolve("hall_CamA_alpha.png")).hasSize(2000L);
    }

    @Test
    void thumbnailMessageDownloadsTheThumbnail() throws Exception {
        await(() -> files(rendered, 2).size() == 1 && files(rendered, 2).get(0).getState() == 200, 75);
        assertThat(Paths.get(files(rendered, 2).get(0).getRoot()).resolve("hall_small.jpg")).hasSize(300L);
    }

    @Test
    void middleStoreMessageDownloadsTheNewestImageOrReportsTheFailure() throws Exception {
        // Type 5 records hold the middle-store download of the rendered job.
        await(() -> files(rendered, 5).size() == 1 && files(rendered, 5).get(0).getState() == 200, 75);
        Path store = Paths.get(files(rendered, 5).get(0).getRoot());
        // The middle store is a folder inside the result root, and the alpha image, the last one
        // put, is the one expected in it.
        assertThat(store).isEqualTo(Paths.get(files(rendered, 1).get(0).getRoot()).resolve("middle_store"));
        assertThat(store.resolve("hall_CamA_alpha.png")).hasSize(2000L);
        // For the job without images the failure shows only as a stub call naming its job and
        // camera, and no download record is written for it.
        await(() -> stubCalls().contains("bare-" + RUN + ".max_CamA"), 75);
        assertThat(iDownloadFileService.count(new QueryWrapper<DownloadFileBean>().eq("task_id", unrendered.path("id").asText()))).isZero();
    }

    @Test
    void sourceMessageDownloadsTheCollectedSourcesIntoTheSourceFolder() throws Exception {
        // The collected sources arrive as one 7z named after the order id, inside the sources
        // folder given in the request.
        Path archive = OUT.resolve("sources").resolve(collected.path("orderId").asText() + ".7z");
        await(() -> files(collected, 4).size() == 1 && files(collected, 4).get(0).getState() == 200, 75);
        assertThat(files(collected, 4).get(0).getRoot()).isEqualTo(archive.getParent().toString());
        // The archive's size on disk must equal the size stored in its record.
        assertThat(Files.size(archive)).isEqualTo(files(collected, 4).get(0).getSize());
        assertThat(stubCalls()).contains("lobby-" + RUN + ".max");
    }

    /**
     * The RUN suffix keeps the job name unique per run; files lists the scene paths the job refers
     * to.
     */
    private JsonNode job(String name, List<String> files) throws Exception {
        return JSON.readTree(rest.postForObject(stubUrl + "/admin/jobs", Map.of("jobName", name + "-" + RUN + ".max",
                "camera", "CamA", "resultDir", OUT.resolve("out").resolve(name).toString(), "files", files), String.class));
    }

    /** Puts files of one kind for the job and queues the kind's message. */
    private void put(JsonNode job, String kind, String... generate) {
        LinkedMultiValueMap<String, Object> form = new LinkedMultiValueMap<>();
        form.add("kind", kind);
        for (String g : generate) {
            form.add("generate", g);
        }
        // Each "generate" value becomes a separate file of the given kind; with no "message" field
        // in the form, the kind's message is queued too.
        rest.postForObject(stubUrl + "/admin/jobs/" + job.path("id").asLong() + "/results", form, String.class);
    }

    private List<DownloadFileBean> files(JsonNode job, int type) {
        // Ordered by id so get(0) is the oldest record of that type.
        return iDownloadFileService.list(new QueryWrapper<DownloadFileBean>().eq("task_id", job.path("id").asText())
                .eq("type", type).orderByAsc("id"));
    }

    private String stubCalls() {
        // All recorded calls as one JSON string, searched with contains for job names.
        return stubState().path("calls").toString();
    }
}
