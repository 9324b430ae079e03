/*
 * Tests the download-task endpoints against jobs created on the stub server: each test creates a
 * job, stores generated result files for it with message=false, calls the endpoint itself and
 * polls the download records until they settle, 200 marking a finished file. Everything lands
 * under OUT. The failure test moves the stub's stored objects aside so downloads fail, then moves
 * them back before the delete, retry and restart steps. The pause test slows the shared static
 * rate limiter and raises it again in a finally block.
 */
package com.fenvitor.web.controller;

import static org.assertj.core.api.Assertions.assertThat;

import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;
import com.fasterxml.jackson.databind.JsonNode;
import com.fenvitor.StandInTestBase;
import com.fenvitor.infra.model.ResultCodeEnum;
import com.fenvitor.infra.utils.DownloadProgressListenerHolder;
import com.fenvitor.transport.event.DefaultProgressListener;
import com.fenvitor.web.manager.IDownloadManager;
import com.fenvitor.web.repository.entity.DownloadFileBean;
import com.fenvitor.web.service.IDownloadFileService;

import jakarta.annotation.Resource;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.core.io.FileSystemResource;
import org.springframework.http.HttpMethod;
import org.springframework.util.LinkedMultiValueMap;

/**
 * Render result downloads (download-task): results, logs, previews and thumbnails of a job on the
 * stand-in fetched by DownloadProcessor into the download root; paused, resumed, failed, retried,
 * deleted and resumed after a restart.
 */
class DownloadTaskControllerTest extends StandInTestBase {

    private static final String RUN = Long.toString(System.nanoTime(), 36);
    /**
     * Per-run root for the download folder, the jobs' result dirs and the archive inputs.
     */
    private static final Path OUT = WORK.resolve("download-" + RUN);

    @Resource
    private IDownloadFileService iDownloadFileService;
    @Resource
    private IDownloadManager iDownloadManager;

    @Test
    void resultsAreDownloadedExtractedAndReported() throws Exception {
        // Flat extraction, so the archive's contents land directly in the camera folder.
        settings(true);
        JsonNode job = job("room");
        Path dir = OUT.resolve("7z");
        Files.createDirectories(dir.resolve("ch1"));
        Files.writeString(dir.resolve("a.txt"), "a");
        Files.writeString(dir.resolve("ch1").resolve("b.txt"), "b");
        // Needs 7za at that path; the archive holds a.txt at its top and b.txt under ch1, which
        // lets the test show that extraction drops the folder.
        Process zip = new ProcessBuilder("/usr/bin/7za", "a", "-bd", "res.7z", "a.txt", "ch1").directory(dir.toFile()).start();
        assertThat(zip.waitFor()).isZero();
        // Two generated files plus the real archive give the three records awaited below.
        LinkedMultiValueMap<String, Object> form = form("result", "room_CamA.png:5000", "room_CamA.psd:3000");
        form.add("file", new FileSystemResource(dir.resolve("res.7z")));
        put(job, form);

        assertThat(get("/download-task/result?id=" + id(job)).path("code").asInt()).isEqualTo(1);
        await(() -> files(job).size() == 3 && files(job).stream().allMatch(f -> f.getState() == 200));
        Path root = Paths.get(files(job).get(0).getRoot());
        assertThat(root).isEqualTo(OUT.resolve("dl").resolve(job.path("orderId").asText()).resolve("room-" + RUN + ".max").resolve("CamA"));
        // the archive is extracted flat (notCreateChannelFolder) and removed
        assertThat(root.resolve("room_CamA.png")).hasSize(5000L);
        assertThat(root.resolve("a.txt")).hasContent("a");
        assertThat(root.resolve("b.txt")).hasContent("b");
        assertThat(root.resolve("res.7z")).doesNotExist();
        assertThat(root.resolve("ch1")).doesNotExist();
        // A finished download is reported back: the stub records a call carrying the order id and
        // the job id as subJobId, and marks its job downloaded.
        assertThat(stubState().path("calls").toString()).contains("{\"orderId\":\"" + job.path("orderId").asText() + "\",\"subJobId\":\"" + id(job) + "\"}");
        assertThat(stubState().path("jobs").path(job.path("id").asText()).path("state").asText()).isEqualTo("downloaded");

        // The path endpoint answers the same camera folder the files were written to.
        assertThat(get("/download-task/result/path?taskId=" + id(job)).path("data").path("filePath").asText()).isEqualTo(root.toString());
        JsonNode urls = get("/download-task/result/url?id=" + id(job)).path("data").path("urls");
        assertThat(urls.size()).isEqualTo(3);
        // Only the first url is fetched; a non-empty body shows the urls are served.
        assertThat(rest.getForObject(urls.get(0).asText(), byte[].class)).isNotEmpty();

        // a missing id is refused; a job without results has no result files to fetch
        assertThat(get("/download-task/result").path("code").asInt()).isEqualTo(10);
        JsonNode empty = job("empty");
        JsonNode refused = get("/download-task/result?id=" + id(empty));
        assertThat(refused.path("code").asInt()).isNotEqualTo(1);
        // the platform's reason answers this request alone: the shared code keeps its own text
        assertThat(refused.path("message").asText()).contains("no result files");
        // getResultCodeEnum maps the returned code back to its enum, whose message must still lack
        // the platform's text.
        assertThat(ResultCodeEnum.getResultCodeEnum(refused.path("code").asInt()).getMessage()).doesNotContain("no result files");
        assertThat(get("/download-task/result/url?id=" + id(empty)).path("code").asInt()).isNotEqualTo(1);
    }

