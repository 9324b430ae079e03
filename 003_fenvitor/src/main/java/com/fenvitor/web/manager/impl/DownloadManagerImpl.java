/*
 * Turns job-level download requests into local bookkeeping. It asks XMaxApi for a job's result,
 * log, source-collection or midway-save details, and gets the farm's transporter endpoint and JWT
 * from StaticObjects.transporterSelector. It then lists remote files through TransporterApi and
 * records each one as a download row in state 100 through IDownloadFileService, next to a task row
 * kept by ITaskService. downloadLogFile, downloadSourceFile and saveDownloadFileData each call
 * iTaskService.insertIgnore before they store task fields. Apart from preview, nothing here moves
 * file bytes: pause, resume and retry change row states and then signal ProcessorHolder by row id.
 * Read paths turn rows into DownloadFileResponse objects with display state codes and live
 * progress, and unZip post-processes finished 7z archives by type and client settings.
 */
package com.fenvitor.web.manager.impl;

import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;
import com.baomidou.mybatisplus.core.conditions.update.UpdateWrapper;
import com.fenvitor.infra.api.transporter.TransporterApi;
import com.fenvitor.infra.api.transporter.supports.ListResultFilesByJobIdRequest;
import com.fenvitor.infra.api.transporter.supports.ResultFileModelBean;
import com.fenvitor.infra.api.xmax.XMaxApi;
import com.fenvitor.infra.api.xmax.supports.JobLogFileDownloadRequest;
import com.fenvitor.infra.api.xmax.supports.JobLogFileDownloadResponse;
import com.fenvitor.infra.api.xmax.supports.JobResultFileDownloadRequest;
import com.fenvitor.infra.api.xmax.supports.JobResultFileDownloadResponse;
import com.fenvitor.infra.api.xmax.supports.UserCollectFilesRecordRequest;
import com.fenvitor.infra.api.xmax.supports.UserCollectFilesRecordResponse;
import com.fenvitor.infra.api.xmax.supports.UserMidwaySaveRequest;
import com.fenvitor.infra.api.xmax.supports.UserMidwaySaveResponse;
import com.fenvitor.infra.api.xmax.supports.XmaxResult;
import com.fenvitor.infra.constant.StaticObjects;
import com.fenvitor.infra.exception.BusinessException;
import com.fenvitor.infra.model.DownloadFileEnum;
import com.fenvitor.infra.model.ResultCodeEnum;
import com.fenvitor.infra.model.ResultFileEnum;
import com.fenvitor.infra.processor.ProcessorHolder;
import com.fenvitor.infra.utils.CommonUtils;
import com.fenvitor.infra.utils.DownloadProgressListenerHolder;
import com.fenvitor.infra.utils.FileDownloader;
import com.fenvitor.infra.utils.MessageSourceUtils;
import com.fenvitor.infra.utils.PathUtils;
import com.fenvitor.infra.utils.TransporterSelector;
import com.fenvitor.infra.utils.UploadProgressListenerHolder;
import com.fenvitor.transport.event.ProgressModel;
import com.fenvitor.web.controller.model.DownloadFileDelRequest;
import com.fenvitor.web.controller.model.DownloadFileDelResponse;
import com.fenvitor.web.controller.model.DownloadFileResponse;
import com.fenvitor.web.controller.model.DownloadLogFileRequest;
import com.fenvitor.web.controller.model.DownloadLogFileResponse;
import com.fenvitor.web.controller.model.DownloadResultFileRequest;
import com.fenvitor.web.controller.model.DownloadResultFileResponse;
import com.fenvitor.web.controller.model.DownloadSourceFileRequest;
import com.fenvitor.web.controller.model.DownloadSourceFileResponse;
import com.fenvitor.web.controller.model.GetClientSettingsRequest;
import com.fenvitor.web.controller.model.GetClientSettingsResponse;
import com.fenvitor.web.controller.model.GetResultFileUrlRequest;
import com.fenvitor.web.controller.model.GetResultFileUrlResponse;
import com.fenvitor.web.controller.model.IntermediateImageRequest;
import com.fenvitor.web.controller.model.IntermediateImageResponse;
import com.fenvitor.web.controller.model.PauseDownloadTaskRequest;
import com.fenvitor.web.controller.model.PreviewRequest;
import com.fenvitor.web.controller.model.PreviewResponse;
import com.fenvitor.web.controller.model.ResultFilePathRequest;
import com.fenvitor.web.controller.model.ResultFilePathResponse;
import com.fenvitor.web.controller.model.ResumeDownloadTaskRequest;
import com.fenvitor.web.controller.model.RetryDownloadTaskRequest;
import com.fenvitor.web.controller.model.ThumbnailRequest;
import com.fenvitor.web.controller.model.ThumbnailResponse;
import com.fenvitor.web.controller.model.UploadFileModel;
import com.fenvitor.web.manager.IDownloadManager;
import com.fenvitor.web.manager.IUserManager;
import com.fenvitor.web.repository.entity.DownloadFileBean;
import com.fenvitor.web.repository.entity.TaskBean;
import com.fenvitor.web.service.IDownloadFileService;
import com.fenvitor.web.service.ITaskService;

import jakarta.annotation.Resource;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * 下载文件 Manager
 */
@Component
public class DownloadManagerImpl implements IDownloadManager {

    private static final Logger log = LoggerFactory.getLogger(DownloadManagerImpl.class);

    /**
     * Remote job service. Its replies come wrapped twice, as an outer result holding an inner data
     * result, and both levels are checked for success before the payload is used.
     */
    @Resource
    private XMaxApi xMaxApi;

    /**
     * Stores the download rows and answers the queries, state changes and bulk updates made in
     * this class.
     */
    @Resource
    private IDownloadFileService iDownloadFileService;

    /**
     * Keeps one task row per sub-job id string, holding the save folders, camera, order number and
     * names used elsewhere here.
     */
    @Resource
    private ITaskService iTaskService;

    /**
     * Supplies the client settings and builds the default result path from the task details.
     */
    @Resource
    private IUserManager iUserManager;

    /**
     * Lists a job's remote files by group id, job id and file type. Every call here passes the
     * endpoint and JWT that transporterSelector returns for the job's farm.
     */
    @Resource
    private TransporterApi transporterApi;

