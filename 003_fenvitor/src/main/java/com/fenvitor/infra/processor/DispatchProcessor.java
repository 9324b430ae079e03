/*
 * Runs the dispatch of one upload task on its own thread: it marks dispatch started, repeats
 * taskOverview until it succeeds, ends with a failure message if the task's farm is unavailable,
 * then calls ClientHolder.create for the farm and loads the task's files for upload. Files are
 * split into batches by group, and process handles each batch in turn: it hashes every file,
 * stores the hash or the failure, asks the manager which files can be transmitted instantly,
 * records those, and queues the rest through ProcessorHolder.upload. A shared AtomicBoolean is
 * checked between batches to stop early, and any exception ends the dispatch with its message.
 */
package com.fenvitor.infra.processor;

import com.fenvitor.infra.constant.Constants;
import com.fenvitor.infra.utils.ClientHolder;
import com.fenvitor.infra.utils.CommonUtils;
import com.fenvitor.infra.utils.DefaultExceptionUtils;
import com.fenvitor.infra.utils.MD5Utils;
import com.fenvitor.infra.utils.SimpleHashUtils;
import com.fenvitor.web.manager.IUploadManager;
import com.fenvitor.web.repository.entity.UploadFileBean;
import com.fenvitor.web.repository.entity.UploadTaskBean;
import com.fenvitor.web.service.IUploadFileService;

import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.attribute.BasicFileAttributes;
import java.nio.file.attribute.FileTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Collectors;

