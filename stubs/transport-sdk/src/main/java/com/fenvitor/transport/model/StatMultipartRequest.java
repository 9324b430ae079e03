// Stand-in for the file-transport SDK (com.fenvitor.transport), which no registry serves.
package com.fenvitor.transport.model;

import java.util.List;

import lombok.Data;

/**
 * Upload ids (as returned in UploadFileResult.id) to ask the state of.
 */
@Data
public class StatMultipartRequest {
    private List<String> ids;
}
