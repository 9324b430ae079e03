/*
 * Declares the download operations: separate request/response pairs for result files, their URL,
 * log files, source files, intermediate images, previews, thumbnails and reading a file from a
 * path, plus listing, deleting, pausing, resuming and retrying download tasks.
 * saveDownloadFileData takes eleven positional values: three Long, five String and three Integer.
 * As a result, same-typed arguments in the wrong order still compile. Compared with
 * ICloudModelDownloadManager's version, it adds a leading subJobId and takes camera where that one
 * takes maxTarget. unZip and resumeWorkspace sit apart from the request-model methods: the first
 * takes a stored DownloadFileBean, the second takes nothing.
 */
package com.fenvitor.web.manager;

import com.fenvitor.web.controller.model.DownloadFileDelRequest;
import com.fenvitor.web.controller.model.DownloadFileDelResponse;
import com.fenvitor.web.controller.model.DownloadFileResponse;
import com.fenvitor.web.controller.model.DownloadLogFileRequest;
import com.fenvitor.web.controller.model.DownloadLogFileResponse;
import com.fenvitor.web.controller.model.DownloadResultFileRequest;
import com.fenvitor.web.controller.model.DownloadResultFileResponse;
import com.fenvitor.web.controller.model.DownloadSourceFileRequest;
import com.fenvitor.web.controller.model.DownloadSourceFileResponse;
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
import com.fenvitor.web.repository.entity.DownloadFileBean;

import java.util.List;

/**
 * 下载管理
 */
public interface IDownloadManager {

    // 下载结果文件
    DownloadResultFileResponse downloadResultFile(final DownloadResultFileRequest request);

    //结果文件下载按钮获取文件url
    GetResultFileUrlResponse getResultFileUrl(final GetResultFileUrlRequest request);

    // 下载日志文件
    DownloadLogFileResponse downloadLogFile(final DownloadLogFileRequest request);

    // 下载原始文件
    DownloadSourceFileResponse downloadSourceFile(final DownloadSourceFileRequest request);

    // 下载中间图
    IntermediateImageResponse intermediateImage(final IntermediateImageRequest request);

    // 下载预览文件
    PreviewResponse preview(final PreviewRequest request);

    // 从文件路径中读取文件
    ResultFilePathResponse resultFilePath(final ResultFilePathRequest request);

    // 下载文件列表
    List<DownloadFileResponse> downloadFiles();

    // 更新下载文件数据
    void saveDownloadFileData(final Long subJobId,
                              final Integer farmId,
                              final String jobName,
                              final String camera,
                              final String orderId,
                              final String resultDir,
                              final String submitDate,
                              final Long jobId,
                              final Long executeJobId,
                              final Integer type,
                              final Integer resultFileType);

    // 下载缩略图
    ThumbnailResponse thumbnail(final ThumbnailRequest request);

    /**
     * Takes a stored DownloadFileBean rather than a request model and returns nothing, so it
     * reports no result to the caller.
     */
    void unZip(final DownloadFileBean downloading);

    //删除下载任务文件内容
    DownloadFileDelResponse del(final DownloadFileDelRequest request);

    //暂停下载任务
    void pause(final PauseDownloadTaskRequest request);

    //继续下载任务
    void resume(final ResumeDownloadTaskRequest request);

    /**
     * Returns nothing, unlike del, which returns a DownloadFileDelResponse.
     */
    void retry(final RetryDownloadTaskRequest request);

    /**
     * Takes no arguments and returns nothing, so the caller names no task or file for it.
     */
    void resumeWorkspace();
}
