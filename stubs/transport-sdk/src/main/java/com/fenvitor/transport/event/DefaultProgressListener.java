// Stand-in for the file-transport SDK (com.fenvitor.transport), which no registry serves.
package com.fenvitor.transport.event;

import com.google.common.util.concurrent.RateLimiter;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Progress of one transfer of a task. The static limiters cap all transfers of the process, in bytes
 * per second: uploads acquire REQUEST_RATE_LIMITER and downloads RESPONSE_RATE_LIMITER per chunk.
 * The global speeds count every byte uploaded or downloaded.
 */
public class DefaultProgressListener implements ProgressListener {
    public static final RateLimiter REQUEST_RATE_LIMITER = RateLimiter.create(Double.MAX_VALUE);
    public static final RateLimiter RESPONSE_RATE_LIMITER = RateLimiter.create(Double.MAX_VALUE);
    public static final NetworkSpeedV1 GLOBAL_NETWORK_UPLOAD_SPEED = new NetworkSpeedV1();
    public static final NetworkSpeedV1 GLOBAL_NETWORK_DOWNLOAD_SPEED = new NetworkSpeedV1();

    /** Set to stop the transfer this listener follows. */
    public final AtomicBoolean paused = new AtomicBoolean(false);

    private final String taskId;
    private final NetworkSpeedV1 networkSpeed = new NetworkSpeedV1();
    private final AtomicLong totalBytes = new AtomicLong();
    private final AtomicLong doneBytes = new AtomicLong();
    private volatile boolean complete;
    /** A small file reports no partial progress: 0 until complete, then 100. */
    private volatile boolean smallFile;

    public DefaultProgressListener(String taskId) {
        this.taskId = taskId;
    }

    @Override
    public void started(long totalBytes, long doneBytes) {
        this.totalBytes.set(totalBytes);
        this.doneBytes.set(doneBytes);
        this.complete = false;
    }

    @Override
    public void transferred(long bytes) {
        doneBytes.addAndGet(bytes);
        networkSpeed.add(bytes);
    }

    @Override
    public void completed() {
        doneBytes.set(totalBytes.get());
        complete = true;
    }

    @Override
    public boolean isComplete() {
        return complete;
    }

    public String getTaskId() {
        return taskId;
    }

    public AtomicBoolean getPaused() {
        return paused;
    }

    public NetworkSpeedV1 getNetworkSpeed() {
        return networkSpeed;
    }

    public void setSmallFile(boolean smallFile) {
        this.smallFile = smallFile;
    }

    public ProgressModel progress() {
        long total = totalBytes.get();
        long done = (smallFile && !complete) ? 0 : Math.min(doneBytes.get(), total);
        ProgressModel model = new ProgressModel();
        if (complete) {
            model.setProgress(100);
        } else {
            model.setProgress(total > 0 ? (int) (done * 100 / total) : 0);
        }
        model.setText(text(done, total));
        model.setSpeed(complete ? 0 : networkSpeed.speed());
        return model;
    }

    /** Both numbers in the unit picked from the total, e.g. 1.50KB/3.00KB or 500B/1000B. */
    static String text(long done, long total) {
        double unit;
        String name;
        if (total > 1024L * 1024 * 1024) {
            unit = 1024L * 1024 * 1024;
            name = "GB";
        } else if (total > 1024L * 1024) {
            unit = 1024L * 1024;
            name = "MB";
        } else if (total > 1024L) {
            unit = 1024L;
            name = "KB";
        } else {
            return done + "B/" + total + "B";
        }
        return String.format("%.2f%s/%.2f%s", done / unit, name, total / unit, name);
    }
}
