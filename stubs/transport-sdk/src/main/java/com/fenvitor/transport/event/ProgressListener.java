// Stand-in for the file-transport SDK (com.fenvitor.transport), which no registry serves.
package com.fenvitor.transport.event;

/**
 * Receives the progress of one transfer from {@link com.fenvitor.transport.DefaultClient}.
 */
public interface ProgressListener {

    /** The transfer starts: total bytes of the file, bytes already there from an earlier run. */
    void started(long totalBytes, long doneBytes);

    /** Bytes moved since the last call. */
    void transferred(long bytes);

    /** The whole file has been moved. */
    void completed();

    boolean isComplete();
}
