/*
 * Runs as a background worker that keeps taking the next queued download record, checks disk space
 * and state, resolves the target path, downloads the file and saves the outcome as a numeric state
 * with a remark. diskSpaceCheck fills the downloadRoot field, and download then reads it to build
 * the path, so the check must run first for each record. A per-id AtomicBoolean from
 * ProcessorHolder is passed to the download utility. That flag is removed after success and after
 * a non-paused failure, but kept after a pause. A successful file is unzipped, reported to xmax
 * for type 1, then pushed as a notification.
 */
package com.fenvitor.infra.processor;

import com.fenvitor.infra.api.xmax.XMaxApi;
import com.fenvitor.infra.api.xmax.supports.DownloadNotifyRequest;
import com.fenvitor.infra.conf.GlobalConfig;
import com.fenvitor.infra.constant.Constants;
import com.fenvitor.infra.constant.StaticObjects;
import com.fenvitor.infra.model.DownloadFileEnum;
import com.fenvitor.infra.utils.BlockUtils;
import com.fenvitor.infra.utils.CommonUtils;
import com.fenvitor.infra.utils.DownloadFileUtils;
import com.fenvitor.infra.utils.PathSanitizer;
import com.fenvitor.infra.utils.PathUtils;
import com.fenvitor.transport.model.DownloadFileResult;
import com.fenvitor.web.manager.IDownloadManager;
import com.fenvitor.web.manager.IMessageManager;
import com.fenvitor.web.manager.IUserManager;
import com.fenvitor.web.repository.entity.DownloadFileBean;
import com.fenvitor.web.service.IDownloadFileService;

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
public class DownloadProcessor implements Runnable{
    private static final Logger log = LoggerFactory.getLogger(DownloadProcessor.class);

    @Resource
    private IDownloadFileService iDownloadFileService;

    @Resource
    private IUserManager iUserManager;

    @Resource
    private IMessageManager imessageManager;
    @Resource
    private IDownloadManager iDownloadManager;
    @Resource
    private XMaxApi xMaxApi;

    /**
     * Holds the root for the record being handled; diskSpaceCheck overwrites it on every call, so
     * it only reflects the most recent check.
     */
    private String downloadRoot;

    @Override
    public void run() {
        // download catches its own errors, so this catch covers failures while fetching the next
        // record and backs off for sixty seconds instead of one.
        while (true){
            try {
                DownloadFileBean downloadFileBean = iDownloadFileService.firstOneForDownload();
                if (downloadFileBean == null) {
                    BlockUtils.sleep(1000L);
                    continue;
                }
                download(downloadFileBean);
            } catch (Exception e) {
                log.error("download file error", e);
                BlockUtils.sleep(1000L * 60);
            }
        }
    }

    /**
     * 下载文件
     * @param downloadFileBean
     */
    void  download(DownloadFileBean downloadFileBean) {
        // Any exception not handled below, such as a path with no parent at the root step, reaches
        // the final catch, which marks the record state 300 with the exception message, or
        // "unknown" when the message is null.
        try {
            //空间校验
            if (!this.diskSpaceCheck(downloadFileBean)) {
                log.error("Insufficient disk capacity for {}", this.downloadRoot);
                // State 300 is written only once, so repeated polls of a record that still lacks
                // space do not rewrite the same state and remark.
                if (!Objects.equals(downloadFileBean.getState(), 300)) {
                    downloadFileBean.setState(300);
                    downloadFileBean.setRemark("磁盘空间不足,存储路径是: -> " + this.downloadRoot);
                    iDownloadFileService.updateStateAndRemark(downloadFileBean);
                }
                return;
            }
            //状态校验，暂停、已完成不处理
            if(this.stateCheck(downloadFileBean)) {
                return;
            }
            // A non-empty remark from an earlier failure, or a null one, resets the record to
            // state 103 with an empty remark before work starts.
            if (!"".equals(downloadFileBean.getRemark())) {
                downloadFileBean.setState(103);
                downloadFileBean.setRemark("");
                iDownloadFileService.updateStateAndRemark(downloadFileBean);
            }
            if (!CommonUtils.isFarmAvailable(downloadFileBean.getFarm())) {
                downloadFileBean.setState(300);
                downloadFileBean.setRemark("农场已下架");
                iDownloadFileService.updateStateAndRemark(downloadFileBean);
                return;
            }
            //下载
            String path = iUserManager.downloadPath(downloadFileBean, this.downloadRoot);
            path = PathUtils.handleNetWorkPath(path);
            // filterPath tests the stored path for the .7z suffix before setPath runs, so that
            // test sees the previous path, which is also kept in oldPath for the push
            // notification.
            path = this.filterPath(path,downloadFileBean);
            String oldPath = downloadFileBean.getPath();
            downloadFileBean.setPath(path);
            // Root becomes the directory holding the file, e.g. /data/dl/a.zip gives /data/dl.
            downloadFileBean.setRoot(Paths.get(path).getParent().toString());
            log.info("start download file {}", downloadFileBean);
            // The flag is shared by id with ProcessorHolder, where stopDownload and resumeDownload
            // switch it.
            DownloadFileResult result = DownloadFileUtils.downloadFileWithAutoRetry(downloadFileBean, ProcessorHolder.downloadRunnableFlag(String.valueOf(downloadFileBean.getId())));
            log.info("end download file {} result:{}", downloadFileBean, result);
            // If unZip throws after state 200 is saved, the catch below overwrites it with 300 and
            // removeDownload is skipped. A failed xmax notify or push leaves the file downloaded.
            if (result.isSuccessful()) { //下载成功
                downloadFileBean.setState(200);
                iDownloadFileService.updateStateAndRoot(downloadFileBean);
                iDownloadManager.unZip(downloadFileBean);
                try {
                    //通知xmax
                    downloadSuccess(downloadFileBean);
                    //推送通知
                    imessageManager.pushNotification(downloadFileBean,oldPath);
                } catch (Exception e) {
                    log.error("download file {} notify error", downloadFileBean, e);
                }
                ProcessorHolder.removeDownload(String.valueOf(downloadFileBean.getId()));
            } else { //下载失败
                //判断pasued
                if ("paused".equals(result.getErrorCode())){
                    downloadFileBean.setState(102);
                    downloadFileBean.setRemark("");
                    iDownloadFileService.updateStateAndRemark(downloadFileBean);
                }else {
                    downloadFileBean.setState(300);
                    downloadFileBean.setRemark(result.getErrorCode() + ":" + result.getErrorMessage());
                    iDownloadFileService.updateStateAndRemark(downloadFileBean);
                    ProcessorHolder.removeDownload(String.valueOf(downloadFileBean.getId()));
                }
            }
        } catch (Exception e) {
            log.error("download file {} error", downloadFileBean, e);
            downloadFileBean.setState(300);
            downloadFileBean.setRemark(e.getMessage() == null ? "unknown" : e.getMessage());
            iDownloadFileService.updateStateAndRemark(downloadFileBean);
        }
    }

