/*
 * Keeps download progress listeners in three static concurrent maps keyed by download file id:
 * plain downloads, cloud-model downloads, and model downloads with their own listener type.
 * DownloadFileUtils registers listeners as transfers start. Callers then read progress or speed,
 * pause a transfer, or clear entries by task id, by file id, or as a side effect of asking for the
 * overall speed. Only the plain map is pruned by speed and can be paused.
 */
package com.fenvitor.infra.utils;

import com.fenvitor.infra.processor.model.IDownloadProgressListener;
import com.fenvitor.transport.event.DefaultProgressListener;
import com.fenvitor.transport.event.NetworkSpeedV1;
import com.fenvitor.transport.event.ProgressListener;
import com.fenvitor.transport.event.ProgressModel;
import com.fenvitor.web.repository.entity.CloudModelDownloadFileBean;
import com.fenvitor.web.repository.entity.DownloadFileBean;
import com.fenvitor.web.repository.entity.ModelDownloadFileBean;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;

public class DownloadProgressListenerHolder {
    /**
     * Registering the same file id again replaces the older listener, so a retried download
     * reports through its newest listener.
     */
    private static final ConcurrentHashMap<Long, DefaultProgressListener> container = new ConcurrentHashMap<>();
    private static final ConcurrentHashMap<Long, DefaultProgressListener> cloudModelContainer = new ConcurrentHashMap<>();
    private static final ConcurrentHashMap<Long, IDownloadProgressListener> modelContainer =new ConcurrentHashMap<>();

    private DownloadProgressListenerHolder() {
    }

    // 注册进度监听器
    public static void add(final DownloadFileBean downloadFileBean, final DefaultProgressListener progressListener) {
        container.put(downloadFileBean.getId(), progressListener);
    }

    // 注册进度监听器
    public static void add(final CloudModelDownloadFileBean downloadFileBean, final DefaultProgressListener progressListener) {
        cloudModelContainer.put(downloadFileBean.getId(), progressListener);
    }

    // 网络下载速度 对容器中所有的下载任务进行计算
    public static String speed() {
        // Drops every completed listener from the plain map only, then returns the process-wide
        // figure kept by DefaultProgressListener. The map contents do not enter the returned
        // number.
        List<Long> ids = new ArrayList<>();
        //遍历下载监听器容器 删除容器中已经下载完成的任务
        for (Map.Entry<Long, DefaultProgressListener> entry : container.entrySet()) {
            ProgressListener listener = entry.getValue();
            if (listener.isComplete()) {
                ids.add(entry.getKey());
            }
        }
        for (Long id : ids) {
            container.remove(id);
        }
        return UploadProgressListenerHolder.formatSpeed(DefaultProgressListener.GLOBAL_NETWORK_DOWNLOAD_SPEED.speed());
    }

    // 网络下载速度 对指定任务进行计算
    public static String totalSpeed(String taskId) {
        // Adds up per-listener speeds for listeners whose task id matches; with no match, the
        // empty accumulator's speed is formatted. Listeners already pruned by speed or remove no
        // longer count.
        NetworkSpeedV1 networkSpeedV1 = new NetworkSpeedV1();
        //遍历下载监听器容器 逐个叠加计算指定的taskId下载速度
        for (Map.Entry<Long, DefaultProgressListener> entry : container.entrySet()) {
            DefaultProgressListener listener = entry.getValue();
            if (!Objects.equals(taskId, listener.getTaskId())){
                continue;
            }
            networkSpeedV1.sum(listener.getNetworkSpeed());
        }
        return UploadProgressListenerHolder.formatSpeed(networkSpeedV1.speed());
    }

    // 获取指定文件的下载进度，无监听器时为"0B/0B"
    public static ProgressModel progress(Long downloadFileId) {
        // An unknown or already pruned id yields a zero placeholder instead of null.
        DefaultProgressListener progressListener = container.get(downloadFileId);
        if (progressListener == null){
            ProgressModel progressModel = new ProgressModel();
            progressModel.setProgress(0);
            progressModel.setText("0B/0B");
            return progressModel;
        }
        return progressListener.progress();
    }

    public static ProgressModel progressCloudModel(Long downloadFileId) {
        // Same placeholder rule, read from the cloud-model map.
        DefaultProgressListener progressListener = cloudModelContainer.get(downloadFileId);
        if (progressListener == null){
            ProgressModel progressModel = new ProgressModel();
            progressModel.setProgress(0);
            progressModel.setText("0B/0B");
            return progressModel;
        }
        return progressListener.progress();
    }   

    // 获取指定的下载监听器
    public static DefaultProgressListener listener(Integer fileId) {
        // Keys are Long, so the Integer id is converted first; an Integer key would never match. A
        // null fileId throws on unboxing.
        return container.get(Long.valueOf(fileId));
    }

    // 暂停指定任务
    public static void pause(Long fileId) {
        // Does nothing when the plain map has no listener for the id; cloud-model and model
        // listeners cannot be paused here.
        DefaultProgressListener progressListener = container.get(fileId);
        if (progressListener != null){
            progressListener.paused.set(true);
        }
    }

    // 删除指定的监听器
    public static void remove(String taskId) {
        // Removes the given task's listeners plus completed listeners of any task, e.g. removing
        // task A also clears a finished listener of task B.
        List<Long> ids = new ArrayList<>();
        //遍历下载监听器容器 删除已经下载完成的及属于指定任务的监听器
        for (Map.Entry<Long, DefaultProgressListener> entry : container.entrySet()) {
            DefaultProgressListener listener = entry.getValue();
            if (listener.isComplete() || Objects.equals(taskId, listener.getTaskId())){
                ids.add(entry.getKey());
            }
        }
        for (Long id : ids) {
            container.remove(id);
        }
    }

    // 删除指定的监听器
    public static void removeCloudModel(String taskId) {
        List<Long> ids = new ArrayList<>();
        //遍历下载监听器容器 删除已经下载完成的及属于指定任务的监听器
        for (Map.Entry<Long, DefaultProgressListener> entry : cloudModelContainer.entrySet()) {
            DefaultProgressListener listener = entry.getValue();
            if (listener.isComplete() || Objects.equals(taskId, listener.getTaskId())){
                ids.add(entry.getKey());
            }
        }
        for (Long id : ids) {
            cloudModelContainer.remove(id);
        }
    }



    public static void add(final ModelDownloadFileBean downloadFileBean, final IDownloadProgressListener progressListener) {
        modelContainer.put(downloadFileBean.getId(), progressListener);
    }

    public static double progressModel(Long downloadFileId) {
        // Missing entries report 0.0. Only removeModel clears this map.
        IDownloadProgressListener progressListener = modelContainer.get(downloadFileId);
        if (progressListener == null){
            return 0.0;
        }
        return progressListener.getProgress();
    }

    public static void removeModel(Long fileId) {
        modelContainer.remove(fileId);
    }
}
