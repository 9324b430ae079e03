/*
 * Downloads one file described by a download bean through a transport client and reports every
 * outcome as a DownloadFileResult instead of throwing. The retry entry points build a client for
 * the bean's farm and call downloadFile. Only when the result carries error code "11" do they
 * fetch a fresh JWT for that farm from the transporter selector, refresh the client and try again.
 * downloadFile builds a DownloadFileRequest with temp and checkpoint paths, registers a new
 * progress listener in DownloadProgressListenerHolder, and picks the addressing mode from the
 * bean's storage value. Each step exists once for plain beans and once for cloud-model beans.
 */
package com.fenvitor.infra.utils;

import com.fenvitor.infra.constant.Constants;
import com.fenvitor.infra.constant.StaticObjects;
import com.fenvitor.transport.DefaultClient;
import com.fenvitor.transport.common.auth.TokenCredentials;
import com.fenvitor.transport.event.DefaultProgressListener;
import com.fenvitor.transport.exception.TransportException;
import com.fenvitor.transport.model.DownloadFileRequest;
import com.fenvitor.transport.model.DownloadFileResult;
import com.fenvitor.web.repository.entity.CloudModelDownloadFileBean;
import com.fenvitor.web.repository.entity.DownloadFileBean;

import java.net.MalformedURLException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicBoolean;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DownloadFileUtils {
    private static final Logger log = LoggerFactory.getLogger(DownloadFileUtils.class);

    private DownloadFileUtils() {
    }

    /**
     * Makes at most three attempts with the same client. Any error code other than "11", including
     * null, ends the loop at once. A "11" result leads to a credential refresh and another
     * attempt, and the last attempt's result is returned whatever it holds.
     */
    public static DownloadFileResult downloadFileWithAutoRetry(DownloadFileBean downloadFileBean, AtomicBoolean runnable) {
        DownloadFileResult downloadFileResult = null;
        Integer farmID = downloadFileBean.getFarm();
        // One client per call, reused across attempts, so the credentials refreshed at the bottom
        // of the loop apply to the next downloadFile call.
        DefaultClient client = ClientHolder.create(farmID);
        for (int i = 0; i < 3; i++) {
            downloadFileResult = DownloadFileUtils.downloadFile(client, downloadFileBean, runnable);
            if (!Objects.equals("11", downloadFileResult.getErrorCode())) {
                break;
            }
            TransporterSelector.TransporterInfo transporterInfo = StaticObjects.transporterSelector.transporterInfo(farmID);
            String JWTToken = transporterInfo.getJWTToken();
            TokenCredentials credentials = new TokenCredentials("X-JWT-TOKEN", JWTToken);
            client.refreshCredentials(credentials);
        }
        return downloadFileResult;
    }

    /**
     * Same retry rules as the plain-bean overload, but the cloud-model downloadFile overload is
     * called, so the listener lands in the holder's cloud-model map.
     */
    public static DownloadFileResult downloadFileWithAutoRetry(CloudModelDownloadFileBean downloadFileBean, AtomicBoolean runnable) {
        DownloadFileResult downloadFileResult = null;
        Integer farmID = downloadFileBean.getFarm();
        DefaultClient client = ClientHolder.create(farmID);
        for (int i = 0; i < 3; i++) {
            downloadFileResult = DownloadFileUtils.downloadFile(client, downloadFileBean, runnable);
            if (!Objects.equals("11", downloadFileResult.getErrorCode())) {
                break;
            }
            TransporterSelector.TransporterInfo transporterInfo = StaticObjects.transporterSelector.transporterInfo(farmID);
            String JWTToken = transporterInfo.getJWTToken();
            TokenCredentials credentials = new TokenCredentials("X-JWT-TOKEN", JWTToken);
            client.refreshCredentials(credentials);
        }
        return downloadFileResult;
    }

    /**
     * Early validation failures return successful false with only a message. A TransportException
     * also copies its error code, which is how "11" reaches the retry wrapper. Any other Throwable
     * is reduced to its message.
     */
    public static DownloadFileResult downloadFile(DefaultClient client, DownloadFileBean downloadFileBean, AtomicBoolean runnable) {
        // Both limiters are static on DefaultProgressListener, so this resets the rate for every
        // running download in the process, not just this one.
        DefaultProgressListener.REQUEST_RATE_LIMITER.setRate(Constants.RATE);
        DefaultProgressListener.RESPONSE_RATE_LIMITER.setRate(Constants.RATE);
        String taskId = downloadFileBean.getTaskId();
        DownloadFileResult downloadFileResult = new DownloadFileResult();
        try {
            // Checkpointing is on only above 10485760 bytes: exactly 10485760 gives false and
            // 10485761 gives true. A null size fails on unboxing and ends in the Throwable branch.
            Long size = downloadFileBean.getSize();
            Integer storage = downloadFileBean.getStorage();
            //开启断点续传功能
            boolean multi = size > 10485760;
            //获取下载进度监听器
            DefaultProgressListener progressListener = new DefaultProgressListener(downloadFileBean.getTaskId());
            //注册进度监听器
            DownloadProgressListenerHolder.add(downloadFileBean, progressListener);
            // The listener is already registered at this point, so a failure from here on still
            // leaves it in the holder's map.
            Path target = Paths.get(downloadFileBean.getPath());
            // Creates missing parent folders. A path without a parent makes getParent return null,
            // and the resulting exception is caught by the Throwable branch.
            Files.createDirectories(target.getParent());
            DownloadFileRequest request = new DownloadFileRequest();
            request.setDownloadFile(target.toString());
            // Temp and checkpoint names derive from the target and the bean id. For example,
            // /data/a.bin with id 42 gives /data/a.bin.42 and /data/a.bin.42.dcp, so two beans
            // aimed at one target keep separate partial files.
            request.setTempDownloadFile(request.getDownloadFile() + "." + downloadFileBean.getId());
            request.setCheckpointFile(request.getTempDownloadFile() + ".dcp");
            //开启断点续传功能
            request.setEnableCheckpoint(multi);
            log.info("task part size is {}", StaticObjects.DOWNLOAD_TASK_PART_SIZE);
            request.setPartSize(StaticObjects.DOWNLOAD_TASK_PART_SIZE);
            request.setTotalSize(size);
            log.info("task num is {}", StaticObjects.DOWNLOAD_TASK_NUM);
            request.setTaskNum(StaticObjects.DOWNLOAD_TASK_NUM);
            request.setProgressListener(progressListener);
            request.setRunnable(runnable);
            // The request takes the listener's paused state from getPaused. The holder's
            // pause(fileId) sets the paused field on this same listener instance.
            request.setPaused(progressListener.getPaused());
            // Storage 1 sends the bean url as a full URL, and storage 2 sends it as the "key"
            // parameter. Any other value, including null, returns early, e.g. "not support
            // storage:3". Objects.equals keeps null from throwing.
            if (Objects.equals(storage, 1)) {
                try {
                    URL url = new URL(downloadFileBean.getUrl());
                    request.setAbsoluteUrl(url);
                } catch (MalformedURLException e) {
                    log.error("task [{}] download file {} error", taskId, downloadFileBean, e);
                    downloadFileResult.setSuccessful(false);
                    downloadFileResult.setErrorMessage("URL format error");
                    return downloadFileResult;
                }
            } else if (Objects.equals(storage, 2)) {
                Map<String, String> parameters = new HashMap<>();
                parameters.put("key", downloadFileBean.getUrl());
                request.setParameters(parameters);
            } else {
                log.info("task [{}] download file {} error", taskId, downloadFileBean);
                downloadFileResult.setSuccessful(false);
                downloadFileResult.setErrorMessage("not support storage:" + storage);
                return downloadFileResult;
            }
            // The client's own result replaces the prepared one, so success and error code come
            // from the transport layer.
            downloadFileResult = client.downloadFile(request);
        } catch (TransportException te) {
            log.error("task [{}] download file {} error {} {}", taskId, downloadFileBean, te.getErrorCode(), te.getErrorMessage(), te);
            downloadFileResult.setSuccessful(false);
            downloadFileResult.setErrorCode(te.getErrorCode());
            downloadFileResult.setErrorMessage(te.getErrorMessage());
        } catch (Throwable e) {
            log.error("task [{}] download file {} error", taskId, downloadFileBean, e);
            downloadFileResult.setSuccessful(false);
            // Some throwables carry no message; toString then still gives the class name.
            if (e.getMessage() == null) {
                downloadFileResult.setErrorMessage(e.toString());
            } else {
                downloadFileResult.setErrorMessage(e.getMessage());
            }
        }
        return downloadFileResult;
    }

    /**
     * Same steps as the plain-bean overload; only the listener map and log prefix differ, so
     * progress for these beans is read through progressCloudModel.
     */
    public static DownloadFileResult downloadFile(DefaultClient client, CloudModelDownloadFileBean downloadFileBean, AtomicBoolean runnable) {
        DefaultProgressListener.REQUEST_RATE_LIMITER.setRate(Constants.RATE);
        DefaultProgressListener.RESPONSE_RATE_LIMITER.setRate(Constants.RATE);
        String taskId = downloadFileBean.getTaskId();
        DownloadFileResult downloadFileResult = new DownloadFileResult();
        try {
            Long size = downloadFileBean.getSize();
            Integer storage = downloadFileBean.getStorage();
            //开启断点续传功能
            boolean multi = size > 10485760;
            //获取下载进度监听器
            DefaultProgressListener progressListener = new DefaultProgressListener(downloadFileBean.getTaskId());
            //注册进度监听器
            DownloadProgressListenerHolder.add(downloadFileBean, progressListener);
            Path target = Paths.get(downloadFileBean.getPath());
            Files.createDirectories(target.getParent());
            DownloadFileRequest request = new DownloadFileRequest();
            request.setDownloadFile(target.toString());
            request.setTempDownloadFile(request.getDownloadFile() + "." + downloadFileBean.getId());
            request.setCheckpointFile(request.getTempDownloadFile() + ".dcp");
            //开启断点续传功能
            request.setEnableCheckpoint(multi);
            log.info("cloud task part size is {}", StaticObjects.DOWNLOAD_TASK_PART_SIZE);
            request.setPartSize(StaticObjects.DOWNLOAD_TASK_PART_SIZE);
            request.setTotalSize(size);
            log.info("cloud task num is {}", StaticObjects.DOWNLOAD_TASK_NUM);
            request.setTaskNum(StaticObjects.DOWNLOAD_TASK_NUM);
            request.setProgressListener(progressListener);
            request.setRunnable(runnable);
            request.setPaused(progressListener.getPaused());
            if (Objects.equals(storage, 1)) {
                try {
                    URL url = new URL(downloadFileBean.getUrl());
                    request.setAbsoluteUrl(url);
                } catch (MalformedURLException e) {
                    log.error("task [{}] download file {} error", taskId, downloadFileBean, e);
                    downloadFileResult.setSuccessful(false);
                    downloadFileResult.setErrorMessage("URL format error");
                    return downloadFileResult;
                }
            } else if (Objects.equals(storage, 2)) {
                Map<String, String> parameters = new HashMap<>();
                parameters.put("key", downloadFileBean.getUrl());
                request.setParameters(parameters);
            } else {
                log.info("task [{}] download file {} error", taskId, downloadFileBean);
                downloadFileResult.setSuccessful(false);
                downloadFileResult.setErrorMessage("not support storage:" + storage);
                return downloadFileResult;
            }
            downloadFileResult = client.downloadFile(request);
        } catch (TransportException te) {
            log.error("task [{}] download file {} error {} {}", taskId, downloadFileBean, te.getErrorCode(), te.getErrorMessage(), te);
            downloadFileResult.setSuccessful(false);
            downloadFileResult.setErrorCode(te.getErrorCode());
            downloadFileResult.setErrorMessage(te.getErrorMessage());
        } catch (Throwable e) {
            log.error("task [{}] download file {} error", taskId, downloadFileBean, e);
            downloadFileResult.setSuccessful(false);
            if (e.getMessage() == null) {
                downloadFileResult.setErrorMessage(e.toString());
            } else {
                downloadFileResult.setErrorMessage(e.getMessage());
            }
        }
        return downloadFileResult;
    }
}
