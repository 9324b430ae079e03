/*
 * Spring integration tests for cloud model uploads. They create tasks over HTTP, change files on
 * disk while the work is under way, and then poll the stub's state and the local tables with
 * await. A finished task shows up as its row disappearing. A finished upload shows up as the
 * stub's entry for the order number in state 41 with an object under the farm folder. Helpers
 * build seeded random files, the create body, and lookups into the stub's jobs and uploads by
 * transport id. Files go under IN, in one folder per run.
 */
package com.fenvitor;

import static org.assertj.core.api.Assertions.assertThat;

import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;
import com.fasterxml.jackson.databind.JsonNode;
import com.fenvitor.web.controller.model.CreateCloudModelUploadTaskRequest;
import com.fenvitor.web.manager.ICloudModelUploadManager;
import com.fenvitor.web.repository.entity.CloudModelUploadFileBean;
import com.fenvitor.web.repository.entity.CloudModelUploadTaskBean;
import com.fenvitor.web.service.ICloudModelUploadFileService;
import com.fenvitor.web.service.ICloudModelUploadTaskService;

import jakarta.annotation.Resource;

import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import org.junit.jupiter.api.Test;
import org.springframework.http.HttpMethod;

/**
 * Cloud model uploads (cloud-model-upload-task): scanned, hashed, created as a cloud-model task on
 * the platform and uploaded through the transport stand-in; failed files listed, deleted and
 * retried; cancelled; resumed after a restart.
 */
class CloudModelUploadTest extends StandInTestBase {

    /**
     * System.nanoTime in base 36 gives a short tag; it makes task ids, file names and the input
     * folder unique per run.
     */
    private static final String RUN = Long.toString(System.nanoTime(), 36);
    /**
     * Every input file of this class is written under WORK, in this folder.
     */
    private static final Path IN = WORK.resolve("cm-upload-" + RUN);

    @Resource
    private ICloudModelUploadTaskService iCloudModelUploadTaskService;
    @Resource
    private ICloudModelUploadFileService iCloudModelUploadFileService;
    @Resource
    private ICloudModelUploadManager iCloudModelUploadManager;

    @Test
    void createUploadsEveryFileThroughTheStandInAndArchivesTheTask() throws Exception {
        String id = "cm-ok-" + RUN;
        // A .max of 20,000 bytes, which goes up as a 7z archive, and a png of 5,000,000 bytes,
        // which goes up unchanged.
        Path model = file("chair-" + RUN + ".max", 20_000);
        Path texture = file("wood-" + RUN + ".png", 5_000_000);
        JsonNode answer = create(id, model, texture);
        assertThat(answer.path("code").asInt()).isEqualTo(1);
        assertThat(answer.path("data").path("taskId").asText()).isEqualTo(id);

        // Both conditions are needed: the row goes away when the task ends, and only uploads in
        // state 41 for its order are counted.
        await(() -> iCloudModelUploadTaskService.getById(id) == null && uploads(id).size() == 2);
        JsonNode job = job(id);
        assertThat(job.path("kind").asText()).isEqualTo("cloud-model");
        assertThat(job.path("request").path("fileName").asText()).isEqualTo(model.getFileName().toString());
        assertThat(job.path("request").path("fileSize").asLong()).isEqualTo(20_000L);
        // 2018 comes from the maxTarget in create's body.
        assertThat(job.path("request").path("maxTarget").asText()).isEqualTo("2018");
        for (JsonNode upload : uploads(id)) {
            assertThat(upload.path("state").asInt()).isEqualTo(41);
            // Each object is stored under its key, which is the absolute path without its leading
            // slash.
            assertThat(stored(upload.path("key").asText())).exists();
        }
        // the .max travels as a 7z archive, the texture as it is
        assertThat(stored(texture.toString().substring(1))).hasSize(5_000_000L);
        // The .max shows as channel 7z, while the texture is stored at its full size.
        assertThat(uploads(id)).anyMatch(u -> u.path("channel").asText().equals("7z"));
    }

