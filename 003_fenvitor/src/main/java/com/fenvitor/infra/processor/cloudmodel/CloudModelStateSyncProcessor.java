/*
 * Keeps cloud-model upload tasks and their files in step with the remote multipart status. Each
 * run takes the tasks from listForResume and handles them one at a time. For each task it first
 * refreshes the file states from statMultipart, then rebuilds the task's overall state from the
 * per-state file counts. Files reset to QUEUE cause the task to be dispatched again through
 * CloudModelProcessorHolder. The task pass picks running, queued, paused, failed or succeeded in
 * that order of priority. The last three states end in terminal, which clears the per-task holders
 * and finishes the task through the upload manager. Files are synced before the task state so the
 * counts include this run's remote results.
 */
package com.fenvitor.infra.processor.cloudmodel;

import com.fenvitor.infra.api.xmax.XMaxApi;
import com.fenvitor.infra.api.xmax.supports.JobTransportInfoRequest;
import com.fenvitor.infra.constant.Constants;
import com.fenvitor.infra.utils.DateTimeUtils;
import com.fenvitor.infra.utils.DownloadProgressListenerHolder;
import com.fenvitor.infra.utils.ISPInfo;
import com.fenvitor.infra.utils.UploadFileStateUtils;
import com.fenvitor.infra.utils.UploadFileUtils;
import com.fenvitor.infra.utils.UploadProgressListenerHolder;
import com.fenvitor.transport.event.DefaultProgressListener;
import com.fenvitor.transport.model.StatMultipartResult;
import com.fenvitor.web.manager.ICloudModelDownloadManager;
import com.fenvitor.web.manager.ICloudModelUploadManager;
import com.fenvitor.web.repository.entity.CloudModelUploadFileBean;
import com.fenvitor.web.repository.entity.CloudModelUploadTaskBean;
import com.fenvitor.web.repository.entity.FileStateClassify;
import com.fenvitor.web.service.ICloudModelUploadFileService;
import com.fenvitor.web.service.ICloudModelUploadTaskService;
import com.google.common.base.Stopwatch;

import jakarta.annotation.Resource;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Collectors;

import org.apache.commons.collections4.CollectionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * 云模拟任务 实时 同步任务状态、文件状态
 */
@Component
public class CloudModelStateSyncProcessor implements Runnable {

    private static final Logger log = LoggerFactory.getLogger(CloudModelStateSyncProcessor.class);
    @Resource
    private ICloudModelUploadManager iCloudModelUploadManager;
    @Resource
    private ICloudModelUploadTaskService iCloudModelUploadTaskService;
    @Resource
    private ICloudModelUploadFileService iCloudModelUploadFileService;
    @Resource
    private ICloudModelDownloadManager iCloudModelDownloadManager;
    @Resource
    private XMaxApi xMaxApi;

    /**
     * Both per-task helpers catch their own exceptions, so a failing task is logged and the loop
     * goes on to the next task. The outer catch only covers listForResume and the timing code.
     */
    @Override
    public void run() {
        try {
            log.debug("start sync task & file state");
            Stopwatch stopwatch = Stopwatch.createStarted();
            List<CloudModelUploadTaskBean> list = iCloudModelUploadManager.listForResume();
            for (CloudModelUploadTaskBean task : list) {
                syncUploadFileState(task);
                syncUploadTaskState(task);
            }
            stopwatch.stop();
            // Stopwatch.elapsed truncates to whole seconds, so a 1.9 s run reads as 1 and does not
            // warn. The warning appears only from 2 s upward.
            long elapsed = stopwatch.elapsed(TimeUnit.SECONDS);
            if (elapsed > 1) {
                log.warn("sync task & file state cost {}", stopwatch);
            }
            log.debug("end sync task & file state");
        } catch (Exception e) {
            log.error("sync task & file state error", e);
        }
    }

    /**
     * 同步文件状态
     */
    private void syncUploadFileState(CloudModelUploadTaskBean task) {
        String taskId = task.getId();
        try {
            // The inner overload sets this flag when any file is reset to QUEUE. The task is then
            // re-dispatched once, after all batch updates for its files have been written.
            final AtomicBoolean retry = new AtomicBoolean(false);
            syncUploadFileState(taskId, task.getFarm(), retry);
            if (retry.get()) {
                CloudModelProcessorHolder.dispatch(task, iCloudModelUploadManager);
            }
        } catch (Exception e) {
            log.error("sync file state error", e);
        }
    }

