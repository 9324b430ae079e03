/*
 * Provides file and farm helpers used around task processing. unZip runs the bundled 7za to
 * extract an archive either beside the file or, when StaticObjects.addPrefix is set and nonzero,
 * into a sibling folder named taskId_temp. moveFile then lifts that folder's entries into the
 * parent, each prefixed with the task ID. The other helpers cover deletion, a PSD name check, and
 * a farm status check through xMaxApi.
 */
package com.fenvitor.infra.utils;

import com.fenvitor.infra.api.support.FarmToken;
import com.fenvitor.infra.constant.StaticObjects;
import com.fenvitor.infra.model.FarmStatus;

import java.io.File;
import java.io.IOException;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.Objects;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CommonUtils {
    private static final Logger log = LoggerFactory.getLogger(CommonUtils.class);

    /**
     * The check ignores case, so "A.PSD" matches; null gives false.
     */
    public static boolean isPsdFile(String filename) {
        return filename != null && filename.toLowerCase().endsWith(".psd");
    }

    public static boolean unZip(String filePath, String cmd, String taskId) {
        Path path = Paths.get(filePath);
        Path parent = path.getParent();
        // The 7-Zip switches mean the following: -y answers yes to every prompt, -o sets the
        // output folder, and -aos skips files that already exist there. The 7z path is built with
        // a backslash, so it assumes Windows.
        String[] commandLine = new String[]{
                Paths.get(PathUtils.workingDir, "7z\\7za.exe").toString(),
                cmd,
                filePath,
                "-y",
                "-o" + getUnzipParentDir(parent, taskId),
                "-aos"
        };
        log.info("执行的解压命令是:{}", commandLine);
        // Extraction counts as successful only when 7za exits with code 0.
        boolean result = ProcessUtils.exec(commandLine) == 0;
        log.info("执行结果:{}", result);

        return result;
    }

    private static String getUnzipParentDir(Path parent, String taskId) {
        // Example: for /data/a.zip with task 42 and addPrefix 1, the output is /data/42_temp. With
        // addPrefix null or 0, the output is /data.
        if (StaticObjects.addPrefix != null && StaticObjects.addPrefix != 0) {
            // 解压到parent下名为 taskId_temp 的目录
            return parent.resolve(taskId + "_temp").toString();
        }

        return parent.toString();
    }

    public static void deleteFile(String filePath) {
        if (StringUtils.isBlank(filePath)) {
            log.warn("文件路径为空，删除操作已跳过");
            return;
        }

        File file = new File(filePath);

        // Only existing regular files are deleted; directories and missing paths are logged and
        // left alone.
        if (file.exists() && file.isFile()) {
            try {
                if (!file.delete()) {
                    log.warn("无法删除文件: {}", filePath);
                }
            } catch (Exception e) {
                log.error("删除文件时发生异常: {}", filePath, e);
            }
        } else {
            log.warn("文件不存在或不是常规文件，删除操作已跳过: {}", filePath);
        }
    }

    /**
     * Only immediate subdirectories are passed on, and deleteDirectory removes only those that are
     * empty. Files directly in directoryPath stay.
     */
    public static void deleteSubdirectories(String directoryPath) {
        if (StringUtils.isBlank(directoryPath)) {
            return;
        }

        File parentDir = new File(directoryPath);
        if (!parentDir.exists() || !parentDir.isDirectory()) {
            return;
        }

        final File[] files = parentDir.listFiles();
        if (files == null) {
            return;
        }

        for (File file : files) {
            if (file.isDirectory()) {
                deleteDirectory(file);
            }
        }
    }

    /**
     * The directory is deleted only when it has no entries, or when its listing returns null. The
     * result of delete is ignored.
     */
    private static void deleteDirectory(File directory) {
        if (directory == null || !directory.exists()) {
            return;
        }

        File[] files = directory.listFiles();
        if (files == null || files.length == 0) {
            directory.delete();
        }
    }

    /**
     * Deletes recursively: each file is deleted as it is visited, and each directory after its
     * contents. Returns true when the path does not exist. Returns false on the first IOException,
     * which can leave the tree partly deleted.
     */
    public static boolean deleteDirectoryNIO(Path directory) {
        try {
            if (Files.exists(directory)) {
                Files.walkFileTree(directory, new SimpleFileVisitor<Path>() {
                    @Override
                    public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) throws IOException {
                        Files.delete(file);
                        return FileVisitResult.CONTINUE;
                    }

                    @Override
                    public FileVisitResult postVisitDirectory(Path dir, IOException exc) throws IOException {
                        Files.delete(dir);
                        return FileVisitResult.CONTINUE;
                    }
                });
            }
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    public static boolean isFarmAvailable(Integer farmId) {
        if (farmId == null) {
            return false;
        }

        FarmToken farmToken = StaticObjects.xMaxApi.tokenAndFarmInfo(farmId, 0);

        if (farmToken == null) {
            return false;
        }

        Integer status = farmToken.getStatus();

        // A farm counts as available only when its status code equals ENABLED or GRAY. A null farm
        // ID or a null token result gives false.
        return Objects.equals(status, FarmStatus.ENABLED.getCode())
                || Objects.equals(status, FarmStatus.GRAY.getCode());
    }

    /**
     * 移动文件并重命名
     *
     * @param filePath 文件路径，taskId 任务ID
     */
    public static void moveFile(String filePath, String taskId) {
        if (StringUtils.isBlank(filePath)) {
            return;
        }

        Path path = Paths.get(filePath);

        // Only a file path is handled; its parent is where the extracted entries are expected.
        if (Files.isDirectory(path)) {
            return;
        }

        // 获取父目录和临时目录
        Path parent = path.getParent();
        // Uses the same taskId_temp naming as getUnzipParentDir, so there is something to move
        // only after an extraction made with addPrefix set.
        Path tempDir = parent.resolve(taskId + "_temp");

        if (!Files.exists(tempDir) || !Files.isDirectory(tempDir)) {
            return;
        }

        try {
            File directory = new File(tempDir.toString());
            final File[] files = directory.listFiles();
            if (files == null || files.length == 0) {
                return;
            }

            for (File file : files) {
                String originalName = file.getName();
                // Example: for task 42, 42_temp/img.jpg becomes parent/42_img.jpg.
                String newName = taskId + "_" + originalName;
                Path newPath = parent.resolve(newName);

                // REPLACE_EXISTING overwrites any file in the parent that already has the prefixed
                // name.
                Files.move(file.toPath(), newPath, StandardCopyOption.REPLACE_EXISTING);

            }

            // The temp folder is removed only once it is empty. An IOException stops the loop
            // part-way, is logged, and leaves the folder in place.
            final File[] remainingFiles = directory.listFiles();
            if (remainingFiles == null || remainingFiles.length == 0) {
                Files.deleteIfExists(tempDir);
            }
        } catch (IOException e) {
            log.error("移动文件时发生错误: {}", e.getMessage(), e);
        }
    }
}
