/*
 * Spring integration tests that drive the cloud model download endpoints over HTTP through call
 * and get. Each test seeds jobs on the stub platform at stubUrl and then polls with await until
 * the expected file appears on disk or the stub reports a state. Job names carry RUN and output
 * goes under OUT, so neither runs nor tests collide. Helpers map a stub job to its newest local
 * file row, that row's id, its state in the progress list and the stub's own record of it.
 */
package com.fenvitor;

import static org.assertj.core.api.Assertions.assertThat;
import static org.mockito.Mockito.mock;

import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;
import com.fasterxml.jackson.databind.JsonNode;
import com.fenvitor.infra.api.xmax.XMaxApi;
import com.fenvitor.infra.processor.cloudmodel.CloudModelDownloadProcessor;
import com.fenvitor.web.manager.ICloudModelDownloadManager;
import com.fenvitor.web.repository.entity.CloudModelDownloadFileBean;
import com.fenvitor.web.service.ICloudModelDownloadFileService;

import jakarta.annotation.Resource;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.http.HttpMethod;
import org.springframework.test.util.ReflectionTestUtils;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.web.client.ResourceAccessException;

/**
 * Cloud model result downloads (cloud-model-download-task): queued by the client or by the
 * platform's CLOUD_MODEL_RESULT_FILE message, fetched by CloudModelDownloadProcessor as
 * <model>_convert_v<target>.max; failed, paused, resumed, retried, deleted, resumed after a restart.
 */
class CloudModelDownloadTest extends StandInTestBase {

    /**
     * System.nanoTime in base 36 gives a short tag of letters and digits. It suffixes every job
     * name and the output folder, so a rerun does not find files left by an earlier one.
     */
    private static final String RUN = Long.toString(System.nanoTime(), 36);
    /**
     * All output of this class goes under WORK, in one folder per run.
     */
    private static final Path OUT = WORK.resolve("cm-download-" + RUN);

    @Resource
    private ICloudModelDownloadFileService iCloudModelDownloadFileService;
    @Resource
    private ICloudModelDownloadManager iCloudModelDownloadManager;
    @Resource
    private CloudModelDownloadProcessor cloudModelDownloadProcessor;

    @Test
    void resultIsDownloadedIntoTheResultDirAndReportedToThePlatform() throws Exception {
        // The stub creates a result called vase_2019.max of 70,000 bytes. Locally it is expected
        // under the job name without .max, plus _convert_v and the target.
        JsonNode job = job("vase", 70_000);
        Path dir = OUT.resolve("vase");
        // Code 1 is the success answer; the download runs in the background after this returns.
        assertThat(result(job, dir).path("code").asInt()).isEqualTo(1);
        // Job vase-RUN.max with target 2019 gives vase-RUN_convert_v2019.max.
        Path model = dir.resolve("vase-" + RUN + "_convert_v2019.max");
        // Waits for both the file and the stub job to read downloaded, so the platform has been
        // told and not only the bytes stored.
        await(() -> Files.exists(model) && stubJob(job).path("state").asText().equals("downloaded"));
        assertThat(model).hasSize(70_000L);
        // The path lookup by order number returns the folder given to the request, not the file
        // inside it.
        JsonNode path = get("/cloud-model-download-task/result/path?orderId=" + job.path("orderId").asText());
        assertThat(path.path("data").path("filePath").asText()).isEqualTo(dir.toString());

        // A request that has a resultDir but no id is answered with code 10 instead of 1.
        assertThat(get("/cloud-model-download-task/result?resultDir=" + dir).path("code").asInt()).isEqualTo(10);
    }

    @Test
    void aDownloadStaysDoneWhenThePlatformCannotBeTold() throws Exception {
        // Keeps the real client to put back in finally, because the processor bean is shared by
        // every test in the Spring context.
        Object api = ReflectionTestUtils.getField(cloudModelDownloadProcessor, "xMaxApi");
        // Every call on this mock throws ResourceAccessException, as a refused connection would,
        // so each report to the platform fails.
        ReflectionTestUtils.setField(cloudModelDownloadProcessor, "xMaxApi", mock(XMaxApi.class, call -> {
            throw new ResourceAccessException("platform unreachable");
        }));
        try {
            JsonNode told = job("stool", 3000);
            JsonNode next = job("bench", 3000);
            result(told, OUT.resolve("stool"));
            await(() -> Files.exists(OUT.resolve("stool").resolve("stool-" + RUN + "_convert_v2019.max")));
            // one file at a time: once the next one is stored, the first one is through
            result(next, OUT.resolve("bench"));
            await(() -> Files.exists(OUT.resolve("bench").resolve("bench-" + RUN + "_convert_v2019.max")));
            // Still 200 (done) even though telling the platform threw every time.
            assertThat(file(told).getState()).isEqualTo(200);
        } finally {
            // Runs even when an assertion fails, so a failing test does not leave the throwing
            // mock in the shared processor.
            ReflectionTestUtils.setField(cloudModelDownloadProcessor, "xMaxApi", api);
        }
    }

