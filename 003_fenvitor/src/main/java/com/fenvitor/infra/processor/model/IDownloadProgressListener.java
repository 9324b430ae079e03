/*
 * Receives download progress as bytes done, total bytes and a percentage, and exposes the last
 * percentage.
 */
package com.fenvitor.infra.processor.model;

public interface IDownloadProgressListener {

    void onProgress(long downloadedBytes, long totalBytes, double progress);

    double getProgress();
}