    @Test
    void logsGoToTheGivenFolderUnderTheJobsName() throws Exception {
        JsonNode job = job("logs");
        put(job, form("log", "render.log:700"));
        Path logs = OUT.resolve("logs");
        assertThat(get("/download-task/log?id=" + id(job) + "&filePath=" + logs).path("code").asInt()).isEqualTo(1);
        // The log is named from order id and camera, e.g. <orderId>_CamA.log, directly inside the
        // given folder.
        Path log = logs.resolve(job.path("orderId").asText() + "_CamA.log");
        await(() -> Files.exists(log));
        assertThat(log).hasSize(700L);
        // An id with no job behind it is refused.
        assertThat(get("/download-task/log?id=999999999&filePath=" + logs).path("code").asInt()).isNotEqualTo(1);
    }

    @Test
    void previewAnswersTheShotsAndThumbnailTheShortestRootImage() throws Exception {
        JsonNode job = job("shots");
        // The stub answers the stored files in the order put, so get(0) is the render frame and
        // get(1) the progress image.
        JsonNode shots = put(job, form("preview", "renderframe.jpg:400", "progress.jpg:100")).path("files");
        JsonNode preview = get("/download-task/preview?id=" + id(job) + "&farmId=1&renderFrameKey=" + shots.get(0).path("screenShotKey").asText()
                + "&progressKey=" + shots.get(1).path("screenShotKey").asText()).path("data");
        assertThat(rest.getForObject(preview.path("renderFrame").asText(), byte[].class)).hasSize(400);
        assertThat(rest.getForObject(preview.path("progress").asText(), byte[].class)).hasSize(100);

        put(job, form("thumbnail", "shots_small_x.jpg:300", "shots_s.psd:50", "shots_sm.jpg:200"));
        // the first call queues the thumbnail, a later one answers where it is
        JsonNode[] answer = new JsonNode[1];
        // The assignment inside the lambda keeps the last answer for the checks below; await
        // repeats the request until thumbnailUrl is non-null.
        await(() -> !(answer[0] = get("/download-task/thumbnail?id=" + id(job)).path("data").path("thumbnailUrl")).isNull());
        // The psd is left out and shots_sm.jpg has the shortest name of the jpgs; its 200 bytes
        // show that exact file was fetched.
        assertThat(Paths.get(answer[0].asText())).hasFileName("shots_sm.jpg").hasSize(200L);

        // a job with psd thumbnails only has none to show
        JsonNode psd = job("psd");
        put(psd, form("thumbnail", "psd_s.psd:50"));
        JsonNode none = get("/download-task/thumbnail?id=" + id(psd));
        // A psd-only job still answers success; only the url is null.
        assertThat(none.path("code").asInt()).isEqualTo(1);
        assertThat(none.path("data").path("thumbnailUrl").isNull()).isTrue();
    }

