/*
 * Drives cloud-model upload tasks. It creates a local task, scans the listed files and registers
 * an order with the XMax service, then hands the task to CloudModelProcessorHolder, which calls
 * back into this manager as the upload moves along. The transporter API, reached through a
 * farm-specific endpoint and JWT, receives task overviews and answers which file hashes already
 * exist remotely. The XMax API receives order creation, cancellation, and transport progress. Task
 * and file rows are kept in step through the two service beans: create, finish, archive, cancel
 * and retry each update both the task and its files.
 */
package com.fenvitor.web.manager.impl;

import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;
import com.fenvitor.infra.api.transporter.TransporterApi;
import com.fenvitor.infra.api.transporter.supports.ExistsResourceFilesRequest;
import com.fenvitor.infra.api.transporter.supports.ExistsResourceFilesResponse;
import com.fenvitor.infra.api.transporter.supports.OverviewRequest;
import com.fenvitor.infra.api.xmax.XMaxApi;
import com.fenvitor.infra.api.xmax.supports.CloudModelTaskCreateResponse;
import com.fenvitor.infra.api.xmax.supports.JobCancelUploadRequest;
import com.fenvitor.infra.api.xmax.supports.JobCancelUploadResponse;
import com.fenvitor.infra.api.xmax.supports.JobTransportInfoRequest;
import com.fenvitor.infra.api.xmax.supports.XmaxResult;
import com.fenvitor.infra.constant.Constants.UploadFileState;
import com.fenvitor.infra.constant.Constants.UploadTaskState;
import com.fenvitor.infra.exception.BusinessException;
import com.fenvitor.infra.model.ResultCodeEnum;
import com.fenvitor.infra.processor.cloudmodel.CloudModelProcessorHolder;
import com.fenvitor.infra.utils.BlockUtils;
import com.fenvitor.infra.utils.DateTimeUtils;
import com.fenvitor.infra.utils.ISPInfo;
import com.fenvitor.infra.utils.LocalFileScanner;
import com.fenvitor.infra.utils.TransporterSelector;
import com.fenvitor.infra.utils.UploadFileUtils;
import com.fenvitor.transport.event.DefaultProgressListener;
import com.fenvitor.web.controller.model.CloudModelCancelUploadTaskRequest;
import com.fenvitor.web.controller.model.CloudModelCancelUploadTaskResponse;
import com.fenvitor.web.controller.model.CloudModelUploadFileDelRequest;
import com.fenvitor.web.controller.model.CloudModelUploadFileDelResponse;
import com.fenvitor.web.controller.model.CloudModelUploadFileListRequest;
import com.fenvitor.web.controller.model.CloudModelUploadFileListResponse;
import com.fenvitor.web.controller.model.CloudModelUploadFileProgressRequest;
import com.fenvitor.web.controller.model.CloudModelUploadFileProgressResponse;
import com.fenvitor.web.controller.model.CloudModelUploadFileRetryRequest;
import com.fenvitor.web.controller.model.CreateCloudModelUploadTaskRequest;
import com.fenvitor.web.controller.model.CreateCloudModelUploadTaskResponse;
import com.fenvitor.web.manager.ICloudModelUploadManager;
import com.fenvitor.web.manager.support.CloudModelUploadFileWalkModel;
import com.fenvitor.web.repository.entity.CloudModelUploadFileBean;
import com.fenvitor.web.repository.entity.CloudModelUploadTaskBean;
import com.fenvitor.web.service.ICloudModelUploadFileService;
import com.fenvitor.web.service.ICloudModelUploadTaskService;
import com.fasterxml.jackson.databind.ObjectMapper;

import jakarta.annotation.Resource;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Component;

@Component
public class CloudModelUploadManagerImpl implements ICloudModelUploadManager {

    private static final Logger log = LoggerFactory.getLogger(CloudModelUploadManagerImpl.class);

    /**
     * Resolves the transporter endpoint and JWT token for a task's farm id; both remote
     * transporter calls look it up afresh on every call rather than caching it.
     */
    @Resource
    private TransporterSelector transporterSelector;

    @Resource
    private TransporterApi transporterApi;

    @Resource
    private ICloudModelUploadTaskService iCloudModelUploadTaskService;

    @Resource
    private ICloudModelUploadFileService iCloudModelUploadFileService;

