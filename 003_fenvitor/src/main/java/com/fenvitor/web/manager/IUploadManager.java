/*
 * Declares the upload-task operations: creating tasks, reading logs and file lists, reordering and
 * changing task state, retrying and deleting files, and parsing vrscene files. It also declares
 * lower-level methods on UploadTaskBean and UploadFileBean entities for dispatch, progress,
 * finishing, archiving and resume. top, cancel, pause and resume all take EditUploadTaskRequest
 * and return EditUploadTaskResponse, so the action is chosen by which method is called, not by the
 * request. UploadFileListRequest, UploadLogResponse and UploadFileDelResponse, used here, declare
 * no fields.
 */
package com.fenvitor.web.manager;

import com.fenvitor.web.controller.model.CreateUploadTaskRequest;
import com.fenvitor.web.controller.model.CreateUploadTaskResponse;
import com.fenvitor.web.controller.model.EditUploadTaskRequest;
import com.fenvitor.web.controller.model.EditUploadTaskResponse;
import com.fenvitor.web.controller.model.ParseVrsceneRequest;
import com.fenvitor.web.controller.model.ParseVrsceneResponse;
import com.fenvitor.web.controller.model.UploadFileDelRequest;
import com.fenvitor.web.controller.model.UploadFileDelResponse;
import com.fenvitor.web.controller.model.UploadFileListRequest;
import com.fenvitor.web.controller.model.UploadFileListResponse;
import com.fenvitor.web.controller.model.UploadFileRetryRequest;
import com.fenvitor.web.controller.model.UploadLogRequest;
import com.fenvitor.web.controller.model.UploadLogResponse;
import com.fenvitor.web.controller.model.UploadTaskModel;
import com.fenvitor.web.repository.entity.UploadFileBean;
import com.fenvitor.web.repository.entity.UploadTaskBean;
import com.fenvitor.web.service.IUploadFileService;

import java.util.List;

/**
 * 上传管理
 */
public interface IUploadManager {

    IUploadFileService iUploadFileService();

    // 创建上传任务
    CreateUploadTaskResponse create(final CreateUploadTaskRequest request);

    /**
     * UploadLogResponse declares no fields, so the returned object carries no log content of its
     * own.
     */
    UploadLogResponse uploadLog(UploadLogRequest request);

    // 获取上传任务列表
    List<UploadTaskModel> listWithSort();

    // 置顶任务
    EditUploadTaskResponse top(final EditUploadTaskRequest request);

    // 取消任务
    EditUploadTaskResponse cancel(final EditUploadTaskRequest request);

    // 暂停任务
    EditUploadTaskResponse pause(final EditUploadTaskRequest request);

    // 继续任务
    EditUploadTaskResponse resume(final EditUploadTaskRequest request);

    // 获取上传文件列表
    UploadFileListResponse list(final UploadFileListRequest request);

    // 归档文件
    void archive(final String taskId);

    //单个上传文件重试
    void retry(final UploadFileRetryRequest request);

    void startDispatch(final String taskId);

    /**
     * errorMessage is a plain String, so this signature does not restrict which values are
     * accepted.
     */
    void endDispatch(final String taskId, final String errorMessage);

    boolean taskOverview(final UploadTaskBean task);

    List<Integer> instantTransmission(final UploadTaskBean task, final List<UploadFileBean> files);

    List<UploadTaskBean> listForResume();

    void updateProgress(final UploadTaskBean task);

    void finish(final UploadTaskBean task);

    /**
     * Overloads archive(String); a literal null argument is ambiguous between the two overloads
     * and does not compile.
     */
    void archive(final UploadTaskBean task);

    void resumeWorkspace();

    /**
     * Takes no arguments, so it names no task or list to refresh.
     */
    void sendRefreshListNotification();

    // 批量删除（上传、待上传、上传失败）的文件
    UploadFileDelResponse del(final UploadFileDelRequest request);

    // 解析vrscene文件
    ParseVrsceneResponse parseVrscene(final ParseVrsceneRequest request);
}
