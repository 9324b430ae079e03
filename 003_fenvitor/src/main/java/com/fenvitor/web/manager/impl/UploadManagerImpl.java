/*
 * Drives upload tasks from creation to archive. create removes duplicate paths, saves the task,
 * scans the paths into file rows and registers a job through xMaxApi. If that works, it marks the
 * task created and hands it to ProcessorHolder, whose processors call back here for dispatch
 * bookkeeping, overview, instant transmission, progress, finish and archive. Failures during
 * creation go through fail, which archives the task and file rows and then throws a
 * BusinessException. Other methods cancel tasks, retry files, delete failed file rows, restore
 * resumable tasks and bundle and upload local client logs.
 */
package com.fenvitor.web.manager.impl;

import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;
import com.fenvitor.infra.api.storage.StorageApi;
import com.fenvitor.infra.api.storage.supports.UploadFileRequest;
import com.fenvitor.infra.api.transporter.TransporterApi;
import com.fenvitor.infra.api.transporter.supports.ExistsResourceFilesRequest;
import com.fenvitor.infra.api.transporter.supports.ExistsResourceFilesResponse;
import com.fenvitor.infra.api.transporter.supports.OverviewRequest;
import com.fenvitor.infra.api.xmax.XMaxApi;
import com.fenvitor.infra.api.xmax.supports.JobCancelUploadRequest;
import com.fenvitor.infra.api.xmax.supports.JobCancelUploadResponse;
import com.fenvitor.infra.api.xmax.supports.JobCreateResponse;
import com.fenvitor.infra.api.xmax.supports.JobTransportInfoRequest;
import com.fenvitor.infra.api.xmax.supports.NotificationRequest;
import com.fenvitor.infra.api.xmax.supports.UploadClientLogRequest;
import com.fenvitor.infra.api.xmax.supports.UploadClientLogResponse;
import com.fenvitor.infra.api.xmax.supports.XmaxResult;
import com.fenvitor.infra.conf.GlobalConfig;
import com.fenvitor.infra.constant.Constants.UploadFileState;
import com.fenvitor.infra.constant.Constants.UploadTaskState;
import com.fenvitor.infra.exception.BusinessException;
import com.fenvitor.infra.model.NotificationTypeEnum;
import com.fenvitor.infra.model.ResultCodeEnum;
import com.fenvitor.infra.processor.ProcessorHolder;
import com.fenvitor.infra.utils.BlockUtils;
import com.fenvitor.infra.utils.CommonUtils;
import com.fenvitor.infra.utils.CompressUtils;
import com.fenvitor.infra.utils.DateTimeUtils;
import com.fenvitor.infra.utils.LocalFileScanner;
import com.fenvitor.infra.utils.MessageSourceUtils;
import com.fenvitor.infra.utils.PathUtils;
import com.fenvitor.infra.utils.TransporterSelector;
import com.fenvitor.infra.utils.UploadFileUtils;
import com.fenvitor.infra.utils.VRSceneParse;
import com.fenvitor.web.controller.model.CreateUploadTaskRequest;
import com.fenvitor.web.controller.model.CreateUploadTaskResponse;
import com.fenvitor.web.controller.model.EditUploadTaskRequest;
import com.fenvitor.web.controller.model.EditUploadTaskResponse;
import com.fenvitor.web.controller.model.ParseVrsceneRequest;
import com.fenvitor.web.controller.model.ParseVrsceneResponse;
import com.fenvitor.web.controller.model.UploadFileDelRequest;
import com.fenvitor.web.controller.model.UploadFileDelResponse;
import com.fenvitor.web.controller.model.UploadFileListRequest;
import com.fenvitor.web.controller.model.UploadFileListResponse;
import com.fenvitor.web.controller.model.UploadFileRetryRequest;
import com.fenvitor.web.controller.model.UploadLogRequest;
import com.fenvitor.web.controller.model.UploadLogResponse;
import com.fenvitor.web.controller.model.UploadTaskModel;
import com.fenvitor.web.manager.IUploadManager;
import com.fenvitor.web.manager.support.UploadFileWalkModel;
import com.fenvitor.web.repository.entity.UploadFileBean;
import com.fenvitor.web.repository.entity.UploadTaskBean;
import com.fenvitor.web.service.IUploadFileService;
import com.fenvitor.web.service.IUploadTaskService;
import com.fasterxml.jackson.databind.ObjectMapper;

