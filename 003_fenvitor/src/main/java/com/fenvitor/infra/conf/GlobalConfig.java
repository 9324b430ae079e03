/*
 * Holds process-wide settings in public static fields that any code can read or overwrite, with
 * helpers deriving the download folder, net disk mode and region.
 */
package com.fenvitor.infra.conf;

import lombok.Data;

import java.nio.file.Paths;
import java.util.concurrent.atomic.AtomicBoolean;

@Data
public class GlobalConfig {
    private GlobalConfig() {}

    public static boolean productionEnvironment;
    public static String transmitFormat;
    public static AtomicBoolean asperaEnabled = new AtomicBoolean(false);
    public static AtomicBoolean MD5Check = new AtomicBoolean(false);
    public static boolean internalTransmit;
    /**
     * Default download folder under the user's home Documents directory, ending in a {1}
     * placeholder that downloadRoot() strips.
     */
    public static String downloadRoot = Paths.get(System.getProperty("user.home"), "/Documents/XneoNetdisk/{1}").toString();
    public static String mode;
    public static String currentUserId;
    public static String region;

    public static boolean isNetDiskMode() {
        return "NET_DISK".equals(mode);
    }

    /**
     * Backslashes become slashes first, then "{n}/" is removed before "{n}" for n from 1 to 5;
     * e.g. C:\Users\a\Documents\X\{1} gives C:/Users/a/Documents/X/.
     */
    public static String downloadRoot() {
        String root = downloadRoot.replace("\\", "/");
        String[] placeholders = new String[]{
                "{1}/", "{1}", "{2}/", "{2}","{3}/", "{3}","{4}/", "{4}","{5}/", "{5}"
        };
        for(String placeholder : placeholders) {
           root = root.replace(placeholder, "");
        }
        return root;
    }

    /**
     * 是否中国区域外
     */
    public static boolean isOversea(){
        // Only region "1" counts as inside China; null or any other value is overseas.
        return !"1".equals(region);
    }
}
