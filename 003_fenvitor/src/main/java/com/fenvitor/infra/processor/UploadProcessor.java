/*
 * Uploads one file of a task and records the outcome. run stops at once if the shared runnable
 * flag is false. It resets the file to QUEUE when its size or modification time differs from the
 * stored values, and otherwise compresses it if needed and uploads it: a single put up to 4 MiB, a
 * multipart upload above that. Accepted results are queued on UploadFileBatchSyncProcessor.QUEUE,
 * retryable ones are requeued and dispatched again, and the rest become FAILURE_UNKNOWN. The
 * running marker set by addRunning is cleared in finally unless the file is still UPLOADING. That
 * happens after a hand-off to batch sync, which clears the marker itself, and after a stopped
 * multipart upload.
 */
package com.fenvitor.infra.processor;

import com.fenvitor.infra.constant.Constants;
import com.fenvitor.infra.utils.CompressUtils;
import com.fenvitor.infra.utils.DefaultExceptionUtils;
import com.fenvitor.infra.utils.PathUtils;
import com.fenvitor.infra.utils.UploadFileStateUtils;
import com.fenvitor.infra.utils.UploadFileUtils;
import com.fenvitor.transport.model.TransmitEngine;
import com.fenvitor.transport.model.UploadFileResult;
import com.fenvitor.web.manager.IUploadManager;
import com.fenvitor.web.repository.entity.UploadFileBean;
import com.fenvitor.web.repository.entity.UploadTaskBean;
import com.fenvitor.web.service.IUploadFileService;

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

public class UploadProcessor implements Runnable {

    private static final Logger log = LoggerFactory.getLogger(UploadProcessor.class);

    private final IUploadManager iUploadManager;

    private final IUploadFileService iUploadFileService;

    private final UploadTaskBean uploadTaskBean;

    private final UploadFileBean uploadFileBean;

    /**
     * Shared stop flag where false means stop; it is also passed to UploadFileUtils.uploadFile.
     */
    private final AtomicBoolean runnable;


    public UploadProcessor(IUploadManager iUploadManager, UploadTaskBean uploadTaskBean, UploadFileBean uploadFileBean,
                           AtomicBoolean runnable) {
        this.iUploadManager = iUploadManager;
        // The file service is taken from the manager rather than passed in.
        this.iUploadFileService = iUploadManager.iUploadFileService();
        this.uploadTaskBean = uploadTaskBean;
        this.uploadFileBean = uploadFileBean;
        this.runnable = runnable;
    }

    private boolean isInterrupt() {
        return !runnable.get();
    }

    /**
     * Returns the stored original size, not the compressed size, even for files that get
     * compressed.
     */
    public long size() {
        return uploadFileBean.getSize();
    }

