/*
 * Reconciles resumable upload tasks with the remote multipart state, then rolls file states up
 * into a task state. For each task from iUploadManager.listForResume, run first maps each syncing
 * file's remote multipart state to SUCCESS, FAILURE_REMOTE_SYNC or QUEUE, and dispatches the task
 * again when any file was reset. It then counts the task's files by state to choose the task
 * state, push progress and end the task through terminal. Each per-task step catches its own
 * exceptions, so one bad task does not stop the others. resumeCounter is instance state that keeps
 * its values between calls.
 */
package com.fenvitor.infra.processor;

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
import com.fenvitor.web.manager.IDownloadManager;
import com.fenvitor.web.manager.IUploadManager;
import com.fenvitor.web.repository.entity.FileStateClassify;
import com.fenvitor.web.repository.entity.UploadFileBean;
import com.fenvitor.web.repository.entity.UploadTaskBean;
import com.fenvitor.web.service.IUploadFileService;
import com.fenvitor.web.service.IUploadTaskService;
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

@Component
public class StateSyncProcessor implements Runnable {

    private static final Logger log = LoggerFactory.getLogger(StateSyncProcessor.class);

    @Resource
    private IUploadManager iUploadManager;

    @Resource
    private IUploadTaskService iUploadTaskService;
    @Resource
    private IUploadFileService iUploadFileService;

    @Resource
    private IDownloadManager iDownloadManager;

    @Resource
    private XMaxApi xMaxApi;

    @Override
    public void run() {
        try {
            log.debug("start sync task & file state");
            Stopwatch stopwatch = Stopwatch.createStarted();
            // Files are synced before the task state in each iteration, so the counts read by
            // syncUploadTaskState already include the states just written.
            List<UploadTaskBean> list = iUploadManager.listForResume();
            for (UploadTaskBean task : list) {
                //同步文件实际上传状态
                syncUploadFileState(task);
                //同步任务上传状态
                syncUploadTaskState(task);
            }
            stopwatch.stop();
            long elapsed = stopwatch.elapsed(TimeUnit.SECONDS);
            // elapsed(SECONDS) truncates, so the warning fires only from two whole seconds up; a
            // 1.9 s pass stays at debug level.
            if (elapsed > 1) {
                log.warn("sync task & file state cost {}", stopwatch);
            }
            log.debug("end sync task & file state");
        } catch (Exception e) {
            log.error("sync task & file state error", e);
        }
    }

    /**
     * Wraps the file sync for one task. The flag starts false and is set by the inner method when
     * any file is reset to QUEUE. It then triggers ProcessorHolder.dispatch so the reset files are
     * scheduled again.
     */
    private void syncUploadFileState(UploadTaskBean task) {
        String taskId = task.getId();
        try {
            AtomicBoolean retry = new AtomicBoolean(false);
            syncUploadFileState(taskId, task.getFarm(), retry);
            if (retry.get()) {
                ProcessorHolder.dispatch(task, iUploadManager);
            }
        } catch (Exception e) {
            log.error("sync file state error", e);
        }
    }

    /**
     * Reads the task's files from listForSync and asks UploadFileUtils.statMultipart for the state
     * of all their multipart ids in one call. It then sorts file ids into three lists and writes
     * each list with one batchUpdateState call. No files, or a null stat result, leaves every
     * state as it is and leaves retry untouched.
     */
    void syncUploadFileState(final String taskId, final Integer farmID, AtomicBoolean retry) {

        //检查文件的状态，将状态恢复为基本一致
        List<UploadFileBean> uploadFileBeans = iUploadFileService.listForSync(taskId);

        List<String> multipartIds = uploadFileBeans.stream().map(UploadFileBean::getMultipartId).collect(Collectors.toList());
        if (CollectionUtils.isEmpty(multipartIds)) {
            return;
        }
        // 获取指定批量文件分片的状态
        StatMultipartResult statMultipartResult = UploadFileUtils.statMultipart(farmID, multipartIds);
        if (statMultipartResult == null) {
            log.warn("statMultipart error，task 【{}】multipartIds: {}", taskId, multipartIds);
            return;
        }
        Map<String, Byte> map = statMultipartResult.getMap();
        // 更新文件状态
        // 已完成将文件状态修改：200已完成
        // 失败将文件状态更新为：303同步失败
        // 无状态或需重传的修改文件状态为102等待上传
        List<Integer> successIds = new ArrayList<>();
        List<Integer> failureIds = new ArrayList<>();
        List<Integer> resetIds = new ArrayList<>();
        for (UploadFileBean uploadFileBean : uploadFileBeans) {
            // A multipart id absent from the returned map yields null and is handled like the
            // listed reset states, so a file the remote side does not report is uploaded again.
            Byte state = map.get(uploadFileBean.getMultipartId());
            if (state == null || Objects.equals(state, (byte) 32)
                    || Objects.equals(state, (byte) 37) || Objects.equals(state, (byte) 37)) {
                // 需要重新上传
                log.warn("multi state {}，reset upload {}", state, uploadFileBean);
                resetIds.add(uploadFileBean.getId());
                retry.set(true);
            } else {
                // States matched neither here nor by the reset check leave the file's stored state
                // unchanged.
                if (Objects.equals(state, (byte) 41)) {
                    // 上传成功 修改为200
                    successIds.add(uploadFileBean.getId());
                } else if (Objects.equals(state, (byte) 42)) {
                    // 上传失败 修改为303
                    failureIds.add(uploadFileBean.getId());
                } else {
                    // 其他状态不更新
                }
            }
        }

        // Empty lists are skipped, so no batch update runs with an empty id list.
        if (CollectionUtils.isNotEmpty(successIds)) {
            iUploadFileService.batchUpdateState(taskId, successIds, Constants.UploadFileState.SUCCESS);
        }
        if (CollectionUtils.isNotEmpty(failureIds)) {
            iUploadFileService.batchUpdateState(taskId, failureIds, Constants.UploadFileState.FAILURE_REMOTE_SYNC);
        }
        if (CollectionUtils.isNotEmpty(resetIds)) {
            iUploadFileService.batchUpdateState(taskId, resetIds, Constants.UploadFileState.QUEUE);
        }
    }