    @Test
    void resultMessageDownloadsNextToTheSourceModel() throws Exception {
        // The source model is never created; only its path is passed, as resultDir.
        Path source = OUT.resolve("src").resolve("lamp-" + RUN + ".max");
        // Built by hand rather than with job, so resultDir is the model path and the target is
        // 2017.
        JsonNode job = JSON.readTree(rest.postForObject(stubUrl + "/admin/jobs", Map.of("kind", "cloud-model",
                "jobName", source.getFileName().toString(), "resultDir", source.toString(), "maxTarget", "2017"), String.class));
        // With message true the stub also queues a platform message, checked here as type 6, and
        // that message alone starts the download.
        JsonNode put = putResult(job, "lamp_2017.max:9000", true);
        assertThat(put.path("messages").get(0).path("type").asInt()).isEqualTo(6);
        // lamp-RUN.max gives lamp-RUN_convert_v2017.max in the same folder.
        Path model = source.resolveSibling("lamp-" + RUN + "_convert_v2017.max");
        await(() -> Files.exists(model));
        assertThat(model).hasSize(9000L);
    }

    @Test
    void failedDownloadsAreListedDeletedAndRetried() throws Exception {
        // a regular file where the result folder should be makes the download fail
        Path blocker = OUT.resolve("blocker");
        Files.createDirectories(OUT);
        // A one-byte file named blocker, so creating blocker/out fails with Not a directory.
        Files.writeString(blocker, "x");
        JsonNode retried = job("desk", 3000);
        JsonNode deleted = job("shelf", 3000);
        result(retried, blocker.resolve("out"));
        result(deleted, blocker.resolve("out"));
        // Both files fail, and the progress list shows them with display state 313.
        await(() -> state(retried) == 313 && state(deleted) == 313);
        JsonNode failed = progress(retried);
        assertThat(failed.size()).isEqualTo(1);
        // The list gives error -1 for this local failure and carries the system's message as text.
        assertThat(failed.get(0).path("error").asInt()).isEqualTo(-1);
        assertThat(failed.get(0).path("errorText").asText()).contains("Not a directory");

        // Deleting by file id removes the row itself, so file returns null rather than a row in
        // another state.
        call(HttpMethod.DELETE, "/cloud-model-download-task", Map.of("id", id(deleted)));
        assertThat(file(deleted)).isNull();

        // With the blocker gone the folder can be created, so the retry of the same id succeeds.
        Files.delete(blocker);
        call(HttpMethod.PUT, "/cloud-model-download-task/retry", Map.of("ids", List.of(id(retried))));
        Path model = blocker.resolve("out").resolve("desk-" + RUN + "_convert_v2019.max");
        await(() -> Files.exists(model) && file(retried).getState() == 200);
        assertThat(model).hasSize(3000L);
    }

    @Test
    void pausedDownloadsWaitUntilResumedAndCannotBeQueuedTwice() throws Exception {
        // Large files, so each is still queued or in flight when its pause arrives.
        JsonNode resumed = job("bed", 2_000_000);
        JsonNode requeued = job("rug", 2_000_000);
        result(resumed, OUT.resolve("bed"));
        call(HttpMethod.PUT, "/cloud-model-download-task/pause", Map.of("ids", List.of(id(resumed))));
        result(requeued, OUT.resolve("rug"));
        call(HttpMethod.PUT, "/cloud-model-download-task/pause", Map.of("ids", List.of(id(requeued))));
        // Gives the workers 2.5 seconds in which a paused file could start; the checks below show
        // that nothing did.
        Thread.sleep(2500);
        assertThat(state(resumed)).isEqualTo(312);
        assertThat(state(requeued)).isEqualTo(312);
        // Not even the folder exists, so nothing was written for bed.
        assertThat(Files.exists(OUT.resolve("bed"))).isFalse();

        call(HttpMethod.PUT, "/cloud-model-download-task/resume", Map.of("ids", List.of(id(resumed))));
        // queuing a paused task again is refused, and resumes it
        assertThat(result(requeued, OUT.resolve("rug")).path("code").asInt()).isEqualTo(109);
        // Both finish: bed through the explicit resume, rug through the refused second queue.
        await(() -> Files.exists(OUT.resolve("bed").resolve("bed-" + RUN + "_convert_v2019.max"))
                && Files.exists(OUT.resolve("rug").resolve("rug-" + RUN + "_convert_v2019.max")));
    }

