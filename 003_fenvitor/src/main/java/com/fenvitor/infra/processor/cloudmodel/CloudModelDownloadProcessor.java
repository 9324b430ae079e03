/*
 * Downloads cloud-model files one at a time in a polling loop that never ends. For each file from
 * the service it checks disk space, skips states 102 and 200, checks the farm and resolves the
 * local path. It then downloads with retries under a per-file stop flag from
 * CloudModelProcessorHolder and records the outcome. Success stores state 200 and the root, then
 * sends an order notify and a push message. An error code of "paused" stores 102 and keeps the
 * flag, while other failures store 300 with a remark. The downloadRoot field carries the root
 * chosen by diskSpaceCheck into the path resolution later in the same download call.
 */
package com.fenvitor.infra.processor.cloudmodel;

import com.fenvitor.infra.api.xmax.XMaxApi;
import com.fenvitor.infra.api.xmax.supports.DownloadNotifyRequest;
import com.fenvitor.infra.constant.Constants;
import com.fenvitor.infra.utils.BlockUtils;
import com.fenvitor.infra.utils.CommonUtils;
import com.fenvitor.infra.utils.DownloadFileUtils;
import com.fenvitor.infra.utils.PathSanitizer;
import com.fenvitor.infra.utils.PathUtils;
import com.fenvitor.transport.model.DownloadFileResult;
import com.fenvitor.web.manager.ICloudModelDownloadManager;
import com.fenvitor.web.manager.IMessageManager;
import com.fenvitor.web.manager.IUserManager;
import com.fenvitor.web.repository.entity.CloudModelDownloadFileBean;
import com.fenvitor.web.service.ICloudModelDownloadFileService;
import com.fenvitor.web.service.ICloudModelTaskService;

import jakarta.annotation.Resource;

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
public class CloudModelDownloadProcessor implements Runnable {

    private static final Logger log = LoggerFactory.getLogger(CloudModelDownloadProcessor.class);

    @Resource
    private ICloudModelDownloadFileService iCloudModelDownloadFileService;

    @Resource
    private ICloudModelTaskService iCloudModelTaskService;

    @Resource
    private IUserManager iUserManager;

    @Resource
    private IMessageManager imessageManager;

    @Resource
    private ICloudModelDownloadManager iDownloadManager;

    /**
     * Written by every diskSpaceCheck call and read afterwards in the same download call, so it
     * holds the root of the file currently being handled. download needs diskSpaceCheck to run
     * before the path is resolved.
     */
    private String downloadRoot;

    @Resource
    private XMaxApi xMaxApi;

    @Override
    public void run() {
        // There is no exit. An empty poll waits 1 s before the next poll, and an exception
        // escaping the poll or download waits 60 s.
        while (true) {
            try {
                CloudModelDownloadFileBean downloadFileBean = iCloudModelDownloadFileService.firstOneForDownload();
                if (downloadFileBean == null) {
                    BlockUtils.sleep(1000L);
                } else {
                    download(downloadFileBean);
                }
            } catch (Exception e) {
                log.error("download file error", e);
                BlockUtils.sleep(60_000L);
            }
        }
    }