    /**
     * Used only by preview, to fetch the two screenshot images to local preview paths.
     */
    @Resource
    private FileDownloader fileDownloader;

    /**
     * Registers the main-image result files of one sub-job for download. The job details are
     * fetched and unwrapped, then saveDownloadFileData writes the task row and the file rows. The
     * response carries no data. If the listing is empty, the task row is still saved but no file
     * rows are written.
     */
    @Override
    public DownloadResultFileResponse downloadResultFile(DownloadResultFileRequest request) {

        // 获取渲染结果信息
        JobResultFileDownloadRequest jobResultFileDownloadRequest = new JobResultFileDownloadRequest();
        jobResultFileDownloadRequest.setId(request.getId());
        // Check type 1 is sent here and in getResultFileUrl. resultFilePath and downloadThumbnail
        // send 0.
        jobResultFileDownloadRequest.setCheckType(1);

        XmaxResult<JobResultFileDownloadResponse> jobResultFileDownloadResponseXmaxResult = xMaxApi.jobResultFile(jobResultFileDownloadRequest);
        // A null reply and a failed reply both end in DOWNLOAD_RESULT_FILE_FAIL. The helper adds
        // the remote message in the failed case.
        if (jobResultFileDownloadResponseXmaxResult == null) {
            throw new BusinessException(ResultCodeEnum.DOWNLOAD_RESULT_FILE_FAIL);
        }
        JobResultFileDownloadResponse jobResultFileDownloadResponse = this.getJobResultFileDownloadResponse(jobResultFileDownloadResponseXmaxResult);
        // Reached when both reply levels report success but the inner payload is empty.
        if (jobResultFileDownloadResponse == null) {
            throw new BusinessException(ResultCodeEnum.DOWNLOAD_RESULT_FILE_FAIL);
        }

        // 保存下载文件数据
        this.saveDownloadFileData(request.getId(),           // SubJobId
                jobResultFileDownloadResponse.getFarmId(),   // FarmId
                jobResultFileDownloadResponse.getJobName(),  // 任务名称
                jobResultFileDownloadResponse.getCamera(),   // 相机名称
                jobResultFileDownloadResponse.getOrderId(),  // 订单编号
                jobResultFileDownloadResponse.getResultDir(),// 本地结果路径
                jobResultFileDownloadResponse.getSubmitDate(),
                jobResultFileDownloadResponse.getJobId(),
                jobResultFileDownloadResponse.getExecuteJobId(),
                DownloadFileEnum.RESULT.getValue(),
                ResultFileEnum.MAIN_IMAGE.getValue()
        );

        return new DownloadResultFileResponse();
    }

    /**
     * 获取渲染图片的URL
     *
     * @param request 参数
     * @return 所有渲染图片的URL
     */
    @Override
    public GetResultFileUrlResponse getResultFileUrl(GetResultFileUrlRequest request) {
        // 获取渲染结果信息
        JobResultFileDownloadRequest jobResultFileDownloadRequest = new JobResultFileDownloadRequest();
        jobResultFileDownloadRequest.setId(request.getId());
        // Same lookup as downloadResultFile, but nothing is stored: the details serve only to find
        // the farm and the remote id pair.
        jobResultFileDownloadRequest.setCheckType(1);

        XmaxResult<JobResultFileDownloadResponse> jobResultFileDownloadResponseXmaxResult = xMaxApi.jobResultFile(jobResultFileDownloadRequest);
        if (jobResultFileDownloadResponseXmaxResult == null) {
            throw new BusinessException(ResultCodeEnum.DOWNLOAD_RESULT_FILE_FAIL);
        }
        JobResultFileDownloadResponse jobResultFileDownloadResponse = this.getJobResultFileDownloadResponse(jobResultFileDownloadResponseXmaxResult);
        if (jobResultFileDownloadResponse == null) {
            throw new BusinessException(ResultCodeEnum.DOWNLOAD_RESULT_FILE_FAIL);
        }

        // The farm id from the job details selects the transporter whose endpoint and token are
        // used for the listing.
        TransporterSelector.TransporterInfo transporterInfo = StaticObjects.transporterSelector.transporterInfo(jobResultFileDownloadResponse.getFarmId());
        String jwtToken = transporterInfo.getJWTToken();
        String endpoint = transporterInfo.getEndpoint();
        // 查询结果文件的参数
        ListResultFilesByJobIdRequest listResultFilesByJobIdRequest = new ListResultFilesByJobIdRequest();
        listResultFilesByJobIdRequest.setGroupId(jobResultFileDownloadResponse.getJobId());
        listResultFilesByJobIdRequest.setJobId(jobResultFileDownloadResponse.getExecuteJobId());
        listResultFilesByJobIdRequest.setType(ResultFileEnum.MAIN_IMAGE.getValue());

        // 获取文件列表
        List<ResultFileModelBean> resultFiles = transporterApi.findResultFilesByJobId(endpoint, jwtToken, listResultFilesByJobIdRequest);
        // An empty listing is an error here, whereas saveDownloadFileData and downloadLogFile only
        // log it and return.
        if (resultFiles == null || resultFiles.isEmpty()) {
            throw new BusinessException(ResultCodeEnum.DOWNLOAD_RESULT_FILE_FAIL);
        }

        GetResultFileUrlResponse response = new GetResultFileUrlResponse();
        List<String> urls = new ArrayList<>();
        // One URL per listed file, in the transporter's listing order, with no filtering by path
        // or extension.
        for (ResultFileModelBean resultFile : resultFiles) {
            urls.add(resultFile.getPreSignedUrl());
        }
        response.setUrls(urls);
        return response;
    }

