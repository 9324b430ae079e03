// Stand-in for the file-transport SDK (com.fenvitor.transport), which no registry serves.
package com.fenvitor.transport.aspera;

import lombok.Data;

/**
 * Settings for the external ascp program. The stand-in carries them only; it does not run ascp.
 */
@Data
public class AsperaConfig {
    private String host;
    private String FASPPort;
    private String SSHPort;
    private String logPath;
    /** Path of the ascp executable. */
    private String exe;
    private String password;
    private String format;
}
