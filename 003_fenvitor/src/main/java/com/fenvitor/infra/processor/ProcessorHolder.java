/*
 * Keeps the shared thread pools and pause flags for uploads and downloads as static state. Upload
 * tasks and downloads each have a map from id to an AtomicBoolean that starts true. dispatch and
 * upload hand the task's flag to the processor they queue, and stop, resume and their download
 * forms flip it for whoever holds it. Uploads go to a small-file or big-file pool by size, and the
 * reset methods resize those pools at run time. Entries stay in the maps until remove or
 * removeDownload is called.
 */
package com.fenvitor.infra.processor;

import com.fenvitor.infra.model.NamedThreadFactory;
import com.fenvitor.web.manager.IUploadManager;
import com.fenvitor.web.repository.entity.UploadFileBean;
import com.fenvitor.web.repository.entity.UploadTaskBean;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ProcessorHolder {
    private static final Logger log = LoggerFactory.getLogger(ProcessorHolder.class);
    /**
     * Maps each upload task id to its flag; tasks() lists these keys.
     */
    private static final ConcurrentHashMap<String, AtomicBoolean> runnableFlagContainer = new ConcurrentHashMap<>();
    /**
     * Maps each download record id, as a string, to its flag, kept apart from the upload map so
     * the same string in both names two separate entries.
     */
    private static final ConcurrentHashMap<String, AtomicBoolean> downloadRunnableFlagContainer = new ConcurrentHashMap<>();
    /**
     * Each pool has core equal to max and a LinkedBlockingQueue with no capacity limit; scan and
     * dispatch are each sized to one thread.
     */
    static DefaultThreadPoolExecutor scanThreadPoolExecutor = new DefaultThreadPoolExecutor(1, 1, 30, TimeUnit.SECONDS, new LinkedBlockingQueue<>(), new NamedThreadFactory("SCAN"));
    static DefaultThreadPoolExecutor dispatchThreadPoolExecutor = new DefaultThreadPoolExecutor(1, 1, 30, TimeUnit.SECONDS, new LinkedBlockingQueue<>(), new NamedThreadFactory("DISPATCH"));
    /**
     * Two threads for files over 4 MB and ten for smaller ones, until the reset methods change
     * them.
     */
    static DefaultThreadPoolExecutor uploadBigFileThreadPoolExecutor = new DefaultThreadPoolExecutor(2, 2, 30, TimeUnit.SECONDS, new LinkedBlockingQueue<>(), new NamedThreadFactory("UPLOAD-BIG"));
    static DefaultThreadPoolExecutor uploadSmallFileThreadPoolExecutor = new DefaultThreadPoolExecutor(10, 10, 30, TimeUnit.SECONDS, new LinkedBlockingQueue<>(), new NamedThreadFactory("UPLOAD-SMALL"));



    /**
     * get is tried first and putIfAbsent settles a race: if another thread stored a flag in
     * between, that one is returned and the new one is dropped, so all callers for a task share
     * one flag.
     */
    static AtomicBoolean runnableFlag(UploadTaskBean uploadTaskBean) {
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
     * Uses the same get-then-putIfAbsent pattern for download ids; a stop sent before any flag
     * exists finds nothing, and a flag created later starts true.
     */
    public static AtomicBoolean downloadRunnableFlag(String id) {
        AtomicBoolean runnableFlag = downloadRunnableFlagContainer.get(id);
        if (runnableFlag == null) {
            AtomicBoolean newFlag = new AtomicBoolean(true);
            runnableFlag = downloadRunnableFlagContainer.putIfAbsent(id, newFlag);
            return runnableFlag == null ? newFlag : runnableFlag;
        }
        return runnableFlag;
    }

    public static void dispatch(UploadTaskBean uploadTaskBean, IUploadManager iUploadManager) {
        AtomicBoolean runnableFlag = runnableFlag(uploadTaskBean);
        // The processor gets the task's shared flag, so stop and resume for this task id reach it
        // after it is queued.
        DispatchProcessor processor = new DispatchProcessor(uploadTaskBean, iUploadManager, runnableFlag);
        dispatchThreadPoolExecutor.execute(processor);
    }

    public static void upload(UploadTaskBean uploadTaskBean,UploadFileBean uploadFileBean, IUploadManager iUploadManager) {
        AtomicBoolean runnableFlag = runnableFlag(uploadTaskBean);
        UploadProcessor uploadProcessor = new UploadProcessor(iUploadManager,uploadTaskBean,uploadFileBean ,runnableFlag);
        execute(uploadProcessor);
    }

    static void execute(UploadProcessor processor) {
        // 4194304 bytes is exactly 4 MB; a file of that size still goes to the small pool, and one
        // byte more sends it to the big pool.
        long size = processor.size();
        //不超过4MB的文件走小文件线程池
        if (size <= 4194304L) {
            uploadSmallFileThreadPoolExecutor.execute(processor);
        } else {
            uploadBigFileThreadPoolExecutor.execute(processor);
        }
    }
    //通知任务暂停
    public static void stop(String taskId) {
        try {
            log.info("stop task [{}] from runnable Flag container", taskId);
            // Only an existing flag is changed; stop never creates one, so a task not yet
            // registered is unaffected and a later dispatch starts it runnable.
            AtomicBoolean runnableFlag = runnableFlagContainer.get(taskId);
            if(runnableFlag==null){
                log.info("stop task [{}] failed, task runnable Flag not found", taskId);
                return;
            }
            runnableFlag.set(false);
            log.info("stop task [{}] from runnable Flag container signal success", taskId);
        } catch (Exception e) {
            log.error("stop task [{}] from runnable Flag container failed", taskId, e);
        }
    }

    //通知任务恢复
    public static void resume(String taskId) {
        try {
            log.info("resume task [{}] from runnable Flag container", taskId);
            AtomicBoolean runnableFlag = runnableFlagContainer.get(taskId);
            if(runnableFlag==null){
                log.info("resume task [{}] failed, task runnable Flag not found", taskId);
                return;
            }
            runnableFlag.set(true);
            log.info("resume task [{}] from runnable Flag container signal success", taskId);
        } catch (Exception e) {
            log.error("resume task [{}] from runnable Flag container failed", taskId, e);
        }
    }

    //stop download
    public static void stopDownload(String taskId) {
        try {
            log.info("stop download task [{}] from runnable Flag container", taskId);
            AtomicBoolean runnableFlag = downloadRunnableFlagContainer.get(taskId);
            if(runnableFlag==null){
                log.info("stop download task [{}] failed, task runnable Flag not found", taskId);
                return;
            }
            runnableFlag.set(false);
            log.info("stop download task [{}] from runnable Flag container signal success", taskId);
        } catch (Exception e) {
            log.error("stop download task [{}] from runnable Flag container failed", taskId, e);
        }
    }

    //resume download
    public static void resumeDownload(String taskId) {
        try {
            log.info("resume download task [{}] from runnable Flag container", taskId);
            AtomicBoolean runnableFlag = downloadRunnableFlagContainer.get(taskId);
            if(runnableFlag==null){
                log.info("resume download task [{}] failed, task runnable Flag not found", taskId);
                return;
            }
            runnableFlag.set(true);
            log.info("resume download task [{}] from runnable Flag container signal success", taskId);
        } catch (Exception e) {
            log.error("resume download task [{}] from runnable Flag container failed", taskId, e);
        }
    }

    /**
     * Once the entry is gone, a later downloadRunnableFlag call for this id makes a fresh flag set
     * to true.
     */
    public static void removeDownload(String taskId) {
        try {
            log.info("remove download task [{}] from runnable Flag container", taskId);
            downloadRunnableFlagContainer.remove(taskId);
            log.info("remove download task [{}] from runnable Flag container success", taskId);
        } catch (Exception e) {
            log.error("remove download task [{}] from runnable Flag container failed", taskId, e);
        }
    }


    //获取容器中任务id
    public static List<String> tasks() {
        // Returns a new list of the upload task ids present at the time of the call; download ids
        // are not included.
        List<String> taskIds = new ArrayList<>();
        for (Map.Entry<String, AtomicBoolean> entry : runnableFlagContainer.entrySet()) {
            taskIds.add(entry.getKey());
        }
        return taskIds;
    }

    //从容器中移除任务
    public static void remove(String taskId) {
        try {
            log.info("remove task [{}] from runnable Flag container", taskId);
            runnableFlagContainer.remove(taskId);
            log.info("remove task [{}] from runnable Flag container success", taskId);
        } catch (Exception e) {
            log.error("remove task [{}] from runnable Flag container failed", taskId, e);
        }
    }

    public static void resetSmallFileThreadPool(final int size) {
        int currentSize = uploadSmallFileThreadPoolExecutor.getMaximumPoolSize();
        // Core and max are changed in an order that never leaves core above max: core is lowered
        // first when shrinking and max is raised first when growing; an equal size changes
        // nothing.
        if (currentSize > size) {
            uploadSmallFileThreadPoolExecutor.setCorePoolSize(size);
            uploadSmallFileThreadPoolExecutor.setMaximumPoolSize(size);
        } else if (currentSize < size) {
            uploadSmallFileThreadPoolExecutor.setMaximumPoolSize(size);
            uploadSmallFileThreadPoolExecutor.setCorePoolSize(size);
        }
    }

    /**
     * Uses the same ordering as resetSmallFileThreadPool, for the big-file pool.
     */
    public static void resetBigFileThreadPool(final int size) {
        int currentSize = uploadBigFileThreadPoolExecutor.getMaximumPoolSize();
        if (currentSize > size) {
            uploadBigFileThreadPoolExecutor.setCorePoolSize(size);
            uploadBigFileThreadPoolExecutor.setMaximumPoolSize(size);
        } else if (currentSize < size) {
            uploadBigFileThreadPoolExecutor.setMaximumPoolSize(size);
            uploadBigFileThreadPoolExecutor.setCorePoolSize(size);
        }
    }

    public static void resetUploadThreadPoolSize(final int size) {
        // Splits a total between the pools: the big pool keeps 2 and the small pool gets the rest,
        // e.g. 12 gives 10 and 2; any size of 2 or less, including zero or negative, gives each
        // pool one thread.
        if (size <= 2) {
            resetSmallFileThreadPool(1);
            resetBigFileThreadPool(1);
        } else {
            resetSmallFileThreadPool(size - 2);
            resetBigFileThreadPool(2);
        }
    }

}
