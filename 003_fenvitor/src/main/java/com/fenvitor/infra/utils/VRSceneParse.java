/*
 * Scans a .vrscene text file to list the files it depends on and to extract the renderer version,
 * cameras, image size, frame range and output image name, and returns them as a map of lists and
 * maps. parse first walks the include graph through analyzerVRscene and processLine, collecting
 * existing and missing paths in two sets. It then reads the top file block by block in
 * analyzerInfo, which hands each block to the version, camera and render-setting extractors; these
 * accumulate into one shared MutableString. reformatPart turns the cameras into one part per
 * camera, and parse builds one preview row from each part.
 */
package com.fenvitor.infra.utils;

import com.fenvitor.infra.model.MutableString;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.nio.channels.Channels;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * VR场景解析工具类
 */
public class VRSceneParse {

    private static final Logger log = LoggerFactory.getLogger(VRSceneParse.class);

    // 预编译正则表达式
    private static final Pattern BLOCK_START_PATTERN = Pattern.compile("(.*) (.*) (\\{)");
    private static final Pattern BLOCK_END_PATTERN = Pattern.compile("\\}");
    private static final Pattern CAMERA_PATTERN = Pattern.compile("SettingsCamera \\S+@SettingsCamera", Pattern.CASE_INSENSITIVE);
    private static final Pattern SETTINGS_OUTPUT_PATTERN = Pattern.compile("SettingsOutput ", Pattern.CASE_INSENSITIVE);
    /**
     * Applied with matches() to the untrimmed line, so the whole line must be optional whitespace,
     * then List(a, b) with exactly one space after the comma.
     */
    private static final Pattern FRAME_LIST_PATTERN = Pattern.compile("\\s*List\\(\\d+, \\d+\\)");

    public static Map<String, Object> parse(String vrScenePath) {
        long startTime = System.currentTimeMillis();
        log.info("parse start path ={}",vrScenePath);
        // 初始化文件集合
        Set<String> files = new HashSet<>();
        Set<String> missingFiles = new HashSet<>();

        
        // 分析VR场景
        analyzerVRscene(vrScenePath, files, missingFiles);
        log.info("analyzerVRscene time is {}",System.currentTimeMillis() - startTime);

        
        // 构建结果集
        int status = 0;
        List<String> errors = Collections.singletonList("VRAY_NO_ERROR_ON_MISSING_INCLUDE=1");
        List<String> envVars = new ArrayList<>();

        startTime = System.currentTimeMillis();
        // 解析场景信息
        MutableString mutableString = new MutableString();
        // Settings come only from the top-level file, so included scene files add to the file
        // lists but never to cameras or render settings.
        analyzerInfo(vrScenePath,mutableString);
        log.info("analyzerInfo time is {}",System.currentTimeMillis() - startTime);

        startTime = System.currentTimeMillis();
        // 相机
        List<String> cameras = mutableString.getCameraNames();
        log.info("analyzerCameras time is {}",System.currentTimeMillis() - startTime);

        startTime = System.currentTimeMillis();
        mutableString.addRenderSetting();
        // 构建渲染设置
        Map<String, Object> renderSettings = mutableString.getRenderSetting();
        log.info("analyzerRenderSettings time is {}",System.currentTimeMillis() - startTime);

        // 重构部分信息
        startTime = System.currentTimeMillis();
        List<Map<String, Object>> parts = reformatPart(cameras, renderSettings);
        log.info("reformatPart time is {}",System.currentTimeMillis() - startTime);

        // 处理输出文件名
        String outPutName = (String) renderSettings.get("img_file");
        // The output name is forced to an accepted image extension. out.JPEG lowercases to .jpeg,
        // which is not accepted, and becomes out.tga; out, with no dot, also becomes out.tga. An
        // empty name, as set when no img_file is found, becomes .tga, and a null name skips this
        // step.
        if (outPutName != null) {
            int extIndex = outPutName.lastIndexOf('.');
            if (extIndex != -1) {
                String extension = outPutName.substring(extIndex).toLowerCase();
                if (!isValidImageExtension(extension)) {
                    outPutName = outPutName.substring(0, extIndex) + ".tga";
                }
            } else {
                outPutName = outPutName + ".tga";
            }
        }

        // 构建特定数据
        Map<String, Object> model = new HashMap<>();
        model.put("parts", parts);
        model.put("needSplit", 1);
        model.put("custom", new HashMap<>());
        model.put("envVars", envVars);
        model.put("ext", outPutName);
        model.put("scenePath", vrScenePath);

        // 构建最终结果
        Map<String, Object> result = new HashMap<>();
        result.put("status", status);
        result.put("msg", errors);
        result.put("files", new ArrayList<>(files));
        result.put("model", model);

        // 预览数据集
        String rendererVersion = mutableString.getRendererVersion();

        List<Map<String, Object>> rows = new ArrayList<>();
        for (Map<String, Object> part : parts) {
            Map<String, Object> row = new HashMap<>();
            row.put("width", part.get("width"));
            // Each part carries a one-camera list, so element 0 is its camera; frame is always the
            // string 0, not the part's frame range.
            row.put("camera", ((List<?>) part.get("cameras")).get(0));
            row.put("frame", "0");
            row.put("height", part.get("height"));
            rows.add(row);
        }

        Map<String, Object> resultXGT = new HashMap<>();
        resultXGT.put("outputFile", outPutName);
        resultXGT.put("renderer", "vray");
        resultXGT.put("software", "vray " + rendererVersion);
        resultXGT.put("files", new ArrayList<>(files));
        resultXGT.put("missingFiles", new ArrayList<>(missingFiles));
        resultXGT.put("sceneFile", vrScenePath);
        resultXGT.put("plugins", new ArrayList<>());
        resultXGT.put("name", new File(vrScenePath).getName());
        resultXGT.put("envVars", Collections.singletonList("VRAY_NO_ERROR_ON_MISSING_INCLUDE=1"));
        resultXGT.put("rows", rows);
        resultXGT.put("renderRate", 0);
        log.info("parse end, total time is {}", System.currentTimeMillis() - startTime);
        return resultXGT;
    }