    /**
     * Gathers the multipart ids of the files that listForSync returns and asks statMultipart for
     * their states, keyed by multipart id. It then sorts the file ids into success, failure and
     * reset buckets. An empty id list returns before any remote call. A null result is logged and
     * leaves every file state as it was.
     */
    void syncUploadFileState(final String taskId, final Integer farmID, AtomicBoolean retry) {
        List<CloudModelUploadFileBean> uploadFileBeans = iCloudModelUploadFileService.listForSync(taskId);
        List<String> multipartIds = uploadFileBeans.stream().map(CloudModelUploadFileBean::getMultipartId).collect(Collectors.toList());
        if (CollectionUtils.isEmpty(multipartIds)) {
            return;
        }
        StatMultipartResult statMultipartResult = UploadFileUtils.statMultipart(farmID, multipartIds);
        if (statMultipartResult == null) {
            log.warn("statMultipart error，task 【{}】multipartIds: {}", taskId, multipartIds);
            return;
        }
        Map<String, Byte> map = statMultipartResult.getMap();
        List<Integer> successIds = new ArrayList<>();
        List<Integer> failureIds = new ArrayList<>();
        List<Integer> resetIds = new ArrayList<>();
        for (CloudModelUploadFileBean uploadFileBean : uploadFileBeans) {
            // A multipart id missing from the returned map is treated like 0x20 or 0x25: the file
            // goes back to QUEUE and retry is set. A state that matches none of the branches
            // leaves that file untouched in this run.
            Byte state = map.get(uploadFileBean.getMultipartId());
            if (state == null || Objects.equals(state, (byte) 0x20) || Objects.equals(state, (byte) 0x25) || Objects.equals(state, (byte) 0x25)) {
                log.warn("multi state {}，reset upload {}", state, uploadFileBean);
                resetIds.add(uploadFileBean.getId());
                retry.set(true);
            } else if (Objects.equals(state, (byte) 0x29)) {
                successIds.add(uploadFileBean.getId());
            } else if (Objects.equals(state, (byte) 0x2A)) {
                failureIds.add(uploadFileBean.getId());
            }
        }
        // Writes happen only after the loop, as at most one batch update per non-empty bucket:
        // 0x29 maps to SUCCESS, 0x2A to FAILURE_REMOTE_SYNC, and resets to QUEUE.
        if (CollectionUtils.isNotEmpty(successIds)) {
            iCloudModelUploadFileService.batchUpdateState(taskId, successIds, Constants.UploadFileState.SUCCESS);
        }
        if (CollectionUtils.isNotEmpty(failureIds)) {
            iCloudModelUploadFileService.batchUpdateState(taskId, failureIds, Constants.UploadFileState.FAILURE_REMOTE_SYNC);
        }
        if (CollectionUtils.isNotEmpty(resetIds)) {
            iCloudModelUploadFileService.batchUpdateState(taskId, resetIds, Constants.UploadFileState.QUEUE);
        }
    }

    Map<String, Integer> resumeCounter = new HashMap<>();

    /**
     * The first call for a task stores 1. Each later call increments the count while it is at most
     * 5, so the stored value stops at 6. Calls one to five return true, and the sixth and later
     * calls return false.
     */
    boolean resumeAble(String taskId) {
        Integer count = resumeCounter.get(taskId);
        if (count == null) {
            count = 1;
        } else if (count <= 5) {
            count++;
        }
        resumeCounter.put(taskId, count);
        return count <= 5;
    }