import org.apache.commons.collections4.CollectionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DispatchProcessor implements Runnable {
    private static final Logger log = LoggerFactory.getLogger(DispatchProcessor.class);

    private final UploadTaskBean uploadTaskBean;

    private final IUploadManager iUploadManager;

    private final IUploadFileService iUploadFileService;

    /**
     * Flag shared with whoever started this processor; once it reads false, run stops before its
     * next batch, while a batch already in process finishes.
     */
    private final AtomicBoolean runnable;

    public DispatchProcessor(UploadTaskBean uploadTaskBean, IUploadManager iUploadManager, AtomicBoolean runnable) {
        this.uploadTaskBean = uploadTaskBean;
        this.iUploadManager = iUploadManager;
        // The file service is taken from the manager once, here, and reused for every batch.
        this.iUploadFileService = iUploadManager.iUploadFileService();
        this.runnable = runnable;
    }

    private boolean isInterrupt() {
        return !runnable.get();
    }


    /**
     * When an object implementing interface {@code Runnable} is used
     * to create a thread, starting the thread causes the object's
     * {@code run} method to be called in that separately executing
     * thread.
     * <p>
     * The general contract of the method {@code run} is that it may
     * take any action whatsoever.
     *
     * @see Thread#run()
     */
    @Override
    public void run() {
        String taskId = uploadTaskBean.getId();
        try {
            log.info("task [{}] start dispatcher", taskId);
            // Dispatch is marked started before anything else, so every later exit except the
            // interrupt return reports back through endDispatch.
            iUploadManager.startDispatch(taskId);
            boolean overview = false;
            // Retries taskOverview until it returns true, with no delay or limit; an exception
            // thrown from it leaves the loop through the catch below.
            while (!overview){
                overview = iUploadManager.taskOverview(uploadTaskBean);
            }

            // An unavailable farm ends the dispatch as failed.
            if (!CommonUtils.isFarmAvailable(uploadTaskBean.getFarm())) {
                log.info("task [{}] farm [{}] not available", taskId, uploadTaskBean.getFarm());
                iUploadManager.endDispatch(taskId, "农场已下架");
                return;
            }
            // 初始化客户端
            ClientHolder.create(uploadTaskBean.getFarm());
            List<UploadFileBean> list = iUploadFileService.listForUpload(taskId);
            List<List<UploadFileBean>> group = group(list);
            for (List<UploadFileBean> beans : group) {
                // Checked once per batch, so a stop request takes effect only between batches;
                // this path returns without calling endDispatch.
                if (isInterrupt()) {
                    log.warn("task [{}] dispatcher interrupt", taskId);
                    return;
                }
                process(beans);
            }
            log.info("task [{}] end dispatcher", taskId);
            // A null message reports a successful end; the failure paths pass a message text
            // instead.
            iUploadManager.endDispatch(taskId, null);
        } catch (Exception e) {
            log.error("task [{}] dispatcher error", taskId, e);
            String message = DefaultExceptionUtils.message(e);
            iUploadManager.endDispatch(taskId, message);
        }
    }

    /**
     * Puts each file larger than 50 MiB (52,428,800 bytes) into its own one-element group first,
     * then splits the remaining files into groups of at most 50 in list order. For 2 large and 120
     * small files the result holds 2 single groups, then groups of 50, 50 and 20; an empty list
     * gives no groups.
     */
    public List<List<UploadFileBean>> group(List<UploadFileBean> list) {
        final long fileMaxSize = 50 * 1024 * 1024;
        final int batchCount = 50;
        List<List<UploadFileBean>> result = new ArrayList<>();
        List<UploadFileBean> smallList = new ArrayList<>();
        for (UploadFileBean bean : list) {
            // Strictly greater: a file of exactly 52,428,800 bytes counts as small.
            if (bean.getSize() > fileMaxSize) {
                result.add(Arrays.asList(bean));
            } else {
                smallList.add(bean);
            }
        }
        // 处理小文件分组
        int total = smallList.size();
        for (int i = 0; i < total; i += batchCount) {
            int toIndex = Math.min(i + batchCount, total);
            result.add(smallList.subList(i, toIndex));
        }
        return result;
    }

    /**
     * Hashes each file of a batch and persists either the hash or the failure, then drops failed
     * files, lets the manager pick files it can transmit instantly, records those as successful,
     * and moves the rest to JOIN_QUEUE before handing each one to ProcessorHolder.upload.
     */
    void process(List<UploadFileBean> list) {
        String taskId = uploadTaskBean.getId();

        // An empty batch is only logged; the steps below still run with it.
        if (CollectionUtils.isEmpty(list)) {
            log.warn("task [{}] dispatcher error, upload list is empty", taskId);
        } else {
            log.info("task [{}] dispatcher, upload list size {}", taskId, list.size());
        }

        List<Integer> failureList = new ArrayList<>();
        for (UploadFileBean uploadFileBean : list) {
            // calcHash leaves the state at QUEUE on success or at FAILURE_CALC_HASH on error, and
            // the branch below reads that state.
            calcHash(uploadFileBean);
            // 102: hash calculated
            if (Objects.equals(uploadFileBean.getState(), Constants.UploadFileState.QUEUE)) {
                // 只有成功的哈希值需要更新数据
                iUploadFileService.updateHash(uploadFileBean);
            } else {
                iUploadFileService.updateStateAndRemark(uploadFileBean);
                // Failed ids are gathered so those files can be left out of instant transmission
                // and upload.
                failureList.add(uploadFileBean.getId());
            }
        }

        if (CollectionUtils.isNotEmpty(failureList)) {
            list = list.stream().filter(bean -> !failureList.contains(bean.getId())).collect(Collectors.toList());
        }
        List<Integer> ids = null;
        // Calls instantTransmission again for as long as it returns null, with no delay or limit;
        // an empty list ends the loop and sends every remaining file on to upload.
        while (ids == null) {
            ids = iUploadManager.instantTransmission(uploadTaskBean, list);
        }
        if (CollectionUtils.isNotEmpty(ids)) {
            iUploadFileService.instantTransmissionSuccess(taskId, ids);
        }

        // ids is reassigned in the loop above, so the lambda needs this effectively final copy.
        List<Integer> instantTransmissionIds = ids;
        List<Integer> uploadIds = list.stream().filter(bean -> !instantTransmissionIds.contains(bean.getId()))
                .map(UploadFileBean::getId).collect(Collectors.toList());
        if (CollectionUtils.isNotEmpty(uploadIds)) {
            // 101: waiting for upload
            iUploadFileService.batchUpdateState(taskId, uploadIds, Constants.UploadFileState.JOIN_QUEUE);

            // The states were persisted in bulk just above; each remaining bean's in-memory state
            // is set to match before it is handed to the upload processor.
            for (UploadFileBean uploadFileBean : list) {
                if (ids.contains(uploadFileBean.getId())) {
                    continue;
                }
                uploadFileBean.setState(Constants.UploadFileState.JOIN_QUEUE);
                ProcessorHolder.upload(uploadTaskBean, uploadFileBean, iUploadManager);
            }
        }
    }

    public void calcHash(UploadFileBean uploadFileBean) {
        calcDigitalHash(uploadFileBean);
    }

    /**
     * Reads the file's size and last-modified time, then the hash from MD5Utils.calc, into the
     * bean, tags the hash type as "2" and sets state QUEUE; any exception, such as
     * NoSuchFileException for a missing path, sets FAILURE_CALC_HASH with the exception message as
     * remark instead.
     */
    void calcDigitalHash(UploadFileBean uploadFileBean) {
        try {
            log.info("task [{}] start calc hash for file {}", uploadTaskBean.getId(), uploadFileBean);
            Path target = Paths.get(uploadFileBean.getPath());
            // keep the size and time that are hashed, which updateHash stores and the upload checks
            BasicFileAttributes attrs = Files.readAttributes(target, BasicFileAttributes.class);
            uploadFileBean.setSize(attrs.size());
            uploadFileBean.setModifyTime(attrs.lastModifiedTime().toMillis());
            String hash = MD5Utils.calc(target);
            uploadFileBean.setHashType("2");
            uploadFileBean.setHash(hash);
            // QUEUE is set last, so it marks only files whose attributes and hash were all read.
            uploadFileBean.setState(Constants.UploadFileState.QUEUE);
            log.info("task [{}] end calc hash for file {}", uploadTaskBean.getId(), uploadFileBean);
        } catch (Exception ex) {
            // 302: hash failed
            uploadFileBean.setState(Constants.UploadFileState.FAILURE_CALC_HASH);
            uploadFileBean.setRemark(ex.getMessage());
            log.error("task [{}] calc hash for file {} error", uploadTaskBean.getId(), uploadFileBean, ex);
        }
    }

    @SuppressWarnings("unused")
    void calcSimpleHash(UploadFileBean uploadFileBean) {
        try {
            log.info("start calc Simple hash for file {}", uploadFileBean.getPath());
            Path target = Paths.get(uploadFileBean.getPath()).toAbsolutePath().normalize();
            BasicFileAttributes attrs = Files.readAttributes(target, BasicFileAttributes.class);
            boolean isDirectory = attrs.isDirectory();
            boolean regularFile = attrs.isRegularFile();
            boolean symbolicLink = attrs.isSymbolicLink();
            if (regularFile) {
                long size = attrs.size();
                FileTime lastModifiedTime = attrs.lastModifiedTime();
                FileTime lastAccessTime = attrs.lastAccessTime();
                uploadFileBean.setAccessTime(lastAccessTime.toMillis());
                uploadFileBean.setModifyTime(lastModifiedTime.toMillis());
                uploadFileBean.setSize(size);
                uploadFileBean.setHashType("1");
                SimpleHashUtils.calc(uploadFileBean);
            } else if (isDirectory) {
                uploadFileBean.setState(Constants.UploadFileState.FAILURE_CALC_HASH);
                uploadFileBean.setRemark(Constants.UploadFileRemark.FILE_CHANGE_TO_DIRECTORY);
                uploadFileBean.setHashType("1");
            } else if (symbolicLink) {
                uploadFileBean.setState(Constants.UploadFileState.FAILURE_CALC_HASH);
                uploadFileBean.setRemark(Constants.UploadFileRemark.NOT_SUPPORT_SYMBOLIC_LINK);
                uploadFileBean.setHashType("1");
            } else {
                uploadFileBean.setState(Constants.UploadFileState.FAILURE_CALC_HASH);
                uploadFileBean.setRemark(Constants.UploadFileRemark.NOT_SUPPORT_FILE_TYPE);
                uploadFileBean.setHashType("1");
            }
        } catch (NoSuchFileException ex) {
            String message = "NoSuchFile: " + ex.getMessage();
            log.error("re calc file simple hash error, NoSuchFileException: {}", message);
            uploadFileBean.setState(Constants.UploadFileState.FAILURE_CALC_HASH);
            uploadFileBean.setRemark(message);
            uploadFileBean.setHashType("1");
        } catch (Exception ex) {
            log.error("re calc file simple hash error", ex);
            uploadFileBean.setState(Constants.UploadFileState.FAILURE_CALC_HASH);
            String message = ex.getMessage();
            uploadFileBean.setRemark(message == null ? "error" : message);
            uploadFileBean.setHashType("1");
        }
    }
}
