/*
 * Handles local model downloads and cloud-model result files. download sends a HEAD request to
 * check that the URL reports a positive size, saves a record in state 100, and then downloads the
 * model's icon on the thread pool, retrying once. downloadFiles pages the stored records and maps
 * each stored state to a display state and a progress value. del only removes records in state 200
 * or 300. saveDownloadFileData saves a task row and then one download row per result file listed
 * by the transporter service for the farm.
 */
package com.fenvitor.web.manager.impl;

import com.baomidou.mybatisplus.extension.plugins.pagination.Page;
import com.fenvitor.infra.api.transporter.TransporterApi;
import com.fenvitor.infra.api.transporter.supports.ListResultFilesByJobIdRequest;
import com.fenvitor.infra.api.transporter.supports.ResultFileModelBean;
import com.fenvitor.infra.api.xmax.XMaxApi;
import com.fenvitor.infra.api.xmax.supports.CloudModelJobResultFileDownloadResponse;
import com.fenvitor.infra.api.xmax.supports.XmaxResult;
import com.fenvitor.infra.constant.StaticObjects;
import com.fenvitor.infra.exception.BusinessException;
import com.fenvitor.infra.model.ResultCodeEnum;
import com.fenvitor.infra.utils.DownloadProgressListenerHolder;
import com.fenvitor.infra.utils.ModelImageDownloader;
import com.fenvitor.infra.utils.PathSanitizer;
import com.fenvitor.infra.utils.PathUtils;
import com.fenvitor.infra.utils.TransporterSelector;
import com.fenvitor.web.controller.model.CloudModelDownloadFileProgressRequest;
import com.fenvitor.web.controller.model.CloudModelDownloadFileProgressResponse;
import com.fenvitor.web.controller.model.CloudModelResultFilePathRequest;
import com.fenvitor.web.controller.model.CloudModelResultFilePathResponse;
import com.fenvitor.web.controller.model.ModelDownloadFileDelRequest;
import com.fenvitor.web.controller.model.ModelDownloadFileDelResponse;
import com.fenvitor.web.controller.model.ModelDownloadFilePageRequest;
import com.fenvitor.web.controller.model.ModelDownloadFilePageResponse;
import com.fenvitor.web.controller.model.ModelDownloadFileResponse;
import com.fenvitor.web.controller.model.ModelDownloadPathRequest;
import com.fenvitor.web.controller.model.ModelDownloadPathResponse;
import com.fenvitor.web.controller.model.ModelDownloadRequest;
import com.fenvitor.web.controller.model.ModelDownloadResponse;
import com.fenvitor.web.manager.IModelDownloadManager;
import com.fenvitor.web.manager.IUserManager;
import com.fenvitor.web.repository.entity.CloudModelDownloadFileBean;
import com.fenvitor.web.repository.entity.CloudModelTaskBean;
import com.fenvitor.web.repository.entity.ModelDownloadFileBean;
import com.fenvitor.web.service.ICloudModelDownloadFileService;
import com.fenvitor.web.service.ICloudModelTaskService;
import com.fenvitor.web.service.IModelDownloadFileService;

import jakarta.annotation.Resource;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.ResponseEntity;
import org.springframework.scheduling.concurrent.ThreadPoolTaskExecutor;
import org.springframework.stereotype.Component;
import org.springframework.web.client.RestTemplate;

/**
 * 模型下载管理器实现类
 */
@Component
public class ModelDownloadManagerImpl implements IModelDownloadManager {

    private static final Logger log = LoggerFactory.getLogger(ModelDownloadManagerImpl.class);

    @Resource
    private ICloudModelDownloadFileService iCloudModelDownloadFileService;

    @Resource
    private IModelDownloadFileService iModelDownloadFileService;

    @Resource
    private ICloudModelTaskService iCloudModelTaskService;

    @Resource
    private TransporterApi transporterApi;

    @Resource
    private XMaxApi xMaxApi;

    /**
     * Used only for the HEAD request that reads the model file size.
     */
    @Resource
    private RestTemplate modelRestTemplate;

    @Resource
    private IUserManager iUserManager;

    /**
     * Runs icon downloads off the calling thread, so download returns before the icon has been
     * fetched.
     */
    @Autowired
    private ThreadPoolTaskExecutor taskExecutor;

