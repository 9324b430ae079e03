/*
 * Writes the file-state updates queued by upload processors to storage in batches per task. Each
 * run polls up to 1000 beans from the shared static deque and groups them by task id. It then
 * calls batchUpdateStateAndMultipartId once per task. After a successful write, each bean is
 * removed from the running set in UploadFileStateUtils, so the state sync no longer counts the
 * task as running because of that file. A failed write puts that task's beans back on the deque
 * for a later run, while the other tasks still go through.
 */
package com.fenvitor.infra.processor.cloudmodel;

import com.fenvitor.infra.utils.UploadFileStateUtils;
import com.fenvitor.web.repository.entity.CloudModelUploadFileBean;
import com.fenvitor.web.service.ICloudModelUploadFileService;

import jakarta.annotation.Resource;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.LinkedBlockingDeque;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * 云模拟上传文件状态 批量同步
 */
@Component
public class CloudModelUploadFileBatchSyncProcessor implements Runnable {

    private static final Logger log = LoggerFactory.getLogger(CloudModelUploadFileBatchSyncProcessor.class);

    /**
     * Producers append at the tail with addLast and this class polls from the head. The deque has
     * no capacity bound.
     */
    public static final LinkedBlockingDeque<CloudModelUploadFileBean> QUEUE = new LinkedBlockingDeque<>();

    @Resource
    private ICloudModelUploadFileService iCloudModelUploadFileService;

    @Override
    public void run() {
        try {
            Map<String, List<CloudModelUploadFileBean>> list = new HashMap<>();
            // The 1000-bean cap bounds each batch; any remaining beans wait for the next run.
            for (int i = 0; i < 1000; i++) {
                CloudModelUploadFileBean uploadFileBean = QUEUE.pollFirst();
                if (uploadFileBean == null) {
                    break;
                }
                String taskId = uploadFileBean.getTaskId();
                if (list.containsKey(taskId)) {
                    list.get(taskId).add(uploadFileBean);
                } else {
                    List<CloudModelUploadFileBean> uploadFileBeans = new ArrayList<>();
                    uploadFileBeans.add(uploadFileBean);
                    list.put(taskId, uploadFileBeans);
                }
            }
            for (Map.Entry<String, List<CloudModelUploadFileBean>> entry : list.entrySet()) {
                String taskId = entry.getKey();
                List<CloudModelUploadFileBean> beans = entry.getValue();
                // A failed update puts the task's beans back for the next run, and the other tasks
                // go on.
                try {
                    iCloudModelUploadFileService.batchUpdateStateAndMultipartId(beans);
                } catch (Exception e) {
                    log.error("Cloud Model Upload File Batch Sync error, task [{}] requeued", taskId, e);
                    // Requeued beans go to the tail, behind entries added since this run started.
                    // Their running marks stay in place until a write succeeds.
                    QUEUE.addAll(beans);
                    continue;
                }
                log.info("Cloud Model updateBatchById {}", beans);
                for(CloudModelUploadFileBean bean : beans){
                    UploadFileStateUtils.removeRunning(bean);
                }
            }
        } catch (Exception e) {
            log.error("Cloud Model Upload File Batch Sync error", e);
        }
    }
}