    @Resource
    private ObjectMapper objectMapper;

    @Resource
    private XMaxApi xMaxApi;

    /**
     * The manager's own Spring bean, injected lazily to break the self-reference at startup; retry
     * passes it instead of this so the processor's callbacks go through the container-managed
     * bean.
     */
    @Resource
    @Lazy
    private ICloudModelUploadManager self;

    @Override
    public ICloudModelUploadFileService iUploadFileService() {
        return this.iCloudModelUploadFileService;
    }

    @Override
    public void startDispatch(String id) {
        this.iCloudModelUploadTaskService.startDispatch(id);
    }

    /**
     * Sends the task's total count, total size and order number to the transporter; returns true
     * on success and false on any exception.
     */
    @Override
    public boolean taskOverview(CloudModelUploadTaskBean uploadTaskBean) {
        try {
            Integer farmId = uploadTaskBean.getFarm();
            TransporterSelector.TransporterInfo transporterInfo = this.transporterSelector.transporterInfo(farmId);
            String JWTToken = transporterInfo.getJWTToken();
            String endpoint = transporterInfo.getEndpoint();
            OverviewRequest request = new OverviewRequest();
            request.setTotalCount(uploadTaskBean.getTotalCount());
            request.setTotalSize(uploadTaskBean.getTotalSize());
            request.setNum(uploadTaskBean.getNumber());
            this.transporterApi.overview(endpoint, JWTToken, request);
            log.info("call transporter remote taskOverview api success");
            return true;
        } catch (Exception e) {
            log.error("call transporter remote taskOverview api error", e);
            // A failed call blocks this thread for five seconds before returning false, so a
            // caller that retries on false waits between attempts.
            BlockUtils.sleep(5000L);
            return false;
        }
    }

    @Override
    public void endDispatch(String id, String errorMessage) {
        this.iCloudModelUploadTaskService.endDispatch(id, errorMessage);
    }

    /**
     * Asks the transporter which of the given files already exist remotely, marks those files
     * SUCCESS_INSTANT in memory, and returns their ids; an empty or null input returns an empty
     * list without any remote call.
     */
    @Override
    public List<Integer> instantTransmission(CloudModelUploadTaskBean uploadTaskBean,
                                             List<CloudModelUploadFileBean> uploadFileBeans) {
        List<Integer> instantTransmissionFileIds = new ArrayList<>();
        if (CollectionUtils.isEmpty(uploadFileBeans)) {
            return instantTransmissionFileIds;
        }
        String taskId = uploadTaskBean.getId();
        Integer farmId = uploadTaskBean.getFarm();
        try {
            log.info("task [{}] start Instant Transmission", taskId);

            TransporterSelector.TransporterInfo transporterInfo = this.transporterSelector.transporterInfo(farmId);
            String JWTToken = transporterInfo.getJWTToken();
            String endpoint = transporterInfo.getEndpoint();

            // Each file is described by hash, size and a remote key derived from its local path;
            // the task's order number scopes the lookup.
            List<ExistsResourceFilesRequest.Meta> metaList = uploadFileBeans.stream()
                    .map(uploadFileBean -> {
                        ExistsResourceFilesRequest.Meta meta = new ExistsResourceFilesRequest.Meta();
                        meta.setHash(uploadFileBean.getHash());
                        meta.setSize(uploadFileBean.getSize());
                        meta.setPath(UploadFileUtils.remoteKey(uploadFileBean.getPath()));
                        return meta;
                    })
                    .collect(Collectors.toList());
            ExistsResourceFilesRequest request = new ExistsResourceFilesRequest();
            request.setNum(uploadTaskBean.getNumber());
            request.setMetaList(metaList);
            ExistsResourceFilesResponse response = this.transporterApi.exists(endpoint, JWTToken, request);
            Set<String> existsHashList = response.getHashSet();

            // Matching is by hash alone, so two files with the same content both count as already
            // present; for example, with hashes {a, b} returned and files a, c, a, the first and
            // third ids are returned.
            for (CloudModelUploadFileBean uploadFileBean : uploadFileBeans) {
                if (existsHashList.contains(uploadFileBean.getHash())) {
                    uploadFileBean.setState(UploadFileState.SUCCESS_INSTANT);
                    instantTransmissionFileIds.add(uploadFileBean.getId());
                    log.info("task [{}] Instant Transmission successful [{}]", taskId, uploadFileBean.getPath());
                }
            }

            log.info("task [{}] end Instant Transmission", taskId);
            return instantTransmissionFileIds;
        } catch (Exception e) {
            log.error("task [{}] Instant Transmission error", taskId, e);
            BlockUtils.sleep(5000L);
        }
        // Reached only after an exception and a five-second pause; null here tells the caller the
        // check failed, unlike an empty list, which means nothing matched.
        return null;
    }