    @Test
    void createRejectsABlankIdAndAMissingFile() throws Exception {
        Path model = file("blank-" + RUN + ".max", 100);
        // An empty id is refused with code 10.
        assertThat(create("", model).path("code").asInt()).isEqualTo(10);
        // The same kind of body without modelCollapse; the answer's message names the missing
        // field.
        JsonNode noCollapse = call(HttpMethod.POST, "/cloud-model-upload-task", Map.of("id", "cm-nc-" + RUN, "files", List.of(model.toString()),
                "cloudModelTaskCreateRequest", Map.of("maxOrigin", "2020", "maxTarget", "2018", "softwareAnalysis", "vray")));
        assertThat(noCollapse.path("message").asText()).contains("modelCollapse");

        String id = "cm-missing-" + RUN;
        JsonNode missing = create(id, model, IN.resolve("gone.max"));
        // A missing file fails the whole create with code 100 and names the file, and no task or
        // file rows are left behind.
        assertThat(missing.path("code").asInt()).isEqualTo(100);
        assertThat(missing.path("message").asText()).contains("gone.max", "No Such File");
        assertThat(iCloudModelUploadTaskService.getById(id)).isNull();
        assertThat(iCloudModelUploadFileService.count(new QueryWrapper<CloudModelUploadFileBean>().eq("task_id", id))).isZero();
    }

    @Test
    void changedFilesAreSentAsTheyAreAndFailedOnesReportedDeletedAndRetried() throws Exception {
        String id = "cm-retry-" + RUN;
        // the big file is hashed first (its own group), so the small ones can go before their turn
        Path big = IN.resolve("big-" + RUN + ".png");
        try (RandomAccessFile raf = new RandomAccessFile(big.toFile(), "rw")) {
            // Grows the file to 100,000,000 bytes without writing data. Hashing it then takes long
            // enough for the edits below to land first.
            raf.setLength(100_000_000L);
        }
        Path keep = file("keep-" + RUN + ".txt", 3000);
        Path drop = file("drop-" + RUN + ".txt", 2000);
        Path changed = file("changed-" + RUN + ".txt", 1000);
        // Saved so that keep can be restored byte for byte, with its old modified time, before the
        // retry.
        byte[] keepBytes = Files.readAllBytes(keep);
        FileTime keepTime = Files.getLastModifiedTime(keep);
        assertThat(create(id, big, keep, drop, changed).path("code").asInt()).isEqualTo(1);
        // Edits made right after create: keep and drop vanish, and changed grows from 1000 to 1500
        // bytes.
        Files.delete(keep);
        Files.delete(drop);
        Files.write(changed, new byte[1500]);
        String order = iCloudModelUploadTaskService.getById(id).getNumber();

        // Only keep and drop fail. changed is sent in its new form, as the 1500 stored bytes show
        // at the end.
        await(() -> failed(order).size() == 2);
        Map<String, JsonNode> byName = new HashMap<>();
        failed(order).forEach(f -> byName.put(f.path("fileName").asText(), f));
        // 303 is the state the progress list gives a file that could not be sent; drop's error
        // text names the file.
        assertThat(byName.get(keep.getFileName().toString()).path("state").asInt()).isEqualTo(303);
        assertThat(byName.get(drop.getFileName().toString()).path("errorText").asText()).contains(drop.getFileName().toString());

        // Deleting drop's row by its id leaves one failed file.
        call(HttpMethod.DELETE, "/cloud-model-upload-task", Map.of("id", byName.get(drop.getFileName().toString()).path("id").asInt()));
        assertThat(failed(order)).hasSize(1);

        Files.write(keep, keepBytes);
        // Same bytes and modified time as at create, so the retried file matches what was
        // recorded.
        Files.setLastModifiedTime(keep, keepTime);
        JsonNode retried = call(HttpMethod.PUT, "/cloud-model-upload-task/retry",
                Map.of("ids", List.of(byName.get(keep.getFileName().toString()).path("id").asInt())));
        // Code 1: the retry is accepted, and the task then runs to its end.
        assertThat(retried.path("code").asInt()).isEqualTo(1);
        await(() -> iCloudModelUploadTaskService.getById(id) == null);
        // big, keep and changed arrived; drop was deleted, so it is not among the uploads.
        assertThat(uploads(id)).extracting(u -> u.path("key").asText())
                .containsExactlyInAnyOrder(big.toString().substring(1), keep.toString().substring(1), changed.toString().substring(1));
        assertThat(stored(changed.toString().substring(1))).hasSize(1500L);
    }

    @Test
    void cancelStopsTheTaskOnThePlatformAndDropsItsFiles() throws Exception {
        String id = "cm-cancel-" + RUN;
        assertThat(create(id, file("cancel-" + RUN + ".max", 8000)).path("code").asInt()).isEqualTo(1);
        String order = job(id).path("orderId").asText();
        // A PUT with orderIds cancels. The stub then reports upload-cancelled, and no file rows
        // remain for the task.
        JsonNode answer = call(HttpMethod.PUT, "/cloud-model-upload-task", Map.of("orderIds", List.of(order)));
        assertThat(answer.path("code").asInt()).isEqualTo(1);
        assertThat(job(id).path("state").asText()).isEqualTo("upload-cancelled");
        assertThat(iCloudModelUploadFileService.count(new QueryWrapper<CloudModelUploadFileBean>().eq("task_id", id))).isZero();
    }