    /**
     * 下载模型
     *
     * @param request 具体请参考以下对象
     * @see ModelDownloadRequest
     * @return 具体请参考以下对象
     * @see ModelDownloadResponse
     */
    @Override
    public ModelDownloadResponse download(ModelDownloadRequest request) {
        // 判断url可不可用
        Long fileSize = getFileSize(request.getDownloadUrl());
        // getFileSize returns null when the request or parsing throws, and 0 when Content-Length
        // is missing. Both are rejected, so a record is saved only when the server reports a size
        // of at least 1 byte.
        if (fileSize == null || fileSize <= 0) {
            throw new BusinessException(ResultCodeEnum.GET_MODEL_FILE_SIZE_FAIL);
        }
        // 保存下载文件信息
        ModelDownloadFileBean downloadFileBean = new ModelDownloadFileBean();
        downloadFileBean.setModelName(request.getModelName());
        downloadFileBean.setModelType(request.getModelType());
        downloadFileBean.setIconUrl(request.getIconUrl());
        // 设置 保存数据库状态为 100
        downloadFileBean.setState(100);
        downloadFileBean.setDownloadUrl(request.getDownloadUrl());
        downloadFileBean.setSize(fileSize);
        // The record is saved before the icon task is queued. A failed icon download therefore
        // never affects the saved record or the response.
        iModelDownloadFileService.save(downloadFileBean);
        // 下载图标
        downloadIconImage(request.getIconUrl(), request.getModelName());

        // Returns an empty response. The caller gets no id or path for the new record.
        return new ModelDownloadResponse();
    }

    /**
     * The account's download root is tried first, then the default model path. The chosen path is
     * sanitized, converted by handleNetWorkPath, and created if needed. A failure to create it is
     * ignored, so the returned path may not exist and later writes into it can fail.
     */
    private String getDownloadDir() {
        // 从账户获取下载目录
        String downloadRoot = iUserManager.downloadRoot(new ModelDownloadFileBean());
        // 如果获取不到则从默认目录获取
        if (StringUtils.isBlank(downloadRoot)) {
            downloadRoot = PathUtils.getModelDefaultDownloadPath();
        }

        // 路径安全验证，防止路径遍历攻击
        downloadRoot = PathSanitizer.sanitizePath(downloadRoot);

        // 处理网络路径
        Path path = Paths.get(PathUtils.handleNetWorkPath(downloadRoot));
        // 创建目录
        try {
            // createDirectories also builds missing parent folders and does nothing if the folder
            // already exists.
            Files.createDirectories(path);
        } catch (IOException e) {
            // 创建失败时忽略，仍返回该路径
        }

        return path.toString();
    }

    /**
     * Returns the parsed Content-Length, 0L when the header is absent, or null when anything in
     * the try block throws.
     */
    private Long getFileSize(String downloadUrl) {
        try {
            HttpHeaders headers = new HttpHeaders();
            // A browser-style User-Agent is sent with the HEAD request.
            headers.set(HttpHeaders.USER_AGENT, "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36");
            HttpEntity<String> entity = new HttpEntity<>(headers);
            // 先发送头部请求
            ResponseEntity<Void> response = modelRestTemplate.exchange(
                downloadUrl,
                HttpMethod.HEAD,
                entity,
                Void.class);
            HttpHeaders responseHeaders = response.getHeaders();
            if (responseHeaders.containsKey("Content-Length")) {
                String contentLength = responseHeaders.getFirst("Content-Length");
                // A header value of "1048576" gives 1048576L. A non-numeric value throws
                // NumberFormatException, which is caught below, so the method returns null.
                return Long.parseLong(contentLength);
            } else {
                log.warn("响应头中未找到Content-Length");
                return 0L;
            }
        } catch (Exception e) {
            log.error("获取模型文件响应头中的文件大小失败", e);
            return null;
        }
    }

    /**
     * 查询下载目录
     *
     * @param request 具体请参考以下对象
     * @see ModelDownloadPathRequest
     * @return 具体请参考以下对象
     * @see ModelDownloadPathResponse
     */
    @Override
    public ModelDownloadPathResponse downloadPath(ModelDownloadPathRequest request) {
        // Returns the parent folder of the record's stored file path. For example,
        // "D:/models/a.bin" gives "D:/models". When the record is missing or its path is blank,
        // the default model download path is returned.
        ModelDownloadPathResponse response = new ModelDownloadPathResponse();
        ModelDownloadFileBean modelDownloadFileBean = iModelDownloadFileService.getById(request.getId());
        if (modelDownloadFileBean != null && StringUtils.isNotBlank(modelDownloadFileBean.getPath())) {
            // 获取父目录
            Path targetPath = Paths.get(modelDownloadFileBean.getPath());
            response.setFilePath(targetPath.getParent().toString());
        } else {
            // 获取默认目录
            response.setFilePath(PathUtils.getModelDefaultDownloadPath());
        }
        return response;
    }