    /**
     * 提取VRay版本信息
     */
    public static String extractVersion(String info) {
        // 5.10.01 is returned when no two-space-indented version attribute exists. The offset 11
        // is the length of two spaces, version, the equals sign and the opening quote, so the text
        // up to the next quote is taken and then cleaned.
        String version = "5.10.01";
        int start = info.indexOf("  version=\"");
        if (start != -1) {
            start += 11;
            int end = info.indexOf('"', start);
            if (end != -1) {
                version = cleanVersion(info.substring(start, end));
            }
        }
        return version;
    }

    /**
     * 清理版本字符串
     */
    private static String cleanVersion(String version) {
        // Single quotes and the pairs space-semicolon and quote-semicolon become spaces, then trim
        // removes any left at the ends.
        return version.replace("'", " ")
                .replace(" ;", " ")
                .replace("\";", " ")
                .trim();
    }

    /**
     * 检查是否为有效图像扩展名
     */
    private static boolean isValidImageExtension(String extension) {
        return extension.equals(".exr") ||
                extension.equals(".jpg") ||
                extension.equals(".png") ||
                extension.equals(".tga") ||
                extension.equals(".tif");
    }

    /**
     * 递归分析VR场景文件
     */
    public static void analyzerVRscene(String vrFilePath, Set<String> files, Set<String> missingFiles) {
        // The path is recorded before the existence check, so a missing top-level file still lands
        // in missingFiles and nothing further is read.
        File file = new File(vrFilePath);

        addFileToSet(vrFilePath, files, missingFiles);

        if (!file.exists()) {
            return;
        }

        try {
            // Relative include names resolve against the directory of the canonical path, so a
            // scene reached through a link resolves its includes next to its real location.
            String realPath = file.getCanonicalPath();
            File vrSceneDir = new File(realPath).getParentFile();

            // The file is read as UTF-8 with a 64 KB buffer, and this InputStreamReader
            // substitutes malformed bytes rather than failing. An IOException abandons the rest of
            // this file, but paths already collected, including those from other files, stay in
            // the sets.
            try (FileChannel channel = FileChannel.open(Paths.get(realPath), StandardOpenOption.READ);
                 BufferedReader reader = new BufferedReader(
                         new InputStreamReader(Channels.newInputStream(channel), StandardCharsets.UTF_8),
                         65536)) {

                String line;
                while ((line = reader.readLine()) != null) {
                    processLine(line, vrSceneDir, files, missingFiles);
                }
            }
        } catch (IOException e) {
            log.error("analyzerVRscene error", e);
        }
    }

