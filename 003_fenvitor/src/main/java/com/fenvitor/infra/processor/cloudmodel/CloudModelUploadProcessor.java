/*
 * Uploads one file of a cloud-model task and records the outcome. It first checks that the file on
 * disk still matches the stored size and modification time. If it does not, the file is reset to
 * QUEUE, its checkpoint is deleted and the task is dispatched again. Otherwise the file is marked
 * running and compressed if needed. It is then sent with a single put up to 4 MiB, or with a
 * multipart upload that receives the shared runnable flag. Accepted results are queued for
 * CloudModelUploadFileBatchSyncProcessor as SYNC with their multipart id. Retryable results
 * requeue the file, and any other result marks it FAILURE_UNKNOWN.
 */
package com.fenvitor.infra.processor.cloudmodel;

import com.fenvitor.infra.constant.Constants;
import com.fenvitor.infra.utils.CompressUtils;
import com.fenvitor.infra.utils.DefaultExceptionUtils;
import com.fenvitor.infra.utils.PathUtils;
import com.fenvitor.infra.utils.UploadFileStateUtils;
import com.fenvitor.infra.utils.UploadFileUtils;
import com.fenvitor.transport.model.TransmitEngine;
import com.fenvitor.transport.model.UploadFileResult;
import com.fenvitor.web.manager.ICloudModelUploadManager;
import com.fenvitor.web.repository.entity.CloudModelUploadFileBean;
import com.fenvitor.web.repository.entity.CloudModelUploadTaskBean;
import com.fenvitor.web.service.ICloudModelUploadFileService;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.attribute.BasicFileAttributes;
import java.nio.file.attribute.FileTime;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicBoolean;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 云模拟 文件上传
 */
public class CloudModelUploadProcessor implements Runnable {
    private static final Logger log = LoggerFactory.getLogger(CloudModelUploadProcessor.class);
    /**
     * 任务/文件操作相关service
     */
    private final ICloudModelUploadManager iCloudModelUploadManager;
    private final ICloudModelUploadFileService iCloudModelUploadFileService;

    /**
     * 任务相关信息
     */
    private final CloudModelUploadTaskBean cloudModelUploadTaskBean;
    private final CloudModelUploadFileBean cloudModelUploadFileBean;
    /**
     * 是否运行
     */
    private final AtomicBoolean runnable;

    public CloudModelUploadProcessor(ICloudModelUploadManager iUploadManager, CloudModelUploadTaskBean uploadTaskBean, CloudModelUploadFileBean uploadFileBean, AtomicBoolean runnable) {
        this.iCloudModelUploadManager = iUploadManager;
        // The file service is taken from the manager rather than injected.
        this.iCloudModelUploadFileService = iUploadManager.iUploadFileService();
        this.cloudModelUploadTaskBean = uploadTaskBean;
        this.cloudModelUploadFileBean = uploadFileBean;
        this.runnable = runnable;
    }

    private boolean isInterrupt() {
        return !runnable.get();
    }

    /**
     * Returns the stored original size, not the compressed size.
     */
    public long size() {
        return this.cloudModelUploadFileBean.getSize();
    }