    /**
     * Unwraps a two-level XmaxResult. The outer result and its inner data must both report
     * success, otherwise a DOWNLOAD_RESULT_FILE_FAIL BusinessException is thrown carrying the
     * message from the level that failed.
     */
    private CloudModelJobResultFileDownloadResponse getJobResultFileDownloadResponse(XmaxResult<CloudModelJobResultFileDownloadResponse> jobResultFileDownloadResponseXmaxResult) {
        if (!jobResultFileDownloadResponseXmaxResult.isSuccessful()) {
            throw new BusinessException(ResultCodeEnum.DOWNLOAD_RESULT_FILE_FAIL, jobResultFileDownloadResponseXmaxResult.getMessage());
        }
        XmaxResult.XmaxResultData<CloudModelJobResultFileDownloadResponse> jobResultFileDownloadResponseXmaxResultData = jobResultFileDownloadResponseXmaxResult.getData();
        if (!jobResultFileDownloadResponseXmaxResultData.isSuccessful()) {
            throw new BusinessException(ResultCodeEnum.DOWNLOAD_RESULT_FILE_FAIL, jobResultFileDownloadResponseXmaxResultData.getMessage());
        }
        return jobResultFileDownloadResponseXmaxResultData.getData();
    }

    /**
     * 查询结果文件目录
     *
     * @param request 具体请参考以下对象
     * @see CloudModelResultFilePathRequest
     * @return 具体请参考以下对象
     * @see CloudModelResultFilePathResponse
     */
    @Override
    public CloudModelResultFilePathResponse resultFilePath(CloudModelResultFilePathRequest request) {
        // Returns null, not an empty response, when no download root is found for the order id.
        String downloadRoot = iCloudModelDownloadFileService.getDownloadRoot(request.getOrderId());
        if (StringUtils.isNotBlank(downloadRoot)) {
            CloudModelResultFilePathResponse response = new CloudModelResultFilePathResponse();
            response.setFilePath(downloadRoot);
            return response;
        }
        return null;
    }

    /**
     * 下载分页
     *
     * @param request 具体请参考以下对象
     * @see ModelDownloadFilePageRequest
     * @return 具体请参考以下对象
     * @see ModelDownloadFilePageResponse
     */
    @Override
    public ModelDownloadFilePageResponse downloadFiles(ModelDownloadFilePageRequest request) {
        // 下载记录分页
        Page<ModelDownloadFileBean> page = new Page<>();
        // The page size and index from the request are copied into a MyBatis-Plus Page. The
        // response echoes the total, size and current page from the Page the service returns.
        page.setSize(request.getPageSize());
        page.setCurrent(request.getPageIndex());
        Page<ModelDownloadFileBean> modelDownloadFileBeanPageInfo = iModelDownloadFileService.downloadFiles(request, page);
        List<ModelDownloadFileBean> modelDownloadFileBeans = modelDownloadFileBeanPageInfo.getRecords();
        List<ModelDownloadFileResponse> modelDownloadFileResponses = transferDownloadFiles(modelDownloadFileBeans);
        ModelDownloadFilePageResponse response = new ModelDownloadFilePageResponse();
        response.setList(modelDownloadFileResponses);
        response.setTotal(modelDownloadFileBeanPageInfo.getTotal());
        response.setPageSize(modelDownloadFileBeanPageInfo.getSize());
        response.setPageIndex(modelDownloadFileBeanPageInfo.getCurrent());
        return response;
    }

