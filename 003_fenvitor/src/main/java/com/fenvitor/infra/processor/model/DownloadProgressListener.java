/*
 * Holds the latest progress percentage pushed by the downloader so it can be polled through
 * getProgress while a download runs; ModelDownloadProcessor creates one per file and registers it
 * with DownloadProgressListenerHolder.
 */
package com.fenvitor.infra.processor.model;

import com.fenvitor.web.repository.entity.ModelDownloadFileBean;
import com.fenvitor.web.service.IModelDownloadFileService;

public class DownloadProgressListener implements IDownloadProgressListener {

    private double progress = 0;
    private IModelDownloadFileService iModelDownloadFileService;
    private ModelDownloadFileBean downloadFileBean;

    public DownloadProgressListener(IModelDownloadFileService iModelDownloadFileService, ModelDownloadFileBean downloadFileBean) {
        this.iModelDownloadFileService = iModelDownloadFileService;
        this.downloadFileBean = downloadFileBean;
    }


    @Override
    public void onProgress(long downloadedBytes, long totalBytes, double progress) {
        // Overwrites the previous value and keeps no byte counts, so only the last percentage
        // survives between calls.
        this.progress = progress;
    }

    @Override
    public double getProgress() {
        return progress;
    }
}
