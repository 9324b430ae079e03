// Stand-in for the file-transport SDK (com.fenvitor.transport), which no registry serves.
package com.fenvitor.transport.model;

import lombok.Data;

/**
 * One file of an exists query: remote key, size, content hash and its type, local modify time.
 */
@Data
public class Meta {
    private String key;
    private Long size;
    private String hash;
    private String hashType;
    private Long lastModifiedTime;
}
