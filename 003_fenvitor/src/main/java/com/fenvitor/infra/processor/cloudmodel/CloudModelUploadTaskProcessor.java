/*
 * Base for a Runnable that runs one cloud-model upload task. It holds the task bean, that task's
 * file beans, the task and file services, and a run flag. Subclasses supply run. The flag starts
 * true. getRunnable returns the same AtomicBoolean object, so setting it false is seen by every
 * holder of that reference, while setRunnable swaps in a different object.
 */
package com.fenvitor.infra.processor.cloudmodel;

import com.fenvitor.web.repository.entity.CloudModelUploadFileBean;
import com.fenvitor.web.repository.entity.CloudModelUploadTaskBean;
import com.fenvitor.web.service.ICloudModelUploadFileService;
import com.fenvitor.web.service.ICloudModelUploadTaskService;

import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * 云模拟上传任务执行器
 */
public abstract class CloudModelUploadTaskProcessor implements Runnable {
    /**
     * 任务相关信息
     */
    protected CloudModelUploadTaskBean cloudModelUploadTaskBean;
    protected List<CloudModelUploadFileBean> cloudModelUploadFileBeans;

    protected ICloudModelUploadTaskService iCloudModelUploadTaskService;
    protected ICloudModelUploadFileService iCloudModelUploadFileService;
    /**
     * 是否运行
     */
    protected AtomicBoolean runnable = new AtomicBoolean(true);

    /**
     * Stores the file list reference as given.
     */
    public CloudModelUploadTaskProcessor(final CloudModelUploadTaskBean uploadTaskBean,
                                         List<CloudModelUploadFileBean> uploadFileBeans,
                                         ICloudModelUploadTaskService iUploadTaskService,
                                         ICloudModelUploadFileService iUploadFileService) {
        this.cloudModelUploadTaskBean = uploadTaskBean;
        this.cloudModelUploadFileBeans = uploadFileBeans;
        this.iCloudModelUploadTaskService = iUploadTaskService;
        this.iCloudModelUploadFileService = iUploadFileService;
    }

    public CloudModelUploadTaskBean getCloudModelUploadTaskBean() {
        return cloudModelUploadTaskBean;
    }

    public AtomicBoolean getRunnable() {
        return runnable;
    }

    public void setRunnable(final AtomicBoolean runnable) {
        this.runnable = runnable;
    }
}