    @Override
    public List<CloudModelUploadTaskBean> listForResume() {
        return this.iCloudModelUploadTaskService.listForResume();
    }

    @Override
    public void updateProgress(CloudModelUploadTaskBean task) {
        iCloudModelUploadTaskService.updateProgress(task);
    }

    @Override
    public void finish(CloudModelUploadTaskBean task) {
        this.iCloudModelUploadTaskService.finish(task);
    }

    /**
     * Archives the task and then its files; unlike archive(String), exceptions here are not
     * caught.
     */
    @Override
    public void archive(CloudModelUploadTaskBean task) {
        this.iCloudModelUploadTaskService.archive(task);
        this.iCloudModelUploadFileService.archive(task.getId());
    }

    /**
     * Restores every resumable task's files and re-dispatches those whose workspace was restored;
     * one exception stops the loop for the remaining tasks and is only logged.
     */
    @Override
    public void resumeWorkspace() {
        try {
            List<CloudModelUploadTaskBean> uploadTaskBeans = this.iCloudModelUploadTaskService.listForResume();
            for (CloudModelUploadTaskBean uploadTaskBean : uploadTaskBeans) {
                boolean resumed = this.iCloudModelUploadFileService.resumeWorkspace(uploadTaskBean.getId());
                if (resumed) {
                    log.info("task [{}] resume workspace success", uploadTaskBean.getId());
                    //dispatch
                    CloudModelProcessorHolder.dispatch(uploadTaskBean, this);
                }
            }
        } catch (Exception e) {
            log.error("resume workspace error", e);
        }
    }

    /**
     * Archives the task and its files, then throws a BusinessException carrying the message; with
     * a null task id it returns without archiving or throwing.
     */
    void fail(String taskId, String message) {
        if (taskId == null) {
            return;
        }
        log.error("create upload task [{}] failure {}", taskId, message);
        this.archive(taskId);
        throw new BusinessException(ResultCodeEnum.CREATE_UPLOAD_TASK_FAIL, message);
    }

    @Override
    public CreateCloudModelUploadTaskResponse create(CreateCloudModelUploadTaskRequest request) {
        request.getCloudModelTaskCreateRequest().setTransportId(request.getId());
        request.getCloudModelTaskCreateRequest().setFilePath(request.getFiles().get(0));
        File file = new File(request.getCloudModelTaskCreateRequest().getFilePath());
        request.getCloudModelTaskCreateRequest().setFileName(file.getName());
        // File.length() yields 0 when the path does not exist, so a missing first file still
        // produces a request with size 0.
        request.getCloudModelTaskCreateRequest().setFileSize(file.length());
        String taskId = request.getId();
        CreateCloudModelUploadTaskResponse response = new CreateCloudModelUploadTaskResponse();
        response.setTaskId(taskId);
        CloudModelUploadTaskBean uploadTaskBean = null;
        try {
            String body = this.objectMapper.writeValueAsString(request);
            log.info("cloud model create upload task {}", body);
            uploadTaskBean = this.iCloudModelUploadTaskService.create(request);
            // A repeated request that the service reports as IDEMPOTENT returns just the task id,
            // with no scan, remote call or second dispatch.
            if (Objects.equals(uploadTaskBean.getState(), UploadTaskState.IDEMPOTENT)) {
                return response;
            }
            // File rows are saved during analysis, before the remote order exists; their order id
            // is filled in later by updateOrderId.
            CloudModelUploadFileWalkModel model = this.analysis(taskId, request.getFiles());
            if (model.isSuccess()) {
                uploadTaskBean.setTotalCount(model.getTotalCount());
                uploadTaskBean.setTotalSize(model.getTotalSize());
                XmaxResult<CloudModelTaskCreateResponse> cloudModelTaskResponse = this.xMaxApi.createCloudModelTask(request.getCloudModelTaskCreateRequest());
                if (cloudModelTaskResponse == null) {
                    fail(taskId, "创建任务失败");
                }
                // Two levels of success are checked: the outer XmaxResult and the inner result in
                // its data; a failure at either level archives the task with that level's message.
                if (cloudModelTaskResponse.isSuccessful()) {
                    if (cloudModelTaskResponse.getData() == null) {
                        fail(taskId, "创建任务失败");
                    }
                    if (cloudModelTaskResponse.getData().isSuccessful()) {
                        CloudModelTaskCreateResponse data = cloudModelTaskResponse.getData().getData();
                        // The order id and farm returned by XMax become the task's number and
                        // farm, which later overview, instant-transmission and progress calls use.
                        uploadTaskBean.setNumber(data.getOrderId());
                        uploadTaskBean.setFarm(data.getFarmId());
                        this.iCloudModelUploadFileService.updateOrderId(taskId, data.getOrderId());
                    } else {
                        fail(taskId, cloudModelTaskResponse.getData().getMessage());
                    }
                } else {
                    fail(taskId, cloudModelTaskResponse.getMessage());
                }
                // The task is marked created only after the order is registered, and only then
                // dispatched to a processor.
                this.iCloudModelUploadTaskService.createSuccess(uploadTaskBean);
                CloudModelProcessorHolder.dispatch(uploadTaskBean, this);
            } else {
                fail(taskId, model.errorMessage());
            }
        } catch (BusinessException be) {
            throw be;
        } catch (Exception e) {
            log.error("create upload task error", e);
            fail(taskId, e.getMessage());
        }
        return response;
    }