    /**
     * 同步任务状态
     */
    private void syncUploadTaskState(CloudModelUploadTaskBean task) {
        String taskId = task.getId();
        try {
            // Each classify row carries a file count and total size for one file state. Only
            // SUCCESS and SUCCESS_INSTANT rows add to the size and count. Any state not named in
            // the branches is counted as a failure.
            List<FileStateClassify> uploadFileStateClassifies = iCloudModelUploadFileService.listForStateClassify(taskId);
            long totalSize = 0;
            int totalCount = 0;
            int pausedCount = 0;
            int queueCount = 0;
            int uploadingCount = 0;
            int failureCount = 0;
            for (FileStateClassify classify : uploadFileStateClassifies) {
                if (Objects.equals(Constants.UploadFileState.QUEUE, classify.getState())
                        || Objects.equals(Constants.UploadFileState.JOIN_QUEUE, classify.getState())) {
                    queueCount += classify.getTotalCount();
                } else if (Objects.equals(Constants.UploadFileState.UPLOADING, classify.getState())
                        || Objects.equals(Constants.UploadFileState.SYNC, classify.getState())) {
                    uploadingCount += classify.getTotalCount();
                } else if (Objects.equals(Constants.UploadFileState.PAUSED, classify.getState())) {
                    pausedCount += classify.getTotalCount();
                } else if (Objects.equals(Constants.UploadFileState.SUCCESS, classify.getState())
                        || Objects.equals(Constants.UploadFileState.SUCCESS_INSTANT, classify.getState())) {
                    totalSize += classify.getTotalSize();
                    totalCount += classify.getTotalCount();
                } else {
                    failureCount += classify.getTotalCount();
                }
            }
            // The task's size and count reflect finished files only. syncUploadProgress later
            // reports them as the uploaded size and count.
            task.setSize(totalSize);
            task.setCount(totalCount);

            // Branch order sets the priority. For example, one uploading file plus ten failed ones
            // still yields RUNNING. isRunning also keeps the task running while files sit in the
            // running set between upload and batch sync. The state field changes only in the
            // UPLOAD stage. Progress is still updated in other stages for running and queued
            // tasks, while the paused, failed and success branches do nothing there. A task whose
            // counts are all zero matches no branch and is left as is.
            if (uploadingCount > 0 || UploadFileStateUtils.isRunning(taskId)) {
                // 上传中
                if (Objects.equals(task.getStage(), Constants.UploadTaskStage.UPLOAD)) {
                    task.setState(Constants.UploadTaskState.RUNNING);
                }
                iCloudModelUploadManager.updateProgress(task);
                // Remote transport info is sent on every run while the task is running, using the
                // size and count just set above.
                syncUploadProgress(task);
                sendRefreshListNotification();
            } else if (queueCount > 0) {
                // 有排队的任务
                if (Objects.equals(task.getStage(), Constants.UploadTaskStage.UPLOAD)) {
                    task.setState(Constants.UploadTaskState.QUEUE);
                }
                iCloudModelUploadManager.updateProgress(task);
            } else if (pausedCount > 0) {
                // 所有任务暂停
                if (Objects.equals(task.getStage(), Constants.UploadTaskStage.UPLOAD)) {
                    task.setState(Constants.UploadTaskState.PAUSE);
                    iCloudModelUploadManager.updateProgress(task);
                    // Pausing ends this upload round too: the processors and listeners are cleared
                    // and an end time is stamped.
                    terminal(task);
                }
            } else if (failureCount > 0) {
                // 上传失败
                if (Objects.equals(task.getStage(), Constants.UploadTaskStage.UPLOAD)) {
                    task.setState(Constants.UploadTaskState.FAILURE);
                    iCloudModelUploadManager.updateProgress(task);
                    terminal(task);
                    // The remote failure report is keyed by the task number, not its id, and is
                    // sent after terminal has finished the task.
                    syncUploadFileFail(task);
                }
            } else if (totalCount > 0) {
                // 上传成功
                if (Objects.equals(task.getStage(), Constants.UploadTaskStage.UPLOAD)) {
                    task.setState(Constants.UploadTaskState.SUCCESS);
                    iCloudModelUploadManager.updateProgress(task);
                    terminal(task);
                }
            }
        } catch (Exception e) {
            log.error("sync task state error", e);
        }
    }

    private void sendRefreshListNotification() {
        long time = System.currentTimeMillis();
        if (time - UploadFileUtils.CURT_TIME > 1000 * 30) {
        }
    }

    private void syncUploadFileFail(CloudModelUploadTaskBean uploadTaskBean) {
        xMaxApi.uploadFail(uploadTaskBean.getNumber());
    }

    /**
     * 传输进度同步
     *
     * @param uploadTaskBean
     */
    void syncUploadProgress(final CloudModelUploadTaskBean uploadTaskBean) {
        // Builds the remote progress report from the task's totals and its finished size and
        // count. The single global upload speed is sent as both the real and the felt speed.
        long speed = DefaultProgressListener.GLOBAL_NETWORK_UPLOAD_SPEED.speed();
        JobTransportInfoRequest request = new JobTransportInfoRequest();
        request.setFileSize(uploadTaskBean.getTotalSize());
        request.setUploadSize(uploadTaskBean.getSize());
        request.setTotalCount(uploadTaskBean.getTotalCount());
        request.setUploadCount(uploadTaskBean.getCount());
        request.setRealSpeed(Integer.valueOf("" + speed));
        request.setFeelSpeed(Integer.valueOf("" + speed));
        request.setNetBoss(ISPInfo.NETWORK_OPERATOR_NAME);
        request.setUploadStartTime(DateTimeUtils.timestampToLocalDateTime(uploadTaskBean.getUploadStartTime()));
        // The end time is sent only when the bean already carries one, for example after terminal
        // stamped it.
        if (uploadTaskBean.getUploadEndTime() != null) {
            request.setUploadEndTime(DateTimeUtils.timestampToLocalDateTime(uploadTaskBean.getUploadEndTime()));
        }
        request.setOrderId(uploadTaskBean.getNumber());
        xMaxApi.transportInfo(request);
    }

    /**
     * 单次上传流程终止: 成功、失败、暂停等
     *
     * @param task
     */
    void terminal(CloudModelUploadTaskBean task) {
        // Removes the task's processor, upload listener and download listener from their holders.
        // It stamps the end time before calling finish, so finish sees it. Only a task whose state
        // is SUCCESS is archived afterwards.
        String taskId = task.getId();
        CloudModelProcessorHolder.remove(taskId);
        UploadProgressListenerHolder.remove(taskId);
        DownloadProgressListenerHolder.removeCloudModel(taskId);
        task.setUploadEndTime(System.currentTimeMillis());
        iCloudModelUploadManager.finish(task);
        if (Objects.equals(task.getState(), Constants.UploadTaskState.SUCCESS)) {
            iCloudModelUploadManager.archive(task);
        }
    }
}
