/*
 * Runs as an endless background worker that takes the next queued model file from the download
 * service, waits for enough disk space and downloads it through AdvancedFileDownloader. Each
 * file's state is stored through the service as a number: 103 when a leftover remark is cleared
 * before downloading, 200 on success, and 300 on any failure, with a remark describing it. Files
 * already at 102 or 200 are skipped. The downloadRoot field is reassigned by diskSpaceCheck and
 * then read by download and downloadPath, so the disk check must run first for each file. A
 * progress listener is registered in DownloadProgressListenerHolder for each transfer and removed
 * afterwards.
 */
package com.fenvitor.infra.processor.model;

import com.fenvitor.infra.api.xmax.XMaxApi;
import com.fenvitor.infra.api.xmax.supports.NotificationRequest;
import com.fenvitor.infra.conf.GlobalConfig;
import com.fenvitor.infra.model.NotificationTypeEnum;
import com.fenvitor.infra.utils.BlockUtils;
import com.fenvitor.infra.utils.DownloadProgressListenerHolder;
import com.fenvitor.infra.utils.FileExtensionParser;
import com.fenvitor.infra.utils.PathSanitizer;
import com.fenvitor.infra.utils.PathUtils;
import com.fenvitor.transport.model.DownloadFileResult;
import com.fenvitor.web.manager.IUserManager;
import com.fenvitor.web.repository.entity.ModelDownloadFileBean;
import com.fenvitor.web.service.IModelDownloadFileService;

import jakarta.annotation.Resource;