    /**
     * Per-task call counter, read and written only by resumeAble.
     */
    Map<String, Integer> resumeCounter = new HashMap<>();

    /**
     * Counts calls per task id and allows the first five. Calls one to five return true, and the
     * sixth raises the count to 6 and returns false. Later calls keep the count at 6 and keep
     * returning false, so it cannot grow without bound.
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
     * Counts the task's files per state from listForStateClassify and picks the task state by
     * priority: uploading files or a running marker first, then queued, paused, failed and finally
     * success. Only the size and count of successful files go into the task's size and count.
     * Example: 3 successful and 1 paused file, with nothing queued or uploading, gives PAUSE, not
     * SUCCESS.
     */
    private void syncUploadTaskState(UploadTaskBean task) {
        String taskId = task.getId();
        try {
            //同步任务上传状态
            List<FileStateClassify> uploadFileStateClassifies = iUploadFileService.listForStateClassify(taskId);
            long totalSize = 0;
            int totalCount = 0;
            int pausedCount = 0;
            int queueCount = 0;
            int uploadingCount = 0;
            int failureCount = 0;
            // Any state not named in the first four groups counts as a failure.
            for (FileStateClassify classify : uploadFileStateClassifies) {
                if (Objects.equals(Constants.UploadFileState.QUEUE, classify.getState()) || Objects.equals(Constants.UploadFileState.JOIN_QUEUE, classify.getState())) {
                    // 排队中
                    queueCount += classify.getTotalCount();
                } else if (Objects.equals(Constants.UploadFileState.UPLOADING, classify.getState()) || Objects.equals(Constants.UploadFileState.SYNC, classify.getState())) {
                    // 上传中
                    uploadingCount += classify.getTotalCount();
                } else if (Objects.equals(Constants.UploadFileState.PAUSED, classify.getState())) {
                    // 暂停
                    pausedCount += classify.getTotalCount();
                } else if (Objects.equals(Constants.UploadFileState.SUCCESS, classify.getState()) || Objects.equals(Constants.UploadFileState.SUCCESS_INSTANT, classify.getState())) {
                    // 成功
                    totalSize += classify.getTotalSize();
                    totalCount += classify.getTotalCount();
                } else {
                    // 其余视为失败
                    failureCount += classify.getTotalCount();
                }
            }
            task.setSize(totalSize);
            task.setCount(totalCount);
            // isRunning(taskId) also keeps the task in this branch when no stored file is
            // UPLOADING or SYNC.
            if (uploadingCount > 0 || UploadFileStateUtils.isRunning(taskId)) {
                // 正在上传
                if (Objects.equals(task.getStage(), Constants.UploadTaskStage.UPLOAD)) {
                    task.setState(Constants.UploadTaskState.RUNNING);
                }
                iUploadManager.updateProgress(task);
                syncUploadProgress(task);
                // This branch goes through the 30 second throttle, unlike the failure and success
                // branches below, which notify directly.
                sendRefreshListNotification();
            } else {
                // 不在上传
                if (queueCount > 0) {
                    // Queued files do not end the task: progress is updated, but terminal is not
                    // called.
                    if (Objects.equals(task.getStage(), Constants.UploadTaskStage.UPLOAD)) {
                        task.setState(Constants.UploadTaskState.QUEUE);
                    }
                    iUploadManager.updateProgress(task);
                } else if (pausedCount > 0) {
                    //有暂停的文件，父任务状态为：暂停
                    if (Objects.equals(task.getStage(), Constants.UploadTaskStage.UPLOAD)) {
                        // Pause, failure and success act only in the UPLOAD stage, and each ends
                        // the task through terminal, which also stamps its end time.
                        task.setState(Constants.UploadTaskState.PAUSE);
                        iUploadManager.updateProgress(task);
                        terminal(task);
                    }
                } else if (failureCount > 0) {
                    //有失败的文件，父任务状态为：上传失败
                    if (Objects.equals(task.getStage(), Constants.UploadTaskStage.UPLOAD)) {
                        task.setState(Constants.UploadTaskState.FAILURE);
                        iUploadManager.updateProgress(task);
                        terminal(task);
                        // A failed task is also reported through xMaxApi.uploadFail with the task
                        // number.
                        syncUploadFileFail(task);
                        iUploadManager.sendRefreshListNotification();
                    }
                } else {
                    // With no file rows at all, every count is zero and the task is left as it is
                    // instead of being marked SUCCESS.
                    if (totalCount > 0 && Objects.equals(task.getStage(), Constants.UploadTaskStage.UPLOAD)) {
                        task.setState(Constants.UploadTaskState.SUCCESS);
                        iUploadManager.updateProgress(task);
                        terminal(task);
                        iUploadManager.sendRefreshListNotification();
                    }
                }
            }
        } catch (Exception e) {
            log.error("sync task state error", e);
        }
    }

