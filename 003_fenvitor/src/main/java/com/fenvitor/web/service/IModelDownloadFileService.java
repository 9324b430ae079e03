/*
 * Declares model download file operations beyond IService: claiming the next file, state updates
 * with or without a remark, a page of files filtered by a request, workspace resume without a task
 * id, and removal of rows older than a time.
 */
package com.fenvitor.web.service;

import com.baomidou.mybatisplus.extension.plugins.pagination.Page;
import com.baomidou.mybatisplus.extension.service.IService;
import com.fenvitor.web.controller.model.ModelDownloadFilePageRequest;
import com.fenvitor.web.repository.entity.ModelDownloadFileBean;

public interface IModelDownloadFileService extends IService<ModelDownloadFileBean> {

    ModelDownloadFileBean firstOneForDownload();

    void updateStateAndRemark(final ModelDownloadFileBean downloadFileBean);

    void updateState(ModelDownloadFileBean downloadFileBean);

    Page<ModelDownloadFileBean> downloadFiles(ModelDownloadFilePageRequest request, Page<ModelDownloadFileBean> page);

    boolean resumeWorkspace();

    void cleanExpiredData(Long expiredTime);
}