    /**
     * Unwraps the two-level reply. The outer result and then its inner data must both report
     * success; otherwise the failing level's message is attached to DOWNLOAD_RESULT_FILE_FAIL.
     * Callers check the outer object for null first, and the returned payload may still be null,
     * which they check too.
     */
    private JobResultFileDownloadResponse getJobResultFileDownloadResponse(XmaxResult<JobResultFileDownloadResponse> jobResultFileDownloadResponseXmaxResult) {
        if (!jobResultFileDownloadResponseXmaxResult.isSuccessful()) {
            throw new BusinessException(ResultCodeEnum.DOWNLOAD_RESULT_FILE_FAIL, jobResultFileDownloadResponseXmaxResult.getMessage());
        }
        XmaxResult.XmaxResultData<JobResultFileDownloadResponse> jobResultFileDownloadResponseXmaxResultData = jobResultFileDownloadResponseXmaxResult.getData();
        if (!jobResultFileDownloadResponseXmaxResultData.isSuccessful()) {
            throw new BusinessException(ResultCodeEnum.DOWNLOAD_RESULT_FILE_FAIL, jobResultFileDownloadResponseXmaxResultData.getMessage());
        }
        return jobResultFileDownloadResponseXmaxResultData.getData();
    }

    /**
     * 下载日志文件
     * 获取日志文件信息，保存日志目录并登记待下载的日志文件
     */
    @Override
    public DownloadLogFileResponse downloadLogFile(DownloadLogFileRequest request) {

        // 插入任务记录（已存在则忽略）
        this.iTaskService.insertIgnore(String.valueOf(request.getId()));
        // 获取日志信息
        JobLogFileDownloadRequest jobLogFileDownloadRequest = new JobLogFileDownloadRequest();
        // insertIgnore has already run above, so the task row exists even when this lookup throws.
        jobLogFileDownloadRequest.setId(request.getId());

        XmaxResult<JobLogFileDownloadResponse> jobLogFileDownloadResponseXmaxResult = xMaxApi.jobLogFile(jobLogFileDownloadRequest);
        if (jobLogFileDownloadResponseXmaxResult == null) {
            throw new BusinessException(ResultCodeEnum.DOWNLOAD_LOG_FILE_FAIL);
        }
        JobLogFileDownloadResponse jobLogFileDownloadResponse = this.getJobLogFileDownloadResponse(jobLogFileDownloadResponseXmaxResult);
        if (jobLogFileDownloadResponse == null) {
            throw new BusinessException(ResultCodeEnum.DOWNLOAD_LOG_FILE_FAIL);
        }

        // With no target folder the call only checks the job. The early return skips saving a log
        // dir and registering any log files.
        if (StringUtils.isBlank(request.getFilePath())) {
            return new DownloadLogFileResponse();
        }

        // 保存配置
        TaskBean task = new TaskBean();
        task.setTaskId(String.valueOf(request.getId()));
        task.setLogDir(request.getFilePath());
        task.setCamera(jobLogFileDownloadResponse.getCamera());
        task.setOrderId(jobLogFileDownloadResponse.getOrderId());
        // Stores the log folder, camera and order number on the task row that insertIgnore
        // guaranteed.
        iTaskService.saveLogDir(task);

        //传输器配置
        TransporterSelector.TransporterInfo transporterInfo = StaticObjects.transporterSelector
                .transporterInfo(jobLogFileDownloadResponse.getFarmId());
        // The remote job id goes in as group id and the execute job id as job id, together with
        // the LOG file type.
        String jwtToken = transporterInfo.getJWTToken();
        String endpoint = transporterInfo.getEndpoint();
        // 查询结果文件的参数
        ListResultFilesByJobIdRequest listResultFilesByJobIdRequest = new ListResultFilesByJobIdRequest();
        listResultFilesByJobIdRequest.setGroupId(jobLogFileDownloadResponse.getJobId());
        listResultFilesByJobIdRequest.setJobId(jobLogFileDownloadResponse.getExecuteJobId());
        listResultFilesByJobIdRequest.setType(ResultFileEnum.LOG.getValue());

        // 获取文件列表
        List<ResultFileModelBean> resultFiles =
                transporterApi.findResultFilesByJobId(endpoint, jwtToken, listResultFilesByJobIdRequest);
        // An empty listing is logged and treated as success. The task's log dir stays saved, but
        // no file rows are written.
        if (resultFiles == null || resultFiles.isEmpty()) {
            log.error("resultFiles is null");
            return new DownloadLogFileResponse();
        }
        // One waiting row is written per listed log file. Unlike saveDownloadFileData, no
        // thumbnail filter is applied and no order number is set on these rows.
        for (ResultFileModelBean resultFile : resultFiles) {
            DownloadFileBean downloadFileBean = new DownloadFileBean();
            downloadFileBean.setTaskId(String.valueOf(request.getId()));    //设置subJobId
            downloadFileBean.setRemoteId(resultFile.getId());               //设置远程 remote_id
            downloadFileBean.setPath(resultFile.getPath());                 //设置 远程path ,文件在farm上的存储位置，相对路径
            downloadFileBean.setSize(resultFile.getSize());                 //文件大小
            downloadFileBean.setName(resultFile.getName());
            downloadFileBean.setState(100);                                 //等待下载
            downloadFileBean.setRemark("");
            downloadFileBean.setType(DownloadFileEnum.LOG.getValue());      //3：日志
            downloadFileBean.setStorage(resultFile.getStorage());           //文件存储空间
            downloadFileBean.setDownloaded(resultFile.getIsDownload());
            downloadFileBean.setUrl(resultFile.getPreSignedUrl());
            downloadFileBean.setJobGroupId(jobLogFileDownloadResponse.getJobId());
            downloadFileBean.setJobId(jobLogFileDownloadResponse.getExecuteJobId());
            downloadFileBean.setFarm(jobLogFileDownloadResponse.getFarmId());
            this.iDownloadFileService.save(downloadFileBean);
        }

        return new DownloadLogFileResponse();
    }

