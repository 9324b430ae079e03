/*
 * Measures /task/running-count before and after saving three upload rows and three download rows
 * under one unique task id, then removes them and checks that each count rose by exactly 2. Other
 * tests' transfers change the counts at the same time, so a disturbed measurement is retried up to
 * five times and only an undisturbed one passes.
 */
package com.fenvitor.web.controller;

import static org.assertj.core.api.Assertions.assertThat;

import com.fasterxml.jackson.databind.JsonNode;
import com.fenvitor.StandInTestBase;
import com.fenvitor.web.repository.entity.DownloadFileBean;
import com.fenvitor.web.repository.entity.UploadFileBean;
import com.fenvitor.web.service.IDownloadFileService;
import com.fenvitor.web.service.IUploadFileService;

import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;

import jakarta.annotation.Resource;

import org.junit.jupiter.api.Test;

/**
 * /task/running-count counts uploads in states 100-103 and downloads in 100, 101 and 103.
 */
class TaskRunningCountTest extends StandInTestBase {

    @Resource
    private IUploadFileService uploadFileService;
    @Resource
    private IDownloadFileService downloadFileService;

    @Test
    void countsRunningUploadsAndDownloadsOnly() throws Exception {
        // other classes' transfers may move on meanwhile: retry until one measurement is undisturbed
        boolean measured = false;
        for (int attempt = 0; attempt < 5 && !measured; attempt++) {
            // A nanosecond suffix gives each attempt its own task id, so the removal below touches
            // only its rows.
            String taskId = "count-" + System.nanoTime();
            JsonNode before = count();
            // uploads 100 and 101 count, 200 (done) does not; downloads 101 and 103 count, 102 (paused) does not
            // (states no processor picks up while running)
            for (int state : new int[] {100, 101, 200}) {
                UploadFileBean upload = new UploadFileBean();
                upload.setTaskId(taskId);
                upload.setPath("/count/" + state);
                upload.setState(state);
                uploadFileService.save(upload);
            }
            for (int state : new int[] {101, 103, 102}) {
                DownloadFileBean download = new DownloadFileBean();
                download.setTaskId(taskId);
                download.setName("count-" + state);
                download.setState(state);
                download.setCreateTime(System.currentTimeMillis());
                downloadFileService.save(download);
            }
            JsonNode after = count();
            // Rows are removed before the check, so a failed attempt leaves nothing behind for the
            // next attempt or other tests.
            uploadFileService.remove(new QueryWrapper<UploadFileBean>().eq("task_id", taskId));
            downloadFileService.remove(new QueryWrapper<DownloadFileBean>().eq("task_id", taskId));
            // A rise of exactly 2 on both counts is required; any other difference means another
            // transfer moved meanwhile and the attempt is repeated.
            measured = after.path("uploadingCount").asInt() - before.path("uploadingCount").asInt() == 2
                    && after.path("downloadingCount").asInt() - before.path("downloadingCount").asInt() == 2;
        }
        assertThat(measured).isTrue();
    }

    private JsonNode count() throws Exception {
        JsonNode answer = JSON.readTree(rest.getForObject("/task/running-count", String.class));
        // Fails the test at once if the endpoint answers an error code.
        assertThat(answer.path("code").asInt()).isEqualTo(1);
        return answer.path("data");
    }
}
