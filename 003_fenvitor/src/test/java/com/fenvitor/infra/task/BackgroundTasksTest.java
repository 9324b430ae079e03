/*
 * Runs the program's background jobs against the shared context: it waits for the network operator
 * look-up to finish, runs the platform data task directly to see cached download settings
 * replaced, and runs the clean-up task directly over prepared folders and database rows. The
 * clean-up tests need the appdata environment variable, build old and recent files under it, save
 * task, download and upload rows dated old and recent, and check what the task removes and keeps.
 * Rows and folders carry a per-run suffix so parallel data in the shared database is untouched,
 * and each test removes or restores what it left behind.
 */
package com.fenvitor.infra.task;

import static org.assertj.core.api.Assertions.assertThat;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;
import com.fenvitor.StandInTestBase;
import com.fenvitor.infra.api.xmax.XMaxApi;
import com.fenvitor.infra.constant.StaticObjects;
import com.fenvitor.infra.utils.ISPInfo;
import com.fenvitor.web.repository.entity.DownloadFileBean;
import com.fenvitor.web.repository.entity.TaskBean;
import com.fenvitor.web.repository.entity.UploadFileBean;
import com.fenvitor.web.service.ICloudModelDownloadFileService;
import com.fenvitor.web.service.ICloudModelTaskService;
import com.fenvitor.web.service.ICloudModelUploadFileService;
import com.fenvitor.web.service.ICloudModelUploadTaskService;
import com.fenvitor.web.service.ICustomCacheService;
import com.fenvitor.web.service.IDownloadFileService;
import com.fenvitor.web.service.IModelDownloadFileService;
import com.fenvitor.web.service.ITaskService;
import com.fenvitor.web.service.IUploadFileService;
import com.fenvitor.web.service.IUploadTaskService;

import jakarta.annotation.Resource;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.attribute.BasicFileAttributes;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * The background jobs that StartupConfig starts: the network operator look-up, the platform data
 * cache and the clean-up of old files and records.
 */
class BackgroundTasksTest extends StandInTestBase {

    /**
     * Base-36 nanosecond clock value that keeps task ids, file names and moved folder names unique
     * per run.
     */
    private static final String RUN = Long.toString(System.nanoTime(), 36);
    /**
     * One day in milliseconds, used to date rows 100 days and one day back.
     */
    private static final long DAY = 86_400_000L;

    @Resource
    private XMaxApi xMaxApi;
    @Resource
    private ICustomCacheService customCacheService;
    @Resource
    private ICloudModelDownloadFileService cloudModelDownloadFileService;
    @Resource
    private ICloudModelTaskService cloudModelTaskService;
    @Resource
    private ICloudModelUploadFileService cloudModelUploadFileService;
    @Resource
    private ICloudModelUploadTaskService cloudModelUploadTaskService;
    @Resource
    private IDownloadFileService downloadFileService;
    @Resource
    private IModelDownloadFileService modelDownloadFileService;
    @Resource
    private ITaskService taskService;
    @Resource
    private IUploadFileService uploadFileService;
    @Resource
    private IUploadTaskService uploadTaskService;

    @Test
    void networkOperatorIsLookedUpThroughTheAddressServices() throws Exception {
        // the stand-in answers the loopback range with the operator "Loopback"
        long end = System.currentTimeMillis() + 30_000;
        // The look-up runs in the background after startup; the name stays blank until it
        // finishes, so the test polls every 200 ms for up to 30 seconds.
        while (ISPInfo.NETWORK_OPERATOR_NAME.isBlank() && System.currentTimeMillis() < end) {
            Thread.sleep(200);
        }
        assertThat(ISPInfo.NETWORK_OPERATOR_NAME).isEqualTo("Loopback");
    }

    @Test
    void platformDownloadSettingsReplaceTheCachedOnes() {
        // Seeding different values first proves the task overwrites the cache rather than leaving
        // existing entries alone.
        customCacheService.saveValue("download_task_num", "7");
        customCacheService.saveValue("download_task_part_size", "3");
        // Run on the test thread, so its effects are in place as soon as run returns.
        new InitDataTask(xMaxApi, customCacheService).run();
        // the stand-in's settings: 4 threads, 10 MB parts
        assertThat(StaticObjects.DOWNLOAD_TASK_NUM).isEqualTo(4);
        // The cache keeps the part size in megabytes, "10", while the static field holds bytes: 10
        // × 1024 × 1024 = 10,485,760.
        assertThat(StaticObjects.DOWNLOAD_TASK_PART_SIZE).isEqualTo(10L * 1024 * 1024);
        assertThat(customCacheService.getValueById("download_task_num")).isEqualTo("4");
        assertThat(customCacheService.getValueById("download_task_part_size")).isEqualTo("10");
    }

