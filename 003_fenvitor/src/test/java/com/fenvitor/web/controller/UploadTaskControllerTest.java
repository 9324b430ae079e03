/*
 * Tests the upload-task endpoints by writing files with seeded random contents under IN, creating
 * tasks for them and waiting until the task row disappears, which is how a finished task shows
 * here. Results are checked on the stub server's side: stored objects under
 * stub-data/objects/farm/1/resource, recorded SDK uploads matched by order number, and jobs
 * matched by transport id. Some tests write upload rows directly and call resumeWorkspace, or
 * switch the farm status on the stub and set it back in finally.
 */
package com.fenvitor.web.controller;

import static org.assertj.core.api.Assertions.assertThat;

import com.fasterxml.jackson.databind.JsonNode;
import com.fenvitor.StandInTestBase;
import com.fenvitor.infra.utils.UploadFileStateUtils;
import com.fenvitor.web.manager.IUploadManager;
import com.fenvitor.web.repository.entity.UploadFileBean;
import com.fenvitor.web.repository.entity.UploadTaskBean;
import com.fenvitor.web.service.IUploadFileService;
import com.fenvitor.web.service.IUploadTaskService;

import jakarta.annotation.Resource;

import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Random;

import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;
import org.junit.jupiter.api.Test;
import org.springframework.http.HttpMethod;

/**
 * Upload tasks (upload-task): local files and folders scanned, hashed, created as a job on the
 * platform and uploaded through the transport stand-in (or found there already); failed files
 * listed, deleted and retried; cancelled; resumed after a restart; logs sent to object storage;
 * vrscene files parsed.
 */
class UploadTaskControllerTest extends StandInTestBase {

    private static final String RUN = Long.toString(System.nanoTime(), 36);
    /**
     * Per-run input folder; the file names under it also seed their random contents.
     */
    private static final Path IN = WORK.resolve("upload-" + RUN);

    @Resource
    private IUploadTaskService iUploadTaskService;
    @Resource
    private IUploadFileService iUploadFileService;
    @Resource
    private IUploadManager iUploadManager;

    @Test
    void createUploadsFilesAndFoldersThenFindsThemHeldOnTheSecondTask() throws Exception {
        Path single = file("single.bin", 6_000_000);
        Path a = file("folder/a.txt", 300);
        Path b = file("folder/deep/b.png", 5_000);
        file("folder/room.max", 2_000);
        String id = "up-ok-" + RUN;
        // a file of another task whose id starts with this one's is running meanwhile
        UploadFileBean other = new UploadFileBean();
        other.setTaskId(id + "0");
        // A fixed id suffices, since this row is only registered in UploadFileStateUtils and never
        // saved.
        other.setId(1);
        // Registered as running so the task below must not treat it as its own; it is removed only
        // after that task has finished.
        UploadFileStateUtils.addRunning(other);
        JsonNode answer = create(id, single, IN.resolve("folder"));
        assertThat(answer.path("data").path("taskId").asText()).isEqualTo(id);

        // The task row vanishes once done, and four uploads are recorded: the single file and the
        // folder's three.
        await(() -> iUploadTaskService.getById(id) == null && uploads(id).size() == 4);
        UploadFileStateUtils.removeRunning(other);
        for (Path p : List.of(single, a, b)) {
            assertThat(stored(p)).hasSameBinaryContentAs(p);
        }
        // a .max scene travels as a 7z archive
        assertThat(uploads(id)).anyMatch(u -> u.path("channel").asText().equals("7z") && u.path("key").asText().endsWith("room.max"));
        // The job request counts 2, the two paths given, not the four files found in them.
        assertThat(job(id).path("request").path("fileCount").asInt()).isEqualTo(2);

        // the same files again: the transporter holds them, so they are not sent (instant, 201);
        // the stand-in keeps a .max as its archive, whose size differs, so that one goes again
        String again = "up-again-" + RUN;
        create(again, single, IN.resolve("folder"));
        await(() -> iUploadTaskService.getById(again) == null);
        // Every upload recorded for the second order must be the room.max archive, so the other
        // three were skipped.
        assertThat(uploads(again)).allMatch(u -> u.path("key").asText().endsWith("room.max"));
    }

