package com.fenvitor.infra.utils;

import com.fenvitor.infra.conf.GlobalConfig;
import com.fenvitor.infra.constant.Constants;
import com.fenvitor.infra.exception.BusinessException;
import com.fenvitor.infra.model.ResultCodeEnum;
import com.fenvitor.web.repository.entity.CloudModelUploadFileBean;
import com.fenvitor.web.repository.entity.CloudModelUploadTaskBean;
import com.fenvitor.web.repository.entity.UploadFileBean;
import com.fenvitor.web.repository.entity.UploadTaskBean;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Most paths here are built under the appdata environment variable. Paths.get throws if it is
 * unset, so those helpers work only where that variable exists.
 */
public class PathUtils {

    private static final Logger log = LoggerFactory.getLogger(PathUtils.class);

    // 索引目录（相对 %appdata% 的目录）
    private static final String INDEX_DIR_ROOT = "Local/xmax-transporter/index";
    // 7zip文件目录（相对 %appdata% 的目录）
    private static final String SEVEN_ZIP_DIR_ROOT = "Local/xmax-transporter/7z";
    // 索引文件后缀（.index）
    private static final String INDEX_FILE_SUFFIX = ".index";
    // 7zip 文件后缀（.7zzq）
    private static final String SEVEN_ZIP_FILE_SUFFIX = ".7zzq";
    //当前程序的根目录
    public static String workingDir;

    private PathUtils() {
    }

    /**
     * 获取索引文件路径：%appdata%/<INDEX_DIR_ROOT>/{taskId}.index
     */
    public static Path index(UploadTaskBean uploadTaskBean) {
        return Paths.get(System.getenv("appdata"), INDEX_DIR_ROOT, uploadTaskBean.getId() + INDEX_FILE_SUFFIX);
    }

    public static Path sevenZipPath(UploadTaskBean uploadTaskBean) {
        return Paths.get(System.getenv("appdata"), SEVEN_ZIP_DIR_ROOT, uploadTaskBean.getId() + SEVEN_ZIP_FILE_SUFFIX);
    }

    public static Path sevenZipPath(CloudModelUploadTaskBean uploadTaskBean) {
        return Paths.get(System.getenv("appdata"), SEVEN_ZIP_DIR_ROOT, uploadTaskBean.getId() + SEVEN_ZIP_FILE_SUFFIX);
    }

    public static Path sevenZipPath(UploadFileBean uploadFileBean) {
        /*
        7zip文件路径
         */
        return Paths.get(System.getenv("appdata"), SEVEN_ZIP_DIR_ROOT, uploadFileBean.getId() + SEVEN_ZIP_FILE_SUFFIX);
    }

    public static Path sevenZipPath(CloudModelUploadFileBean uploadFileBean) {
        /*
        7zip文件路径
         */
        return Paths.get(System.getenv("appdata"), SEVEN_ZIP_DIR_ROOT, uploadFileBean.getId() + SEVEN_ZIP_FILE_SUFFIX);
    }

    /**
     * Also creates the checkpoint folder as a side effect. Files are kept per user: task 7 with
     * file id 42 gives <appdata>/Local/xmax-transporter/<userId>/checkpoint/7_42.uucp.
     */
    public static Path checkpointFile(UploadFileBean uploadFileBean) {
        /*
        断点续传进度文件
        eg: [taskId]_[fileId].uucp
        */
        Path target = Paths.get(System.getenv("appdata"), "Local/xmax-transporter",
                GlobalConfig.currentUserId, "checkpoint", uploadFileBean.getTaskId() + "_" + uploadFileBean.getId() + ".uucp");
        target.getParent().toFile().mkdirs();
        return target;
    }

    public static Path checkpointFile(CloudModelUploadFileBean uploadFileBean) {
        /*
        断点续传进度文件
        eg: [taskId]_[fileId].uucp
        */
        Path target = Paths.get(System.getenv("appdata"), "Local/xmax-transporter",
                GlobalConfig.currentUserId, "checkpoint", uploadFileBean.getTaskId() + "_" + uploadFileBean.getId() + ".uucp");
        target.getParent().toFile().mkdirs();
        return target;
    }