    /**
     * Feeds each path to LocalFileScanner, which fills the walk model's file beans and totals,
     * then saves all collected file beans in one batch.
     */
    public CloudModelUploadFileWalkModel analysis(String taskId, List<String> files) {
        CloudModelUploadFileWalkModel walkModel = new CloudModelUploadFileWalkModel();
        walkModel.setTaskId(taskId);
        int total = files.size();
        int count = 0;
        for (String filePath : files) {
            // Only the final path gets isLast true; for three paths the counter goes 1, 2, 3 and
            // only the third call passes true.
            boolean isLast = (++count) == total;
            LocalFileScanner.add(walkModel, filePath, isLast);
        }
        this.iCloudModelUploadFileService.batchSave(walkModel.getUploadFileBeans());
        log.info("task [{}] has {} files,total size {} Bit", walkModel.getTaskId(), walkModel.getTotalCount(), walkModel.getTotalSize());
        return walkModel;
    }

    /**
     * Ignores the request and returns the file service's upload list.
     */
    @Override
    public CloudModelUploadFileListResponse list(CloudModelUploadFileListRequest request) {
        return this.iCloudModelUploadFileService.uploadList();
    }

    /**
     * 归档任务
     */
    @Override
    public void archive(String taskId) {
        try {
            this.iCloudModelUploadTaskService.archive(taskId);
            this.iCloudModelUploadFileService.archive(taskId);
        } catch (Exception e) {
            log.error("archive task error", e);
        }
    }

    @Override
    public CloudModelCancelUploadTaskResponse cancel(CloudModelCancelUploadTaskRequest request) {
        JobCancelUploadRequest jobCancelUploadRequest = new JobCancelUploadRequest();
        jobCancelUploadRequest.setOrderIds(request.getOrderIds());
        JobCancelUploadResponse jobCancelUploadResponse = xMaxApi.cancelUpload(jobCancelUploadRequest);
        // A null reply is treated as a failed cancel; a reply with no task ids changes nothing
        // locally and still returns an empty response.
        if (jobCancelUploadResponse == null) {
            throw new BusinessException(ResultCodeEnum.CANCEL_UPLOAD_FAIL);
        }
        if (jobCancelUploadResponse.getUploadTaskIds() != null && !jobCancelUploadResponse.getUploadTaskIds().isEmpty()) {
            for (String uploadTaskId : jobCancelUploadResponse.getUploadTaskIds()) {
                this.iCloudModelUploadTaskService.cancel(uploadTaskId);
                this.iCloudModelUploadFileService.archive(uploadTaskId);
                CloudModelProcessorHolder.stop(uploadTaskId);
            }
        }

        return new CloudModelCancelUploadTaskResponse();
    }

