// Stand-in for the file-transport SDK (com.fenvitor.transport), which no registry serves.
package com.fenvitor.transport.model;

import com.fenvitor.transport.event.ProgressListener;

import java.util.concurrent.atomic.AtomicBoolean;

import lombok.Data;

/**
 * One file to upload: local file uploadFile stored under the remote key path.
 */
@Data
public class UploadFileRequest {
    /** Remote object key. */
    private String path;
    /** Local file to send. */
    private String uploadFile;
    private long size;
    private String hash;
    private String hashType;
    /** Local modify time in milliseconds. */
    private Long modifyTime;
    /** Number of the upload task the file belongs to. */
    private String num;
    private String channel;
    private TransmitEngine transmitEngine = TransmitEngine.DEFAULT;
    /** When true the local file must still have the given size and modify time. */
    private boolean checkModified;
    /** Part size in bytes of a multipart upload. */
    private long partSize;
    /** Parts sent at the same time. */
    private int taskNum = 1;
    private boolean enableCheckpoint;
    private String checkpointFile;
    private ProgressListener progressListener;
    /** Cleared to stop the transfer. */
    private AtomicBoolean runnable;
    /** Set to stop the transfer. */
    private AtomicBoolean paused;
}
