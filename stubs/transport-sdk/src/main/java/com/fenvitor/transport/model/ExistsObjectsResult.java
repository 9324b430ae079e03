// Stand-in for the file-transport SDK (com.fenvitor.transport), which no registry serves.
package com.fenvitor.transport.model;

import java.util.HashSet;
import java.util.Set;

import lombok.Data;

/**
 * Hashes (of the request's metas) whose content the transporter already holds.
 */
@Data
public class ExistsObjectsResult {
    private Set<String> hashSet = new HashSet<>();
}