    @Override
    public void run() {
        Path target = null;
        String taskId = uploadTaskBean.getId();
        try {
            if (isInterrupt()) {
                return;
            }
            log.info("task [{}] file [{}] start upload", taskId, uploadFileBean.getPath());
            target = Paths.get(uploadFileBean.getPath());
            // isUnchanged returns true when the file is unchanged. A failed attribute read also
            // counts as modified and resets the file.
            if (!isUnchanged(target)) {
                log.warn("task [{}] file [{}] modified, reset upload", taskId, target);
                // A modified file goes back to QUEUE with a reason remark. Its checkpoint is
                // deleted so the next upload does not reuse it, and the task is dispatched again.
                uploadFileBean.setState(Constants.UploadFileState.QUEUE);
                uploadFileBean.setRemark(Constants.UploadFileRemark.RESET_UPLOAD_BY_MODIFIED);
                //更新数据库的状态
                iUploadFileService.updateStateAndRemark(uploadFileBean);
                //删除checkpoint文件
                Path checkpointFilePath = PathUtils.checkpointFile(uploadFileBean);
                // File.delete returns false instead of throwing when the checkpoint does not
                // exist, so a missing checkpoint does not stop the reset.
                checkpointFilePath.toFile().delete();
                ProcessorHolder.dispatch(uploadTaskBean, iUploadManager);
                return;
            }

            uploadFileBean.setState(Constants.UploadFileState.UPLOADING);
            // From here the file is marked running until finally or batch sync clears the marker.
            UploadFileStateUtils.addRunning(uploadFileBean);
            Path sevenZipPath = null;
            if (uploadFileBean.needCompress()) {
                sevenZipPath = PathUtils.sevenZipPath(uploadFileBean);
                log.info("compress file path is {}", sevenZipPath.toString());
                boolean compress = CompressUtils.compress(sevenZipPath.toString(), uploadFileBean.getPath());
                //磁盘空间不足 或 内存不足，错误记录
                if (!compress) {
                    uploadFileBean.setState(Constants.UploadFileState.FAILURE_UNKNOWN);
                    uploadFileBean.setRemark(Constants.UploadFileRemark.COMPRESS);
                    //更新数据库的状态
                    iUploadFileService.updateStateAndRemark(uploadFileBean);
                    return;
                }
                // The archive's size, not the source size, is what chooses between single put and
                // multipart below.
                uploadFileBean.setCompressSize(Files.size(sevenZipPath));
            }
            // 4 * 1024 * 1024 = 4194304 bytes; a file of exactly that size still takes the single
            // put.
            long limit = 4 * 1024 * 1024L;
            long realUploadSize = uploadFileBean.needCompress() ? uploadFileBean.getCompressSize() : uploadFileBean.getSize();
            UploadFileResult result;
            if (realUploadSize <= limit) {
                log.info("task [{}] start upload small file [{}] by {}", uploadTaskBean.getId(), target, uploadFileBean);
                result = UploadFileUtils.putObject(uploadTaskBean.getFarm(), uploadTaskBean.getNumber(), uploadFileBean, TransmitEngine.DEFAULT);
            } else {
                log.info("task [{}] start upload big file [{}] by {}", uploadTaskBean.getId(), target, uploadFileBean);
                result = UploadFileUtils.uploadFile(uploadTaskBean.getFarm(), uploadTaskBean.getNumber(), uploadFileBean, runnable, TransmitEngine.DEFAULT);
                // A null result while the flag is false means the upload was stopped. The method
                // returns with the state still UPLOADING, so finally leaves the running marker in
                // place.
                if (result == null && !runnable.get()) {
                    return;
                }
            }
            log.info("task [{}] end upload file [{}] by {} result:{}", uploadTaskBean.getId(), target, uploadFileBean, result);

            // These result states count as accepted: the file's state is not written here but
            // handed to batch sync.
            if (Objects.equals(result.getState(), (byte) 10) ||
                    Objects.equals(result.getState(), (byte) 11) ||
                    Objects.equals(result.getState(), (byte) 20) ||
                    Objects.equals(result.getState(), (byte) 21) ||
                    Objects.equals(result.getState(), (byte) 30) ||
                    Objects.equals(result.getState(), (byte) 31) ||
                    Objects.equals(result.getState(), (byte) 40) ||
                    Objects.equals(result.getState(), (byte) 41) ||
                    Objects.equals(result.getState(), (byte) 35) ||
                    Objects.equals(result.getState(), (byte) 36)) {
                // 上传已提交，交由批量同步提交文件状态
                UploadFileBean bean = new UploadFileBean();
                // A fresh bean carries only id, task id, SYNC state and the result id as multipart
                // id. uploadFileBean itself stays UPLOADING, so finally does not clear the running
                // marker.
                bean.setId(uploadFileBean.getId());
                bean.setTaskId(taskId);
                bean.setState(Constants.UploadFileState.SYNC);
                bean.setMultipartId(result.getId());
                UploadFileBatchSyncProcessor.QUEUE.addLast(bean);
                //删除checkpoint文件和压缩文件
                try {
                    // Cleanup errors are only logged; the file stays handed over to batch sync.
                    if (result.getCheckpointFile() != null) {
                        Files.delete(Paths.get(result.getCheckpointFile()));
                    }
                    if (sevenZipPath != null) {
                        Files.delete(sevenZipPath);
                    }
                } catch (IOException e) {
                    log.error("delete checkpoint file error", e);
                }
            } else if (Objects.equals(result.getState(), (byte) -2) ||
                    Objects.equals(result.getState(), (byte) -1) ||
                    Objects.equals(result.getState(), (byte) 0)) {
                // 重新排队上传
                uploadFileBean.setState(Constants.UploadFileState.QUEUE);
                iUploadFileService.updateStateAndRemark(uploadFileBean);
                ProcessorHolder.dispatch(uploadTaskBean, iUploadManager);
            } else {
                // Any other state is a failure, with the result's error message as remark.
                uploadFileBean.setState(Constants.UploadFileState.FAILURE_UNKNOWN);
                uploadFileBean.setRemark(result.getErrorMessage());
                iUploadFileService.updateStateAndRemark(uploadFileBean);
            }
        } catch (Throwable e) {
            // Throwable also catches Errors, so those too mark the file FAILURE_UNKNOWN with a
            // message from DefaultExceptionUtils. If the database update here throws, that
            // exception leaves the method after finally runs.
            log.info("task [{}] upload file [{}] {} error", uploadTaskBean.getId(), target, uploadFileBean, e);
            String message = DefaultExceptionUtils.message(e);
            uploadFileBean.setState(Constants.UploadFileState.FAILURE_UNKNOWN);
            uploadFileBean.setRemark(message);
            iUploadFileService.updateStateAndRemark(uploadFileBean);
        } finally {
            // a file whose state was written here (not handed to the batch sync) is no longer running
            if (!Objects.equals(uploadFileBean.getState(), Constants.UploadFileState.UPLOADING)) {
                UploadFileStateUtils.removeRunning(uploadFileBean);
            }
        }
    }

    /**
     * Compares the file's current size and last-modified time in milliseconds with the values
     * stored on the bean, and both must match. Example: a file rewritten with the same length but
     * a newer modification time returns false and is reset.
     */
    boolean isUnchanged(Path target) {
        BasicFileAttributes attrs;
        try {
            attrs = Files.readAttributes(target, BasicFileAttributes.class);
        } catch (IOException e) {
            log.warn("check Modified before upload [{}] error", target, e);
            return false;
        }
        long size = attrs.size();
        FileTime lastModifiedTime = attrs.lastModifiedTime();

        return Objects.equals(size, uploadFileBean.getSize())
                && Objects.equals(lastModifiedTime.toMillis(), uploadFileBean.getModifyTime());

    }
}
