/*
 * Drains file-state updates queued by upload workers and writes them to the database in per-task
 * batches. Producers append beans to the static QUEUE. Each run takes up to 1000 beans from the
 * head, groups them by task id and calls batchUpdateStateAndMultipartId once per task. After a
 * successful write it clears each bean's running marker through
 * UploadFileStateUtils.removeRunning.
 */
package com.fenvitor.infra.processor;

import com.fenvitor.infra.utils.UploadFileStateUtils;
import com.fenvitor.web.repository.entity.UploadFileBean;
import com.fenvitor.web.service.IUploadFileService;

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
 * @Description 批量提交文件状态
 */
@Component
public class UploadFileBatchSyncProcessor implements Runnable {

    private static final Logger log = LoggerFactory.getLogger(UploadFileBatchSyncProcessor.class);


    /**
     * Unbounded deque shared with producers; LinkedBlockingDeque lets workers add beans while a
     * run is draining it.
     */
    public static final LinkedBlockingDeque<UploadFileBean> QUEUE = new LinkedBlockingDeque<>();

    @Resource
    private IUploadFileService iUploadFileService;

    @Override
    public void run() {
        try {
            Map<String, List<UploadFileBean>> list = new HashMap<>();
            // At most 1000 beans per run; with 2500 queued, three runs write 1000, 1000 and 500.
            for (int i = 0; i < 1000; i++) {
                UploadFileBean uploadFileBean = QUEUE.pollFirst();
                if (uploadFileBean == null) {
                    break;
                }

                String taskId = uploadFileBean.getTaskId();
                if (list.containsKey(taskId)) {
                    list.get(taskId).add(uploadFileBean);
                } else {
                    List<UploadFileBean> uploadFileBeans = new ArrayList<>();
                    uploadFileBeans.add(uploadFileBean);
                    list.put(taskId, uploadFileBeans);
                }
            }

            for (Map.Entry<String, List<UploadFileBean>> entry : list.entrySet()) {
                String taskId = entry.getKey();
                List<UploadFileBean> beans = entry.getValue();
                // There is one batch write per task, not one per file. A failed write puts the
                // task's beans back for the next run, and the other tasks go on.
                try {
                    iUploadFileService.batchUpdateStateAndMultipartId(beans);
                } catch (Exception e) {
                    log.error("Upload File Batch Sync error, task [{}] requeued", taskId, e);
                    // addAll appends at the tail, so the requeued beans come after anything added
                    // since this run began.
                    QUEUE.addAll(beans);
                    continue;
                }
                log.info("updateBatchById {}", beans);
                for (UploadFileBean bean : beans) {
                    // The running marker is cleared only after the write succeeds, so the file
                    // still counts as running between the end of its upload and this write.
                    UploadFileStateUtils.removeRunning(bean);
                }
            }
        } catch (Exception e) {
            log.error("Upload File Batch Sync error", e);
        }
    }

}