    /**
     * 处理单行内容
     */
    private static void processLine(String line, File vrSceneDir, Set<String> files, Set<String> missingFiles) {
        if (isIncludeLine(line)) {
            // An unquoted ies_file= line yields null here and is skipped.
            String fileName = extractFileName(line);
            if (fileName != null) {
                File subFile = resolveRelativePath(vrSceneDir, fileName);
                if (subFile.exists()) {
                    int known = files.size() + missingFiles.size();
                    addFileToSet(subFile.getAbsolutePath(), files, missingFiles);
                    // Only names ending in lowercase .vrscene are followed recursively, each once:
                    // one already recorded has been read, or is being read (an include cycle).
                    if (fileName.endsWith(".vrscene") && files.size() + missingFiles.size() > known) {
                        analyzerVRscene(subFile.getAbsolutePath(), files, missingFiles);
                    }
                } else {
                    // An include that does not exist next to the scene is passed to addFileToSet
                    // as written, which judges it by its own path rules rather than against the
                    // scene directory.
                    addFileToSet(fileName, files, missingFiles);
                }
            }
        }
    }

    /**
     * 解析场景文件获取基本信息
     */
    private static void analyzerInfo(String vrFilePath, MutableString mutableString) {
        File file = new File(vrFilePath);
        if (!file.exists()) return;

        // Files.newBufferedReader reports malformed UTF-8 as an IOException, so a badly encoded
        // file stops here with only the blocks already read applied.
        try (BufferedReader reader = Files.newBufferedReader(file.toPath(), StandardCharsets.UTF_8)) {
            StringBuilder newContent = new StringBuilder();
            boolean inBlock = false;
            String line;
            while ((line = reader.readLine()) != null) {
                if (!inBlock) {
                    // Lines outside a block are dropped until one ends with {. Nesting is not
                    // tracked, so the first line that is just } closes the collected text, and
                    // anything after it up to the next { line is skipped.
                    if (line.trim().endsWith("{")) {
                        newContent.append(line).append('\n');
                        inBlock = true;
                    }
                } else {
                    newContent.append(line).append('\n');
                    if (line.trim().equals("}")) {
                        // The last block that carries a version decides the reported version; the
                        // default stands until one does.
                        if (mutableString.getRendererVersion() == null || newContent.indexOf("  version=\"") != -1) {
                            String version = extractVersion(newContent.toString());
                            mutableString.setRendererVersion(version);
                        }
                        // Every block goes to both extractors, and each one decides from its own
                        // pattern whether the block is relevant.
                        analyzerCameras(newContent.toString(), mutableString);
                        analyzerRenderSettings(newContent.toString(), mutableString);
                        // Cleared so that each block is examined on its own.
                        newContent.setLength(0);
                        inBlock = false;
                    }
                }
            }
        } catch (IOException e) {
            log.error("解析场景文件失败", e);
        }
    }

    /**
     * 解析相机设置
     */
    private static void analyzerCameras(String info, MutableString mutableString) {
        // Only blocks with a name@SettingsCamera header are searched, and each scene_name line
        // adds one name, duplicates included. For scene_name="Camera001"; the split on =" leaves
        // Camera001"; and cutting the last two characters, the quote and the semicolon, leaves
        // Camera001.
        if (CAMERA_PATTERN.matcher(info).find()) {
            String[] lines = info.split("\n");
            for (String line : lines) {
                if (line.trim().contains("scene_name")) {
                    String[] parts = line.trim().split("=\"");
                    if (parts.length > 1) {
                        String cameraName = parts[1].substring(0, parts[1].length() - 2);
                        mutableString.getCameraNames().add(cameraName);
                    }
                }
            }
        }
    }