    @Test
    void resumeWorkspaceDownloadsAFileCutOffByARestart() throws Exception {
        JsonNode job = job("vase2", 5000);
        result(job, OUT.resolve("vase2"));
        call(HttpMethod.PUT, "/cloud-model-download-task/pause", Map.of("ids", List.of(id(job))));
        // what a restart finds: a file that was being downloaded
        CloudModelDownloadFileBean bean = file(job);
        // Paused first so no worker holds it, then forced to 103, the running state, as a crash
        // mid-download would leave it.
        bean.setState(103);
        iCloudModelDownloadFileService.updateStateAndRemark(bean);

        // Called directly, as startup would be, to pick up rows left running.
        iCloudModelDownloadManager.resumeWorkspace();
        Path model = OUT.resolve("vase2").resolve("vase2-" + RUN + "_convert_v2019.max");
        await(() -> Files.exists(model) && file(job).getState() == 200);
        assertThat(model).hasSize(5000L);
    }

    /** A cloud-model task on the stand-in with one result file, no message queued. */
    private JsonNode job(String name, int size) throws Exception {
        // resultDir points at a path that does not exist; each test passes its real folder later
        // through result.
        JsonNode job = JSON.readTree(rest.postForObject(stubUrl + "/admin/jobs", Map.of("kind", "cloud-model",
                "jobName", name + "-" + RUN + ".max", "resultDir", "/nowhere/" + name + ".max", "maxTarget", "2019"), String.class));
        // generate takes name:size, for example vase_2019.max:70000. With message false, only the
        // client's result request starts the download.
        putResult(job, name + "_2019.max:" + size, false);
        return job;
    }

    private JsonNode putResult(JsonNode job, String generate, boolean message) throws Exception {
        LinkedMultiValueMap<String, Object> form = new LinkedMultiValueMap<>();
        form.add("kind", "result");
        form.add("generate", generate);
        form.add("message", String.valueOf(message));
        // Posts a form to the job's results on the stub and returns the stub's JSON answer.
        return JSON.readTree(rest.postForObject(stubUrl + "/admin/jobs/" + job.path("id").asLong() + "/results", form, String.class));
    }

    private JsonNode result(JsonNode job, Path dir) {
        // Queues the job's result for download into dir and returns the client's JSON answer,
        // whose code the tests check.
        return get("/cloud-model-download-task/result?id=" + job.path("id").asLong() + "&resultDir=" + dir);
    }

    private CloudModelDownloadFileBean file(JsonNode job) {
        List<CloudModelDownloadFileBean> files = iCloudModelDownloadFileService.list(new QueryWrapper<CloudModelDownloadFileBean>()
                .eq("order_id", job.path("orderId").asText()).orderByDesc("id"));
        // Newest by id, so after a retry the latest row wins; null when the order has no rows.
        return files.isEmpty() ? null : files.get(0);
    }

    private long id(JsonNode job) {
        // Throws NullPointerException when the order has no file row.
        return file(job).getId();
    }

    /** The display state of the job's newest file in the download list (0 when not listed). */
    private int state(JsonNode job) {
        JsonNode files = progress(job);
        return files.size() == 0 ? 0 : files.get(0).path("state").asInt();
    }

    private JsonNode progress(JsonNode job) {
        // Asks about this one order only; data holds the list of its files.
        return call(HttpMethod.POST, "/cloud-model-download-task/progress",
                Map.of("orderIds", List.of(job.path("orderId").asText()))).path("data");
    }

    private JsonNode stubJob(JsonNode job) {
        // The stub keeps its jobs keyed by the id as text.
        return stubState().path("jobs").path(job.path("id").asText());
    }

    private JsonNode get(String path) {
        return call(HttpMethod.GET, path, null);
    }
}