    @Test
    void clearFilesRemovesOldFilesAndRecordsAndKeepsRecentOnes() throws Exception {
        String appdata = System.getenv("appdata");
        // Without the variable the test is skipped rather than failed, since every folder is
        // resolved under it.
        assumeTrue(appdata != null, "surefire sets the appdata variable");
        Path base = Paths.get(appdata);
        // The folders the clean-up is expected to scan; the per-run logs folder under
        // xmax-transporter is new on every run.
        List<Path> dirs = List.of(base.resolve("Local/xmax-transporter/7z"), base.resolve("Local/xmax-transporter/" + RUN + "/logs"),
                base.resolve("FENVITOR/RC/XGTGUI"), base.resolve("Xmax/logs"));
        for (Path dir : dirs) {
            Files.createDirectories(dir.resolve("sub-" + RUN));
            Files.writeString(dir.resolve("recent-" + RUN + ".txt"), "recent");
        }
        // age is the creation time, which cannot be set: old files are hard links of an old JDK file
        long cutoff = LocalDate.now().minusDays(1).atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli();
        Path old = Paths.get(System.getProperty("java.home"), "release");
        // Hard links share the JDK file's creation time, so the old-file checks only run when that
        // file predates the cutoff.
        boolean oldFiles = Files.readAttributes(old, BasicFileAttributes.class).creationTime().toMillis() < cutoff;
        for (Path dir : dirs) {
            try {
                // Short-circuits once false, so no further links are made; a failed link, such as
                // on a file system without hard links, also turns the old-file checks off.
                oldFiles = oldFiles && Files.createLink(dir.resolve("old-" + RUN + ".txt"), old) != null
                        && Files.createLink(dir.resolve("sub-" + RUN).resolve("old-" + RUN + ".txt"), old) != null;
            } catch (Exception e) {
                oldFiles = false;
            }
        }

        long now = System.currentTimeMillis();
        String taskId = "clear-" + RUN;
        // One task with a submit date long past and one dated today, to see which one the clean-up
        // drops.
        saveTask(taskId + "-old", "2020-01-01");
        saveTask(taskId + "-new", LocalDate.now().toString());
        // Each pass saves one download and one upload row, first 100 days old and then one day
        // old; downloads are dated by create time, uploads by access time.
        for (long time : new long[] {now - 100 * DAY, now - DAY}) {
            DownloadFileBean download = new DownloadFileBean();
            download.setTaskId(taskId);
            download.setState(200);
            download.setCreateTime(time);
            downloadFileService.save(download);
            UploadFileBean upload = new UploadFileBean();
            upload.setTaskId(taskId);
            upload.setState(200);
            upload.setAccessTime(time);
            uploadFileService.save(upload);
        }

        // Runs after all files and rows are in place, so one pass sees everything prepared above.
        clearFiles();

        for (Path dir : dirs) {
            assertThat(dir.resolve("recent-" + RUN + ".txt")).exists();
            if (oldFiles) {
                assertThat(dir.resolve("old-" + RUN + ".txt")).doesNotExist();
                // only the folder's own files are cleaned, not its subfolders
                assertThat(dir.resolve("sub-" + RUN).resolve("old-" + RUN + ".txt")).exists();
            }
        }
        assertThat(taskService.getById(taskId + "-old")).isNull();
        assertThat(taskService.getById(taskId + "-new")).isNotNull();
        // Only the one-day-old rows survive, showing the 100-day-old ones were removed and the
        // recent ones kept.
        assertThat(downloadFileService.list(new QueryWrapper<DownloadFileBean>().eq("task_id", taskId)))
                .extracting(DownloadFileBean::getCreateTime).containsExactly(now - DAY);
        assertThat(uploadFileService.list(new QueryWrapper<UploadFileBean>().eq("task_id", taskId)))
                .extracting(UploadFileBean::getAccessTime).containsExactly(now - DAY);

        // The old task and rows were removed by the clean-up; this removes what it kept so later
        // runs start clean.
        taskService.removeById(taskId + "-new");
        downloadFileService.remove(new QueryWrapper<DownloadFileBean>().eq("task_id", taskId));
        uploadFileService.remove(new QueryWrapper<UploadFileBean>().eq("task_id", taskId));
        for (Path dir : dirs) {
            // The top-level old links were deleted by the clean-up, but those in subfolders stay
            // and are removed here.
            Files.deleteIfExists(dir.resolve("sub-" + RUN).resolve("old-" + RUN + ".txt"));
        }
    }

    @Test
    void clearFilesPurgesOldRecordsWhereTheFoldersAreMissing() throws Exception {
        String appdata = System.getenv("appdata");
        assumeTrue(appdata != null, "surefire sets the appdata variable");
        // as on a machine without the plugin and client folders
        List<Path> dirs = List.of(Paths.get(appdata, "FENVITOR"), Paths.get(appdata, "Xmax"));
        for (Path dir : dirs) {
            if (Files.exists(dir)) {
                // Skipped when a folder does not exist, so the restore below only moves back what
                // was moved here.
                Files.move(dir, dir.resolveSibling(dir.getFileName() + "-" + RUN));
            }
        }
        String taskId = "clear-none-" + RUN;
        try {
            saveTask(taskId, "2020-01-01");
            clearFiles();
            // The old task is still purged even though its folders are missing.
            assertThat(taskService.getById(taskId)).isNull();
        } finally {
            // Runs even after a failed assertion, so other tests find the folders where they were.
            for (Path dir : dirs) {
                if (Files.exists(dir.resolveSibling(dir.getFileName() + "-" + RUN))) {
                    Files.move(dir.resolveSibling(dir.getFileName() + "-" + RUN), dir);
                }
            }
        }
    }

    private void clearFiles() {
        // Built by hand with the injected services and run on the test thread, so each call is one
        // complete clean-up pass.
        new ClearFilesTask(cloudModelDownloadFileService, cloudModelTaskService, cloudModelUploadFileService,
                cloudModelUploadTaskService, downloadFileService, modelDownloadFileService, taskService,
                uploadFileService, uploadTaskService).run();
    }

    /**
     * Only the id and submit date are set; the submit date is what the clean-up judges the task's
     * age by.
     */
    private void saveTask(String id, String submitDate) {
        TaskBean task = new TaskBean();
        task.setTaskId(id);
        task.setSubmitDate(submitDate);
        taskService.save(task);
    }
}