    @Test
    void resumeWorkspaceUploadsTheFilesOfATaskCutOffByARestart() throws Exception {
        String id = "cm-resume-" + RUN;
        Path model = file("resume-" + RUN + ".txt", 4000);
        // A stub job with no files; its order number is wired into the hand-made rows below.
        JsonNode job = JSON.readTree(rest.postForObject(stubUrl + "/admin/jobs",
                Map.of("kind", "cloud-model", "jobName", "resume.max"), String.class));
        String order = job.path("orderId").asText();
        // what a restart finds: a created task whose file was being uploaded
        CreateCloudModelUploadTaskRequest request = new CreateCloudModelUploadTaskRequest();
        request.setId(id);
        // create followed by createSuccess brings the task row to where a normal create would
        // leave it, without scanning or hashing.
        CloudModelUploadTaskBean task = iCloudModelUploadTaskService.create(request);
        task.setTotalCount(1);
        task.setTotalSize(4000L);
        task.setFarm(1);
        task.setNumber(order);
        iCloudModelUploadTaskService.createSuccess(task);
        CloudModelUploadFileBean bean = new CloudModelUploadFileBean();
        bean.setTaskId(id);
        bean.setOrderId(order);
        bean.setPath(model.toString());
        bean.setSize(4000L);
        bean.setModifyTime(Files.getLastModifiedTime(model).toMillis());
        bean.setAccessTime(System.currentTimeMillis());
        bean.setHash("");
        bean.setHashType("1");
        // 100 marks the file as running, which is how a restart finds a file cut off mid-upload.
        bean.setState(100);
        bean.setRemark("");
        bean.setMultipartId("");
        bean.setCompressSize(0L);
        bean.setAutoDel(1);
        iCloudModelUploadFileService.save(bean);

        // Picks up the running file and finishes the task, after which its row is gone.
        iCloudModelUploadManager.resumeWorkspace();
        await(() -> iCloudModelUploadTaskService.getById(id) == null);
        // Stored at its full 4000 bytes, sent as is because the path is not a .max.
        assertThat(stored(model.toString().substring(1))).hasSize(4000L);
    }

    private JsonNode create(String id, Path... files) {
        List<String> paths = new ArrayList<>();
        for (Path f : files) {
            paths.add(f.toString());
        }
        return call(HttpMethod.POST, "/cloud-model-upload-task", Map.of("id", id, "files", paths,
                "cloudModelTaskCreateRequest", Map.of("maxOrigin", "2020", "maxTarget", "2018", "modelCollapse", 0, "softwareAnalysis", "vray")));
    }

    private List<JsonNode> failed(String order) {
        List<JsonNode> list = new ArrayList<>();
        // Reads this order's progress; only entries in state 303 count as failed here.
        call(HttpMethod.POST, "/cloud-model-upload-task/progress", Map.of("orderIds", List.of(order)))
                .path("data").path("uploadFileModels").forEach(f -> {
                    if (f.path("state").asInt() == 303) {
                        list.add(f);
                    }
                });
        return list;
    }

    private JsonNode job(String transportId) {
        for (JsonNode job : stubState().path("jobs")) {
            if (transportId.equals(job.path("transportId").asText())) {
                return job;
            }
        }
        // Returns missingNode rather than null, so path calls on an unknown id give missing nodes
        // instead of throwing.
        return JSON.missingNode();
    }

    private List<JsonNode> uploads(String transportId) {
        String order = job(transportId).path("orderId").asText();
        List<JsonNode> list = new ArrayList<>();
        stubState().path("uploads").forEach(u -> {
            // Keeps only uploads of this order in state 41, the state every finished upload shows
            // in the first test.
            if (u.path("num").asText().equals(order) && u.path("state").asInt() == 41) {
                list.add(u);
            }
        });
        return list;
    }

    private static Path stored(String key) {
        // Objects for farm 1 land under stub-data/objects/farm/1/resource inside WORK.
        return WORK.resolve("stub-data/objects/farm/1/resource").resolve(key);
    }

    private static Path file(String name, int size) throws Exception {
        Files.createDirectories(IN);
        byte[] bytes = new byte[size];
        // Seeding Random with the name's hash gives the same bytes for the same name on every run.
        new Random(name.hashCode()).nextBytes(bytes);
        // Returns the path that Files.write wrote, ready to pass to create.
        return Files.write(IN.resolve(name), bytes);
    }
}
