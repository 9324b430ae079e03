/*
 * Declares upload operations at two levels: methods that take request models (create, list,
 * cancel, progress, del, retry) and lower-level methods that work on CloudModelUploadTaskBean and
 * CloudModelUploadFileBean entities or a bare task id. The second group covers starting and ending
 * dispatch, checking a task, instant transmission of files, listing tasks for resume, updating
 * progress, finishing and archiving. Nothing in the interface itself enforces an order between
 * these calls.
 */
package com.fenvitor.web.manager;

import com.fenvitor.web.controller.model.CloudModelCancelUploadTaskRequest;
import com.fenvitor.web.controller.model.CloudModelCancelUploadTaskResponse;
import com.fenvitor.web.controller.model.CloudModelUploadFileDelRequest;
import com.fenvitor.web.controller.model.CloudModelUploadFileDelResponse;
import com.fenvitor.web.controller.model.CloudModelUploadFileListRequest;
import com.fenvitor.web.controller.model.CloudModelUploadFileListResponse;
import com.fenvitor.web.controller.model.CloudModelUploadFileProgressRequest;
import com.fenvitor.web.controller.model.CloudModelUploadFileProgressResponse;
import com.fenvitor.web.controller.model.CloudModelUploadFileRetryRequest;
import com.fenvitor.web.controller.model.CreateCloudModelUploadTaskRequest;
import com.fenvitor.web.controller.model.CreateCloudModelUploadTaskResponse;
import com.fenvitor.web.repository.entity.CloudModelUploadFileBean;
import com.fenvitor.web.repository.entity.CloudModelUploadTaskBean;
import com.fenvitor.web.service.ICloudModelUploadFileService;

import java.util.List;

/**
 * 上传管理
 */
public interface ICloudModelUploadManager {

    /**
     * Hands out the file service itself, so callers can reach it directly and not only through the
     * manager's methods.
     */
    ICloudModelUploadFileService iUploadFileService();

    // 创建上传任务
    CreateCloudModelUploadTaskResponse create(final CreateCloudModelUploadTaskRequest request);

    // 获取上传文件列表
    CloudModelUploadFileListResponse list(final CloudModelUploadFileListRequest request);

    // 归档文件
    void archive(final String taskId);

    // 取消指定的上传任务
    CloudModelCancelUploadTaskResponse cancel(final CloudModelCancelUploadTaskRequest request);

    // 获取文件实时进度
    CloudModelUploadFileProgressResponse progress(final CloudModelUploadFileProgressRequest request);

    // 批量删除（上传、待上传、上传失败）的文件
    CloudModelUploadFileDelResponse del(final CloudModelUploadFileDelRequest request);

    // 同步上传任务进度数据
    void syncUploadProgress(final CloudModelUploadTaskBean task);

    //单个上传文件重试
    void retry(final CloudModelUploadFileRetryRequest request);

    void startDispatch(String taskId);

    boolean taskOverview(CloudModelUploadTaskBean task);

    /**
     * errorMessage is a plain String, so this signature does not restrict which values are
     * accepted.
     */
    void endDispatch(String taskId, String errorMessage);

    /**
     * Returns Integer values rather than file beans; the signature does not tie them to positions
     * in the files list.
     */
    List<Integer> instantTransmission(CloudModelUploadTaskBean task, List<CloudModelUploadFileBean> files);

    List<CloudModelUploadTaskBean> listForResume();

    void updateProgress(CloudModelUploadTaskBean task);

    void finish(CloudModelUploadTaskBean task);

    /**
     * Overloads archive(String); a literal null argument is ambiguous between the two overloads
     * and does not compile.
     */
    void archive(CloudModelUploadTaskBean task);

    void resumeWorkspace();
}
