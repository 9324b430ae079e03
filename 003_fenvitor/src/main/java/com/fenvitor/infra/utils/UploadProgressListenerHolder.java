/*
 * Keeps one shared concurrent map from an upload file's union key to its DefaultProgressListener.
 * Upload code registers listeners with add, and status queries read them back. Callers poll
 * progress for one file, formatted speed for one task or for all tasks, and can pause or remove
 * listeners. Completed listeners stay in the map until speed or remove evicts them. Rates are
 * printed in decimal bits per second, and sizes in 1024-based units.
 */
package com.fenvitor.infra.utils;

import com.fenvitor.infra.constant.Constants;
import com.fenvitor.transport.event.DefaultProgressListener;
import com.fenvitor.transport.event.NetworkSpeedV1;
import com.fenvitor.transport.event.ProgressListener;
import com.fenvitor.transport.event.ProgressModel;
import com.fenvitor.web.repository.entity.CloudModelUploadFileBean;
import com.fenvitor.web.repository.entity.UploadFileBean;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 上传进度监听器的静态工具类,按文件记录进度并汇总流速
 *
 */
public class UploadProgressListenerHolder {
    /** 进度容器 */
    static private final ConcurrentHashMap<String, DefaultProgressListener> container = new ConcurrentHashMap<>();

    /** 构造函数私有化 */
    private UploadProgressListenerHolder() {
    }

    /**
     * 加入一个进度文件 DefaultProgressListener
     *
     * @param uploadFileBean 上传文件信息
     * @param listener       进度类
     */
    public static void add(final UploadFileBean uploadFileBean, final DefaultProgressListener listener) {
        // A second add with the same union key replaces the earlier listener, so only the latest
        // one for that key is tracked.
        container.put(uploadFileBean.unionKey(), listener);
    }

    /**
     * 加入一个进度文件 DefaultProgressListener
     *
     * @param uploadFileBean 上传文件信息
     * @param listener       进度类
     */
    public static void add(final CloudModelUploadFileBean uploadFileBean, final DefaultProgressListener listener) {
        container.put(uploadFileBean.unionKey(), listener);
    }

    /**
     * The taskId argument is not read, and the result is the shared GLOBAL_NETWORK_UPLOAD_SPEED
     * rather than a per-task rate. Before that value is read, each completed listener of any task
     * is evicted from the map.
     */
    public static String speed(String taskId) {
        List<String> keys = new ArrayList<>();
        for (Map.Entry<String, DefaultProgressListener> entry : container.entrySet()) {
            final ProgressListener listener = entry.getValue();
            if (listener.isComplete()) {
                keys.add(entry.getKey());
            }
        }
        for (String key : keys) {
            container.remove(key);
        }
        return formatSpeed(DefaultProgressListener.GLOBAL_NETWORK_UPLOAD_SPEED.speed());
    }

    /**
     * Sums the rates of every listener still held, complete or not, into a fresh NetworkSpeedV1
     * and returns the unformatted number.
     */
    public static long totalSpeed() {
        NetworkSpeedV1 networkSpeedV1 = new NetworkSpeedV1();
        for (Map.Entry<String, DefaultProgressListener> entry : container.entrySet()) {
            final DefaultProgressListener listener = entry.getValue();
            networkSpeedV1.sum(listener.getNetworkSpeed());
        }
        return networkSpeedV1.speed();
    }

    /**
     * Same sum, but limited to listeners whose task id equals taskId, and then passed through
     * formatSpeed.
     */
    public static String totalSpeed(String taskId) {
        NetworkSpeedV1 networkSpeedV1 = new NetworkSpeedV1();
        for (Map.Entry<String, DefaultProgressListener> entry : container.entrySet()) {
            final DefaultProgressListener listener = entry.getValue();
            if (Objects.equals(taskId, listener.getTaskId())) {
                networkSpeedV1.sum(listener.getNetworkSpeed());
            }
        }
        return formatSpeed(networkSpeedV1.speed());
    }

    public static String formatSpeed(long speed) {
        String formatSpeed = "-";
        // The value is multiplied by 8 before a decimal unit is chosen: 200000 becomes 1600000,
        // which is above 1000*1000, so the text is 1.60Mbps. The comparisons are strict, so 125000
        // becomes exactly 1000000 and prints as 1000.00Kbps.
        speed *= 8;
        if (speed > 1000 * 1000) {
            formatSpeed = String.format("%.2fMbps", ((double) speed) / (1000 * 1000));
        } else if (speed > 1000) {
            formatSpeed = String.format("%.2fKbps", ((double) speed) / 1000);
        } else {
            formatSpeed = String.format("%.2fbps", (double) speed);
        }
        return formatSpeed;
    }


