/*
 * Half-open file size range used to pick a transporter for a file.
 */
package com.fenvitor.infra.api.support;

import lombok.Data;

/**
 * File size range a transporter serves: fileMinSize inclusive, fileMaxSize exclusive, a null
 * fileMaxSize without upper bound.
 */
@Data
public class TransporterRule {

    private Long fileMinSize;

    private Long fileMaxSize;

    public boolean matches(long fileSize) {
        // With min 100 and max 200, sizes 100 and 199 match and 200 does not. A null fileMinSize
        // never matches.
        return fileMinSize != null && fileSize >= fileMinSize && (fileMaxSize == null || fileSize < fileMaxSize);
    }
}