    /**
     * 资源收集
     * 进行资源收集，选择保存路径保存源文件
     */
    @Override
    public DownloadSourceFileResponse downloadSourceFile(DownloadSourceFileRequest request) {

        // 插入任务记录（已存在则忽略）
        this.iTaskService.insertIgnore(String.valueOf(request.getId()));

        UserCollectFilesRecordRequest userCollectFilesRecordRequest = new UserCollectFilesRecordRequest();
        userCollectFilesRecordRequest.setId(request.getId());
        // The flag is 0 when no save folder was given and 1 otherwise. The same blank test decides
        // below whether a source dir is stored.
        userCollectFilesRecordRequest.setFlag(StringUtils.isBlank(request.getFilePath()) ? 0 : 1);
        XmaxResult<UserCollectFilesRecordResponse> userCollectFilesRecordResponseXmaxResult =
                xMaxApi.collectSourceFile(userCollectFilesRecordRequest);
        // Four checks run in order: null reply, failed outer result, missing inner data, failed
        // inner data. Each raises DOWNLOAD_SOURCE_FILE_FAIL, with the remote message when one
        // exists.
        if (userCollectFilesRecordResponseXmaxResult == null) {
            throw new BusinessException(ResultCodeEnum.DOWNLOAD_SOURCE_FILE_FAIL);
        }
        if (!userCollectFilesRecordResponseXmaxResult.isSuccessful()) {
            throw new BusinessException(ResultCodeEnum.DOWNLOAD_SOURCE_FILE_FAIL, userCollectFilesRecordResponseXmaxResult.getMessage());
        }
        if (userCollectFilesRecordResponseXmaxResult.getData() == null) {
            throw new BusinessException(ResultCodeEnum.DOWNLOAD_SOURCE_FILE_FAIL);
        }
        if (!userCollectFilesRecordResponseXmaxResult.getData().isSuccessful()) {
            throw new BusinessException(ResultCodeEnum.DOWNLOAD_SOURCE_FILE_FAIL, userCollectFilesRecordResponseXmaxResult.getData().getMessage());
        }

        // With one argument, isNoneBlank behaves like isNotBlank, so this runs exactly when the
        // flag above was 1. The order number is taken from the payload of the inner data checked
        // above.
        if (StringUtils.isNoneBlank(request.getFilePath())) {
            TaskBean task = new TaskBean();
            task.setTaskId(String.valueOf(request.getId()));
            task.setOrderId(userCollectFilesRecordResponseXmaxResult.getData().getData().getOrderId());
            task.setSourceDir(request.getFilePath());
            iTaskService.saveSourceDir(task);
        }

        return new DownloadSourceFileResponse();
    }

    /**
     * 中间图片
     * 中途保存图片
     */
    @Override
    public IntermediateImageResponse intermediateImage(IntermediateImageRequest request) {

        // A single request carries the job id. No task row, download row or local file is written
        // by this method.
        UserMidwaySaveRequest userMidwaySaveRequest = new UserMidwaySaveRequest();
        userMidwaySaveRequest.setId(request.getId());

        XmaxResult<UserMidwaySaveResponse> userMidwaySaveResponseXmaxResult =
                xMaxApi.midSave(userMidwaySaveRequest);
        // The same four-step check as downloadSourceFile, reported as MID_SAVE_IMAGE_FAIL.
        if (userMidwaySaveResponseXmaxResult == null) {
            throw new BusinessException(ResultCodeEnum.MID_SAVE_IMAGE_FAIL);
        }
        if (!userMidwaySaveResponseXmaxResult.isSuccessful()) {
            throw new BusinessException(ResultCodeEnum.MID_SAVE_IMAGE_FAIL, userMidwaySaveResponseXmaxResult.getMessage());
        }
        if (userMidwaySaveResponseXmaxResult.getData() == null) {
            throw new BusinessException(ResultCodeEnum.MID_SAVE_IMAGE_FAIL);
        }
        if (!userMidwaySaveResponseXmaxResult.getData().isSuccessful()) {
            throw new BusinessException(ResultCodeEnum.MID_SAVE_IMAGE_FAIL, userMidwaySaveResponseXmaxResult.getData().getMessage());
        }

        return new IntermediateImageResponse();
    }

    /**
     * 预览，从farm下载图片，不存数据库
     * 下载RenderFrame和Progress，返回下载成功的图片地址
     */
    @Override
    public PreviewResponse preview(PreviewRequest request) {

        // 获取传输器(Transporter)
        TransporterSelector.TransporterInfo transporterInfo = StaticObjects.transporterSelector.transporterInfo(request.getFarmId());
        // The farm endpoint is used here, not the transporter endpoint that the listing calls use.
        String endpoint = transporterInfo.getFarmEndpoint();

        // Both URLs share one timestamp as a query parameter. Example: farm endpoint E, key K and
        // time T give E/screen_shot/K?t=T.
        long timestamp = System.currentTimeMillis();
        // 从 RenderFrame 和 Progress 的 key 拼出图片地址
        String renderFrameUrl = this.endpoint(endpoint) + request.getRenderFrameKey() + "?t=" + timestamp;
        String progressUrl = this.endpoint(endpoint) + request.getProgressKey() + "?t=" + timestamp;

        // 本地保存路径
        String renderFramePath = PathUtils.previewPath(String.valueOf(request.getId()), "renderframe.jpg");
        // Fixed file names are used for the two images under this id's preview path.
        String progressPath = PathUtils.previewPath(String.valueOf(request.getId()), "progress.jpg");

        // 下载图片到本地
        boolean renderFrameResult = this.fileDownloader.downloadFile(renderFrameUrl, renderFramePath);
        boolean progressResult = this.fileDownloader.downloadFile(progressUrl, progressPath);

        // 返回图片地址
        PreviewResponse previewResponse = new PreviewResponse();
        // The response holds the remote URLs, not the local paths. A field stays unset when its
        // download returned false, so a caller can get none, one or both.
        if (renderFrameResult) {
            previewResponse.setRenderFrame(renderFrameUrl);
        }
        if (progressResult) {
            previewResponse.setProgress(progressUrl);
        }
        return previewResponse;
    }

    //endpoint要在默认的endpoint基础上拼接 /screen_shot/ 才能访问到图片
    private String endpoint(String endpoint) {
        // Appends the folder text as is. For endpoint E the result is E/screen_shot/, and preview
        // appends the image key right after it.
        return endpoint + "/screen_shot/";
    }

