package com.fenvitor.infra.utils;

import java.util.ArrayList;
import java.util.List;

public class PathSanitizer {

    /**
     * Trims the path, turns backslashes into slashes, trims each segment and drops empty ones.
     * Null or blank input is returned as is. Example: " C:\ a \\b\ " becomes "C:/a/b", and "/x/y"
     * becomes "x/y" (on a machine where "/x/y" is absolute it stays "/x/y").
     */
    public static String sanitizePath(String path) {
        // 首先检查路径是否为空或null
        if (path == null || path.trim().isEmpty()) {
            return path;
        }

        // 去除路径前后的空格
        String trimmedPath = path.trim();
        // 检查是否是Windows驱动器路径（如C:、D:等）
        if (trimmedPath.length() > 1 && trimmedPath.charAt(1) == ':') {
            // 分离驱动器部分和剩余部分
            String drive = trimmedPath.substring(0, 2);
            String rest = trimmedPath.substring(2);

            // 处理并重新组合路径
            return drive + "/" + sanitizeRelativePath(rest);
        }

        // 本机的绝对路径（如 /data/x）保留开头的 /，否则会被当作网络路径
        if (trimmedPath.startsWith("/") && new java.io.File(trimmedPath).isAbsolute()) {
            return "/" + sanitizeRelativePath(trimmedPath);
        }
        // 处理普通相对路径
        return sanitizeRelativePath(trimmedPath);
    }

    private static String sanitizeRelativePath(String path) {
        // 统一使用正斜杠替换反斜杠
        String unified = path.replace('\\', '/');
        // 按分隔符分割路径
        String[] components = unified.split("/");
        List<String> cleanedComponents = new ArrayList<>();
        for (String component : components) {
            // 去除当前路径组成部分的前后空格
            String trimmed = component.trim();
            // 忽略空字符串（处理开头/结尾有分隔符或连续分隔符的情况）
            if (!trimmed.isEmpty()) {
                cleanedComponents.add(trimmed);
            }
        }
        // 用单个正斜杠连接清理后的组件
        return String.join("/", cleanedComponents);
    }

}