    @Test
    void runningDownloadIsPausedAndResumed() throws Exception {
        settings(true);
        JsonNode job = job("big");
        // 400 MB so the transfer is still running when the pause arrives.
        long size = 400_000_000L;
        put(job, form("result", "big_CamA.exr:" + size));
        get("/download-task/result?id=" + id(job));
        // Waits until the progress holder reports bytes for the first record, so the download has
        // really begun before pausing.
        await(() -> !files(job).isEmpty() && DownloadProgressListenerHolder.progress(files(job).get(0).getId()).getProgress() > 0);
        long id = files(job).get(0).getId();
        try {
            // slowed down so the pause finds it running
            DefaultProgressListener.RESPONSE_RATE_LIMITER.setRate(20_000_000);
            assertThat(call(HttpMethod.PUT, "/download-task/pause", Map.of("ids", List.of(id))).path("code").asInt()).isEqualTo(1);
            // The pause is confirmed through the listing, where this record must show 312.
            await(() -> listed(id) != null && listed(id).path("state").asInt() == 312);
        } finally {
            DefaultProgressListener.RESPONSE_RATE_LIMITER.setRate(1.073741824E10);
        }
        Path target = OUT.resolve("dl").resolve(job.path("orderId").asText()).resolve("big-" + RUN + ".max").resolve("CamA").resolve("big_CamA.exr");
        // Unfinished data sits in a temp file named target plus "." plus the record id, e.g.
        // big_CamA.exr.17 for id 17.
        Path temp = Paths.get(target + "." + id);
        long kept = Files.size(temp);
        // A kept part between 0 and the full size shows the transfer was cut mid-way and left
        // resumable.
        assertThat(kept).isPositive().isLessThan(size);
        assertThat(target).doesNotExist();

        call(HttpMethod.PUT, "/download-task/resume", Map.of("ids", List.of(id)));
        // Resuming finishes the same record id rather than creating a new row.
        await(() -> iDownloadFileService.getById(id).getState() == 200);
        assertThat(target).hasSize(size);
        // Removed so the 400 MB file does not stay in the work folder.
        Files.delete(target);
    }

    @Test
    void failedDownloadsAreRetriedDeletedAndResumedAfterARestart() throws Exception {
        settings(true);
        JsonNode retried = failing("retried");
        JsonNode deleted = failing("deleted");
        JsonNode restarted = failing("restarted");
        // All three jobs must first reach 300 on their single record, the state a failed file ends
        // in here.
        await(() -> List.of(retried, deleted, restarted).stream().allMatch(j -> !files(j).isEmpty() && files(j).get(0).getState() == 300));
        JsonNode failed = listed(files(retried).get(0).getId());
        // The listing reports the failure as 313, error -1, and the farm's 404 in the text.
        assertThat(failed.path("state").asInt()).isEqualTo(313);
        assertThat(failed.path("error").asInt()).isEqualTo(-1);
        assertThat(failed.path("errorText").asText()).contains("404");
        // The objects go back before the delete, retry and restart steps, so the two downloads
        // meant to finish can succeed.
        List.of(retried, deleted, restarted).forEach(this::restore);

        long deletedId = files(deleted).get(0).getId();
        // A failed record can be deleted, and its row is gone at once.
        call(HttpMethod.DELETE, "/download-task", Map.of("id", deletedId));
        assertThat(iDownloadFileService.getById(deletedId)).isNull();

        call(HttpMethod.PUT, "/download-task/retry", Map.of("ids", List.of(files(retried).get(0).getId())));

        // what a restart finds: a file that was being downloaded
        DownloadFileBean cut = files(restarted).get(0);
        // Rewrites the row as a file caught mid-download; resumeWorkspace is then called directly
        // to pick such rows up.
        cut.setState(103);
        iDownloadFileService.updateStateAndRemark(cut);
        iDownloadManager.resumeWorkspace();

        await(() -> files(retried).get(0).getState() == 200 && files(restarted).get(0).getState() == 200);
        assertThat(Paths.get(files(retried).get(0).getRoot()).resolve("retried.png")).hasSize(1000L);
        assertThat(Paths.get(files(restarted).get(0).getRoot()).resolve("restarted.png")).hasSize(1000L);
        // a finished record is not deleted
        call(HttpMethod.DELETE, "/download-task", Map.of("id", files(retried).get(0).getId()));
        assertThat(files(retried)).hasSize(1);
    }