import jakarta.annotation.Resource;

import java.io.File;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeanUtils;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Component;

@Component
public class UploadManagerImpl implements IUploadManager {

    private static final Logger log = LoggerFactory.getLogger(UploadManagerImpl.class);

    @Resource
    private IUploadTaskService iUploadTaskService;
    @Resource
    private IUploadFileService iUploadFileService;
    @Resource
    private ObjectMapper objectMapper;
    /**
     * Client for the remote job service, used here for job creation, cancellation, transport info,
     * notifications and log upload policies.
     */
    @Resource
    private XMaxApi xMaxApi;
    /**
     * Maps a farm id to the transporter endpoint and JWT token used by taskOverview and
     * instantTransmission.
     */
    @Resource
    private TransporterSelector transporterSelector;
    @Resource
    private TransporterApi transporterApi;
    @Resource
    private StorageApi storageApi;

    @Resource
    @Lazy
    private IUploadManager self;

    @Override
    public CreateUploadTaskResponse create(CreateUploadTaskRequest request) {
        String taskId = request.getId();
        //去除重复项
        List<String> files = PathUtils.removeDuplicatePaths(request.getFiles());
        request.setFiles(files);
        request.getJob().setFiles(files);
        request.getJob().setFileCount(files.size());
        CreateUploadTaskResponse response = new CreateUploadTaskResponse();
        response.setTaskId(taskId);
        UploadTaskBean uploadTaskBean = null;
        try {
            // The request is serialized only for logging, and a serialization error lands in the
            // generic catch and fails the task.
            String body = objectMapper.writeValueAsString(request);
            log.info("create upload task {}", body);
            //开始分析，持久化到数据库
            uploadTaskBean = iUploadTaskService.create(request);
            // The task service reports IDEMPOTENT when it treats the request as a repeat, and that
            // case returns at once with no scan, no job creation and no refresh notification.
            if (Objects.equals(uploadTaskBean.getState(), UploadTaskState.IDEMPOTENT)) {
                return response;
            }
            // Scanning saves a file row for every path found, and the totals it gathers are copied
            // onto the task before the job is created.
            UploadFileWalkModel model = analysis(taskId, request.getFiles());
            if (model.isSuccess()) {
                //如果分析成功，通知认证服务
                uploadTaskBean.setTotalCount(model.getTotalCount());
                uploadTaskBean.setTotalSize(model.getTotalSize());
                // The result is nested. The outer XmaxResult reports the call, its data is a
                // second result, and that result's data holds the order and farm ids. Each failing
                // layer calls fail, which throws for any non-null taskId, so the lines after each
                // check run only on success.
                XmaxResult<JobCreateResponse> xmaxResult = xMaxApi.createJob(request.getId(), request.getJob());
                if (xmaxResult == null) {
                    fail(taskId, "创建任务失败");
                }
                if (xmaxResult.isSuccessful()) {
                    if (xmaxResult.getData() == null) {
                        fail(taskId, "创建任务失败");
                    }
                    if (xmaxResult.getData().isSuccessful()) {
                        JobCreateResponse jobCreateResponse = xmaxResult.getData().getData();
                        uploadTaskBean.setNumber(jobCreateResponse.getOrderId());
                        uploadTaskBean.setFarm(jobCreateResponse.getFarmId());
                        // The order id is also written onto the task's file rows, and retry later
                        // reads it from a file row to call transportInfo.
                        iUploadFileService.updateOrderId(taskId, jobCreateResponse.getOrderId());
                    } else {
                        fail(taskId, xmaxResult.getData().getMessage());
                    }
                } else {
                    fail(taskId, xmaxResult.getMessage());
                }
                //数据库任务更新为排队状态
                iUploadTaskService.createSuccess(uploadTaskBean);
                //将任务分发处理器处理,随时处理
                ProcessorHolder.dispatch(uploadTaskBean, this);
            } else {
                fail(taskId, model.errorMessage());
            }
        } catch (BusinessException be) {
            throw be;
        } catch (Exception e) {
            log.error("create upload task error", e);
            fail(taskId, e.getMessage());
        }
        // Reached only when creation succeeds, so clients are told to refresh their list once for
        // each new task.
        sendRefreshListNotification();
        return response;
    }