    @Test
    void createRejectsAnEmptyListAndAMissingFile() throws Exception {
        JsonNode empty = call(HttpMethod.POST, "/upload-task", Map.of("id", "up-e-" + RUN, "files", List.of(), "job", Map.of()));
        // Code 10 refuses the empty list, and the message names the files field.
        assertThat(empty.path("code").asInt()).isEqualTo(10);
        assertThat(empty.path("message").asText()).contains("files");
        // A request with no body is refused as well.
        assertThat(call(HttpMethod.POST, "/upload-task", null).path("message").asText()).contains("body is missing");

        String id = "up-missing-" + RUN;
        JsonNode missing = create(id, IN.resolve("nope.bin"));
        // A path that does not exist ends with code 100, and no task row is kept.
        assertThat(missing.path("code").asInt()).isEqualTo(100);
        assertThat(missing.path("message").asText()).contains("No Such File");
        assertThat(iUploadTaskService.getById(id)).isNull();
    }

    @Test
    void aFailedUploadFailsTheTaskAndItsFilesAreDeletedOrRetried() throws Exception {
        // "<dir>/k:/y" maps to the remote key "<dir>/k/y", which cannot be stored while "<dir>/k" is a file there
        Path k = file("clash/k", 10);
        String first = "up-k-" + RUN;
        create(first, k);
        // k must first exist as a stored object, so the later y and z have a file where their
        // folder should be.
        await(() -> iUploadTaskService.getById(first) == null && Files.exists(stored(k)));
        Path y = file("clash/k:/y", 20);
        Path z = file("clash/k:/z", 30);
        String id = "up-fail-" + RUN;
        create(id, y, z);
        // the task is failed first, then the platform is told
        await(() -> iUploadTaskService.getById(id) != null && iUploadTaskService.getById(id).getState() == 6
                && "upload-failed".equals(job(id).path("state").asText()));
        // Both failed files must show 303 with a non-blank error text in the file listing.
        JsonNode files = call(HttpMethod.GET, "/upload-task/files", null).path("data").path("list");
        List<String> failed = new ArrayList<>();
        files.forEach(f -> {
            // Only this test's clash files are counted, since the listing holds files of other
            // tasks too.
            if (f.path("filePath").asText().startsWith(IN.resolve("clash").toString())) {
                assertThat(f.path("state").asInt()).isEqualTo(303);
                assertThat(f.path("errorText").asText()).isNotBlank();
                failed.add(f.path("id").asText());
            }
        });
        assertThat(failed).hasSize(2);
        // Row ids looked up by task and path, as the delete and retry calls take them.
        Integer yId = fileId(id, y);
        Integer zId = fileId(id, z);

        call(HttpMethod.DELETE, "/upload-task", Map.of("id", zId));
        // Deleting a failed file removes its row at once.
        assertThat(iUploadFileService.getById(zId)).isNull();

        // Removing the clashing object clears the way so the retried y can be stored.
        Files.delete(stored(k));
        call(HttpMethod.PUT, "/upload-task/retry", Map.of("ids", List.of(yId)));
        // After the retry the whole task finishes and its row is gone, even though z was deleted.
        await(() -> iUploadTaskService.getById(id) == null);
        assertThat(stored(y)).hasSameBinaryContentAs(y);
    }

    @Test
    void aTaskWhoseFarmIsDownFails() throws Exception {
        String id = "up-down-" + RUN;
        // The farm status is switched on the stub and set to 70 in finally, so later tests' tasks
        // do not meet it switched off.
        rest.postForObject(stubUrl + "/admin/farm/status?status=0", null, String.class);
        try {
            create(id, file("down/d.bin", 10));
            // Instead of vanishing, the task row stays with state 6.
            await(() -> iUploadTaskService.getById(id) != null && iUploadTaskService.getById(id).getState() == 6);
        } finally {
            rest.postForObject(stubUrl + "/admin/farm/status?status=70", null, String.class);
        }
    }

    @Test
    void cancelStopsTheTaskAndTellsThePlatform() throws Exception {
        Path big = IN.resolve("cancel/huge.bin");
        Files.createDirectories(big.getParent());
        try (RandomAccessFile raf = new RandomAccessFile(big.toFile(), "rw")) {
            // setLength sets the 800,000,000-byte size without writing data, so the file is still
            // uploading when cancelled.
            raf.setLength(800_000_000L);
        }
        String id = "up-cancel-" + RUN;
        create(id, big);
        // once dispatched (stage 4) the file is uploading; its listed progress is kept
        await(() -> iUploadTaskService.getById(id).getStage() == 4);
        JsonNode task = null;
        // The listing supplies the order number the cancel call needs; the task is matched by its
        // id.
        for (JsonNode t : call(HttpMethod.GET, "/upload-task", null).path("data")) {
            if (t.path("id").asText().equals(id)) {
                task = t;
            }
        }
        assertThat(task).isNotNull();
        assertThat(task.path("totalSize").asLong()).isEqualTo(800_000_000L);
        // Cancel takes order numbers, not task ids.
        call(HttpMethod.PUT, "/upload-task", Map.of("orderIds", List.of(task.path("number").asText())));
        // The task row remains with state 4 while its file rows are removed, and the stub marks
        // the job upload-cancelled.
        assertThat(iUploadTaskService.getById(id).getState()).isEqualTo(4);
        assertThat(iUploadFileService.count(new QueryWrapper<UploadFileBean>().eq("task_id", id))).isZero();
        assertThat(job(id).path("state").asText()).isEqualTo("upload-cancelled");
    }

