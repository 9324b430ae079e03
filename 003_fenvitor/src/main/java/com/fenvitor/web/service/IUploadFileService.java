/*
 * Declares upload file operations beyond IService, most scoped by a task id and some narrowed
 * further by integer file ids: batch saving, listing for upload or sync, recording hash, state,
 * remark or multipart id, a per-state summary, archiving, workspace resume, linking an order id,
 * the upload list response, and cleanup of old rows.
 */
package com.fenvitor.web.service;

import com.baomidou.mybatisplus.extension.service.IService;
import com.fenvitor.web.controller.model.UploadFileListResponse;
import com.fenvitor.web.repository.entity.FileStateClassify;
import com.fenvitor.web.repository.entity.UploadFileBean;

import java.util.List;

public interface IUploadFileService extends IService<UploadFileBean> {

    void batchSave(List<UploadFileBean> files);

    List<UploadFileBean> listForUpload(String taskId);

    UploadFileListResponse uploadList();

    void instantTransmissionSuccess(final String taskId, List<Integer> ids);

    void archive(String taskId);

    void updateHash(final UploadFileBean fileBean);

    void updateStateAndRemark(final UploadFileBean fileBean);

    void batchUpdateStateAndMultipartId(final List<UploadFileBean> uploadFileList);

    void batchUpdateState(final String taskId, List<Integer> ids, Integer state);

    List<UploadFileBean> listForSync(String taskId);

    List<FileStateClassify> listForStateClassify(String taskId);

    boolean resumeWorkspace(String taskId);

    void updateOrderId(String taskId, String orderId);

    void cleanExpiredData(Long expiredTime);
}