    /**
     * 获取任务保存路径接口
     */
    @Override
    public ResultFilePathResponse resultFilePath(ResultFilePathRequest request) {
        // 获取渲染结果信息
        JobResultFileDownloadRequest jobResultFileDownloadRequest = new JobResultFileDownloadRequest();
        jobResultFileDownloadRequest.setId(request.getTaskId());
        // Check type 0 is sent here, unlike downloadResultFile.
        jobResultFileDownloadRequest.setCheckType(0);

        XmaxResult<JobResultFileDownloadResponse> jobResultFileDownloadResponseXmaxResult = xMaxApi.jobResultFile(jobResultFileDownloadRequest);
        // Job details are checked before the stored root is consulted, so a failing job throws
        // SHOW_RESULT_FILE_FAIL even when a download root is already recorded.
        if (jobResultFileDownloadResponseXmaxResult == null) {
            throw new BusinessException(ResultCodeEnum.SHOW_RESULT_FILE_FAIL);
        }
        JobResultFileDownloadResponse jobResultFileDownloadResponse = this.getJobResultFileDownloadResponse(jobResultFileDownloadResponseXmaxResult);
        if (jobResultFileDownloadResponse == null) {
            throw new BusinessException(ResultCodeEnum.SHOW_RESULT_FILE_FAIL);
        }

        // 已有下载根目录则直接返回
        String downloadRoot = this.iDownloadFileService.getDownloadRoot(String.valueOf(request.getTaskId()));
        // A non-blank stored root is returned as stored, and no directory is created in that case.
        if (StringUtils.isNotBlank(downloadRoot)) {
            ResultFilePathResponse response = new ResultFilePathResponse();
            response.setFilePath(downloadRoot);
            return response;
        }

        // 按任务信息生成结果保存路径
        TaskBean task = new TaskBean();
        task.setTaskId(String.valueOf(request.getTaskId()));
        task.setFileName(jobResultFileDownloadResponse.getJobName());
        task.setCamera(jobResultFileDownloadResponse.getCamera());
        task.setOrderId(jobResultFileDownloadResponse.getOrderId());
        task.setResultDir(jobResultFileDownloadResponse.getResultDir());
        task.setSubmitDate(jobResultFileDownloadResponse.getSubmitDate());
        log.info("task is {}", task);
        // iUserManager builds the path from the task fields filled in above. A blank result is
        // reported as LOCAL_DIRECTORY_NOT_EXIST.
        String resultFilePathStr = this.iUserManager.resultFilePath(request.getTaskId(), task);
        log.info("resultFilePathStr is {}", resultFilePathStr);
        if (StringUtils.isBlank(resultFilePathStr)) {
            throw new BusinessException(ResultCodeEnum.LOCAL_DIRECTORY_NOT_EXIST);
        }
        Path resultFilePath = Paths.get(resultFilePathStr);
        Path fileDir;
        // Only an existing directory is used as is. Any other path, including a folder not created
        // yet, is taken as a file path and its parent is used. Example: if out/job does not exist,
        // out is created and returned.
        if (Files.isDirectory(resultFilePath)) {    // 输入的是一个目录地址
            fileDir = resultFilePath.toAbsolutePath();
        } else {                                    // 输入的是一个文件地址
            fileDir = resultFilePath.getParent().toAbsolutePath();
        }
        try {
            // createDirectories also succeeds when the folder already exists. Any IOException is
            // reported as LOCAL_DIRECTORY_NOT_EXIST.
            Files.createDirectories(fileDir);
        } catch (IOException e) {
            throw new BusinessException(ResultCodeEnum.LOCAL_DIRECTORY_NOT_EXIST);
        }
        // 返回下载文件路径
        ResultFilePathResponse response = new ResultFilePathResponse();
        // Returns the absolute folder path, whichever branch chose it.
        response.setFilePath(fileDir.toString());
        return response;
    }

    /**
     * The same two-level unwrap as getJobResultFileDownloadResponse, but failures use
     * DOWNLOAD_LOG_FILE_FAIL.
     */
    private JobLogFileDownloadResponse getJobLogFileDownloadResponse(XmaxResult<JobLogFileDownloadResponse> jobLogFileDownloadResponseXmaxResult) {
        if (!jobLogFileDownloadResponseXmaxResult.isSuccessful()) {
            throw new BusinessException(ResultCodeEnum.DOWNLOAD_LOG_FILE_FAIL, jobLogFileDownloadResponseXmaxResult.getMessage());
        }
        XmaxResult.XmaxResultData<JobLogFileDownloadResponse> jobLogFileDownloadResponseXmaxResultData = jobLogFileDownloadResponseXmaxResult.getData();
        if (!jobLogFileDownloadResponseXmaxResultData.isSuccessful()) {
            throw new BusinessException(ResultCodeEnum.DOWNLOAD_LOG_FILE_FAIL, jobLogFileDownloadResponseXmaxResultData.getMessage());
        }
        return jobLogFileDownloadResponseXmaxResultData.getData();
    }

    /**
     * 获取所有下载记录接口
     */
    @Override
    public List<DownloadFileResponse> downloadFiles() {
        // Takes the rows the service returns and converts each one through transferDownloadFiles,
        // keeping their order.
        return this.transferDownloadFiles(this.iDownloadFileService.downloadFiles());
    }