    /** A job whose one result file is missing on the farm, queued for download. */
    private JsonNode failing(String name) throws Exception {
        JsonNode job = job(name);
        put(job, form("result", name + ".png:1000"));
        // Renaming the stored object to name.away makes the farm answer 404 for it while the job
        // still lists the file.
        Files.move(object(job, name), object(job, name).resolveSibling(name + ".away"));
        get("/download-task/result?id=" + id(job));
        return job;
    }

    private void restore(JsonNode job) {
        try {
            // Recovers the short name from the job name, e.g. retried-<RUN>.max gives retried.
            String name = job.path("jobName").asText().replace("-" + RUN + ".max", "");
            Files.move(object(job, name).resolveSibling(name + ".away"), object(job, name));
        } catch (Exception e) {
            // Wrapped because the forEach lambda cannot throw the checked IOException of
            // Files.move.
            throw new IllegalStateException(e);
        }
    }

    private static Path object(JsonNode job, String name) {
        // Where the stub keeps a result object:
        // WORK/stub-data/objects/farm/1/result/<groupId>/result/<name>.png.
        return WORK.resolve("stub-data").resolve("objects").resolve("farm").resolve("1").resolve("result")
                .resolve(job.path("groupId").asText()).resolve("result").resolve(name + ".png");
    }

    /** The download root under OUT, the archives extracted flat or not. */
    private void settings(boolean flat) {
        // commonDownLoadDir makes OUT/dl the root the result tests expect; notCreateChannelFolder
        // decides whether archives are extracted flat.
        assertThat(call(HttpMethod.POST, "/user/settings", Map.of("downLoadType", 2, "commonDownLoadDir", OUT.resolve("dl").toString(),
                "customizeOutputName", Map.of("notCreateChannelFolder", flat))).path("code").asInt()).isEqualTo(1);
    }

    private JsonNode job(String name) throws Exception {
        return JSON.readTree(rest.postForObject(stubUrl + "/admin/jobs", Map.of("jobName", name + "-" + RUN + ".max",
                "camera", "CamA", "resultDir", OUT.resolve("out").resolve(name).toString()), String.class));
    }

    private static LinkedMultiValueMap<String, Object> form(String kind, String... generate) {
        LinkedMultiValueMap<String, Object> form = new LinkedMultiValueMap<>();
        form.add("kind", kind);
        // message=false keeps the stub from queuing a message for these files, so downloads start
        // only from the endpoint calls.
        form.add("message", "false");
        for (String g : generate) {
            form.add("generate", g);
        }
        return form;
    }

    private JsonNode put(JsonNode job, LinkedMultiValueMap<String, Object> form) throws Exception {
        // Returns the stub's answer, which lists the stored files with their keys.
        return JSON.readTree(rest.postForObject(stubUrl + "/admin/jobs/" + id(job) + "/results", form, String.class));
    }

    private static long id(JsonNode job) {
        return job.path("id").asLong();
    }

    private List<DownloadFileBean> files(JsonNode job) {
        // task_id is matched as text, hence String.valueOf; ordered by id so get(0) is the first
        // record.
        return iDownloadFileService.list(new QueryWrapper<DownloadFileBean>().eq("task_id", String.valueOf(id(job))).orderByAsc("id"));
    }

    /** The record's entry in the download list, null when not listed. */
    private JsonNode listed(long id) {
        // Ids are compared as text, since asText works whether the listing carries them as strings
        // or numbers.
        for (JsonNode f : get("/download-task/files").path("data")) {
            if (f.path("id").asText().equals(String.valueOf(id))) {
                return f;
            }
        }
        return null;
    }

    private JsonNode get(String path) {
        return call(HttpMethod.GET, path, null);
    }
}
