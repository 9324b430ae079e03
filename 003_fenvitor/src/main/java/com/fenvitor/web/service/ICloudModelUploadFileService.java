package com.fenvitor.web.service;

import com.baomidou.mybatisplus.extension.service.IService;
import com.fenvitor.web.controller.model.CloudModelUploadFileListResponse;
import com.fenvitor.web.controller.model.CloudModelUploadFileProgressResponse;
import com.fenvitor.web.repository.entity.CloudModelUploadFileBean;
import com.fenvitor.web.repository.entity.FileStateClassify;

import java.util.List;

/**
 * Extends IService, so generic save, query and update of CloudModelUploadFileBean come with it.
 * The methods here select or change rows by task id, by order id, or by file id.
 */
public interface ICloudModelUploadFileService extends IService<CloudModelUploadFileBean> {

    List<CloudModelUploadFileBean> listForUpload(String taskId);

    void updateHash(final CloudModelUploadFileBean fileBean);

    void updateStateAndRemark(final CloudModelUploadFileBean fileBean);

    void instantTransmissionSuccess(final String taskId, List<Integer> ids);

    void batchUpdateState(final String taskId, List<Integer> ids, Integer state);

    List<CloudModelUploadFileBean> listForSync(String taskId);

    List<FileStateClassify> listForStateClassify(String taskId);

    void batchUpdateStateAndMultipartId(final List<CloudModelUploadFileBean> uploadFileList);

    void archive(String taskId);

    boolean resumeWorkspace(String taskId);

    CloudModelUploadFileListResponse uploadList();

    void batchSave(List<CloudModelUploadFileBean> files);

    void updateOrderId(String taskId, String orderId);

    CloudModelUploadFileProgressResponse progress(List<String> orderIds);

    /**
     * Expiry takes a Long here, while the task services take a String.
     */
    void cleanExpiredData(Long expiredTime);

}