    /**
     * Archives the task and its file rows, then throws CREATE_UPLOAD_TASK_FAIL with the given
     * message. With a null taskId it returns without throwing and callers carry on past it.
     * archive logs its own errors instead of throwing, so the exception raised here is the
     * BusinessException.
     */
    void fail(String taskId, String message) {
        if (taskId == null) {
            return;
        }
        log.error("create upload task [{}] failure {}", taskId, message);
        archive(taskId);
        throw new BusinessException(ResultCodeEnum.CREATE_UPLOAD_TASK_FAIL, message);
    }

    /**
     * Gives each path to LocalFileScanner with a flag that is true only for the last path, then
     * saves every collected file row in one batch. For three paths, ++count gives 1, 2 and 3
     * against a total of 3, so the flags are false, false, true. An empty list never passes true.
     * Rows are saved even when the model reports failure, and fail then archives them.
     */
    public UploadFileWalkModel analysis(String taskId, List<String> files) {
        UploadFileWalkModel walkModel = new UploadFileWalkModel();
        walkModel.setTaskId(taskId);
        int total = files.size();
        int count = 0;
        for (String path : files) {
            boolean isLast = ++count == total;
            LocalFileScanner.add(walkModel, path, isLast);
        }
        iUploadFileService.batchSave(walkModel.getUploadFileBeans());
        log.info("task [{}] has {} files,total size {} Bit", walkModel.getTaskId(), walkModel.getTotalCount(), walkModel.getTotalSize());
        return walkModel;
    }

    @Override
    public List<UploadTaskModel> listWithSort() {
        List<UploadTaskBean> uploadTaskBeans = iUploadTaskService.listWithSort();
        return uploadTaskBeans.stream().map(uploadTaskBean -> {
            UploadTaskModel uploadTaskModel = new UploadTaskModel();
            BeanUtils.copyProperties(uploadTaskBean, uploadTaskModel);
            // Builds the message key from stage and state, for example CODE_PREFIX + "2_3" for
            // stage 2 and state 3, and shows its localized text instead of the raw state copied by
            // copyProperties.
            String messageCode = UploadTaskState.CODE_PREFIX + uploadTaskBean.getStage() + "_" + uploadTaskBean.getState();
            uploadTaskModel.setState(MessageSourceUtils.getMessage(messageCode));
            uploadTaskModel.setCreateTime(DateTimeUtils.timestampFormat23(uploadTaskBean.getCreateTime()));
            uploadTaskModel.setUploadStartTime(DateTimeUtils.timestampFormat23(uploadTaskBean.getUploadStartTime()));
            uploadTaskModel.setUploadEndTime(DateTimeUtils.timestampFormat23(uploadTaskBean.getUploadEndTime()));
            return uploadTaskModel;
        }).collect(Collectors.toList());
    }

    @Override
    public EditUploadTaskResponse top(EditUploadTaskRequest request) {
        return new EditUploadTaskResponse();
    }

    @Override
    public EditUploadTaskResponse cancel(EditUploadTaskRequest request) {
        JobCancelUploadRequest jobCancelUploadRequest = new JobCancelUploadRequest();
        jobCancelUploadRequest.setOrderIds(request.getOrderIds());
        JobCancelUploadResponse jobCancelUploadResponse = xMaxApi.cancelUpload(jobCancelUploadRequest);
        if (jobCancelUploadResponse == null) {
            throw new BusinessException(ResultCodeEnum.CANCEL_UPLOAD_FAIL);
        }
        if (jobCancelUploadResponse.getUploadTaskIds() != null && !jobCancelUploadResponse.getUploadTaskIds().isEmpty()) {
            for (String uploadTaskId : jobCancelUploadResponse.getUploadTaskIds()) {
                iUploadTaskService.cancel(uploadTaskId);
                iUploadFileService.archive(uploadTaskId);
                ProcessorHolder.stop(uploadTaskId);
            }
        }
        return new EditUploadTaskResponse();
    }

    @Override
    public EditUploadTaskResponse pause(EditUploadTaskRequest request) {
        return new EditUploadTaskResponse();
    }