    @Override
    public void run() {
        Path target = null;
        String taskId = this.cloudModelUploadTaskBean.getId();
        try {
            if (isInterrupt()) {
                return;
            }

            log.info("cloud model task [{}] file [{}] start upload", taskId, this.cloudModelUploadFileBean.getPath());

            // modifiedTime + length 检查
            target = Paths.get(this.cloudModelUploadFileBean.getPath());
            // isUnchanged also returns false when the attributes cannot be read, so an unreadable
            // or missing file is reset to QUEUE rather than marked failed.
            if (!isUnchanged(target)) {
                log.warn("cloud model task [{}] file [{}] modified, reset upload", taskId, target);
                // reset upload
                this.cloudModelUploadFileBean.setState(Constants.UploadFileState.QUEUE);
                this.cloudModelUploadFileBean.setRemark(Constants.UploadFileRemark.RESET_UPLOAD_BY_MODIFIED);
                iCloudModelUploadFileService.updateStateAndRemark(this.cloudModelUploadFileBean);
                // delete checkpoint if exist
                Path checkpointFilePath = PathUtils.checkpointFile(cloudModelUploadFileBean);
                // The boolean result of delete is ignored, so a missing checkpoint does not stop
                // the reset.
                checkpointFilePath.toFile().delete();
                // re dispatch
                CloudModelProcessorHolder.dispatch(cloudModelUploadTaskBean, iCloudModelUploadManager);
                return;
            }

            // 标记文件上传中
            this.cloudModelUploadFileBean.setState(Constants.UploadFileState.UPLOADING);
            iCloudModelUploadManager.syncUploadProgress(cloudModelUploadTaskBean);

            // 标记文件运行中
            UploadFileStateUtils.addRunning(cloudModelUploadFileBean);
            // 压缩文件
            Path sevenZipPath = null;
            if (this.cloudModelUploadFileBean.needCompress()) {
                sevenZipPath = PathUtils.sevenZipPath(cloudModelUploadFileBean);
                log.info("cloud model compress file path is {}", sevenZipPath.toString());
                boolean compress = CompressUtils.compress(sevenZipPath.toString(), this.cloudModelUploadFileBean.getPath());
                // On a compression failure the file is stored as FAILURE_UNKNOWN with the COMPRESS
                // remark. The finally block then removes it from the running set.
                if (!compress) {
                    // 设置单个文件上传失败
                    this.cloudModelUploadFileBean.setState(Constants.UploadFileState.FAILURE_UNKNOWN);
                    this.cloudModelUploadFileBean.setRemark(Constants.UploadFileRemark.COMPRESS);
                    iCloudModelUploadFileService.updateStateAndRemark(this.cloudModelUploadFileBean);
                    return;
                }
                this.cloudModelUploadFileBean.setCompressSize(Files.size(sevenZipPath));
            }

            // 文件分类，分别进行上传
            long limit = 4 * 1024 * 1024L;
            // Compressed files are measured by their compressed size. For example, a 10 MB file
            // that compresses to 3 MB is sent with putObject.
            long realUploadSize = this.cloudModelUploadFileBean.needCompress() ? this.cloudModelUploadFileBean.getCompressSize() : this.cloudModelUploadFileBean.getSize();
            UploadFileResult result;
            if (realUploadSize <= limit) {
                // 小文件put记录
                log.info("cloud model task [{}] start upload small file [{}] by {}", this.cloudModelUploadTaskBean.getId(), target, this.cloudModelUploadFileBean);
                result = UploadFileUtils.putObject(this.cloudModelUploadTaskBean.getFarm(),
                        this.cloudModelUploadTaskBean.getNumber(),
                        this.cloudModelUploadFileBean,
                        TransmitEngine.DEFAULT);
            } else {
                // 大文件开启分片上传
                log.info("cloud model task [{}] start upload big file [{}] by {}", this.cloudModelUploadTaskBean.getId(), target, this.cloudModelUploadFileBean);
                result = UploadFileUtils.uploadFile(this.cloudModelUploadTaskBean.getFarm(),
                        this.cloudModelUploadTaskBean.getNumber(),
                        this.cloudModelUploadFileBean,
                        this.runnable,
                        TransmitEngine.DEFAULT);
                // A null result while the flag is cleared counts as a pause: nothing is written
                // and the bean keeps UPLOADING. A null result while the flag is still set fails at
                // result.getState(), and the catch below stores FAILURE_UNKNOWN.
                if (result == null && !this.runnable.get()) {
                    // 暂停直接退出
                    return;
                }
            }
            log.info("cloud model task [{}] end upload file [{}] by {} result:{}", this.cloudModelUploadTaskBean.getId(), target, this.cloudModelUploadFileBean, result);
            // These ten codes are the accepted outcomes that hand the file over to the batch sync.
            if (Objects.equals(result.getState(), (byte) 10) || Objects.equals(result.getState(), (byte) 11)
                    || Objects.equals(result.getState(), (byte) 20) || Objects.equals(result.getState(), (byte) 21)
                    || Objects.equals(result.getState(), (byte) 30) || Objects.equals(result.getState(), (byte) 31)
                    || Objects.equals(result.getState(), (byte) 40) || Objects.equals(result.getState(), (byte) 41)
                    || Objects.equals(result.getState(), (byte) 35) || Objects.equals(result.getState(), (byte) 36)) {
                // A fresh bean holds only the id, task id, state and multipart id, so the batch
                // update writes just those fields. The in-memory bean keeps UPLOADING, so finally
                // leaves it in the running set until the batch sync has written SYNC.
                CloudModelUploadFileBean bean = new CloudModelUploadFileBean();
                bean.setId(this.cloudModelUploadFileBean.getId());
                bean.setTaskId(taskId);
                // 标记为检查中
                bean.setState(Constants.UploadFileState.SYNC);
                bean.setMultipartId(result.getId());
                CloudModelUploadFileBatchSyncProcessor.QUEUE.addLast(bean);
                try {
                    // 分片checkpoint文件清理
                    if (result.getCheckpointFile() != null) {
                        Files.delete(Paths.get(result.getCheckpointFile()));
                    }
                    // 压缩文件清理
                    if (sevenZipPath != null) {
                        Files.delete(sevenZipPath);
                    }
                } catch (IOException e) {
                    log.error("cloud model delete checkpoint file error", e);
                }
                // 由定时检查同步单文件状态
            } else if (Objects.equals(result.getState(), (byte) -2)
                    || Objects.equals(result.getState(), (byte) -1)
                    || Objects.equals(result.getState(), (byte) 0)) {
                // resume, retry
                this.cloudModelUploadFileBean.setState(Constants.UploadFileState.QUEUE);
                iCloudModelUploadFileService.updateStateAndRemark(this.cloudModelUploadFileBean);
                CloudModelProcessorHolder.dispatch(this.cloudModelUploadTaskBean, iCloudModelUploadManager);
            } else {
                // 设置单个文件上传失败
                this.cloudModelUploadFileBean.setState(Constants.UploadFileState.FAILURE_UNKNOWN);
                this.cloudModelUploadFileBean.setRemark(result.getErrorMessage());
                iCloudModelUploadFileService.updateStateAndRemark(this.cloudModelUploadFileBean);
            }
        } catch (Throwable e) {
            log.info("cloud model task [{}] upload file [{}] {} error", this.cloudModelUploadTaskBean.getId(), target, this.cloudModelUploadFileBean, e);
            String message = DefaultExceptionUtils.message(e);
            // 设置单个文件上传失败
            this.cloudModelUploadFileBean.setState(Constants.UploadFileState.FAILURE_UNKNOWN);
            this.cloudModelUploadFileBean.setRemark(message);
            iCloudModelUploadFileService.updateStateAndRemark(this.cloudModelUploadFileBean);
        } finally {
            // a file whose state was written here (not handed to the batch sync) is no longer running
            if (!Objects.equals(this.cloudModelUploadFileBean.getState(), Constants.UploadFileState.UPLOADING)) {
                UploadFileStateUtils.removeRunning(this.cloudModelUploadFileBean);
            }
        }
    }

    /**
     * Both the size and the last-modified time in milliseconds must equal the stored values. A
     * difference in either, or an IOException, returns false.
     */
    boolean isUnchanged(Path target) {
        BasicFileAttributes attrs;
        try {
            attrs = Files.readAttributes(target, BasicFileAttributes.class);
        } catch (IOException e) {
            log.warn("cloud model check Modified before upload [{}] error", target, e);
            return false;
        }
        long size = attrs.size();
        FileTime lastModifiedTime = attrs.lastModifiedTime();
        return Objects.equals(size, this.cloudModelUploadFileBean.getSize()) && Objects.equals(lastModifiedTime.toMillis(), this.cloudModelUploadFileBean.getModifyTime());
    }
}
