/*
 * Declares the operations on result-file downloads: fetching a result file or reading one from a
 * path, listing downloads, recording download data, reading progress, and deleting, pausing,
 * resuming or retrying a download task. Each request-model method takes one request and returns
 * either a response model or nothing. progress returns a list for a single request, and
 * downloadFiles takes no input at all. saveDownloadFileData instead takes ten positional values:
 * five String, three Integer and two Long. Because several share a type, swapped arguments of the
 * same type still compile.
 */
package com.fenvitor.web.manager;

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

import java.util.List;

/**
 * 云模型-文件下载管理
 */
public interface ICloudModelDownloadManager {

    // 下载结果文件
    CloudModelDownloadResultFileResponse downloadResultFile(
            final CloudModelDownloadResultFileRequest request);

    // 从文件路径中读取文件
    CloudModelResultFilePathResponse resultFilePath(final CloudModelResultFilePathRequest request);

    // 下载文件列表
    List<CloudModelDownloadFileResponse> downloadFiles();

    // 更新下载文件数据
    void saveDownloadFileData(final Integer farmId,
                              final String jobName,
                              final String maxTarget,
                              final String orderId,
                              final String resultDir,
                              final String submitDate,
                              final Long jobId,
                              final Long executeJobId,
                              final Integer type,
                              final Integer resultFileType);

    //获取下载进度
    List<CloudModelDownloadFileProgressResponse> progress(final CloudModelDownloadFileProgressRequest request);

    //删除下载任务文件内容
    CloudModelDownloadFileDelResponse del(final CloudModelDownloadFileDelRequest request);

    //暂停下载任务
    void pause(final CloudModelPauseDownloadTaskRequest request);

    //继续下载任务
    void resume(final CloudModelResumeDownloadTaskRequest request);

    //重新下载
    void retry(final CloudModelRetryDownloadTaskRequest request);

    /**
     * Takes no arguments and returns nothing, so whatever it restores cannot be chosen by the
     * caller.
     */
    void resumeWorkspace();
}