import java.io.File;
import java.io.IOException;
import java.nio.file.FileStore;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Objects;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class ModelDownloadProcessor implements Runnable {

    private static final Logger log = LoggerFactory.getLogger(ModelDownloadProcessor.class);

    @Resource
    private IModelDownloadFileService iModelDownloadFileService;

    @Resource
    private IUserManager iUserManager;

    @Resource
    private XMaxApi xMaxApi;

    /**
     * Root folder for the current file; set by diskSpaceCheck from the user's setting or the
     * default path, then converted by handleNetWorkPath in download before downloadPath joins the
     * file name to it.
     */
    private String downloadRoot;

    @Override
    public void run() {
        // Polls forever: with nothing queued it waits one second, and any exception from the queue
        // lookup or download pauses the loop for 60 seconds.
        while (true) {
            try {
                ModelDownloadFileBean downloadFileBean = iModelDownloadFileService.firstOneForDownload();
                if (downloadFileBean == null) {
                    BlockUtils.sleep(1000L);
                    continue;
                }
                download(downloadFileBean);
            } catch (Exception e) {
                log.error("model download file error", e);
                BlockUtils.sleep(60000L);
            }
        }
    }

    /**
     * Failures after the disk check, including an invalid path from downloadPath, end in the
     * catch, which marks the file 300 with the exception message, or unknown, and removes its
     * listener.
     */
    void download(ModelDownloadFileBean downloadFileBean) {
        try {
            // 检测文件保存空间是否足够
            boolean spaceEnough = diskSpaceCheck(downloadFileBean);
            // Blocks this worker until space frees up, rechecking every 90 seconds; the 300 state
            // and remark are written only when the state is not already 300, so a long wait does
            // not rewrite them each round.
            while (!spaceEnough) {
                log.error("Insufficient disk capacity for {}", downloadRoot);
                if (!Objects.equals(downloadFileBean.getState(), 300)) {
                    downloadFileBean.setState(300);
                    downloadFileBean.setRemark("磁盘空间不足,存储路径是: -> " + downloadRoot);
                    iModelDownloadFileService.updateStateAndRemark(downloadFileBean);
                }
                BlockUtils.sleep(90000L);
                spaceEnough = diskSpaceCheck(downloadFileBean);
            }

            // 状态检测，状态为102或已下载完成(200)则不进行处理
            if (stateCheck(downloadFileBean)) {
                return;
            }

            // Any remark other than the empty string, null included, is reset to empty with state
            // 103 before the download starts; an empty remark leaves the state as it was.
            if (!"".equals(downloadFileBean.getRemark())) {
                downloadFileBean.setState(103);
                downloadFileBean.setRemark("");
                iModelDownloadFileService.updateStateAndRemark(downloadFileBean);
            }
            downloadRoot = PathUtils.handleNetWorkPath(downloadRoot);
            String path = downloadPath(downloadFileBean);
            // Set on the bean before the blank check because AdvancedFileDownloader reads the
            // target path from the bean.
            downloadFileBean.setPath(path);
            if (StringUtils.isBlank(path)) {
                downloadFileBean.setState(300);
                downloadFileBean.setRemark("下载路径为空");
                iModelDownloadFileService.updateStateAndRemark(downloadFileBean);
                return;
            }

            log.info("start model download file {}", downloadFileBean);
            DownloadProgressListener progressListener = new DownloadProgressListener(iModelDownloadFileService, downloadFileBean);
            //放入进度监听缓存
            DownloadProgressListenerHolder.add(downloadFileBean, progressListener);
            DownloadFileResult downloadFileResult = AdvancedFileDownloader.downloadFile(progressListener, downloadFileBean);
            log.info("end model download file {} result:{}", downloadFileBean, downloadFileResult);

            if (downloadFileResult.isSuccessful()) {
                downloadFileBean.setState(200);
                iModelDownloadFileService.updateState(downloadFileBean);
                NotificationRequest notificationRequest = new NotificationRequest();
                notificationRequest.setType(NotificationTypeEnum.REFRESH_MODEL_DOWNLOAD_LIST.getValue());
                // the file is stored: a failed push leaves it downloaded
                try {
                    xMaxApi.pushNotification(notificationRequest);
                } catch (Exception e) {
                    log.error("model download file {} notify error", downloadFileBean, e);
                }
            } else {
                // AdvancedFileDownloader places its fixed failure message in errorMessage, which
                // ends up in the stored remark.
                downloadFileBean.setState(300);
                downloadFileBean.setRemark(downloadFileResult.getErrorCode() + ":" + downloadFileResult.getErrorMessage());
                iModelDownloadFileService.updateStateAndRemark(downloadFileBean);
            }
            //移除进度监听缓存
            DownloadProgressListenerHolder.removeModel(downloadFileBean.getId());
        } catch (Exception e) {
            log.error("model download file {} error", downloadFileBean, e);
            downloadFileBean.setState(300);
            downloadFileBean.setRemark(e.getMessage() == null ? "unknown" : e.getMessage());
            iModelDownloadFileService.updateStateAndRemark(downloadFileBean);
            DownloadProgressListenerHolder.removeModel(downloadFileBean.getId());
        }
    }

    /**
     * 文件下载路径
     */
    private String downloadPath(ModelDownloadFileBean downloadFileBean) {
        // Builds modelName.extension under downloadRoot; for example, if the parser returns bin
        // for the URL, model name m becomes <root>/m.bin as an absolute path.
        String downloadUrl = downloadFileBean.getDownloadUrl();
        String extension = FileExtensionParser.parseFileExtension(downloadUrl);
        String name = downloadFileBean.getModelName() + "." + extension;
        File baseFile = new File(downloadRoot, name);
        // A null root resolves against the working directory, matching how File treats a null
        // parent.
        Path rootPath = Paths.get(downloadRoot == null ? "" : downloadRoot).toAbsolutePath().normalize();
        Path targetPath = baseFile.toPath().toAbsolutePath().normalize();
        // Rejects a target whose normalized form leaves the root, such as a model name with ../
        // segments, or one equal to the root itself; the exception is caught in download and
        // stored as the remark.
        if (!targetPath.startsWith(rootPath) || targetPath.equals(rootPath)) {
            throw new IllegalArgumentException("下载路径无效: " + name);
        }
        return baseFile.getAbsolutePath();
    }

    /**
     * 判断磁盘空间是否足够
     */
    public boolean diskSpaceCheck(ModelDownloadFileBean downloadFileBean) {
        try {
            // Also refreshes downloadRoot for this file, which download and downloadPath rely on.
            downloadRoot = iUserManager.downloadRoot(downloadFileBean);
            if (StringUtils.isBlank(downloadRoot)) {
                downloadRoot = PathUtils.getModelDefaultDownloadPath();
            }
            downloadRoot = PathSanitizer.sanitizePath(downloadRoot);
            // Space is measured on the parent of the root, created first when possible, since the
            // root itself may not exist yet; a path with no parent is measured as is.
            Path path = Paths.get(PathUtils.handleNetWorkPath(downloadRoot));
            try {
                if (path.getParent() != null) {
                    path = path.getParent();
                    Files.createDirectories(path);
                }
            } catch (IOException e) {//创建目录失败时忽略
            }
            // 获取文件所在磁盘的存储信息
            FileStore store = Files.getFileStore(path);
            // 获取磁盘的可用空间大小（字节）
            long availableBytes = store.getUsableSpace();
            // 至少保留1GB可用空间
            if (availableBytes > 1073741824L && availableBytes > downloadFileBean.getSize()) {
                return true;
            }
        } catch (Exception e) {
            log.error("model download disk Space Check error {}", GlobalConfig.downloadRoot, e);
            // Any failure here, such as the measured path not existing, returns true so the
            // download proceeds instead of waiting.
            return true;
        }
        return false;
    }

    /**
     * 状态检测，状态为102或已下载完成(200)则不进行处理
     */
    public boolean stateCheck(ModelDownloadFileBean downloadFileBean) {
        // Compares by value with Objects.equals, so a null state is not skipped.
        return Objects.equals(downloadFileBean.getState(), 102) || Objects.equals(downloadFileBean.getState(), 200);
    }
}
