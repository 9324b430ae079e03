/*
 * Extracts a file extension from a URL string: the text after the last dot of the last path
 * segment, lowercased and kept only if it is 1 to 10 ASCII letters or digits; otherwise "".
 * Parsing goes through java.net.URL first, which drops query and fragment. Strings the URL
 * constructor rejects, such as ones without a scheme, fall back to plain string splitting.
 * parseExtensionWithRegex is a separate entry point with its own matching.
 */
package com.fenvitor.infra.utils;

import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class FileExtensionParser {
    public static String parseFileExtension(String urlString) {
        // 处理空值或空字符串
        if (urlString == null || urlString.trim().isEmpty()) {
            return "";
        }

        try {
            URL url = new URL(urlString);
            // 优先处理URL路径部分
            String path = url.getPath();
            if (path == null || path.isEmpty()) {
                return "";
            }

            // 获取最后一个路径段
            String fileName = path.substring(path.lastIndexOf('/') + 1);
            if (fileName.isEmpty()) {
                return "";
            }

            // 提取扩展名
            int lastDotIndex = fileName.lastIndexOf('.');
            // A leading dot, as in .profile, or a trailing dot, as in name., gives no extension.
            if (lastDotIndex <= 0 || lastDotIndex >= fileName.length() - 1) {
                return "";
            }

            String extension = fileName.substring(lastDotIndex + 1).toLowerCase();
            // 在解析后添加字符过滤
            if (!isValidExtension(extension)) {
                return "";
            }
            return extension;

        } catch (Exception e) {
            // 处理非标准URL格式
            return parseExtensionFromString(urlString);
        }
    }
    /**
     * 文件扩展名合法性校验
     * 规则：非空 + 长度限制 + 字符白名单（字母数字）
     */
    private static boolean isValidExtension(String extension) {
        if (extension == null || extension.isEmpty()) {
            return false;
        }
        // 允许字母数字（可根据需求扩展允许的特殊字符）
        return extension.matches("^[a-zA-Z0-9]{1,10}$");
    }
    /**
     * 处理特殊格式字符串（非URL结构）
     */
    private static String parseExtensionFromString(String urlString) {
        // 处理存在Query参数的情况
        String cleanedUrl = urlString.split("\\?")[0];
        // Only '?' is stripped here. So "files/a.tar.gz" yields "gz", but "dir/a.png#top" yields
        // "png#top", which fails validation. A dot before the last slash, as in "a.b/c", is not
        // counted.
        int lastDotIndex = cleanedUrl.lastIndexOf('.');
        int lastSlashIndex = cleanedUrl.lastIndexOf('/');
        if (lastDotIndex > lastSlashIndex && lastDotIndex < cleanedUrl.length() - 1) {
            String extension = cleanedUrl.substring(lastDotIndex + 1).toLowerCase();
            // 对提取的扩展名进行二次校验
            if (isValidExtension(extension)) {
                return extension;
            }
        }
        return "";
    }
    // 增强版正则解析方法（可选）
    public static String parseExtensionWithRegex(String urlString) {
        if (urlString == null || urlString.trim().isEmpty()) {
            return "";
        }

        // 正则解释：
        // 1. 匹配最后一个斜杠后的文件名
        // 2. 包含至少一个点号
        // 3. 点号后跟扩展名（字母数字，长度由isValidExtension校验）
        // 4. 后跟?或字符串结束
        String regex = "(?<=/)[^/?]+\\.([a-zA-Z0-9]+)(?=\\?|$)";
        // The lookbehind needs a '/' before the name, so a bare "a.png" gives "". The greedy name
        // part backtracks to the last dot, so "/x/a.tar.gz?v=1" gives "gz".
        Pattern pattern = Pattern.compile(regex);
        Matcher matcher = pattern.matcher(urlString);
        if (matcher.find()) {
            String extension = matcher.group(1).toLowerCase();
            if (isValidExtension(extension)){
                return extension;
            }
        }
        return "";
    }
}
