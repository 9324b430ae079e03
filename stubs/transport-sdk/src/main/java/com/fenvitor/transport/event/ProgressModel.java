// Stand-in for the file-transport SDK (com.fenvitor.transport), which no registry serves.
package com.fenvitor.transport.event;

import lombok.Data;

/**
 * Progress of a transfer: percent (0-100), a "done/total" text and the speed in bytes per second.
 */
@Data
public class ProgressModel {
    private int progress;
    private String text;
    private long speed;
}
