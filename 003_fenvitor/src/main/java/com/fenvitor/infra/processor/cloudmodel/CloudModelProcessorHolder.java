/*
 * Holds the static state shared by the cloud-model processors: two maps of stop flags and three
 * executors. One map is keyed by upload task id and the other by download file id. One executor
 * runs dispatch, and the other two run uploads split by file size. dispatch and upload fetch or
 * create the task's flag and give the same instance to every processor of that task, so one stop
 * call reaches the dispatcher and all its queued uploads. Flags stay in their map after a stop
 * until remove or removeCloudModelDownload drops them, so a task id reused before removal gets the
 * flag still set to false. The resize methods change the two upload pools at runtime.
 */
package com.fenvitor.infra.processor.cloudmodel;

import com.fenvitor.infra.model.NamedThreadFactory;
import com.fenvitor.infra.processor.DefaultThreadPoolExecutor;
import com.fenvitor.web.manager.ICloudModelUploadManager;
import com.fenvitor.web.repository.entity.CloudModelUploadFileBean;
import com.fenvitor.web.repository.entity.CloudModelUploadTaskBean;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CloudModelProcessorHolder {

    private static final Logger log = LoggerFactory.getLogger(CloudModelProcessorHolder.class);

    /**
     * Upload stop flags keyed by task id. An entry is added the first time dispatch or upload sees
     * a task and stays until remove.
     */
    private static final ConcurrentHashMap<String, AtomicBoolean> runnableFlagContainer = new ConcurrentHashMap<>();

    /**
     * Download stop flags keyed by the file id as a string. Entries are added by
     * downloadRunnableFlag and dropped by removeCloudModelDownload.
     */
    private static final ConcurrentHashMap<String, AtomicBoolean> cloudModelDownloadRunnableFlagContainer = new ConcurrentHashMap<>();

    /**
     * One thread runs the dispatch processors, so dispatches of different tasks run one after
     * another in submission order. The LinkedBlockingQueue is created without a capacity limit.
     */
    static DefaultThreadPoolExecutor cloudModelDispatchThreadPoolExecutor = new DefaultThreadPoolExecutor(
            // 1个核心
            1,
            1,
            30L,
            TimeUnit.SECONDS,
            new LinkedBlockingQueue<Runnable>(),
            // 设置线程名
            new NamedThreadFactory("CLOUD-MODEL-DISPATCH"));

    /**
     * Runs uploads of files over 4 MiB. It starts with one thread, and resetBigFileThreadPool
     * changes its size.
     */
    static DefaultThreadPoolExecutor cloudModelUploadBigFileThreadPoolExecutor = new DefaultThreadPoolExecutor(
            // 1个核心
            1,
            1,
            30L,
            TimeUnit.SECONDS,
            new LinkedBlockingQueue<Runnable>(),
            // 设置线程名
            new NamedThreadFactory("CLOUD-MODEL-UPLOAD-BIG"));

    /**
     * Runs uploads of files up to 4 MiB. It starts with one thread, and resetSmallFileThreadPool
     * changes its size.
     */
    static DefaultThreadPoolExecutor cloudModelUploadSmallFileThreadPoolExecutor = new DefaultThreadPoolExecutor(
            // 1个核心
            1,
            1,
            30L,
            TimeUnit.SECONDS,
            new LinkedBlockingQueue<Runnable>(),
            // 设置线程名
            new NamedThreadFactory("CLOUD-MODEL-UPLOAD-SMALL"));

    /**
     * Get-or-create. putIfAbsent returns the flag another thread stored first, so concurrent
     * callers for one task id end up with the same AtomicBoolean. A newly created flag starts as
     * true.
     */
    static AtomicBoolean runnableFlag(CloudModelUploadTaskBean uploadTaskBean) {
        String taskId = uploadTaskBean.getId();
        AtomicBoolean runnableFlag = runnableFlagContainer.get(taskId);
        if (runnableFlag == null) {
            AtomicBoolean newFlag = new AtomicBoolean(true);
            runnableFlag = runnableFlagContainer.putIfAbsent(taskId, newFlag);
            return runnableFlag == null ? newFlag : runnableFlag;
        }
        return runnableFlag;
    }

    /**
     * Same get-or-create logic as runnableFlag, keyed by a download file id string.
     */
    public static AtomicBoolean downloadRunnableFlag(String id) {
        AtomicBoolean runnableFlag = cloudModelDownloadRunnableFlagContainer.get(id);
        if (runnableFlag == null) {
            AtomicBoolean newFlag = new AtomicBoolean(true);
            runnableFlag = cloudModelDownloadRunnableFlagContainer.putIfAbsent(id, newFlag);
            return runnableFlag == null ? newFlag : runnableFlag;
        }
        return runnableFlag;
    }

    /**
     * Every dispatch of the same task id shares one flag with that task's uploads, so stop halts
     * both.
     */
    public static void dispatch(CloudModelUploadTaskBean uploadTaskBean, ICloudModelUploadManager iUploadManager) {
        AtomicBoolean runnableFlag = runnableFlag(uploadTaskBean);
        CloudModelDispatchProcessor processor = new CloudModelDispatchProcessor(uploadTaskBean, iUploadManager, runnableFlag);
        cloudModelDispatchThreadPoolExecutor.execute(processor);
    }

    public static void upload(CloudModelUploadTaskBean uploadTaskBean, CloudModelUploadFileBean uploadFileBean, ICloudModelUploadManager iUploadManager) {
        AtomicBoolean runnableFlag = runnableFlag(uploadTaskBean);
        CloudModelUploadProcessor uploadProcessor = new CloudModelUploadProcessor(iUploadManager, uploadTaskBean, uploadFileBean, runnableFlag);
        execute(uploadProcessor);
    }

    /**
     * 分开大文件和小文件处理，避免大文件影响小文件处理速度
     */
    static void execute(CloudModelUploadProcessor processor) {
        // The limit is 4 MiB, which is 4,194,304 bytes. A file of exactly 4,194,304 bytes goes to
        // the small pool, and one of 4,194,305 bytes goes to the big pool.
        long size = processor.size();
        // 不大于4MB认为是小文件
        if (size <= 4 * 1024 * 1024) {
            cloudModelUploadSmallFileThreadPoolExecutor.execute(processor);
        } else {
            cloudModelUploadBigFileThreadPoolExecutor.execute(processor);
        }
    }

    /**
     * Only sends the signal: the flag is set false and stays in the map. Processors see the change
     * when they next read the flag. An unknown task id is only logged.
     */
    public static void stop(String taskId) {
        try {
            log.info("stop task [{}] from runnable Flag container", taskId);
            AtomicBoolean runnableFlag = runnableFlagContainer.get(taskId);
            if (runnableFlag == null) {
                log.info("stop task [{}] failed, task runnable Flag not found", taskId);
                return;
            }
            runnableFlag.set(false);
            log.info("stop task [{}] from runnable Flag container signal success", taskId);
        } catch (Exception e) {
            log.error("stop task [{}] from runnable Flag container failed", taskId, e);
        }
    }

    /**
     * Sets false the same instance that download passed to downloadFileWithAutoRetry. An unknown
     * id is only logged.
     */
    public static void stopCloudModelDownload(String taskId) {
        try {
            log.info("stop CloudModel download task [{}] from runnable Flag container", taskId);
            AtomicBoolean runnableFlag = cloudModelDownloadRunnableFlagContainer.get(taskId);
            if (runnableFlag == null) {
                log.info("stop CloudModel download task [{}] failed, task runnable Flag not found", taskId);
                return;
            }
            runnableFlag.set(false);
            log.info("stop CloudModel download task [{}] from runnable Flag container signal success", taskId);
        } catch (Exception e) {
            log.error("stop CloudModel download task [{}] from runnable Flag container failed", taskId, e);
        }
    }

    /**
     * Works only while the flag is still in the map. The download processor keeps the flag after a
     * pause and drops it after success or a failed result.
     */
    public static void resumeCloudModelDownload(String taskId) {
        try {
            log.info("resume CloudModel download task [{}] from runnable Flag container", taskId);
            AtomicBoolean runnableFlag = cloudModelDownloadRunnableFlagContainer.get(taskId);
            if (runnableFlag == null) {
                log.info("resume download task [{}] failed, task runnable Flag not found", taskId);
                return;
            }
            runnableFlag.set(true);
            log.info("resume CloudModel download task [{}] from runnable Flag container signal success", taskId);
        } catch (Exception e) {
            log.error("resume CloudModel download task [{}] from runnable Flag container failed", taskId, e);
        }
    }

    /**
     * Processors already holding the instance keep it. A later downloadRunnableFlag call for this
     * id creates a fresh flag set to true.
     */
    public static void removeCloudModelDownload(String taskId) {
        try {
            log.info("remove CloudModel download task [{}] from runnable Flag container", taskId);
            cloudModelDownloadRunnableFlagContainer.remove(taskId);
            log.info("remove CloudModel download task [{}] from runnable Flag container success", taskId);
        } catch (Exception e) {
            log.error("remove CloudModel download task [{}] from runnable Flag container failed", taskId, e);
        }
    }

    /**
     * Returns a copy of the upload task ids that currently have a flag, stopped or not. Later map
     * changes do not affect the returned list.
     */
    public static List<String> tasks() {
        List<String> taskIds = new ArrayList<>();
        for (Map.Entry<String, AtomicBoolean> entry : runnableFlagContainer.entrySet()) {
            taskIds.add(entry.getKey());
        }
        return taskIds;
    }

    /**
     * Processors already holding the flag keep that instance. The next dispatch or upload for this
     * id gets a new flag set to true.
     */
    public static void remove(String taskId) {
        try {
            log.info("remove task [{}] from runnable Flag container", taskId);
            runnableFlagContainer.remove(taskId);
            log.info("remove task [{}] from runnable Flag container success", taskId);
        } catch (Exception e) {
            log.error("remove task [{}] from runnable Flag container failed", taskId, e);
        }
    }

    /**
     * Resizes the pool to exactly size threads. Shrinking lowers core before maximum, and growing
     * raises maximum before core, so core never exceeds maximum between the two calls. An equal
     * size changes nothing.
     */
    public static void resetSmallFileThreadPool(int size) {
        int currentSize = cloudModelUploadSmallFileThreadPoolExecutor.getMaximumPoolSize();
        if (currentSize > size) {
            cloudModelUploadSmallFileThreadPoolExecutor.setCorePoolSize(size);
            cloudModelUploadSmallFileThreadPoolExecutor.setMaximumPoolSize(size);
        } else if (currentSize < size) {
            cloudModelUploadSmallFileThreadPoolExecutor.setMaximumPoolSize(size);
            cloudModelUploadSmallFileThreadPoolExecutor.setCorePoolSize(size);
        }
    }

    /**
     * Same ordering as resetSmallFileThreadPool, applied to the big-file pool.
     */
    public static void resetBigFileThreadPool(int size) {
        int currentSize = cloudModelUploadBigFileThreadPoolExecutor.getMaximumPoolSize();
        if (currentSize > size) {
            cloudModelUploadBigFileThreadPoolExecutor.setCorePoolSize(size);
            cloudModelUploadBigFileThreadPoolExecutor.setMaximumPoolSize(size);
        } else if (currentSize < size) {
            cloudModelUploadBigFileThreadPoolExecutor.setMaximumPoolSize(size);
            cloudModelUploadBigFileThreadPoolExecutor.setCorePoolSize(size);
        }
    }

    /**
     * 不大于2时大小文件各1个线程，否则小文件为总线程数-2，大文件为2
     */
    public static void resetUploadThreadPoolSize(int size) {
        // Example: size 6 gives 4 small-file threads and 2 big-file threads, and size 3 gives 1
        // and 2. Any size of 2 or less, including zero or a negative value, gives 1 and 1.
        if (size <= 2) {
            resetSmallFileThreadPool(1);
            resetBigFileThreadPool(1);
        } else {
            resetSmallFileThreadPool(size - 2);
            resetBigFileThreadPool(2);
        }
    }
}