    /**
     * 下载成功，通知xmax
     * @param downloadFileBean
     */
    private void downloadSuccess(DownloadFileBean downloadFileBean) {
        // Only type 1 is reported, sending the order id and the task id as sub job id; other types
        // return without a call.
        if (downloadFileBean.getType()!=null && downloadFileBean.getType()==1){
            log.info("download success, notify xmax,downloadFileBean = {}", downloadFileBean);
            DownloadNotifyRequest request = new DownloadNotifyRequest();
            request.setOrderId(downloadFileBean.getOrderId());
            request.setSubJobId(downloadFileBean.getTaskId());
            xMaxApi.downloadNotify(request);
        }
    }

    /**
     * 磁盘空间检查
     * @param downloadFileBean
     * @return
     */
    public boolean diskSpaceCheck(DownloadFileBean downloadFileBean) {
        try {
            this.downloadRoot = iUserManager.downloadRoot(downloadFileBean);
            if (StringUtils.isBlank(this.downloadRoot)) {
                this.downloadRoot = Constants.DOWNLOAD_PATH;
            }
            this.downloadRoot = PathSanitizer.sanitizePath(this.downloadRoot);
            Path path = Paths.get(PathUtils.handleNetWorkPath(this.downloadRoot));
            // Space is measured on the parent directory, which is created first if missing; a
            // creation failure is ignored and getFileStore is still tried.
            if(path.getParent()!=null){
                path = path.getParent();
                try {
                    Files.createDirectories(path);
                }catch (IOException e){
                    //目录创建失败时仍继续检查
                }
            }
            FileStore store = Files.getFileStore(path);
            long usableSpace =  store.getUsableSpace();
            // Both limits must hold: more than 1 GiB free and more than the file size, e.g. 5 GiB
            // free for a 6 GiB file returns false.
            return usableSpace > 1024 * 1024 * 1024 &&  usableSpace > downloadFileBean.getSize();
        } catch (Exception e) {
            log.error("disk Space Check error {}", GlobalConfig.downloadRoot, e);
            // A failed check counts as enough space, so download goes on rather than blocking the
            // record.
            return true;
        }
    }

    /**
     * 状态校验，暂停、已完成不处理
     * @param downloadFileBean
     * @return
     */
    public boolean stateCheck(DownloadFileBean downloadFileBean) {
        // True for state 102, which a paused result writes, and 200, which a success writes;
        // download then leaves the record untouched.
        return Objects.equals(downloadFileBean.getState(), 102) || Objects.equals(downloadFileBean.getState(), 200);
    }

    private String filterPath(String path,DownloadFileBean downloadFileBean){
        //判断类型,可以加前缀，并且文件名不是.7z结尾
        if((Objects.equals(downloadFileBean.getType(), DownloadFileEnum.RESULT.getValue())||Objects.equals(downloadFileBean.getType(), DownloadFileEnum.MIDDLE_FILE.getValue()))&&(StaticObjects.addPrefix!=null&&StaticObjects.addPrefix!=0)&&(!downloadFileBean.getPath().endsWith(".7z"))){
            File file = new File(path);

            try {
                Path filePath = file.toPath();

                Path parentPath = filePath.getParent();
                String fileName = filePath.getFileName().toString();

                // The task id goes before the file name, e.g. /out/a.txt with task id 42 becomes
                // /out/42_a.txt; a path with no parent, or any error, is returned unchanged.
                String newFileName = downloadFileBean.getTaskId() + "_" + fileName;
                if (parentPath == null) {
                    return path;
                }
                return parentPath.resolve(newFileName).toString();
            } catch (Exception e) {
                log.error("filter path error", e);
                return path;
            }
        }
        return path;
    }
}
