// Stand-in for the file-transport SDK (com.fenvitor.transport), which no registry serves.
package com.fenvitor.transport.model;

import com.fenvitor.transport.event.ProgressListener;

import java.net.URL;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import lombok.Data;

/**
 * One file to download into downloadFile, through tempDownloadFile. The source is absoluteUrl when
 * set, otherwise the transporter's object download with parameters as query parameters.
 */
@Data
public class DownloadFileRequest {
    private String downloadFile;
    private String tempDownloadFile;
    private String checkpointFile;
    /** When true a stopped or failed download resumes from the temp file with an HTTP Range. */
    private boolean enableCheckpoint;
    /** Bytes moved per step (rate limit, progress and stop checks). */
    private long partSize;
    /** Expected size, used for progress when the reply has no length. */
    private Long totalSize;
    /** Streams used; the stand-in downloads a file as one stream. */
    private int taskNum = 1;
    private URL absoluteUrl;
    private Map<String, String> parameters;
    private ProgressListener progressListener;
    private AtomicBoolean runnable;
    private AtomicBoolean paused;
}