    /**
     * Converts each stored record into a list-row response. getId must not be null because it is
     * turned into a string, and a blank path is shown as "-".
     */
    private List<ModelDownloadFileResponse> transferDownloadFiles(List<ModelDownloadFileBean> list) {
        return list.stream()
                .map(item -> {
                    ModelDownloadFileResponse file = new ModelDownloadFileResponse();
                    file.setId(item.getId().toString());
                    file.setModelName(item.getModelName());
                    file.setModelType(item.getModelType());
                    file.setIconUrl(item.getIconUrl());
                    file.setPath(StringUtils.isBlank(item.getPath()) ? "-" : item.getPath());
                    file.setCreateTime(getFormattedCreateTime(item.getCreateTime()));
                    file.setDownloadUrl(item.getDownloadUrl());

                    // 下载进度
                    double progress = DownloadProgressListenerHolder.progressModel(item.getId());
                    // 将存储状态映射为前端展示状态
                    int state = 310;
                    // Maps stored states to display states: 100 or 101 become 310, 102 becomes
                    // 312, 103 becomes 311, 300 becomes 313 with the remark as error text, and 200
                    // becomes 314 with progress forced to 100. Any other value, including null,
                    // stays 310 and keeps the listener's progress.
                    if (Objects.equals(item.getState(), 101) || Objects.equals(item.getState(), 100)) {
                        state = 310;
                    } else if (Objects.equals(item.getState(), 102)) {
                        state = 312;
                    } else if (Objects.equals(item.getState(), 103)) {
                        state = 311;
                    } else if (Objects.equals(item.getState(), 300)) {
                        // 下载失败，得到错误信息
                        state = 313;
                        file.setErrorText(item.getRemark());
                    } else if (Objects.equals(item.getState(), 200)) {
                        state = 314;
                        progress = 100.0;
                    }
                    file.setState(state);
                    file.setProgress(progress);
                    return file;
                })
                .collect(Collectors.toList());
    }

    /**
     * Formats epoch milliseconds in the JVM's default time zone. For example, 0 gives "1970-01-01
     * 08:00:00" on a UTC+8 host. A null value gives an empty string.
     */
    public String getFormattedCreateTime(Long createTime) {
        if (createTime == null) {
            return "";
        }
        LocalDateTime dateTime = LocalDateTime.ofInstant(Instant.ofEpochMilli(createTime), ZoneId.systemDefault());
        return dateTime.format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"));
    }

    /**
     * The task row is keyed by jobId as a string. insertIgnore runs before saveResultDir, and
     * saveResultDir is given a bean with the same task id plus the job name, target, order id,
     * result folder and submit date.
     */
    @Override
    public void saveDownloadFileData(Integer farmId, String jobName, String maxTarget,
                                     String orderId, String resultDir, String submitDate,
                                     Long jobId, Long executeJobId, Integer type, Integer resultFileType) {
        // 保存任务信息-忽略重复执行
        iCloudModelTaskService.insertIgnore(String.valueOf(jobId));
        CloudModelTaskBean task = new CloudModelTaskBean();
        task.setTaskId(String.valueOf(jobId));
        task.setFileName(jobName);
        task.setMaxTarget(maxTarget);
        task.setOrderId(orderId);
        task.setResultDir(resultDir);
        task.setSubmitDate(submitDate);
        iCloudModelTaskService.saveResultDir(task);
        // 保存结果文件信息
        // 客户端信息
        TransporterSelector.TransporterInfo transporterInfo = StaticObjects.transporterSelector.transporterInfo(farmId);
        // 客户端token
        String jwtToken = transporterInfo.getJWTToken();
        // 客户端Endpoint
        String endpoint = transporterInfo.getEndpoint();
        // 查询结果文件
        ListResultFilesByJobIdRequest listResultFilesByJobIdRequest = new ListResultFilesByJobIdRequest();
        // Group id and job id are both set to jobId, and the saved download rows below do the
        // same.
        listResultFilesByJobIdRequest.setGroupId(jobId);
        listResultFilesByJobIdRequest.setJobId(jobId);
        listResultFilesByJobIdRequest.setType(resultFileType);
        // The result file list is fetched from the transporter endpoint for this farm, using that
        // endpoint's JWT token.
        List<ResultFileModelBean> resultFiles = transporterApi.findResultFilesByJobId(endpoint, jwtToken, listResultFilesByJobIdRequest);
        // With no result files the method returns early. The task row saved above is kept even
        // though no download rows are written.
        if (resultFiles == null || resultFiles.isEmpty()) {
            log.error("resultFiles is null");
            return;
        }
        // Saves one download row per remote result file, copying its id, path, size, name,
        // storage, downloaded flag and pre-signed URL.
        for (ResultFileModelBean resultFile : resultFiles) {
            CloudModelDownloadFileBean downloadFileBean = new CloudModelDownloadFileBean();
            downloadFileBean.setTaskId(String.valueOf(jobId));
            downloadFileBean.setRemoteId(resultFile.getId());
            downloadFileBean.setPath(resultFile.getPath());
            downloadFileBean.setSize(resultFile.getSize());
            downloadFileBean.setName(resultFile.getName());
            // New result file rows start in state 100 with an empty remark.
            downloadFileBean.setState(100);
            downloadFileBean.setRemark("");
            downloadFileBean.setType(type);
            downloadFileBean.setStorage(resultFile.getStorage());
            downloadFileBean.setDownloaded(resultFile.getIsDownload());
            downloadFileBean.setUrl(resultFile.getPreSignedUrl());
            downloadFileBean.setJobGroupId(jobId);
            downloadFileBean.setJobId(jobId);
            downloadFileBean.setFarm(farmId);
            downloadFileBean.setOrderId(orderId);
            iCloudModelDownloadFileService.save(downloadFileBean);
        }
    }

