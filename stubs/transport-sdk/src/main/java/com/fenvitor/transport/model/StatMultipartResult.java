// Stand-in for the file-transport SDK (com.fenvitor.transport), which no registry serves.
package com.fenvitor.transport.model;

import java.util.HashMap;
import java.util.Map;

import lombok.Data;

/**
 * Upload id to its state on the transporter; ids it does not know are absent.
 */
@Data
public class StatMultipartResult {
    private Map<String, Byte> map = new HashMap<>();
}