    @Override
    public EditUploadTaskResponse resume(EditUploadTaskRequest request) {
        return new EditUploadTaskResponse();
    }

    @Override
    public UploadFileListResponse list(UploadFileListRequest request) {
        return iUploadFileService.uploadList();
    }

    @Override
    public void archive(String taskId) {
        try {
            iUploadTaskService.archive(taskId);
            iUploadFileService.archive(taskId);
        } catch (Exception e) {
            log.error("archive task [{}] error", taskId, e);
        }
    }

    @Override
    public void startDispatch(String id) {
        iUploadTaskService.startDispatch(id);
    }

    @Override
    public void endDispatch(String id, String errorMessage) {
        iUploadTaskService.endDispatch(id, errorMessage);
    }

    @Override
    public IUploadFileService iUploadFileService() {
        return iUploadFileService;
    }

    @Override
    public boolean taskOverview(UploadTaskBean uploadTaskBean) {
        try {
            Integer farmId = uploadTaskBean.getFarm();
            TransporterSelector.TransporterInfo transporterInfo = transporterSelector.transporterInfo(farmId);
            String JWTToken = transporterInfo.getJWTToken();
            String endpoint = transporterInfo.getEndpoint();
            OverviewRequest request = new OverviewRequest();
            request.setTotalCount(uploadTaskBean.getTotalCount());
            request.setTotalSize(uploadTaskBean.getTotalSize());
            request.setNum(uploadTaskBean.getNumber());
            transporterApi.overview(endpoint, JWTToken, request);
            log.info("call transporter remote taskOverview api success");
        } catch (Exception e) {
            log.error("call transporter remote taskOverview api error", e);
            BlockUtils.sleep(5000L);
            return false;
        }
        return true;
    }