    /**
     * 删除taskId下所有的监听器,以及所有已完成的监听器
     *
     * @param taskId 任务ID
     */
    public static void remove(String taskId) {
        List<String> keys = new ArrayList<>();
        for (Map.Entry<String, DefaultProgressListener> entry : container.entrySet()) {
            final DefaultProgressListener listener = entry.getValue();
            // A listener is dropped if it is complete, whatever its task, or if it belongs to
            // taskId even while still running.
            if (listener.isComplete() || Objects.equals(taskId, listener.getTaskId())) {
                keys.add(entry.getKey());
            }
        }
        for (String key : keys) {
            container.remove(key);
        }
    }

    /**
     * 获取上传文件进度
     *
     * @return ProgressModel
     */
    public static ProgressModel progress(UploadFileBean uploadFileBean) {
        // A file in SYNC state reports 100% without consulting any listener. Its size must be
        // non-null, because progressText unboxes it for the unit comparisons.
        if (Objects.equals(uploadFileBean.getState(), Constants.UploadFileState.SYNC)) {
            final ProgressModel progressModel = new ProgressModel();
            progressModel.setProgress(100);
            final Long size = uploadFileBean.getSize();
            progressModel.setText(progressText(size, size));
            return progressModel;
        }
        String taskId = uploadFileBean.getTaskId();
        final String key = uploadFileBean.unionKey();
        DefaultProgressListener progressListener = container.get(key);
        // A listener that another task registered under the same key counts as absent, so this
        // file reports 0% instead of that task's figures.
        if (progressListener != null && !Objects.equals(progressListener.getTaskId(), taskId)) {
            progressListener = null;
        }
        if (progressListener == null) {
            final ProgressModel progressModel = new ProgressModel();
            progressModel.setProgress(0);
            progressModel.setText("0B/0B");
            return progressModel;
        }
        return progressListener.progress();
    }

    /**
     * 获取上传文件进度
     *
     * @return ProgressModel
     */
    public static ProgressModel progress(CloudModelUploadFileBean uploadFileBean) {

        // Same SYNC, task-mismatch and missing-listener rules as the UploadFileBean overload,
        // applied to cloud model files.
        if (Objects.equals(uploadFileBean.getState(), Constants.UploadFileState.SYNC)) {
            final ProgressModel progressModel = new ProgressModel();
            progressModel.setProgress(100);
            final Long size = uploadFileBean.getSize();
            progressModel.setText(progressText(size, size));
            return progressModel;
        }
        String taskId = uploadFileBean.getTaskId();
        final String key = uploadFileBean.unionKey();
        DefaultProgressListener progressListener = container.get(key);
        if (progressListener != null && !Objects.equals(progressListener.getTaskId(), taskId)) {
            progressListener = null;
        }
        if (progressListener == null) {
            final ProgressModel progressModel = new ProgressModel();
            progressModel.setProgress(0);
            progressModel.setText("0B/0B");
            return progressModel;
        }
        return progressListener.progress();
    }


    /**
     * The unit is chosen from totalSize alone, in steps of 1024, and applied to both numbers. For
     * example, 1536 of 3072 gives 1.50KB/3.00KB, while a total of 1024 or less stays in bytes, as
     * 512B/1024B.
     */
    static String progressText(Long size, Long totalSize) {
        String text = size + "B/" + totalSize + "B";

        if (totalSize > 1024 * 1024 * 1024) {
            text = String.format("%.2f", ((double) size) / (1024 * 1024 * 1024)) + "GB" + "/" +
                    String.format("%.2f", ((double) totalSize) / (1024 * 1024 * 1024)) + "GB";
        } else if (totalSize > 1024 * 1024) {
            text = String.format("%.2f", ((double) size) / (1024 * 1024)) + "MB" + "/" +
                    String.format("%.2f", ((double) totalSize) / (1024 * 1024)) + "MB";
        } else if (totalSize > 1024) {
            text = String.format("%.2f", ((double) size) / 1024) + "KB" + "/" +
                    String.format("%.2f", ((double) totalSize) / 1024) + "KB";
        }
        return text;
    }

    /**
     * 将任务taskId下文件fileId的监听器标记为暂停
     *
     * @param taskId 任务ID
     * @param fileId 文件ID
     */
    public static void pause(String taskId, Integer fileId) {
        // The key is built as taskId:fileId, so only listeners whose union key has that form are
        // found, and the task check still rejects a listener of another task. Setting the flag
        // leaves the listener in the map.
        DefaultProgressListener listener = container.get(taskId + ":" + fileId);
        if (listener != null && Objects.equals(listener.getTaskId(), taskId)) {
            listener.paused.set(true);
        }
    }
}
