/*
 * Deletes old files from several folders under the appdata directory, then purges database records
 * older than 90 days through nine injected services. run builds each folder path from the appdata
 * variable and computes a cutoff at the start of yesterday in the system time zone. It hands each
 * folder to cleanFiles, which removes top-level files created before that cutoff. It then calls
 * cleanExpiredData, which passes a 90-day cutoff to each service, either as epoch milliseconds or
 * as a date string. Exceptions are caught and logged, and the finally block logs the elapsed time.
 */
package com.fenvitor.infra.task;

import com.fenvitor.web.service.ICloudModelDownloadFileService;
import com.fenvitor.web.service.ICloudModelTaskService;
import com.fenvitor.web.service.ICloudModelUploadFileService;
import com.fenvitor.web.service.ICloudModelUploadTaskService;
import com.fenvitor.web.service.IDownloadFileService;
import com.fenvitor.web.service.IModelDownloadFileService;
import com.fenvitor.web.service.ITaskService;
import com.fenvitor.web.service.IUploadFileService;
import com.fenvitor.web.service.IUploadTaskService;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.attribute.BasicFileAttributes;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ClearFilesTask implements Runnable {
    private static final Logger log = LoggerFactory.getLogger(ClearFilesTask.class);
    /**
     * These nine services are used only by cleanExpiredData, and each receives the same 90-day
     * cutoff.
     */
    private ICloudModelDownloadFileService iCloudModelDownloadFileService;
    private ICloudModelTaskService iCloudModelTaskService;
    private ICloudModelUploadFileService iCloudModelUploadFileService;
    private ICloudModelUploadTaskService iCloudModelUploadTaskService;
    private IDownloadFileService iDownloadFileService;
    private IModelDownloadFileService iModelDownloadFileService;
    private ITaskService iTaskService;
    private IUploadFileService iUploadFileService;
    private IUploadTaskService iUploadTaskService;

    /**
     * Only stores the references without checking them, so a null service fails only when
     * cleanExpiredData reaches it; run's catch then logs the error.
     */
    public ClearFilesTask(ICloudModelDownloadFileService iCloudModelDownloadFileService, 
            ICloudModelTaskService iCloudModelTaskService, 
            ICloudModelUploadFileService iCloudModelUploadFileService,
            ICloudModelUploadTaskService iCloudModelUploadTaskService,
            IDownloadFileService iDownloadFileService,
            IModelDownloadFileService iModelDownloadFileService,
            ITaskService iTaskService,
            IUploadFileService iUploadFileService,
            IUploadTaskService iUploadTaskService){
        this.iCloudModelDownloadFileService = iCloudModelDownloadFileService;
        this.iCloudModelTaskService = iCloudModelTaskService;
        this.iCloudModelUploadFileService = iCloudModelUploadFileService;
        this.iCloudModelUploadTaskService = iCloudModelUploadTaskService;
        this.iDownloadFileService = iDownloadFileService;
        this.iModelDownloadFileService = iModelDownloadFileService;
        this.iTaskService = iTaskService;
        this.iUploadFileService = iUploadFileService;
        this.iUploadTaskService = iUploadTaskService;
    }

    @Override
    public void run() {
        long startTime = System.currentTimeMillis();
        try {
            // 获取appdata环境变量
            String appDataPath = System.getenv("appdata");
            // No folder path can be built without this variable, so returning here skips both the
            // file cleanup and the database purge.
            if (appDataPath == null) {
                log.error("无法获取appdata环境变量");
                return;
            }
            String targetDirPath = appDataPath + File.separator + "Local" + File.separator + "xmax-transporter";
            // 创建File对象
            File targetDir = new File(targetDirPath);
            // 检查目录是否存在且是一个目录
            // A missing folder is only logged: cleanFiles and listFiles skip it, and the later
            // folders and the database purge still run.
            if (!targetDir.exists() || !targetDir.isDirectory()) {
                log.info("目录不存在或不是一个有效的目录: {}", targetDirPath);
            }

            // 计算前一天的开始时间
            LocalDate yesterday = LocalDate.now().minusDays(1);
            // Example: on day D at any hour, the cutoff is 00:00 of day D-1 local time, so files
            // created on D-1 or D survive and older ones are deleted.
            Instant yesterdayStart = yesterday.atStartOfDay(ZoneId.systemDefault()).toInstant();
            // 获取前一天开始时间的毫秒数
            long yesterdayStartTime = yesterdayStart.toEpochMilli();

            // 清理7z文件夹下的文件
            String targetDirPath7z = targetDirPath + File.separator + "7z";
            // 创建File对象
            File targetDir7z = new File(targetDirPath7z);
            
            // 清理目录下的文件
            cleanFiles(targetDir7z, yesterdayStartTime);

            // listFiles returns null when targetDir is missing or not a directory, which skips the
            // loop. Each child, file or folder, is probed for a "logs" subfolder, and only
            // existing ones are cleaned.
            File[] files = targetDir.listFiles();
            if (files != null) {
                for (File file : files) {
                    String targetDirPathLogs = targetDirPath + File.separator + file.getName() + File.separator + "logs";
                    File logsDir = new File(targetDirPathLogs);
                    if (logsDir.exists() && logsDir.isDirectory()) {
                       // 清理目录下的文件
                        cleanFiles(logsDir, yesterdayStartTime);
                    }
                }
            }
            
            // This folder is cleaned only at its top level, and subfolders are left untouched.
            String pluginDirPath = appDataPath + File.separator + "FENVITOR" + File.separator + "RC" + File.separator + "XGTGUI";
            // 创建File对象
            File pluginDir = new File(pluginDirPath);
            // 检查目录是否存在且是一个目录
            if (!pluginDir.exists() || !pluginDir.isDirectory()) {
                log.info("目录不存在或不是一个有效的目录: {}", pluginDirPath);
            }
            // 清理目录下的文件
            cleanFiles(pluginDir, yesterdayStartTime);
            
            String clientLogsDirPath = appDataPath + File.separator + "Xmax" + File.separator + "logs";
            // 创建File对象
            File clientLogsDir = new File(clientLogsDirPath);
            // 检查目录是否存在且是一个目录
            if (!clientLogsDir.exists() || !clientLogsDir.isDirectory()) {
                log.info("目录不存在或不是一个有效的目录: {}", clientLogsDirPath);
            }
            // 清理目录下的文件
            cleanFiles(clientLogsDir, yesterdayStartTime);

            // Runs only if no exception escaped the file cleanup. cleanFiles catches per-file
            // errors, so a single bad file does not block the purge.
            cleanExpiredData();
        } catch (Exception e) {
            log.error("clear data error", e);
        } finally {
            // Runs on the early return too, so every run logs its duration.
            printExecutionTime(startTime);
        }
    }

    //清理三个月前的数据
    private void cleanExpiredData(){
        // Example: run on day D, the cutoff is 00:00 of day D-90 in the system time zone.
        LocalDate lastDay = LocalDate.now().minusDays(90);
        Instant lastDayStart = lastDay.atStartOfDay(ZoneId.systemDefault()).toInstant();
        long lastDayStartTime = lastDayStart.toEpochMilli();

        iCloudModelDownloadFileService.cleanExpiredData(lastDayStartTime);
        // The two task services get the date as a yyyy-MM-dd string from LocalDate.toString, while
        // the other seven get epoch milliseconds for the same midnight. The calls run in sequence,
        // and an exception stops the remaining ones.
        iCloudModelTaskService.cleanExpiredData(lastDay.toString());
        iCloudModelUploadFileService.cleanExpiredData(lastDayStartTime);
        iCloudModelUploadTaskService.cleanExpiredData(lastDayStartTime);
        iDownloadFileService.cleanExpiredData(lastDayStartTime);
        iModelDownloadFileService.cleanExpiredData(lastDayStartTime);
        iTaskService.cleanExpiredData(lastDay.toString());
        iUploadFileService.cleanExpiredData(lastDayStartTime);
        iUploadTaskService.cleanExpiredData(lastDayStartTime);
    }

    // 输出执行时间
    private void printExecutionTime(long startTime) {
        long endTime = System.currentTimeMillis();
        long durationMs = endTime - startTime;
        log.info("程序执行完成,总耗时: {} 毫秒", durationMs);
    }


    /**
     * Not recursive: subdirectories are skipped, not descended into. A null from listFiles
     * (missing folder, not a directory, or an I/O error) means there is nothing to do.
     */
    private void cleanFiles(File directory, long cutoffTime) {
        File[] files = directory.listFiles();
        if (files == null) {
            return;
        }
        for (File file : files) {
            if (file.isDirectory()) {
                continue;
            }
            // 使用 Files 类来读取文件的详细属性
            try {
                Path filePath = Paths.get(file.getAbsolutePath());
                BasicFileAttributes attr = Files.readAttributes(filePath, BasicFileAttributes.class);
                
                // 获取创建时间并转换为毫秒
                long creationTime = attr.creationTime().toMillis();                
                // 如果文件的创建时间小于截止时间，则删除该文件
                if (creationTime < cutoffTime) {
                    // 执行删除操作
                    if (file.delete()) {
                        log.info("已删除文件: {}", file.getAbsolutePath());
                    } else {
                        log.info("无法删除文件: {}", file.getAbsolutePath());
                    }
                }
            } catch (Exception e) {
                // Only the message is logged, without the stack trace, and the loop continues with
                // the next file.
                log.error("处理文件时出错 {} : {}", file.getAbsolutePath(), e.getMessage());
            }
        }
    }
}