    @Override
    public CloudModelUploadFileProgressResponse progress(CloudModelUploadFileProgressRequest request) {
        return this.iCloudModelUploadFileService.progress(request.getOrderIds());
    }

    @Override
    public CloudModelUploadFileDelResponse del(CloudModelUploadFileDelRequest request) {
        CloudModelUploadFileBean uploadFileBean = this.iCloudModelUploadFileService.getById(request.getId());
        if (uploadFileBean != null) {
            if (Objects.equals(uploadFileBean.getState(), UploadFileState.FAILURE_UNKNOWN)
                    || Objects.equals(uploadFileBean.getState(), UploadFileState.FAILURE_NOT_FOUND)
                    || Objects.equals(uploadFileBean.getState(), UploadFileState.FAILURE_CALC_HASH)
                    || Objects.equals(uploadFileBean.getState(), UploadFileState.FAILURE_REMOTE_SYNC)
            ) {
                this.iCloudModelUploadFileService.removeById(request.getId());
            }
        }
        return new CloudModelUploadFileDelResponse();
    }

    @Override
    public void syncUploadProgress(CloudModelUploadTaskBean uploadTaskBean) {
        long speed = DefaultProgressListener.GLOBAL_NETWORK_UPLOAD_SPEED.speed();
        JobTransportInfoRequest request = new JobTransportInfoRequest();
        request.setFileSize(uploadTaskBean.getTotalSize());
        request.setUploadSize(uploadTaskBean.getSize());
        request.setTotalCount(uploadTaskBean.getTotalCount());
        request.setUploadCount(uploadTaskBean.getCount());
        // The long speed goes through a string into Integer.valueOf, so a value above
        // Integer.MAX_VALUE throws NumberFormatException; the same value fills both the real and
        // felt speed.
        request.setRealSpeed(Integer.valueOf(speed + ""));
        request.setFeelSpeed(Integer.valueOf(speed + ""));
        request.setNetBoss(ISPInfo.NETWORK_OPERATOR_NAME);
        request.setUploadStartTime(DateTimeUtils.timestampToLocalDateTime(uploadTaskBean.getUploadStartTime()));
        // The start time is always converted, but the end time is sent only once the task has one.
        if (uploadTaskBean.getUploadEndTime() != null) {
            request.setUploadEndTime(DateTimeUtils.timestampToLocalDateTime(uploadTaskBean.getUploadEndTime()));
        }
        request.setOrderId(uploadTaskBean.getNumber());
        this.xMaxApi.transportInfo(request);
    }

    @Override
    public void retry(CloudModelUploadFileRetryRequest request) {
        List<CloudModelUploadFileBean> uploadFileBeans = this.iCloudModelUploadFileService.list(
                new LambdaQueryWrapper<>(CloudModelUploadFileBean.class)
                        .in(CloudModelUploadFileBean::getId, request.getIds())
        );
        for (CloudModelUploadFileBean uploadFileBean : uploadFileBeans) {
            // Files with a blank order id skip the XMax notification but are still requeued.
            if (StringUtils.isNotBlank(uploadFileBean.getOrderId())) {
                JobTransportInfoRequest jobTransportInfoRequest = new JobTransportInfoRequest();
                jobTransportInfoRequest.setOrderId(uploadFileBean.getOrderId());
                this.xMaxApi.transportInfo(jobTransportInfoRequest);
            }
            CloudModelUploadTaskBean uploadTaskBean = this.iCloudModelUploadTaskService.getOne(
                    new LambdaQueryWrapper<>(CloudModelUploadTaskBean.class)
                            .eq(CloudModelUploadTaskBean::getId, uploadFileBean.getTaskId())
            );
            // the (failed) task is queued again, so that the state sync follows it
            uploadTaskBean.setState(UploadTaskState.QUEUE);
            this.iCloudModelUploadTaskService.updateById(uploadTaskBean);
            // Task and file states are saved before the upload is submitted, so the processor
            // starts from the queued states.
            uploadFileBean.setState(UploadFileState.JOIN_QUEUE);
            this.iCloudModelUploadFileService.updateById(uploadFileBean);
            CloudModelProcessorHolder.upload(uploadTaskBean, uploadFileBean, this.self);
        }
    }
}
