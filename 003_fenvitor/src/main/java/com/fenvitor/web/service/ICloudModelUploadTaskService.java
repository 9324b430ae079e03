/*
 * Declares how cloud model upload task rows move through their life beyond the generic IService
 * calls: created from a request, dispatched and ended with an optional error message, advanced in
 * progress, finished, archived or cancelled, and deleted once older than a cut-off. archive takes
 * either the bean or just a task id.
 */
package com.fenvitor.web.service;

import com.baomidou.mybatisplus.extension.service.IService;
import com.fenvitor.web.controller.model.CreateCloudModelUploadTaskRequest;
import com.fenvitor.web.repository.entity.CloudModelUploadTaskBean;

import java.util.List;

public interface ICloudModelUploadTaskService extends IService<CloudModelUploadTaskBean> {

    void startDispatch(String taskId);

    void endDispatch(String taskId, String errorMessage);

    List<CloudModelUploadTaskBean> listForResume();

    void updateProgress(CloudModelUploadTaskBean taskBean);

    void finish(CloudModelUploadTaskBean taskBean);

    void archive(CloudModelUploadTaskBean taskBean);

    CloudModelUploadTaskBean create(CreateCloudModelUploadTaskRequest request);

    void archive(String taskId);

    void createSuccess(CloudModelUploadTaskBean taskBean);

    void cancel(String taskId);

    void cleanExpiredData(Long expiredTime);
}