    /**
     * 保存数据到数据库
     *
     * @param subJobId       SubJobId
     * @param farmId         FarmId
     * @param jobName        任务名称
     * @param camera         相机名称
     * @param orderId        订单号
     * @param resultDir      本地结果路径
     * @param submitDate     提交日期
     * @param jobId          远程task_id
     * @param executeJobId   远程job_id
     * @param type           文件类型 2：缩略图 3：日志
     * @param resultFileType 下载结果文件类型
     */
    @Override
    public void saveDownloadFileData(
            Long subJobId, Integer farmId, String jobName, String camera, String orderId, String resultDir,
            String submitDate, Long jobId, Long executeJobId, Integer type, Integer resultFileType
    ) {

        // 1. insertIgnore 数据表
        this.iTaskService.insertIgnore(String.valueOf(subJobId));

        // 2. 保存任务信息（任务名称；相机名称；订单号；本地结果路径；提交日期）
        TaskBean task = new TaskBean();
        // insertIgnore runs first so that saveResultDir has a task row for this sub-job to store
        // these fields on.
        task.setTaskId(String.valueOf(subJobId));
        task.setFileName(jobName);
        task.setCamera(camera);
        task.setOrderId(orderId);
        task.setResultDir(resultDir);
        task.setSubmitDate(submitDate);
        iTaskService.saveResultDir(task);

        // 3. 读取用户配置（仅记录日志）
        GetClientSettingsResponse clientSettings = this.iUserManager.getClientSettings(new GetClientSettingsRequest());
        log.info("\u8bfb\u53d6\u5230\u7684\u7528\u6237\u914d\u7f6e\u4e3a{}", clientSettings);
        // 获取传输器(Transporter)
        TransporterSelector.TransporterInfo transporterInfo = StaticObjects.transporterSelector.transporterInfo(farmId);
        // The farm id picks the transporter. The remote task id is sent as group id and the
        // execute job id as job id.
        String jwtToken = transporterInfo.getJWTToken();
        String endpoint = transporterInfo.getEndpoint();
        // 查询结果文件的参数
        ListResultFilesByJobIdRequest listResultFilesByJobIdRequest = new ListResultFilesByJobIdRequest();
        listResultFilesByJobIdRequest.setGroupId(jobId);            // 远程taskId
        listResultFilesByJobIdRequest.setJobId(executeJobId);       // 远程jobId
        listResultFilesByJobIdRequest.setType(resultFileType);      // 下载结果文件类型

        // 4. 查询文件列表
        List<ResultFileModelBean> resultFiles =
                this.transporterApi.findResultFilesByJobId(endpoint, jwtToken, listResultFilesByJobIdRequest);
        // 4.1. 查询文件列表为空则结束
        if (resultFiles == null || resultFiles.isEmpty()) {
            // The task row has already been saved at this point, so an empty listing leaves task
            // details without any download rows.
            log.error("resultFiles is null");
            return;
        }

        // The list is filtered before saving, so for type 2 at most one row is written. All other
        // types get one waiting row (state 100) per listed file.
        List<ResultFileModelBean> tempResultFiles = filterThumbnail(resultFiles, type);
        // 5. 查询文件列表非空，保存对应文件信息给数据库
        for (ResultFileModelBean resultFile : tempResultFiles) {
            // Unlike the log rows, these rows also carry the order number. Remark starts empty and
            // type is whatever the caller passed.
            DownloadFileBean downloadFileBean = new DownloadFileBean();
            downloadFileBean.setTaskId(String.valueOf(subJobId));           // 设置subJobId
            downloadFileBean.setRemoteId(resultFile.getId());               // 设置远程 remote_id
            downloadFileBean.setPath(resultFile.getPath());                 // 设置 远程path ,文件在farm上的存储位置，相对路径
            downloadFileBean.setSize(resultFile.getSize());                 // 文件大小
            downloadFileBean.setName(resultFile.getName());
            downloadFileBean.setState(100);                                 // 等待下载
            downloadFileBean.setRemark("");                                 // 错误信息
            downloadFileBean.setType(type);                                 // 文件类型
            downloadFileBean.setStorage(resultFile.getStorage());           // 文件存储空间
            downloadFileBean.setDownloaded(resultFile.getIsDownload());
            downloadFileBean.setUrl(resultFile.getPreSignedUrl());          // 用于下载文件(http)
            downloadFileBean.setJobGroupId(jobId);                          // 远程taskId
            downloadFileBean.setJobId(executeJobId);                        // 远程jobId
            downloadFileBean.setFarm(farmId);
            downloadFileBean.setOrderId(orderId);
            this.iDownloadFileService.save(downloadFileBean);
        }
    }

    // 缩略图只保留一个：优先取根目录下文件名最短的非 psd 文件
    private List<ResultFileModelBean> filterThumbnail(List<ResultFileModelBean> resultFiles, Integer type) {
        // Only type 2 (thumbnail) is narrowed to at most one file. Every other type gets the
        // transporter's full list back unchanged. type is unboxed here, so it must be non-null.
        if (type != 2) {
            return resultFiles;
        }
        // Holds the single chosen file, or stays empty when every path contains .psd.
        List<ResultFileModelBean> tempResultFiles = new ArrayList<>();
        // 遍历文件列表，匹配没有字符 \\ /
        ResultFileModelBean tempResultFile = null;
        for (ResultFileModelBean resultFile : resultFiles) {
            // The regex matches any path that contains a slash or backslash, so this first pass
            // considers only files at the listing's root.
            if (resultFile.getPath().matches(".*[/\\\\].*")) {
                continue;
            }
            // contains matches .psd anywhere in the path, not only as the extension.
            if (resultFile.getPath().contains(".psd")) {
                continue;
            }
            // The first candidate is kept. Later ones replace it only when their name is strictly
            // shorter, so ties keep the earlier file.
            if (tempResultFile == null) {
                tempResultFile = resultFile;
                continue;
            }
            // Example: paths beauty.png, sub/x.png, render.psd and cam.jpg leave beauty.png and
            // cam.jpg as candidates. cam.jpg wins with 7 characters against 10.
            if (tempResultFile.getName().length() > resultFile.getName().length()) {
                tempResultFile = resultFile;
            }
        }

        // The fallback runs only when no root-level non-psd file exists. It repeats the same
        // shortest-name choice over all paths.
        if (tempResultFile == null) {
            // 遍历文件列表，不限制字符 \\ /
            for (ResultFileModelBean resultFile : resultFiles) {
                if (resultFile.getPath().contains(".psd")) {
                    continue;
                }
                if (tempResultFile == null) {
                    tempResultFile = resultFile;
                    continue;
                }
                if (tempResultFile.getName().length() > resultFile.getName().length()) {
                    tempResultFile = resultFile;
                }
            }
        }
        // only psd files: no thumbnail is kept
        if (tempResultFile != null) {
            tempResultFiles.add(tempResultFile);
        }
        // Returns a list of zero or one element.
        return tempResultFiles;
    }

    /**
     * 获取任务最新缩略图
     */
    @Override
    public ThumbnailResponse thumbnail(ThumbnailRequest request) {

        // 查询数据库匹配信息
        QueryWrapper<DownloadFileBean> queryWrapper = new QueryWrapper<>();
        // Takes the newest thumbnail row for this task: rows are sorted by highest id first, and
        // the raw limit 1 suffix keeps one row.
        queryWrapper.eq("type", DownloadFileEnum.RESULT_THUMBNAIL.getValue());
        queryWrapper.eq("task_id", request.getId());
        queryWrapper.orderByDesc("id");
        queryWrapper.last("limit 1");
        DownloadFileBean downloadFileBean = this.iDownloadFileService.getOne(queryWrapper);

        // 无记录时登记缩略图下载，下载完成时返回缩略图路径
        ThumbnailResponse thumbnailResponse = new ThumbnailResponse();
        // With no row yet, the thumbnail is registered for download and an empty response is
        // returned, so the caller has to ask again to get a path.
        if (downloadFileBean == null) {
            this.downloadThumbnail(request.getId());
            return thumbnailResponse;
        }
        // Only state 200 gives a path, built by joining the row's local root and file name. Rows
        // in any other state also return an empty response.
        if (downloadFileBean.getState() == 200) {
            thumbnailResponse.setThumbnailUrl(Paths.get(downloadFileBean.getRoot(), downloadFileBean.getName()).toString());
        }
        return thumbnailResponse;
    }