    /**
     * 解析渲染设置
     */
    private static void analyzerRenderSettings(String info, MutableString mutableString) {
        // One settings map is shared across blocks, so a later SettingsOutput block overwrites
        // earlier values key by key.
        Map<String, Object> renderSetting = mutableString.getRenderSetting();
        if (SETTINGS_OUTPUT_PATTERN.matcher(info).find()) {
            mutableString.setSettingsOutputExists(true);

            // 提取所有渲染参数，一次分割批量处理
            boolean imageExists = false;
            String[] lines = info.split("\n");
            for (String line : lines) {
                String trimmedLine = line.trim();
                if (trimmedLine.contains("img_width")) {
                    String[] parts = trimmedLine.split("=");
                    if (parts.length > 1) {
                        // For img_width=1920; the split leaves 1920; and the trailing semicolon is
                        // dropped before parsing. A value that is not an integer throws
                        // NumberFormatException, which nothing in this class catches, so parse
                        // fails.
                        int width = Integer.parseInt(parts[1].substring(0, parts[1].length() - 1).trim());
                        renderSetting.put("width", width);
                    }
                }
                if (trimmedLine.contains("img_height")) {
                    String[] parts = trimmedLine.split("=");
                    if (parts.length > 1) {
                        int height = Integer.parseInt(parts[1].substring(0, parts[1].length() - 1).trim());
                        renderSetting.put("height", height);
                    }
                }
                if (FRAME_LIST_PATTERN.matcher(line).matches()) {
                    log.info("frams List:" + line);
                    // For the line List(1, 100), the first piece yields 1 after the opening
                    // parenthesis, and the second piece yields 100 before the closing one.
                    String[] rangeParts = line.split(",");
                    int startFrame = Integer.parseInt(rangeParts[0].split("\\(")[1].trim());
                    int endFrame = Integer.parseInt(rangeParts[1].split("\\)")[0].trim());
                    renderSetting.put("startFrame", startFrame);
                    renderSetting.put("endFrame", endFrame);
                } else if (trimmedLine.contains("frames=ListInt")) {
                    renderSetting.put("startFrame", 0);
                    renderSetting.put("endFrame", 0);
                }
                if (trimmedLine.contains("img_file=\"")) {
                    imageExists = true;
                    try {
                        // The untrimmed line is split, and the value runs up to its last two
                        // characters, the closing quote and semicolon. Any exception while cutting
                        // sets the name to the empty string.
                        String[] parts = line.split("=\"");
                        if (parts.length > 1) {
                            String imgFile = parts[1].substring(0, parts[1].length() - 2);
                            renderSetting.put("img_file", imgFile);
                        }
                    } catch (Exception e) {
                        // 如果读取img_file参数异常,赋空值
                        log.error("read img_file args error:"+e.getMessage());

                        renderSetting.put("img_file", "");
                    }

                }
            }
            // A SettingsOutput block with no img_file line resets the name to the empty string,
            // even if an earlier block set it.
            if (!imageExists) {
                log.info("no found SettingOutPut img_file in Vrscene.");
                renderSetting.put("img_file", "");
            }
        }
    }

    /**
     * 工具方法：解析相对路径
     */
    private static File resolveRelativePath(File baseDir, String relativePath) {
        return new File(baseDir, relativePath);
    }

    /**
     * 检查是否为包含行
     */
    private static boolean isIncludeLine(String line) {
        if(line == null || line.isEmpty()){
            return false;
        }
        else if (line.contains("#include ")){
            return true;
        }
        // 处理file属性(排除load_file参数)以及ies_file=
        else {
            // Any quoted file= attribute counts, except on lines that also contain load_file or
            // img_file (the output image, not an input). ies_file= needs no quote here.
            if (line.contains("file=\"") && !line.contains("load_file") && !line.contains("img_file")){
                return true;
            }
            return line.contains("ies_file=");
        }
    }