    @Test
    void aTaskLeftUploadingIsResumedAndFinished() throws Exception {
        Path p = file("resume/r.bin", 70_000);
        // The stub's job supplies the order id the rows below carry.
        JsonNode job = JSON.readTree(rest.postForObject(stubUrl + "/admin/jobs", Map.of("jobName", "resume-" + RUN), String.class));
        String orderId = job.path("orderId").asText();
        // the rows a restart finds: task queued, its file caught while uploading (100)
        String id = "up-resume-" + RUN;
        UploadTaskBean task = new UploadTaskBean();
        task.setId(id);
        task.setName("");
        task.setRemark("");
        task.setCount(0);
        task.setTotalCount(1);
        task.setSize(0L);
        task.setTotalSize(Files.size(p));
        task.setStage(1);
        task.setState(1);
        task.setCreateTime(System.currentTimeMillis());
        task.setDispatchStartTime(0L);
        task.setDispatchEndTime(0L);
        task.setUploadStartTime(0L);
        task.setUploadEndTime(0L);
        task.setFarm(1);
        // The task's number is the stub's order id, so the SDK upload is recorded under it.
        task.setNumber(orderId);
        iUploadTaskService.save(task);
        UploadFileBean file = new UploadFileBean();
        file.setTaskId(id);
        file.setOrderId(orderId);
        file.setPath(p.toString());
        file.setSize(Files.size(p));
        file.setModifyTime(Files.getLastModifiedTime(p).toMillis());
        file.setAccessTime(System.currentTimeMillis());
        file.setHash("");
        file.setHashType("1");
        file.setState(100);
        file.setRemark("");
        file.setMultipartId("");
        file.setCompressSize(0L);
        file.setAutoDel(0);
        iUploadFileService.batchSave(List.of(file));

        // resumeWorkspace picks up the queued task and its file left at 100 and uploads it to the
        // end.
        iUploadManager.resumeWorkspace();
        await(() -> iUploadTaskService.getById(id) == null);
        assertThat(stored(p)).hasSameBinaryContentAs(p);
        JsonNode upload = stubState().path("uploads");
        List<String> nums = new ArrayList<>();
        upload.forEach(u -> nums.add(u.path("num").asText()));
        // An upload recorded under the order id shows the resumed file went through the SDK.
        assertThat(nums).contains(orderId);
    }

    @Test
    void logsAreCompressedAndSentToObjectStorage() throws Exception {
        String name = "client-" + RUN + ".log";
        // The log folder is built from the appdata environment variable, which must be set where
        // the test runs.
        Path log = Paths.get(System.getenv("appdata"), "Local", "xmax-transporter", "1", "logs", name);
        Files.createDirectories(log.getParent());
        Files.writeString(log, "a log line\n");
        // The endpoint gets an empty body; the test then expects the written log inside an archive
        // in object storage.
        assertThat(call(HttpMethod.POST, "/upload-task/log", Map.of()).path("code").asInt()).isEqualTo(1);
        Path dir = WORK.resolve("stub-data/objects/client-log/1");
        boolean found = false;
        try (var archives = Files.list(dir)) {
            for (Path archive : archives.toList()) {
                // Each archive is listed with 7za; redirectErrorStream merges stderr into the
                // output read next.
                Process list = new ProcessBuilder("/usr/bin/7za", "l", archive.toString()).redirectErrorStream(true).start();
                // Any archive holding this run's log name counts, since other runs leave archives
                // in the same folder.
                found |= new String(list.getInputStream().readAllBytes()).contains(name);
            }
        }
        assertThat(found).isTrue();
    }