    /**
     * Registers the task's thumbnail for download. Unlike downloadResultFile, it never throws for
     * a null or failed reply; each check simply returns, so thumbnail reports no image instead of
     * an error. The rows are saved with type RESULT_THUMBNAIL, and the listing asks for THUMBNAIL
     * files.
     */
    private void downloadThumbnail(Long id) {

        // 1. 获取渲染结果信息 - 调用接口
        JobResultFileDownloadRequest jobResultFileDownloadRequest = new JobResultFileDownloadRequest();
        jobResultFileDownloadRequest.setId(id);
        jobResultFileDownloadRequest.setCheckType(0);

        XmaxResult<JobResultFileDownloadResponse> jobResultFileDownloadResponseXmaxResult = xMaxApi.jobResultFile(jobResultFileDownloadRequest);
        if (jobResultFileDownloadResponseXmaxResult == null) {
            return;
        }
        if (!jobResultFileDownloadResponseXmaxResult.isSuccessful()) {
            return;
        }

        XmaxResult.XmaxResultData<JobResultFileDownloadResponse> jobResultFileDownloadResponseXmaxResultData = jobResultFileDownloadResponseXmaxResult.getData();
        if (!jobResultFileDownloadResponseXmaxResultData.isSuccessful()) {
            return;
        }

        // Both success flags were checked above, so the helper only returns the payload here,
        // which may still be null.
        JobResultFileDownloadResponse jobResultFileDownloadResponse = this.getJobResultFileDownloadResponse(jobResultFileDownloadResponseXmaxResult);
        if (jobResultFileDownloadResponse == null) {
            return;
        }

        // 2. 保存任务信息和下载记录
        this.saveDownloadFileData(
                id,
                jobResultFileDownloadResponse.getFarmId(),
                jobResultFileDownloadResponse.getJobName(),
                jobResultFileDownloadResponse.getCamera(),
                jobResultFileDownloadResponse.getOrderId(),
                jobResultFileDownloadResponse.getResultDir(),
                jobResultFileDownloadResponse.getSubmitDate(),
                jobResultFileDownloadResponse.getJobId(),
                jobResultFileDownloadResponse.getExecuteJobId(),
                DownloadFileEnum.RESULT_THUMBNAIL.getValue(),
                ResultFileEnum.THUMBNAIL.getValue()
        );
    }

    /**
     * 解压下载的 7z 文件
     */
    @Override
    public void unZip(DownloadFileBean downloadFileBean) {
        try {
            // Only rows of type RESULT or MIDDLE_FILE whose path ends in .7z go on. Everything
            // else returns without touching the file system.
            List<Integer> canUnZipTypes = Arrays.asList(DownloadFileEnum.RESULT.getValue(), DownloadFileEnum.MIDDLE_FILE.getValue());
            // 非上面类型的文件不解压
            if (!canUnZipTypes.contains(downloadFileBean.getType())) {
                return;
            }
            if (StringUtils.isBlank(downloadFileBean.getPath()) || !downloadFileBean.getPath().endsWith(".7z")) {
                return;
            }
            // Type 5 always takes the branch that extracts with mode e, whatever the client
            // settings say.
            if (downloadFileBean.getType() == 5) {
                this.notCreateChannelFolder(downloadFileBean);
                return;
            }
            // 按用户配置 customizeOutputName 决定是否创建通道文件夹
            GetClientSettingsResponse clientSettings = this.iUserManager.getClientSettings(new GetClientSettingsRequest());
            log.info("\u89e3\u538b\u65f6\u8bfb\u53d6\u5230\u7684\u7528\u6237\u914d\u7f6e\u4e3a{}", clientSettings);
            // When this setting is true, extraction uses mode e and then removes subdirectories
            // under the row's root. Otherwise mode x is used and subdirectories are kept.
            if (clientSettings.getCustomizeOutputName().getNotCreateChannelFolder()) {
                this.notCreateChannelFolder(downloadFileBean);
            } else {
                // 解压文件
                boolean unZipResult = CommonUtils.unZip(downloadFileBean.getPath(), "x", downloadFileBean.getTaskId());
                // The archive is moved and deleted only after a successful extraction, so a failed
                // extraction leaves the .7z in place.
                if (unZipResult) {
                    // 移动文件
                    CommonUtils.moveFile(downloadFileBean.getPath(), downloadFileBean.getTaskId());
                    // 删除 7z 文件
                    CommonUtils.deleteFile(downloadFileBean.getPath());
                }
            }
        } catch (Exception e) {
            // Any exception, including one from reading the settings, is logged and swallowed, so
            // the caller never sees an unzip failure.
            log.error("\u89e3\u538b\u6587\u4ef6\u51fa\u73b0\u5f02\u5e38", e);
        }
    }

    /**
     * 删除下载记录
     */
    @Override
    public DownloadFileDelResponse del(DownloadFileDelRequest request) {
        // Only rows in state 300 or 102 are removed. A missing id or a row in any other state is
        // left alone, and the same empty response is returned. Objects.equals also accepts a null
        // state without throwing.
        DownloadFileBean downloadFileBean = iDownloadFileService.getById(request.getId());
        if (downloadFileBean != null && (
                Objects.equals(downloadFileBean.getState(), 300) ||
                        Objects.equals(downloadFileBean.getState(), 102)
        )) {
            iDownloadFileService.removeById(request.getId());
        }

        return new DownloadFileDelResponse();
    }

