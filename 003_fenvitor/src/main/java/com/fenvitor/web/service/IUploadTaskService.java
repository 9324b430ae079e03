/*
 * Declares the upload task lifecycle beyond IService: creation from a request, dispatch start and
 * end with an error message, progress, finish, archive by bean or task id, cancel and cleanup.
 * listWithSort, firstWaitUploadWithSort and top add a task ordering that the cloud model upload
 * task service does not declare.
 */
package com.fenvitor.web.service;

import com.baomidou.mybatisplus.extension.service.IService;
import com.fenvitor.web.controller.model.CreateUploadTaskRequest;
import com.fenvitor.web.repository.entity.UploadTaskBean;

import java.util.List;

public interface IUploadTaskService extends IService<UploadTaskBean> {

    UploadTaskBean create(CreateUploadTaskRequest request);

    List<UploadTaskBean> listWithSort();

    UploadTaskBean firstWaitUploadWithSort();

    void top(String taskId);

    void archive(String taskId);

    void createSuccess(UploadTaskBean taskBean);

    void cancel(String taskId);

    void startDispatch(String taskId);

    void endDispatch(String taskId, String errorMessage);

    List<UploadTaskBean> listForResume();

    void updateProgress(UploadTaskBean taskBean);

    void finish(UploadTaskBean taskBean);

    void archive(UploadTaskBean taskBean);

    void cleanExpiredData(Long expiredTime);
}
