/*
 * Builds archives by running the bundled 7za and reports success only when it exits with code 0.
 * compress adds a single source with a thread count taken from the configured compression speed.
 * compressDirectory adds a folder's contents recursively, with no thread switch.
 */
package com.fenvitor.infra.utils;

import com.fenvitor.infra.constant.StaticObjects;

import java.io.File;
import java.nio.file.Paths;

public class CompressUtils {
    private CompressUtils() {
    }

    public static boolean compress(String target, String source) {
        String[] commandLine = new String[]{
                Paths.get(PathUtils.workingDir, "7z\\7za.exe").toString(),
                "a",
                calculateThreadsByCompressionSpeed(),
                target,
                source
        };
        return ProcessUtils.exec(commandLine) == 0;
    }

    /**
     * Speed 2 uses half the processors and speed 3 a quarter, never fewer than 1. Null or any
     * other value uses all processors. Example: with 8 processors, speed 3 gives "-mmt2" and speed
     * 2 gives "-mmt4".
     */
    public static String calculateThreadsByCompressionSpeed() {
        Integer compressionSpeed = StaticObjects.compressionSpeed;
        int totalThreads = Runtime.getRuntime().availableProcessors();
        if (compressionSpeed == null) {
            return "-mmt" + totalThreads;
        }
        int threadsToUse;
        switch (compressionSpeed) {
            case 2:
                threadsToUse = Math.max(1, totalThreads / 2);
                break;
            case 3:
                threadsToUse = Math.max(1, totalThreads / 4);
                break;
            default:
                threadsToUse = totalThreads;
                break;
        }
        return "-mmt" + threadsToUse;
    }

    public static boolean compressDirectory(String target, String source) {
        // Passing source\* with -r adds the folder's contents rather than the folder itself, so
        // archive paths start below source.
        String[] commandLine = new String[]{
                Paths.get(PathUtils.workingDir, "7z\\7za.exe").toString(),
                "a",
                target,
                source + File.separator + "*",
                "-r"
        };
        return ProcessUtils.exec(commandLine) == 0;
    }

}
