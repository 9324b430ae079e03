/*
 * Manages downloads of cloud-model job result files: it queues result files as stored download
 * records, lists them with display state and live progress, and deletes, pauses, resumes and
 * retries them. A new download flows from downloadResultFile to the XMaxApi job lookup, then to
 * saveDownloadFileData, which saves the task row, asks the farm's transporter for the file list
 * and saves one record per file in state 100. The stored records, reached through
 * iCloudModelDownloadFileService, are the shared state; pause, resume and retry first update them
 * through the service, then signal CloudModelProcessorHolder with each id as a string.
 */
package com.fenvitor.web.manager.impl;

import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;
import com.baomidou.mybatisplus.core.conditions.update.UpdateWrapper;
import com.fenvitor.infra.api.transporter.TransporterApi;
import com.fenvitor.infra.api.transporter.supports.ListResultFilesByJobIdRequest;
import com.fenvitor.infra.api.transporter.supports.ResultFileModelBean;
import com.fenvitor.infra.api.xmax.XMaxApi;
import com.fenvitor.infra.api.xmax.supports.CloudModelJobResultFileDownloadRequest;
import com.fenvitor.infra.api.xmax.supports.CloudModelJobResultFileDownloadResponse;
import com.fenvitor.infra.api.xmax.supports.XmaxResult;
import com.fenvitor.infra.constant.StaticObjects;
import com.fenvitor.infra.exception.BusinessException;
import com.fenvitor.infra.model.ResultCodeEnum;
import com.fenvitor.infra.model.ResultFileEnum;
import com.fenvitor.infra.processor.cloudmodel.CloudModelProcessorHolder;
import com.fenvitor.infra.utils.DownloadProgressListenerHolder;
import com.fenvitor.infra.utils.MessageSourceUtils;
import com.fenvitor.infra.utils.TransporterSelector;
import com.fenvitor.infra.utils.UploadProgressListenerHolder;
import com.fenvitor.transport.event.ProgressModel;
import com.fenvitor.web.controller.model.CloudModelDownloadFileDelRequest;
import com.fenvitor.web.controller.model.CloudModelDownloadFileDelResponse;
import com.fenvitor.web.controller.model.CloudModelDownloadFileProgressRequest;
import com.fenvitor.web.controller.model.CloudModelDownloadFileProgressResponse;
import com.fenvitor.web.controller.model.CloudModelDownloadFileResponse;
import com.fenvitor.web.controller.model.CloudModelDownloadResultFileRequest;
import com.fenvitor.web.controller.model.CloudModelDownloadResultFileResponse;
import com.fenvitor.web.controller.model.CloudModelPauseDownloadTaskRequest;
import com.fenvitor.web.controller.model.CloudModelResultFilePathRequest;
import com.fenvitor.web.controller.model.CloudModelResultFilePathResponse;
import com.fenvitor.web.controller.model.CloudModelResumeDownloadTaskRequest;
import com.fenvitor.web.controller.model.CloudModelRetryDownloadTaskRequest;
import com.fenvitor.web.controller.model.CloudModelUploadFileModel;
import com.fenvitor.web.manager.ICloudModelDownloadManager;
import com.fenvitor.web.repository.entity.CloudModelDownloadFileBean;
import com.fenvitor.web.repository.entity.CloudModelTaskBean;
import com.fenvitor.web.service.ICloudModelDownloadFileService;
import com.fenvitor.web.service.ICloudModelTaskService;

import jakarta.annotation.Resource;