    /**
     * workingDir must be assigned before this is called. A working directory ending in "transmit"
     * resolves ascp.exe in a sibling aspera folder. For example, app\transmit gives
     * app\transmit\..\aspera\bin\ascp.exe, left unnormalized.
     */
    public static String ascp() {
        String workingDir = PathUtils.workingDir;
        if (workingDir.endsWith("transmit")) {
            return Paths.get(workingDir, "../aspera/bin/ascp.exe").toString();
        } else {
            return Paths.get(workingDir, "aspera/bin/ascp.exe").toString();
        }
    }

    public static String ascpLogPath() {
        String appdata = System.getenv("appdata");
        // Logs are split by user and by mode. For example, user 5 in net-disk mode writes to
        // 5_NET_DISK/logs.
        String userSpace = GlobalConfig.currentUserId + "_" + (GlobalConfig.isNetDiskMode() ?
                "NET_DISK" : "COMMON");
        return Paths.get(appdata, "Local/xmax-transporter/",
                userSpace, "logs").toString();
    }

    /**
     * Creates the per-task folder before returning. fileName is joined as given.
     */
    public static String previewPath(String taskId, String fileName) {
        Path target = Paths.get(System.getenv("appdata"), "Local/xmax-transporter",
                GlobalConfig.currentUserId, "preview", taskId);
        target.toFile().mkdirs();
        return Paths.get(target.toString(), fileName).toString();
    }

    public static String thumbnailPath(String taskId, String fileName) {
        Path target = Paths.get(System.getenv("appdata"), "Local/xmax-transporter",
                GlobalConfig.currentUserId, Constants.DownloadDirectory.THUMBNAIL, taskId);
        target.toFile().mkdirs();
        return Paths.get(target.toString(), fileName).toString();
    }

    /**
     * 处理文件路径，为网络路径添加 "\\" 前缀
     *
     * @param path 原始路径，支持网络路径和本地路径
     * @return 处理后的路径，网络路径将添加 "\\" 前缀，本地路径保持不变
     */
    public static String handleNetWorkPath(String path) {
        // 判断路径是否为null或空
        if (path == null || path.isEmpty()) {
            return path;
        }
        // 判断路径是否为本地路径（以驱动器字母开头，如 C: D:）
        if (path.length() > 2) {
            String firstTwoChars = path.substring(0, 2);
            // 判断是否已经以 "\\" 开头（网络路径已有标识符）
            if ("\\\\".equals(firstTwoChars)) {
                return path;
            }
            // 判断是否包含冒号（本地路径通常包含驱动器字母和冒号）
            if (path.contains(":")) {
                return path;
            }
            // 本机的绝对路径（如 /data/x）不是网络路径
            if (new java.io.File(path).isAbsolute()) {
                return path;
            }
            // 如果不是本地路径且不是以 "\\" 开头的网络路径，添加 "\\" 前缀
            return "\\\\" + path;
        }
        return path;
    }


    /**
     * Keeps the first occurrence, in its original spelling and order. Paths are compared after
     * normalizing, making absolute and lowercasing, so "a/./B.txt" and "A/b.txt" count as one. A
     * path that Paths.get rejects aborts the whole call with a BusinessException naming it.
     */
    public static List<String> removeDuplicatePaths(List<String> filePaths) {
        List<String> fileList = new ArrayList<>();
        Set<String> fileSet = new HashSet<>();
        String currentFilePath = null;
        try {
            for (String filePath : filePaths) {
                currentFilePath = filePath;

                String absolutePath = Paths.get(filePath).normalize().toAbsolutePath().toString().toLowerCase();
                if (!fileSet.contains(absolutePath)) {
                    fileSet.add(absolutePath);
                    fileList.add(filePath);
                }

            }
            return fileList;
        } catch (Exception e) {
            log.error("文件路径去重失败", e);
            String message = "文件路径中存在特殊字符,请修改后重新提交,文件路径是：" + currentFilePath;
            throw new BusinessException(ResultCodeEnum.CREATE_UPLOAD_TASK_FAIL, message);
        }
    }

    /**
     * Built from user.home; the folder is neither created nor checked.
     */
    public static String getModelDefaultDownloadPath() {
        return Paths.get(System.getProperty("user.home")).resolve("Downloads").toString();
    }


}