    /**
     * 暂停下载，修改状态并停止下载处理
     */
    @Override
    public void pause(PauseDownloadTaskRequest request) {
        // 1. 修改状态
        this.iDownloadFileService.pause(request.getIds());

        // 2. 停止下载处理
        List<Long> ids = request.getIds();
        // States are changed in the database before any processor is signalled. The processor key
        // is the row id as a string.
        for (Long id : ids) {
            ProcessorHolder.stopDownload(String.valueOf(id));
        }
    }

    /**
     * 恢复下载，修改状态并恢复下载处理
     */
    @Override
    public void resume(ResumeDownloadTaskRequest request) {
        // 1. 修改状态
        this.iDownloadFileService.resume(request.getIds());

        // 2. 恢复下载处理
        List<Long> ids = request.getIds();
        // Same order as pause: the database state changes first, then each id's processor is
        // resumed.
        for (Long id : ids) {
            ProcessorHolder.resumeDownload(String.valueOf(id));
        }
    }

    /**
     * 重试下载，修改状态并恢复下载处理
     */
    @Override
    public void retry(RetryDownloadTaskRequest request) {
        // 1. 修改状态
        this.iDownloadFileService.retry(request.getIds());

        // 2. 恢复下载处理
        List<Long> ids = request.getIds();
        // Retry differs from resume only in the service call; the processor side also uses
        // resumeDownload.
        for (Long id : ids) {
            ProcessorHolder.resumeDownload(String.valueOf(id));
        }
    }

    /**
     * 客户端启动，全部重置为等待下载
     */
    @Override
    public void resumeWorkspace() {
        // Rows in state 101 or 103 go back to 100, the state that new rows are saved with.
        UpdateWrapper<DownloadFileBean> updateWrapper = new UpdateWrapper<>();
        updateWrapper.set("state", 100)
                .in("state", 101, 103);
        boolean resume = this.iDownloadFileService.update(updateWrapper);
        // When no row changed, the count of rows already in state 100 is only logged, and the
        // method returns nothing either way.
        if (!resume) {
            QueryWrapper<DownloadFileBean> queryWrapper = new QueryWrapper<>();
            queryWrapper.eq("state", 100);
            long count = this.iDownloadFileService.count(queryWrapper);
            resume = count > 0;
            log.info("resume render download file count [{}] result:[{}]", count, resume);
        }
    }

    /**
     * Extracts with mode e. Only on success does it move the files, remove subdirectories under
     * the row's local root and then delete the archive.
     */
    private void notCreateChannelFolder(DownloadFileBean downloadFileBean) {
        // 解压文件
        boolean unZipResult = CommonUtils.unZip(downloadFileBean.getPath(), "e", downloadFileBean.getTaskId());
        if (unZipResult) {
            // 移动文件
            CommonUtils.moveFile(downloadFileBean.getPath(), downloadFileBean.getTaskId());
            // 删除目录
            CommonUtils.deleteSubdirectories(downloadFileBean.getRoot());
            // 删除 7z 文件
            CommonUtils.deleteFile(downloadFileBean.getPath());
        }
    }

    /**
     * 转换下载记录
     */
    List<DownloadFileResponse> transferDownloadFiles(List<DownloadFileBean> list) {
        // Converts each row in list order. Each row may trigger a task lookup in getFileName and
        // reads live progress by row id.
        return list.stream().map(item -> {
            DownloadFileResponse file = new DownloadFileResponse();
            // 记录 ID
            file.setId(item.getId().toString());
            // 订单编号
            file.setOrder(item.getOrderId());
            // 相对路径
            file.setFilePath(item.getPath());
            // 本地绝对路径
            file.setRoot(item.getRoot());
            // 文件名称
            file.setFileName(this.getFileName(item));
            // 文件类型
            file.setType(item.getType());
            // The error fields default to none and are overwritten only in the state 300 branch.
            file.setError(0);
            file.setErrorText("");
            // 任务状态
            int state;
            // Stored states map to display codes: 100 and 101 give 310, 102 gives 312, 103 gives
            // 311, 300 gives 313, 200 gives 314, and anything else, including null, gives 310.
            // Example: a state-300 row with remark R shows 313, error -1 and error text R.
            if (Objects.equals(item.getState(), 101) ||
                    Objects.equals(item.getState(), 100)) {
                state = 310;
            } else if (Objects.equals(item.getState(), 102)) {
                state = 312;
            } else if (Objects.equals(item.getState(), 103)) {
                state = 311;
            } else if (Objects.equals(item.getState(), 300)) {
                state = 313;                                   // 失败
                file.setError(-1);
                file.setErrorText(item.getRemark());
            } else if (Objects.equals(item.getState(), 200)) {
                state = 314;                                   // 下载完成
            } else {
                state = 310;
            }
            file.setState(state);
            // 任务状态描述
            file.setStateText(MessageSourceUtils.getMessage("DOWNLOAD_FILE_STATE_" + file.getState()));
            // 任务大小
            file.setTotalSize(item.getSize());
            // 进度与速度
            ProgressModel progressModel = DownloadProgressListenerHolder.progress(item.getId());
            // Progress and speed come from DownloadProgressListenerHolder by row id, not from the
            // database row.
            UploadFileModel.Progress progress = new UploadFileModel.Progress();
            progress.setProgress(progressModel.getProgress());
            progress.setProgressText(progressModel.getText());
            try {
                // A speed that cannot be formatted shows as "-" instead of failing the whole list.
                progress.setSpeed(UploadProgressListenerHolder.formatSpeed(progressModel.getSpeed()));
            } catch (Exception e) {
                progress.setSpeed("-");
            }
            file.setProgress(progress);
            file.setHash("");

            return file;
        }).collect(Collectors.toList());

    }

    /**
     * The display name is the task's camera when the row has a task id and that task exists.
     * Otherwise it is the last segment of the stored path; for example, out/frame_01.exr gives
     * frame_01.exr.
     */
    private String getFileName(DownloadFileBean item) {
        if (StringUtils.isBlank(item.getTaskId())) {
            return Paths.get(item.getPath()).getFileName().toString();
        }
        TaskBean taskBean = this.iTaskService.getById(item.getTaskId());
        if (taskBean != null) {
            return taskBean.getCamera();
        }
        return Paths.get(item.getPath()).getFileName().toString();
    }
}
