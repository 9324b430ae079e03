// Stand-in for the file-transport SDK (com.fenvitor.transport), which no registry serves.
package com.fenvitor.transport.model;

import lombok.Data;

/**
 * Outcome of a download. A transfer stopped through the runnable or paused flag is unsuccessful
 * with errorCode "paused".
 */
@Data
public class DownloadFileResult {
    private boolean successful;
    private String errorCode;
    private String errorMessage;
}
