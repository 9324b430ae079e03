/*
 * Abstract base for a task-level upload runnable: it holds the task, its file list, both services
 * and a stop flag, and subclasses supply run.
 */
package com.fenvitor.infra.processor;

import com.fenvitor.web.repository.entity.UploadFileBean;
import com.fenvitor.web.repository.entity.UploadTaskBean;
import com.fenvitor.web.service.IUploadFileService;
import com.fenvitor.web.service.IUploadTaskService;

import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

public abstract class UploadTaskProcessor implements Runnable {

    protected UploadTaskBean uploadTaskBean;
    protected List<UploadFileBean> uploadFileBeans;
    protected IUploadTaskService iUploadTaskService;
    protected IUploadFileService iUploadFileService;
    /**
     * Starts true, so a new processor counts as runnable until the flag is cleared. setRunnable
     * replaces the object itself, so code still holding the old flag does not see changes made
     * through the new one.
     */
    protected AtomicBoolean runnable = new AtomicBoolean(true);

    public UploadTaskProcessor(UploadTaskBean uploadTaskBean, List<UploadFileBean> uploadFileBeans,
                               IUploadTaskService iUploadTaskService, IUploadFileService iUploadFileService) {
        this.uploadTaskBean = uploadTaskBean;
        this.uploadFileBeans = uploadFileBeans;
        this.iUploadTaskService = iUploadTaskService;
        this.iUploadFileService = iUploadFileService;
    }

    public UploadTaskBean getUploadTaskBean() {
        return uploadTaskBean;
    }

    public AtomicBoolean getRunnable() {
        return runnable;
    }

    public void setRunnable(AtomicBoolean runnable) {
        this.runnable = runnable;
    }
}
