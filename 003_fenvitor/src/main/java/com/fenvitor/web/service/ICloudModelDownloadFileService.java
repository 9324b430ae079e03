/*
 * Declares the cloud model download file operations that sit on top of the generic IService ones,
 * as carried out by CloudModelDownloadFileServiceImpl: claiming the next queued file, setting
 * state with a remark or root, progress per order, pausing, resuming or retrying files by id, and
 * deleting rows created before a cut-off.
 */
package com.fenvitor.web.service;

import com.baomidou.mybatisplus.extension.service.IService;
import com.fenvitor.web.controller.model.CloudModelDownloadFileProgressResponse;
import com.fenvitor.web.repository.entity.CloudModelDownloadFileBean;

import java.util.List;

public interface ICloudModelDownloadFileService extends IService<CloudModelDownloadFileBean> {

    CloudModelDownloadFileBean firstOneForDownload();

    void updateStateAndRemark(CloudModelDownloadFileBean downloadFileBean);

    String getDownloadRoot(String orderId);

    List<CloudModelDownloadFileProgressResponse> progress(List<String> orderIds);

    CloudModelDownloadFileBean isDownloading(Long id);

    void updateStateAndRoot(CloudModelDownloadFileBean downloadFileBean);

    List<CloudModelDownloadFileBean> downloadFiles();

    void pause(List<Long> ids);

    boolean resume(List<Long> ids);

    boolean retry(List<Long> ids);

    void cleanExpiredData(Long expiredTime);
}