    @Test
    void aVrsceneAnswersTheFilesItReferences() throws Exception {
        Path scene = IN.resolve("vr/room.vrscene");
        Path wood = file("vr/tex/wood.png", 10);
        Path exr = file("abs/present.exr", 10);
        // the two scenes include each other
        Files.writeString(file("vr/sub.vrscene", 0), "#include \"room.vrscene\"\nLightIES l {\n  ies_file=\"lamp.ies\";\n}\n");
        file("vr/lamp.ies", 10);
        // room.vrscene includes sub and a missing gone.vrscene, sets room.png as output, names
        // camera CamA, and references a relative texture, an absolute file that exists and one
        // that does not.
        Files.writeString(scene, String.join("\n",
                "#include \"sub.vrscene\"", "#include \"gone.vrscene\"", "SettingsUnitsInfo u {", "  version=\"6.00.04\";", "}",
                "SettingsOutput out {", "img_width=1920;", "img_height=1080;", "img_file=\"room.png\";", "}",
                "SettingsCamera CamA@SettingsCamera {", "  scene_name=\"CamA\";", "}",
                "BitmapBuffer b {", "  file=\"tex/wood.png\";", "}", "BitmapBuffer c {", "  file=\"" + exr + "\";", "}",
                "BitmapBuffer d {", "  file=\"" + IN.resolve("abs/absent.exr") + "\";", "}", ""));
        // The parse result sits one level deeper, under data.data.
        JsonNode data = call(HttpMethod.POST, "/upload-task/parse/vrscene", Map.of("filePath", scene.toString())).path("data").path("data");
        assertThat(data.path("outputFile").asText()).isEqualTo("room.png");
        // The software is vray plus the version from SettingsUnitsInfo.
        assertThat(data.path("software").asText()).isEqualTo("vray 6.00.04");
        assertThat(data.path("rows").findValuesAsText("camera")).contains("CamA");
        List<String> files = new ArrayList<>();
        data.path("files").forEach(f -> files.add(f.asText()));
        // Both scenes, the texture resolved against the scene folder, the present absolute file
        // and the ies from the included scene.
        assertThat(files).containsExactlyInAnyOrder(scene.toString(), IN.resolve("vr/sub.vrscene").toString(),
                wood.toString(), exr.toString(), IN.resolve("vr/lamp.ies").toString());
        List<String> missing = new ArrayList<>();
        data.path("missingFiles").forEach(f -> missing.add(f.asText()));
        // a missing include keeps its raw name, made absolute against the working folder
        // the output image is no input
        assertThat(missing).containsExactlyInAnyOrder(Paths.get("gone.vrscene").toAbsolutePath().toString(), IN.resolve("abs/absent.exr").toString());
    }

    private Path file(String name, int size) throws Exception {
        Path p = IN.resolve(name);
        Files.createDirectories(p.getParent());
        byte[] bytes = new byte[size];
        // Seeded from RUN plus name, so every file gets its own bytes.
        new Random((RUN + name).hashCode()).nextBytes(bytes);
        Files.write(p, bytes);
        return p;
    }

    private JsonNode create(String id, Path... files) throws Exception {
        List<String> paths = new ArrayList<>();
        for (Path f : files) {
            paths.add(f.toString());
        }
        // The job name is the task id plus .max.
        return call(HttpMethod.POST, "/upload-task", Map.of("id", id, "files", paths, "job", Map.of("jobName", id + ".max")));
    }

    /** The stand-in's job created for the upload task id (its transport id). */
    private JsonNode job(String taskId) throws Exception {
        JsonNode jobs = stubState().path("jobs");
        for (JsonNode job : jobs) {
            // The stub records the task id as the job's transportId.
            if (taskId.equals(job.path("transportId").asText())) {
                return job;
            }
        }
        // A missing node instead of null lets callers chain path() safely when no job matches.
        return JSON.missingNode();
    }

    /** The SDK uploads recorded for the order of the upload task. */
    private List<JsonNode> uploads(String taskId) throws Exception {
        String orderId = job(taskId).path("orderId").asText();
        List<JsonNode> list = new ArrayList<>();
        stubState().path("uploads").forEach(u -> {
            // SDK uploads carry the order id as num.
            if (u.path("num").asText().equals(orderId)) {
                list.add(u);
            }
        });
        return list;
    }

    private static Path stored(Path local) {
        // Maps a local path to its stored object by dropping colons and the leading slash, e.g.
        // /w/clash/k:/y becomes stub-data/objects/farm/1/resource/w/clash/k/y.
        return WORK.resolve("stub-data/objects/farm/1/resource").resolve(local.toString().replace(":", "").substring(1));
    }

    private Integer fileId(String taskId, Path path) {
        // getOne expects exactly one row for the task and path.
        return iUploadFileService.getOne(new QueryWrapper<UploadFileBean>().eq("task_id", taskId).eq("path", path.toString())).getId();
    }
}
