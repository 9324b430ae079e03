/*
 * Declares download file operations beyond IService: saving and deleting a task's files in
 * batches, state updates alone or with a root or remark, claiming one file to download, a
 * per-state summary, pause, resume and retry over file ids, lookup and logical delete of one file,
 * archiving, and cleanup of old rows.
 */
package com.fenvitor.web.service;

import com.baomidou.mybatisplus.extension.service.IService;
import com.fenvitor.web.repository.entity.DownloadFileBean;
import com.fenvitor.web.repository.entity.FileStateClassify;

import java.util.List;

/**
 * Download file rows keyed by task id. listForDownload takes the last id seen and a row limit,
 * and batchUpdateDownloaded marks files of one task by id.
 */
public interface IDownloadFileService extends IService<DownloadFileBean> {

    void deleteByTaskId(String taskId);

    void batchSave(List<DownloadFileBean> files);

    void updateState(DownloadFileBean downloadFileBean);

    void updateStateAndRoot(DownloadFileBean downloadFileBean);

    void updateStateAndRemark(DownloadFileBean downloadFileBean);

    DownloadFileBean firstOneForDownload();

    List<DownloadFileBean> listForDownload(String taskId, Long minID, int limit);

    List<FileStateClassify> listForStateClassify(String taskId);

    boolean  resumeWorkspace(String taskId);

    List<DownloadFileBean>  downloadFiles();

    /**
     * pause returns nothing while resume and retry return a boolean, matching the cloud model
     * download file service.
     */
    void pause(List<Long> ids);

    boolean resume(List<Long> ids);

    boolean retry(List<Long> ids);

    void logicalDelete(Long fileId);

    DownloadFileBean findById(Long fileId);

    List<DownloadFileBean> findNotDownloadedByTaskId(String taskId);

    void batchUpdateDownloaded(String taskId, List<Long> ids);

    void archive(String taskId);

    String getDownloadRoot(String taskId);

    void cleanExpiredData(Long expire);
}
