// Stand-in for the file-transport SDK (com.fenvitor.transport), which no registry serves.
package com.fenvitor.transport.model;

import lombok.Data;

/**
 * Outcome of an upload: the transporter's upload id and the state it replied, the checkpoint file
 * used (null when none), or an error message when the caller fills one in.
 */
@Data
public class UploadFileResult {
    private String id;
    private Byte state;
    private String checkpointFile;
    private String errorMessage;
}