import java.nio.file.Paths;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class CloudModelDownloadManagerImpl implements ICloudModelDownloadManager {

    private static final Logger log = LoggerFactory.getLogger(CloudModelDownloadManagerImpl.class);

    @Resource
    private ICloudModelDownloadFileService iCloudModelDownloadFileService;

    @Resource
    private ICloudModelTaskService iCloudModelTaskService;


    @Resource
    private TransporterApi transporterApi;

    @Resource
    private XMaxApi xMaxApi;

    @Override
    public CloudModelDownloadResultFileResponse downloadResultFile(CloudModelDownloadResultFileRequest request) {
        // 判断任务是否已加入下载列表
        CloudModelDownloadFileBean cloudModelDownloadFileBean = iCloudModelDownloadFileService.isDownloading(request.getId());
        // Only an existing record in state 102 is resumed here, yet the method still throws
        // HAS_JOINED_DOWNLOAD_LIST afterwards, so the caller gets an error response even though
        // the resume already ran.
        if (cloudModelDownloadFileBean != null && cloudModelDownloadFileBean.getState() == 102) {
            // 恢复下载
            List<Long> ids = Collections.singletonList(cloudModelDownloadFileBean.getId());
            CloudModelResumeDownloadTaskRequest resumeDownloadTaskRequest = new CloudModelResumeDownloadTaskRequest();
            resumeDownloadTaskRequest.setIds(ids);
            this.resume(resumeDownloadTaskRequest);
            // 抛出异常
            throw new BusinessException(ResultCodeEnum.HAS_JOINED_DOWNLOAD_LIST);
        }

        // An existing record in any other state is rejected without any change to it.
        if (cloudModelDownloadFileBean != null) {
            throw new BusinessException(ResultCodeEnum.HAS_JOINED_DOWNLOAD_LIST);
        }

        // 未指定下载目录则直接返回
        if (StringUtils.isBlank(request.getResultDir())) {
            return new CloudModelDownloadResultFileResponse();
        }

        // 获取订单结果文件数据列表
        CloudModelJobResultFileDownloadRequest cloudModelJobResultFileDownloadRequest = new CloudModelJobResultFileDownloadRequest();
        cloudModelJobResultFileDownloadRequest.setId(request.getId());
        // 获取云端结果文件列表
        XmaxResult<CloudModelJobResultFileDownloadResponse> xmaxResult = xMaxApi.cloudModelJobResultFile(cloudModelJobResultFileDownloadRequest);
        // A null result from the remote lookup is treated the same as a failed one.
        if (xmaxResult == null) {
            throw new BusinessException(ResultCodeEnum.DOWNLOAD_RESULT_FILE_FAIL);
        }

        // The returned response supplies the farm, job name, target and order id that
        // saveDownloadFileData stores; a null payload fails the request before anything is saved.
        CloudModelJobResultFileDownloadResponse jobResultFileDownloadResponse = this.getJobResultFileDownloadResponse(xmaxResult);
        if (jobResultFileDownloadResponse == null) {
            throw new BusinessException(ResultCodeEnum.DOWNLOAD_RESULT_FILE_FAIL);
        }

        // 记录下载文件数据
        this.saveDownloadFileData(jobResultFileDownloadResponse.getFarmId(), jobResultFileDownloadResponse.getJobName(),
                jobResultFileDownloadResponse.getMaxTarget(), jobResultFileDownloadResponse.getOrderId(),
                request.getResultDir(), null, request.getId(), null, 1, ResultFileEnum.MAIN_IMAGE.getValue());

        // Success returns an empty response; the new records are read later through downloadFiles
        // or progress.
        return new CloudModelDownloadResultFileResponse();
    }

    /**
     * Unwraps a two-level envelope: the outer result and the inner data each carry their own
     * success flag, and the message of whichever level failed goes into the BusinessException.
     */
    private CloudModelJobResultFileDownloadResponse getJobResultFileDownloadResponse(XmaxResult<CloudModelJobResultFileDownloadResponse> xmaxResult) {
        if (!xmaxResult.isSuccessful()) {
            throw new BusinessException(ResultCodeEnum.DOWNLOAD_RESULT_FILE_FAIL, xmaxResult.getMessage());
        }

        XmaxResult.XmaxResultData<CloudModelJobResultFileDownloadResponse> resultData = xmaxResult.getData();
        if (!resultData.isSuccessful()) {
            throw new BusinessException(ResultCodeEnum.DOWNLOAD_RESULT_FILE_FAIL, resultData.getMessage());
        }

        return resultData.getData();
    }

    @Override
    public CloudModelResultFilePathResponse resultFilePath(CloudModelResultFilePathRequest request) {
        // Returns null rather than an empty response when the order has no download root, so
        // callers must check for null.
        String downloadRoot = iCloudModelDownloadFileService.getDownloadRoot(request.getOrderId());
        if (StringUtils.isNotBlank(downloadRoot)) {
            CloudModelResultFilePathResponse response = new CloudModelResultFilePathResponse();
            response.setFilePath(downloadRoot);
            return response;
        }

        return null;
    }

    @Override
    public List<CloudModelDownloadFileResponse> downloadFiles() {
        List<CloudModelDownloadFileBean> cloudModelDownloadFileBeans = iCloudModelDownloadFileService.downloadFiles();
        return this.transferDownloadFiles(cloudModelDownloadFileBeans);
    }

    /**
     * Maps stored records to UI rows; the file name is the last path element, e.g. path
     * "out/job/frame.png" gives "frame.png".
     */
    private List<CloudModelDownloadFileResponse> transferDownloadFiles(List<CloudModelDownloadFileBean> list) {
        return list.stream().map(item -> {
            CloudModelDownloadFileResponse file = new CloudModelDownloadFileResponse();
            file.setId(item.getId().toString());
            file.setOrder(item.getOrderId());
            file.setFilePath(item.getPath());
            file.setRoot(item.getRoot());
            file.setFileName(Paths.get(item.getPath()).getFileName().toString());
            file.setType(item.getType());
            file.setError(0);
            file.setErrorText("");
            // 文件状态转换
            int state = 310;
            if (Objects.equals(item.getState(), 101) || Objects.equals(item.getState(), 100)) {
                state = 310;
            } else if (Objects.equals(item.getState(), 102)) {
                state = 312;
            } else if (Objects.equals(item.getState(), 103)) {
                state = 311;
            } else if (Objects.equals(item.getState(), 300)) {
                // Only state 300 sets an error: the error code becomes -1 and the record's remark
                // becomes the error text; every other state keeps error 0 and an empty text.
                state = 313;
                file.setError(-1);
                file.setErrorText(item.getRemark());
            } else if (Objects.equals(item.getState(), 200)) {
                state = 314;
            }
            file.setState(state);
            // The message key is built from the mapped state, e.g. stored 102 maps to 312 and
            // looks up "DOWNLOAD_FILE_STATE_312".
            file.setStateText(MessageSourceUtils.getMessage("DOWNLOAD_FILE_STATE_" + file.getState()));
            file.setTotalSize(item.getSize());
            // Live progress is read from an in-memory holder keyed by the record id, not from the
            // stored row.
            ProgressModel progressModel = DownloadProgressListenerHolder.progressCloudModel(item.getId());
            CloudModelUploadFileModel.Progress progress = new CloudModelUploadFileModel.Progress();
            progress.setProgress(progressModel.getProgress());
            progress.setProgressText(progressModel.getText());
            try {
                // A failure while formatting the speed shows "-" instead of failing the whole
                // list.
                progress.setSpeed(UploadProgressListenerHolder.formatSpeed(progressModel.getSpeed()));
            } catch (Exception e) {
                progress.setSpeed("-");
            }
            file.setProgress(progress);
            file.setHash("");
            return file;
        }).collect(Collectors.toList());
    }

    @Override
    public void saveDownloadFileData(Integer farmId, String jobName, String maxTarget,
                                     String orderId, String resultDir, String submitDate, Long jobId, Long executeJobId, Integer type, Integer resultFileType) {
        // 任务数据
        iCloudModelTaskService.insertIgnore(String.valueOf(jobId));
        CloudModelTaskBean task = new CloudModelTaskBean();
        task.setTaskId(String.valueOf(jobId));
        task.setFileName(jobName);
        task.setMaxTarget(maxTarget);
        task.setOrderId(orderId);
        task.setResultDir(resultDir);
        task.setSubmitDate(submitDate);

        iCloudModelTaskService.saveResultDir(task);

        // 根据farm获取transporter
        TransporterSelector.TransporterInfo transporterInfo = StaticObjects.transporterSelector.transporterInfo(farmId);

        String jwtToken = transporterInfo.getJWTToken();

        String endpoint = transporterInfo.getEndpoint();
        ListResultFilesByJobIdRequest listResultFilesByJobIdRequest = new ListResultFilesByJobIdRequest();
        // The job id is used as both group id and job id; resultFileType filters the listing, and
        // downloadResultFile passes the MAIN_IMAGE value.
        listResultFilesByJobIdRequest.setGroupId(jobId);
        listResultFilesByJobIdRequest.setJobId(jobId);
        listResultFilesByJobIdRequest.setType(resultFileType);

        List<ResultFileModelBean> resultFiles = transporterApi.findResultFilesByJobId(endpoint, jwtToken, listResultFilesByJobIdRequest);
        // An empty or null listing only logs and returns, leaving the task row saved but no file
        // records.
        if (resultFiles == null || resultFiles.isEmpty()) {
            log.error("resultFiles is null");
            return;
        }

        // 文件列表数据
        for (ResultFileModelBean resultFile : resultFiles) {
            CloudModelDownloadFileBean downloadFileBean = new CloudModelDownloadFileBean();
            downloadFileBean.setTaskId(String.valueOf(jobId));
            downloadFileBean.setRemoteId(resultFile.getId());
            downloadFileBean.setPath(resultFile.getPath());
            downloadFileBean.setSize(resultFile.getSize());
            downloadFileBean.setName(resultFile.getName());
            // Each new record starts in state 100, the state that resumeWorkspace also resets
            // states 101 and 103 to.
            downloadFileBean.setState(100);
            downloadFileBean.setRemark("");
            downloadFileBean.setType(type);
            downloadFileBean.setStorage(resultFile.getStorage());
            // Downloaded flag and presigned URL are copied from the transporter listing as given.
            downloadFileBean.setDownloaded(resultFile.getIsDownload());
            downloadFileBean.setUrl(resultFile.getPreSignedUrl());
            downloadFileBean.setJobGroupId(jobId);
            downloadFileBean.setJobId(jobId);
            downloadFileBean.setFarm(farmId);
            downloadFileBean.setOrderId(orderId);
            // Records are saved one by one with no duplicate check in this method; the duplicate
            // guard is the isDownloading check in downloadResultFile.
            iCloudModelDownloadFileService.save(downloadFileBean);
        }
    }

    @Override
    public List<CloudModelDownloadFileProgressResponse> progress(CloudModelDownloadFileProgressRequest request) {
        return iCloudModelDownloadFileService.progress(request.getOrderIds());
    }

    @Override
    public CloudModelDownloadFileDelResponse del(CloudModelDownloadFileDelRequest request) {
        CloudModelDownloadFileBean downloadFileBean = iCloudModelDownloadFileService.getById(request.getId());
        if (downloadFileBean != null) {
            // Only records in state 300 or 102 are removed; for other states or a missing id
            // nothing happens, and the same empty response is returned either way.
            if (Objects.equals(downloadFileBean.getState(), 300) || Objects.equals(downloadFileBean.getState(), 102)) {
                iCloudModelDownloadFileService.removeById(request.getId());
            }
        }
        return new CloudModelDownloadFileDelResponse();
    }

    @Override
    public void pause(CloudModelPauseDownloadTaskRequest request) {
        // The stored state changes first, then each id is handed to the processor holder as a
        // string, so both must use the same id form.
        iCloudModelDownloadFileService.pause(request.getIds());
        // 停止消费
        List<Long> ids = request.getIds();
        for (Long id : ids) {
            CloudModelProcessorHolder.stopCloudModelDownload(String.valueOf(id));
        }
    }

    @Override
    public void resume(CloudModelResumeDownloadTaskRequest request) {
        // Same order as pause: service update first, then each processor is signalled.
        iCloudModelDownloadFileService.resume(request.getIds());
        // 恢复消费
        List<Long> ids = request.getIds();
        for (Long id : ids) {
            CloudModelProcessorHolder.resumeCloudModelDownload(String.valueOf(id));
        }
    }

    @Override
    public void retry(CloudModelRetryDownloadTaskRequest request) {
        // Retry differs from resume only in the service call; it signals processors with the same
        // resumeCloudModelDownload method.
        iCloudModelDownloadFileService.retry(request.getIds());
        // 恢复消费
        List<Long> ids = request.getIds();
        for (Long id : ids) {
            CloudModelProcessorHolder.resumeCloudModelDownload(String.valueOf(id));
        }
    }

    @Override
    public void resumeWorkspace() {
        // 将状态为101、103的文件重置为100
        UpdateWrapper<CloudModelDownloadFileBean> updateWrapper = new UpdateWrapper<>();
        // Moves every record in state 101 or 103 back to 100, so downloads interrupted by a
        // restart are queued again.
        updateWrapper.set("state", 100)
                .in("state", 101, 103);

        // When the update reports no change, rows already in state 100 are counted; e.g. 3 such
        // rows log "count [3] result:[true]". The result is only logged and nothing is returned.
        boolean resume = iCloudModelDownloadFileService.update(updateWrapper);
        if (!resume) {
            QueryWrapper<CloudModelDownloadFileBean> queryWrapper = new QueryWrapper<>();
            queryWrapper.eq("state", 100);
            long count = iCloudModelDownloadFileService.count(queryWrapper);
            resume = count > 0;
            log.info("resume cloud model download file count [{}] result:[{}]", count, resume);
        }
    }
}