    @Override
    public List<CloudModelDownloadFileProgressResponse> progress(CloudModelDownloadFileProgressRequest request) {
        // Delegates to the service, which is given the order ids from the request.
        return iCloudModelDownloadFileService.progress(request.getOrderIds());
    }

    @Override
    public ModelDownloadFileDelResponse del(ModelDownloadFileDelRequest request) {
        // A record is removed only when its state is 300 or 200. A missing record or any other
        // state is a silent no-op, and the same empty response is returned either way.
        ModelDownloadFileBean modelDownloadFileBean = iModelDownloadFileService.getById(request.getId());
        // 仅在状态为 300 或 200 时删除
        if (modelDownloadFileBean != null && (Objects.equals(modelDownloadFileBean.getState(), 300) || Objects.equals(modelDownloadFileBean.getState(), 200))) {
            // 删除记录
            iModelDownloadFileService.removeById(request.getId());
        }
        return new ModelDownloadFileDelResponse();
    }

    /**
     * A blank icon URL skips the download completely. Otherwise the work is queued on
     * taskExecutor, and this method returns right away.
     */
    private void downloadIconImage(String iconUrl, String modelName) {
        if (StringUtils.isBlank(iconUrl)) {
            log.warn("图标URL为空，跳过下载");
            return;
        }
        // 异步开始下载 ModelImageDownloader下载工具类
        // 异步下载，最多尝试 2 次
        taskExecutor.execute(() -> {
            // The loop allows at most two attempts. If attempt 0 fails, the task sleeps 500 ms and
            // retryCount becomes 1. If attempt 1 fails, the max-retry error is logged, there is no
            // sleep, and retryCount becomes 2, which ends the loop.
            int maxRetryTimes = 1;
            int retryCount = 0;
            while (retryCount < 2) {
                try {
                    log.info("开始下载图标图片: {}, 重试次数: {}", iconUrl, retryCount);
                    // The download folder is worked out again on every attempt, on the executor
                    // thread, so the account lookup and folder creation run there as well.
                    String downloadDir = getDownloadDir();
                    // A model name that would resolve outside the download folder, or to the
                    // folder itself, ends the task without retrying. A null name skips this check
                    // and is passed to the downloader as is.
                    if (modelName != null && !isInsideDir(downloadDir, modelName)) {
                        log.warn("模型名称不是下载目录内的有效文件名，跳过下载: {}", modelName);
                        break;
                    }
                    // A successful download breaks out of the loop. Only an exception leads to
                    // another attempt.
                    ModelImageDownloader.download(iconUrl, downloadDir, modelName);
                    break;
                } catch (Exception e) {
                    log.error("图标图片下载异常: {}", iconUrl, e);
                    if (retryCount == maxRetryTimes) {
                        log.error("图标图片下载失败，达到最大重试次数: {}", iconUrl);
                    }
                    if (retryCount < maxRetryTimes) {
                        try {
                            Thread.sleep(500);
                        } catch (InterruptedException ie) {
                            // Restores the interrupt flag and gives up on any remaining attempt.
                            Thread.currentThread().interrupt();
                            break;
                        }
                    }
                    retryCount++;
                }
            }
        });
    }

    /**
     * Both paths are normalized before the check, and startsWith compares whole path elements.
     * With dir "/data/models", "a.png" is accepted, while "../x" (which becomes "/data/x"), "."
     * (which equals the base) and an absolute name such as "/etc/x" are rejected.
     */
    private boolean isInsideDir(String dir, String name) {
        Path base = Paths.get(dir).toAbsolutePath().normalize();
        Path target = base.resolve(name).normalize();
        return target.startsWith(base) && !target.equals(base);
    }

}