    /**
     * Sends the list refresh only when more than 30000 ms have passed since
     * UploadFileUtils.CURT_TIME; this method only reads that timestamp.
     */
    private void sendRefreshListNotification() {
        long time = System.currentTimeMillis();
        //超过30秒才刷新列表
        if (time - UploadFileUtils.CURT_TIME > 30000L) {
            iUploadManager.sendRefreshListNotification();
        }
    }

    private void syncUploadFileFail(UploadTaskBean uploadTaskBean) {
        xMaxApi.uploadFail(uploadTaskBean.getNumber());
    }

    /**
     * Builds a transfer report from the task's totals and the global upload speed, and sends it
     * through xMaxApi.transportInfo. Size and count were set to the successful files' totals by
     * syncUploadTaskState just before this call. Both speed fields get the same value.
     */
    void syncUploadProgress(final UploadTaskBean uploadTaskBean) {
        long speed = DefaultProgressListener.GLOBAL_NETWORK_UPLOAD_SPEED.speed();

        JobTransportInfoRequest request = new JobTransportInfoRequest();
        // 任务总文件大小
        request.setFileSize(uploadTaskBean.getTotalSize());
        // 任务已上传文件大小
        request.setUploadSize(uploadTaskBean.getSize());
        // 任务总文件数量
        request.setTotalCount(uploadTaskBean.getTotalCount());
        // 已上传成功文件数量
        request.setUploadCount(uploadTaskBean.getCount());
        // 实际速度
        request.setRealSpeed(Integer.valueOf("" + speed));
        // 感知速度
        request.setFeelSpeed(Integer.valueOf("" + speed));
        // 网络类型 运营商名称
        request.setNetBoss(ISPInfo.NETWORK_OPERATOR_NAME);
        // 开始上传时间
        request.setUploadStartTime(DateTimeUtils.timestampToLocalDateTime(uploadTaskBean.getUploadStartTime()));
        // 上传结束时间
        if (uploadTaskBean.getUploadEndTime() != null) {
            // The end time is sent only when it is set, for example by terminal.
            request.setUploadEndTime(DateTimeUtils.timestampToLocalDateTime(uploadTaskBean.getUploadEndTime()));
        }
        // 工单号
        request.setOrderId(uploadTaskBean.getNumber());

        xMaxApi.transportInfo(request);
    }

    /**
     * Ends a task. It clears the task from ProcessorHolder and both progress-listener holders,
     * then stamps the end time before iUploadManager.finish, so the task passed to finish already
     * carries it. For a SUCCESS task it also deletes scene files and archives the task. Callers
     * set the final state first, because the archive step reads it.
     */
    void terminal(UploadTaskBean task) {
        String taskId = task.getId();
        ProcessorHolder.remove(taskId);
        UploadProgressListenerHolder.remove(taskId);
        DownloadProgressListenerHolder.remove(taskId);
        task.setUploadEndTime(System.currentTimeMillis());
        iUploadManager.finish(task);

        if (Objects.equals(task.getState(), Constants.UploadTaskState.SUCCESS)) {
            UploadFileUtils.uploadCompleteAndDelSceneFile(iUploadFileService);
            iUploadManager.archive(task);
        }
    }


}