    void download(CloudModelDownloadFileBean downloadFileBean) {
        try {
            // 检查磁盘空间
            if (!diskSpaceCheck(downloadFileBean)) {
                log.error("Insufficient disk capacity for {}", downloadRoot);
                // A file already in state 300 is not written again, so only the first failed space
                // check records the remark.
                if (!Objects.equals(downloadFileBean.getState(), 300)) {
                    downloadFileBean.setState(300);
                    downloadFileBean.setRemark("磁盘空间不足,存储路径是: -> " + downloadRoot);
                    iCloudModelDownloadFileService.updateStateAndRemark(downloadFileBean);
                }
                return;
            }
            // 当前文件不需要下载，或者不可以下载退出
            if (stateCheck(downloadFileBean)) {
                return;
            }

            // 更改状态
            if (!"".equals(downloadFileBean.getRemark())) {
                downloadFileBean.setState(103);
                downloadFileBean.setRemark("");
                iCloudModelDownloadFileService.updateStateAndRemark(downloadFileBean);
            }

            // 如果农场不可用无需执行
            if (!CommonUtils.isFarmAvailable(downloadFileBean.getFarm())) {
                downloadFileBean.setState(300);
                downloadFileBean.setRemark("农场已下架");
                iCloudModelDownloadFileService.updateStateAndRemark(downloadFileBean);
                return;
            }

            // Uses the root set by diskSpaceCheck earlier in this call.
            String path = iUserManager.downloadPath(downloadFileBean, downloadRoot);
            // 处理网络路径
            path = PathUtils.handleNetWorkPath(path);

            // 修改路径
            downloadFileBean.setPath(path);
            // The root is the parent directory of the resolved path. A path with no parent makes
            // getParent return null, and the outer catch then stores state 300.
            downloadFileBean.setRoot(Paths.get(path).getParent().toString());

            log.info("cloud model start download file {}", downloadFileBean);
            // The flag is keyed by the file id as a string, so stopCloudModelDownload with that id
            // sets this same instance false.
            DownloadFileResult result = DownloadFileUtils.downloadFileWithAutoRetry(downloadFileBean, CloudModelProcessorHolder.downloadRunnableFlag(String.valueOf(downloadFileBean.getId())));
            log.info("cloud model end download file {} result:{}", downloadFileBean, result);
            if (result.isSuccessful()) {
                downloadFileBean.setState(200);
                iCloudModelDownloadFileService.updateStateAndRoot(downloadFileBean);
                // the file is stored: a failed notify or push leaves it downloaded
                try {
                    //下载成功通知
                    downloadSuccess(downloadFileBean);
                    //下载完成推送消息
                    imessageManager.pushNotification(downloadFileBean);
                } catch (Exception e) {
                    log.error("cloud model download file {} notify error", downloadFileBean, e);
                }
                //移除运行标识
                CloudModelProcessorHolder.removeCloudModelDownload(String.valueOf(downloadFileBean.getId()));
            } else if ("paused".equals(result.getErrorCode())) {
                // 暂停
                downloadFileBean.setState(102);
                downloadFileBean.setRemark("");
                iCloudModelDownloadFileService.updateStateAndRemark(downloadFileBean);
            } else {
                downloadFileBean.setState(300);
                // The remark joins the error code and message, for example "code:message".
                downloadFileBean.setRemark(result.getErrorCode() + ":" + result.getErrorMessage());
                iCloudModelDownloadFileService.updateStateAndRemark(downloadFileBean);
                CloudModelProcessorHolder.removeCloudModelDownload(String.valueOf(downloadFileBean.getId()));
            }
        } catch (Exception e) {
            // Any exception stores state 300 with the message, or "unknown" when the message is
            // null. This path does not remove the download flag.
            log.error("download file {} error", downloadFileBean, e);
            downloadFileBean.setState(300);
            downloadFileBean.setRemark(e.getMessage() == null ? "unknown" : e.getMessage());
            iCloudModelDownloadFileService.updateStateAndRemark(downloadFileBean);
        }
    }

    /**
     * 下载成功通知
     */
    private void downloadSuccess(CloudModelDownloadFileBean fileBean) {
        DownloadNotifyRequest request = new DownloadNotifyRequest();
        request.setOrderId(fileBean.getOrderId());
        xMaxApi.downloadNotify(request);
    }

    /**
     * 磁盘空间检查
     */
    public boolean diskSpaceCheck(CloudModelDownloadFileBean downloadFileBean) {
        try {
            // 基准空间 1GB
            long baseSpace = 1073741824L;
            downloadRoot = iUserManager.downloadRoot(downloadFileBean);
            if (StringUtils.isBlank(downloadRoot)) {
                // 使用默认的系统下载路径
                downloadRoot = Constants.DOWNLOAD_PATH;
            }
            downloadRoot = PathSanitizer.sanitizePath(downloadRoot);
            Path path = Paths.get(PathUtils.handleNetWorkPath(downloadRoot));
            try {
                // The parent of the root is measured and created, not the root itself: for a root
                // of /data/models the store of /data is checked. A failure to create it is
                // ignored, and getFileStore then succeeds or throws on its own.
                if (path.getParent() != null) {
                    path = path.getParent();
                    // 父目录不存在时创建
                    Files.createDirectories(path);
                }
            } catch (IOException e) {
            }
            FileStore store = Files.getFileStore(path);
            long usableSpace = store.getUsableSpace();
            return usableSpace > baseSpace && usableSpace > downloadFileBean.getSize();
        } catch (Exception e) {
            log.error("disk Space Check error {}", downloadRoot, e);
        }
        return true;
    }


    /**
     * True means the file must not be downloaded now: 102 is the state stored on pause, and 200 is
     * the state stored on success.
     */
    public boolean stateCheck(CloudModelDownloadFileBean downloadFileBean) {
        return Objects.equals(downloadFileBean.getState(), 102)
                || Objects.equals(downloadFileBean.getState(), 200);
    }

}