    @Override
    public List<Integer> instantTransmission(UploadTaskBean uploadTaskBean, List<UploadFileBean> uploadFileBeans) {
        List<Integer> instantTransmissionFileIds = new ArrayList<>();
        if (CollectionUtils.isEmpty(uploadFileBeans)) {
            return instantTransmissionFileIds;
        }
        String taskId = uploadTaskBean.getId();
        Integer farmId = uploadTaskBean.getFarm();

        try {
            log.info("task [{}] start Instant Transmission", taskId);

            TransporterSelector.TransporterInfo transporterInfo = transporterSelector.transporterInfo(farmId);
            String JWTToken = transporterInfo.getJWTToken();
            String endpoint = transporterInfo.getEndpoint();

            List<ExistsResourceFilesRequest.Meta> metaList = uploadFileBeans.stream().map(fileBean -> {
                ExistsResourceFilesRequest.Meta meta = new ExistsResourceFilesRequest.Meta();
                meta.setHash(fileBean.getHash());
                meta.setSize(fileBean.getSize());
                // Paths are sent as remote keys built by UploadFileUtils.remoteKey, not as local
                // paths.
                meta.setPath(UploadFileUtils.remoteKey(fileBean.getPath()));
                return meta;
            }).collect(Collectors.toList());

            ExistsResourceFilesRequest request = new ExistsResourceFilesRequest();
            request.setNum(uploadTaskBean.getNumber());
            request.setMetaList(metaList);

            ExistsResourceFilesResponse response = transporterApi.exists(endpoint, JWTToken, request);
            Set<String> existsHashList = response.getHashSet();
            //开始处理
            for (UploadFileBean uploadFileBean : uploadFileBeans) {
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
            //超时或者网络出错，阻塞5秒
            BlockUtils.sleep(5000L);
            return null;
        }
    }

    @Override
    public List<UploadTaskBean> listForResume() {
        return iUploadTaskService.listForResume();
    }

    @Override
    public void updateProgress(UploadTaskBean task) {
        iUploadTaskService.updateProgress(task);
    }

    @Override
    public void archive(UploadTaskBean task) {
        iUploadTaskService.archive(task);
        iUploadFileService.archive(task.getId());
    }

    @Override
    public void finish(UploadTaskBean task) {
        iUploadTaskService.finish(task);
    }

    @Override
    public void resumeWorkspace() {
        try {
            List<UploadTaskBean> uploadTaskBeans = iUploadTaskService.listForResume();
            for (UploadTaskBean uploadTaskBean : uploadTaskBeans) {
                boolean resumed = iUploadFileService.resumeWorkspace(uploadTaskBean.getId());
                if (resumed) {
                    log.info("task [{}] resume workspace success", uploadTaskBean.getId());
                    ProcessorHolder.dispatch(uploadTaskBean, this);
                }
            }
        } catch (Exception e) {
            log.error("resume workspace error", e);
        }
    }

    @Override
    public void sendRefreshListNotification() {
        NotificationRequest notificationRequest = new NotificationRequest();
        notificationRequest.setType(NotificationTypeEnum.REFRESH_LIST.getValue());
        xMaxApi.pushNotification(notificationRequest);
        // CURT_TIME is a static field on UploadFileUtils. It is updated only after the push
        // returns, so a throwing push leaves it unchanged.
        UploadFileUtils.CURT_TIME = System.currentTimeMillis();
    }

    @Override
    public UploadFileDelResponse del(UploadFileDelRequest request) {
        UploadFileBean uploadFileBean = iUploadFileService.getById(request.getId());
        if (uploadFileBean != null) {
            // Only rows in one of these four failure states are deleted. An unknown id or any
            // other state is ignored, and the same empty response is returned either way.
            if (Objects.equals(uploadFileBean.getState(), UploadFileState.FAILURE_UNKNOWN) ||
                    Objects.equals(uploadFileBean.getState(), UploadFileState.FAILURE_NOT_FOUND) ||
                    Objects.equals(uploadFileBean.getState(), UploadFileState.FAILURE_CALC_HASH) ||
                    Objects.equals(uploadFileBean.getState(), UploadFileState.FAILURE_REMOTE_SYNC)) {
                iUploadFileService.removeById(request.getId());
            }
        }
        return new UploadFileDelResponse();
    }

    @Override
    public UploadLogResponse uploadLog(UploadLogRequest request) {
        Path targetDirPath = null;
        File zipFile = null;
        try {
            //客户端日志
            String appdata = System.getenv("appdata");
            // Anything already in this folder is copied into the archive and then deleted by
            // finally.
            targetDirPath = Paths.get(appdata, "Local", "xmax-transporter", "logs");
            String targetLogDir = targetDirPath.toString();
            File targetDir = new File(targetLogDir);
            if (!targetDir.exists()) {
                boolean created = targetDir.mkdirs();
                log.info("创建日志目录: {}, 结果: {}", targetLogDir, created);
            }
            // The first source folder depends on GlobalConfig.currentUserId as it stands at call
            // time.
            String userId = GlobalConfig.currentUserId;
            List<String> sourceDirectories = Arrays.asList(
                    Paths.get(appdata, "Local", "xmax-transporter", userId, "logs").toString(),
                    Paths.get(appdata, "FENVITOR", "RC", "XGTGUI").toString(),
                    Paths.get(appdata, "Xmax", "Install", "logs").toString()
            );
            for (String sourceDir : sourceDirectories) {
                File sourceDirFile = new File(sourceDir);
                // Missing sources, or sources that are not directories, are skipped, so an archive
                // can be built from fewer folders or from an empty one.
                if (sourceDirFile.exists() && sourceDirFile.isDirectory()) {
                    log.info("开始拷贝目录: {}", sourceDir);
                    UploadFileUtils.copyDirectoryContents(sourceDirFile, targetDir);
                    log.info("完成拷贝目录: {}", sourceDir);
                } else {
                    log.info("源目录不存在，跳过: {}", sourceDir);
                }
            }
            String timestamp = DateTimeUtils.timestampFormat23(System.currentTimeMillis());
            // Colons become hyphens and the space between date and time becomes an underscore, so
            // the timestamp is usable in a file name.
            String zipFileName = "logs_" + timestamp.replace(":", "-").replace(" ", "_") + ".7z";
            // ".." puts the archive beside the logs folder, outside the folder being compressed
            // and outside the folder deleted in finally, which is why zipFile is deleted
            // separately.
            String zipFilePath = Paths.get(targetLogDir, "..", zipFileName).toString();
            boolean compressResult = CompressUtils.compressDirectory(zipFilePath, targetLogDir);
            log.info("压缩日志文件: {}, 结果: {}", zipFilePath, compressResult);

            UploadLogResponse response = new UploadLogResponse();
            //开始上传日志
            if (compressResult) {
                log.info("日志压缩完成，压缩文件: {}", zipFilePath);
                zipFile = new File(zipFilePath);
                uploadLog(zipFile);
            } else {
                log.error("日志压缩失败");
            }
            return response;
        } catch (Exception e) {
            log.error("上传日志处理异常", e);
            return new UploadLogResponse();
        } finally {
            if (zipFile != null && zipFile.exists()) {
                zipFile.delete();
            }
            CommonUtils.deleteDirectoryNIO(targetDirPath);
        }
    }

    @Override
    public ParseVrsceneResponse parseVrscene(ParseVrsceneRequest request) {
        Map<String, Object> map = VRSceneParse.parse(request.getFilePath());
        ParseVrsceneResponse response = new ParseVrsceneResponse();
        response.setData(map);
        return response;
    }

    @Override
    public void retry(UploadFileRetryRequest request) {
        List<UploadFileBean> uploadFileBeans = iUploadFileService.list(new LambdaQueryWrapper<UploadFileBean>(UploadFileBean.class)
                .in(UploadFileBean::getId, request.getIds()));
        for (UploadFileBean uploadFileBean : uploadFileBeans) {
            if (StringUtils.isNotBlank(uploadFileBean.getOrderId())) {
                JobTransportInfoRequest jobTransportInfoRequest = new JobTransportInfoRequest();
                jobTransportInfoRequest.setOrderId(uploadFileBean.getOrderId());
                xMaxApi.transportInfo(jobTransportInfoRequest);
            }
            UploadTaskBean uploadTaskBean = iUploadTaskService.getOne(new LambdaQueryWrapper<UploadTaskBean>(UploadTaskBean.class)
                    .eq(UploadTaskBean::getId, uploadFileBean.getTaskId()));
            // the (failed) task is queued again, so that StateSyncProcessor follows it
            uploadTaskBean.setState(UploadTaskState.QUEUE);
            iUploadTaskService.updateById(uploadTaskBean);
            uploadFileBean.setState(UploadFileState.JOIN_QUEUE);
            iUploadFileService.updateById(uploadFileBean);
            ProcessorHolder.upload(uploadTaskBean, uploadFileBean, self);
        }
    }

    /**
     * Asks the job service for an upload policy for this archive's name and size. The file is
     * posted to storage with the returned host, key id, object name, policy, signature, expiry and
     * domain only when both result layers succeed and carry data, and otherwise nothing is
     * uploaded or reported.
     */
    private void uploadLog(File zipFile) {
        UploadClientLogRequest uploadClientLogRequest = new UploadClientLogRequest();
        uploadClientLogRequest.setFileSize(zipFile.length());
        uploadClientLogRequest.setFileName(zipFile.getName());
        XmaxResult<UploadClientLogResponse> uploadClientLogResponseXmaxResult = xMaxApi.uploadClientLog(uploadClientLogRequest);
        if (uploadClientLogResponseXmaxResult.isSuccessful() && uploadClientLogResponseXmaxResult.getData() != null
                && uploadClientLogResponseXmaxResult.getData().isSuccessful() && uploadClientLogResponseXmaxResult.getData().getData() != null) {
            UploadClientLogResponse uploadClientLogResponse = uploadClientLogResponseXmaxResult.getData().getData();
            UploadFileRequest uploadFileRequest = new UploadFileRequest();
            uploadFileRequest.setHost(uploadClientLogResponse.getHost());
            uploadFileRequest.setAccessKeyId(uploadClientLogResponse.getAccessKeyId());
            uploadFileRequest.setObjectName(uploadClientLogResponse.getObjectName());
            uploadFileRequest.setPolicy(uploadClientLogResponse.getPolicy());
            uploadFileRequest.setSignature(uploadClientLogResponse.getSignature());
            uploadFileRequest.setExpire(uploadClientLogResponse.getExpire());
            uploadFileRequest.setDomain(uploadClientLogResponse.getDomain());
            uploadFileRequest.setFile(zipFile);
            storageApi.uploadFile(uploadFileRequest);
        }
    }
}