    /**
     * 提取文件名
     */
    private static String extractFileName(String line) {
        // Returns the text between the first and second double quote, so #include "a.vrscene"
        // gives a.vrscene. A line with no quote at all gives null.
        String[] fileNameLineCut = line.split("\"");
        if (fileNameLineCut.length > 1) {
            return fileNameLineCut[1];
        }
        return null;
    }

    /**
     * 添加文件到集合
     */
    private static void addFileToSet(String fileName, Set<String> files, Set<String> missingFiles) {
        File file = new File(fileName);
        // Only regular files count as found; a directory, or a path that fails filesExists, goes
        // to missingFiles as an absolute path. Found files are stored by canonical path, falling
        // back to the absolute path when canonicalisation throws, and the include recursion guard
        // counts these entries.
        if (filesExists(fileName, file) && file.isFile()){
            try {
                files.add(file.getCanonicalPath());
            } catch(IOException e){
                files.add(file.getAbsolutePath());
            }
        } else{
            missingFiles.add(file.getAbsolutePath());
        }
    }

    /**
     * 判断所给文件路径是否为本地盘或者可读网络盘路径,且文件存在
     *
     * @param fileName 需要判断的文件路径
     * @param file     已经生成的File
     */
    private static boolean filesExists(String fileName, File file) {
        // A colon in the first two characters, as in C:\x, counts as a local drive, and so does a
        // path starting with / that is absolute on this machine. A UNC path counts only if its
        // server answers. Any other form returns false.
        if (fileName.length() > 2) {
            String firstTwoChars = fileName.substring(0, 2);
            if (firstTwoChars.contains(":")) {
                return file.exists();
            }
        }
        if (fileName.startsWith("/") && file.isAbsolute()) {
            return file.exists();
        }
        String serverName = extractServerName(fileName);
        if (serverName != null && isServerReachable(serverName)) {
            return file.exists();
        }
        return false;
    }

    private static String extractServerName(String networkPath) {
        // For \\server\share\x this returns server. It returns null when no backslash follows the
        // server part or when the server part is empty.
        if (networkPath.startsWith("\\\\")) {
            String withoutSlashes = networkPath.substring(2);
            int slashIndex = withoutSlashes.indexOf('\\');
            if (slashIndex > 0) {
                return withoutSlashes.substring(0, slashIndex);
            }
        }
        return null;
    }

    private static boolean isServerReachable(String serverName) {
        try {
            InetAddress address = InetAddress.getByName(serverName);
            // Waits up to 5000 ms, and a failed lookup or any exception counts as unreachable.
            // This runs for each UNC path checked, so an unreachable server can add seconds per
            // file.
            return address.isReachable(5000);
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * 重构分块信息
     */
    private static List<Map<String, Object>> reformatPart(List<String> cameras, Map<String, Object> renderSettings) {
        // The casts expect Integer values, and a missing width or height defaults to 0.
        int height = (int) renderSettings.getOrDefault("height", 0);
        int width = (int) renderSettings.getOrDefault("width", 0);
        String frames;
        // 如果有异常，则赋0-0 不可渲染的空值
        try {
            // A missing startFrame or endFrame unboxes null and throws, which lands in the catch.
            // With values 1 and 100 the result is 1-100:1.
            int startFrame = (int) renderSettings.get("startFrame");
            int endFrame = (int) renderSettings.get("endFrame");
            frames = startFrame + "-" + endFrame + ":1";
        } catch (Exception e) {
            frames = "0-0:1";
            log.info("can not find frame range");
        }
        List<Map<String, Object>> parts = new ArrayList<>();
        // No cameras means no parts, and then parse builds no preview rows.
        for (String cam : cameras) {
            Map<String, Object> part = new HashMap<>();
            part.put("part", cam);
            part.put("cameras", Collections.singletonList(cam));
            part.put("frames", frames);
            part.put("height", height);
            part.put("width", width);
            // Only a camera named exactly Active View is marked selected.
            part.put("selected", "Active View".equals(cam) ? 1 : 0);
            parts.add(part);
        }
        return parts;
    }
}
