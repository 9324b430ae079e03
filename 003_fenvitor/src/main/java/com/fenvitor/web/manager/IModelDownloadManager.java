/*
 * Declares model-download operations that mix Model-prefixed request types with
 * CloudModel-prefixed ones. resultFilePath and progress use the same CloudModel types as
 * ICloudModelDownloadManager. downloadFiles takes a page request and returns one page response,
 * whereas the other download managers take no input and return a list. saveDownloadFileData has
 * exactly the same ten-parameter list as in ICloudModelDownloadManager, so the same care about
 * argument order applies.
 */
package com.fenvitor.web.manager;

import com.fenvitor.web.controller.model.CloudModelDownloadFileProgressRequest;
import com.fenvitor.web.controller.model.CloudModelDownloadFileProgressResponse;
import com.fenvitor.web.controller.model.CloudModelResultFilePathRequest;
import com.fenvitor.web.controller.model.CloudModelResultFilePathResponse;
import com.fenvitor.web.controller.model.ModelDownloadFileDelRequest;
import com.fenvitor.web.controller.model.ModelDownloadFileDelResponse;
import com.fenvitor.web.controller.model.ModelDownloadFilePageRequest;
import com.fenvitor.web.controller.model.ModelDownloadFilePageResponse;
import com.fenvitor.web.controller.model.ModelDownloadPathRequest;
import com.fenvitor.web.controller.model.ModelDownloadPathResponse;
import com.fenvitor.web.controller.model.ModelDownloadRequest;
import com.fenvitor.web.controller.model.ModelDownloadResponse;

import java.util.List;

/**
 * 下载管理
 */
public interface IModelDownloadManager {

    // 下载模型文件
    ModelDownloadResponse download(final ModelDownloadRequest request);

    //仿真下载默认路径
    ModelDownloadPathResponse downloadPath(final ModelDownloadPathRequest request);

    //下载结果路径
    CloudModelResultFilePathResponse resultFilePath(final CloudModelResultFilePathRequest request);

    //模型管理下载文件列表
    ModelDownloadFilePageResponse downloadFiles(final ModelDownloadFilePageRequest request);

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

    /**
     * Takes and returns Model-prefixed types, unlike the CloudModel types used by progress and
     * resultFilePath.
     */
    ModelDownloadFileDelResponse del(final ModelDownloadFileDelRequest request);
}
