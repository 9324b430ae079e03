/*
 * Prepares one cloud-model upload task for transfer on a worker thread. It marks dispatch as
 * started, checks the task's farm, loads the task's pending files and splits them into batches. It
 * then hashes every file and passes each file that hashed successfully to the upload pools through
 * CloudModelProcessorHolder.upload. The AtomicBoolean passed in is the task's shared stop flag
 * from CloudModelProcessorHolder. It is read only before each batch, so a stop takes effect
 * between batches and never inside one. A file whose hashing fails keeps its failure state and
 * remark and is not queued for upload.
 */
package com.fenvitor.infra.processor.cloudmodel;

import com.fenvitor.infra.constant.Constants;
import com.fenvitor.infra.utils.ClientHolder;
import com.fenvitor.infra.utils.CommonUtils;
import com.fenvitor.infra.utils.DefaultExceptionUtils;
import com.fenvitor.infra.utils.MD5Utils;
import com.fenvitor.web.manager.ICloudModelUploadManager;
import com.fenvitor.web.repository.entity.CloudModelUploadFileBean;
import com.fenvitor.web.repository.entity.CloudModelUploadTaskBean;
import com.fenvitor.web.service.ICloudModelUploadFileService;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Collectors;

import org.apache.commons.collections4.CollectionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CloudModelDispatchProcessor implements Runnable {
    private static final Logger log = LoggerFactory.getLogger(CloudModelDispatchProcessor.class);

    private final CloudModelUploadTaskBean cloudModelUploadTaskBean;
    private final ICloudModelUploadManager iCloudModelUploadManager;
    private final ICloudModelUploadFileService iCloudModelUploadFileService;
    /**
     * Per-task flag that is true while the task may run. CloudModelProcessorHolder.stop sets it
     * false, and the holder gives this same instance to every upload processor of the task.
     */
    private final AtomicBoolean runnable;

    public CloudModelDispatchProcessor(CloudModelUploadTaskBean uploadTaskBean, ICloudModelUploadManager iUploadManager, AtomicBoolean runnable) {
        this.cloudModelUploadTaskBean = uploadTaskBean;
        this.iCloudModelUploadManager = iUploadManager;
        this.iCloudModelUploadFileService = iUploadManager.iUploadFileService();
        this.runnable = runnable;
    }

    /**
     * 是否已中断
     */
    private boolean isInterrupt() {
        return !runnable.get();
    }

    @Override
    public void run() {
        String taskId = cloudModelUploadTaskBean.getId();
        try {
            log.info("cloud model task [{}] start dispatcher", taskId);
            // Normal completion passes a null message to endDispatch, and the farm-unavailable
            // return and the catch pass an error message. The interrupt return skips it.
            iCloudModelUploadManager.startDispatch(taskId);

            // 如果农场不可用无需执行
            if (!CommonUtils.isFarmAvailable(cloudModelUploadTaskBean.getFarm())) {
                log.info("cloud model task [{}] farm [{}] not available", taskId, cloudModelUploadTaskBean.getFarm());
                iCloudModelUploadManager.endDispatch(taskId, "农场已下架");
                return;
            }

            // 创建客户端
            ClientHolder.create(cloudModelUploadTaskBean.getFarm());

            // 获取待上传列表
            List<CloudModelUploadFileBean> list = iCloudModelUploadFileService.listForUpload(taskId);
            // 分组
            List<List<CloudModelUploadFileBean>> group = group(list);
            // The flag is checked only before each group, so a group already started is fully
            // hashed and queued. Returning here does not call endDispatch.
            for (List<CloudModelUploadFileBean> beans : group) {
                if (isInterrupt()) {
                    log.warn("cloud model task [{}] dispatcher interrupt", taskId);
                    return;
                }
                process(beans);
            }
            log.info("cloud model task [{}] end dispatcher", taskId);
            iCloudModelUploadManager.endDispatch(taskId, null);
        } catch (Exception e) {
            log.error("cloud model task [{}] dispatcher error", taskId, e);
            String message = DefaultExceptionUtils.message(e);
            // 修改状态，提示失败
            iCloudModelUploadManager.endDispatch(taskId, message);
        }
    }

    /**
     * Builds the upload batches. Each file larger than 50 MB (52,428,800 bytes) gets a batch of
     * its own, and the other files keep their order and are cut into batches of at most 50. A file
     * of exactly 50 MB counts as small. Example: 2 files over 50 MB and 120 smaller ones give
     * [big1], [big2], then batches of 50, 50 and 20. Big files therefore always come first.
     */
    public List<List<CloudModelUploadFileBean>> group(List<CloudModelUploadFileBean> list) {
        // 50MB
        long size = 50 * 1024 * 1024;
        // 每组最大50个
        int batch = 50;
        List<List<CloudModelUploadFileBean>> result = new ArrayList<>();
        List<CloudModelUploadFileBean> smallList = new ArrayList<>();
        for (CloudModelUploadFileBean bean : list) {
            if (bean.getSize() > size) {
                result.add(Arrays.asList(bean));
            } else {
                smallList.add(bean);
            }
        }
        int total = smallList.size();
        for (int i = 0; i < total; i += batch) {
            int toIndex = Math.min(i + batch, total);
            // subList returns views backed by smallList, which is not changed after this loop, so
            // the views stay valid.
            result.add(smallList.subList(i, toIndex));
        }
        return result;
    }

    /**
     * Hashes every file of one batch and then persists the results. Successes get their hash
     * stored, and failures get their state and remark stored. The remaining files are moved to
     * JOIN_QUEUE in one batch update and then submitted to the upload pools one by one.
     */
    void process(List<CloudModelUploadFileBean> list) {
        String taskId = cloudModelUploadTaskBean.getId();
        // An empty batch is only logged. The loops do nothing, and uploadIds stays empty, so no
        // update or submit follows.
        if (CollectionUtils.isEmpty(list)) {
            log.warn("task [{}] dispatcher error, upload list is empty", taskId);
        } else {
            log.info("task [{}] dispatcher, upload list size {}", taskId, list.size());
        }
        List<Integer> failureList = new ArrayList<>();
        for (CloudModelUploadFileBean uploadFileBean : list) {
            // 计算Hash
            calcHash(uploadFileBean);
            // calcHash always leaves the state at either QUEUE or FAILURE_CALC_HASH, so any state
            // other than QUEUE is a failure here.
            if (Objects.equals(uploadFileBean.getState(), Constants.UploadFileState.QUEUE)) {
                iCloudModelUploadFileService.updateHash(uploadFileBean);
            } else {
                iCloudModelUploadFileService.updateStateAndRemark(uploadFileBean);
                failureList.add(uploadFileBean.getId());
            }
        }
        if (CollectionUtils.isNotEmpty(failureList)) {
            // 过滤处理
            list = list.stream().filter(bean -> !failureList.contains(bean.getId())).collect(Collectors.toList());
        }
        // 修改上传状态
        List<Integer> uploadIds = list.stream().map(CloudModelUploadFileBean::getId).collect(Collectors.toList());
        if (CollectionUtils.isNotEmpty(uploadIds)) {
            // The stored state becomes JOIN_QUEUE before the in-memory state is set and before
            // each file is submitted.
            iCloudModelUploadFileService.batchUpdateState(taskId, uploadIds, Constants.UploadFileState.JOIN_QUEUE);
            for (CloudModelUploadFileBean uploadFileBean : list) {
                uploadFileBean.setState(Constants.UploadFileState.JOIN_QUEUE);
                // 添加到上传处理队列中
                CloudModelProcessorHolder.upload(cloudModelUploadTaskBean, uploadFileBean, iCloudModelUploadManager);
            }
        }
    }

    /**
     * 计算Hash值
     */
    public void calcHash(CloudModelUploadFileBean uploadFileBean) {
        calcDigitalHash(uploadFileBean);
    }

    /**
     * 计算数字摘要Hash值
     */
    void calcDigitalHash(CloudModelUploadFileBean uploadFileBean) {
        try {
            log.info("task [{}] start calc hash for file {}", cloudModelUploadTaskBean.getId(), uploadFileBean);
            // 本地文件的绝对路径
            Path target = Paths.get(uploadFileBean.getPath());
            // the file may have changed since the scan: keep the size and time that are hashed,
            // which updateHash stores and the upload checks
            BasicFileAttributes attrs = Files.readAttributes(target, BasicFileAttributes.class);
            uploadFileBean.setSize(attrs.size());
            uploadFileBean.setModifyTime(attrs.lastModifiedTime().toMillis());
            String hash = MD5Utils.calc(target);
            uploadFileBean.setHashType("2");
            uploadFileBean.setHash(hash);
            uploadFileBean.setState(Constants.UploadFileState.QUEUE);
            log.info("task [{}] end calc hash for file {}", cloudModelUploadTaskBean.getId(), uploadFileBean);
        } catch (Exception e) {
            uploadFileBean.setState(Constants.UploadFileState.FAILURE_CALC_HASH);
            uploadFileBean.setRemark(e.getMessage());
            log.error("task [{}] calc hash for file {} error", cloudModelUploadTaskBean.getId(), uploadFileBean, e);
        }
    }
}
