package com.fenvitor.infra.utils;

import com.fenvitor.infra.constant.Constants;
import com.fenvitor.infra.constant.StaticObjects;
import com.fenvitor.web.manager.support.CloudModelUploadFileWalkModel;
import com.fenvitor.web.manager.support.UploadFileWalkModel;
import com.fenvitor.web.repository.entity.CloudModelUploadFileBean;
import com.fenvitor.web.repository.entity.UploadFileBean;

import java.io.File;
import java.io.IOException;
import java.nio.file.FileVisitOption;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.nio.file.attribute.FileTime;
import java.util.EnumSet;
import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Turns user-chosen paths into walk-model entries. States set here: 102 for a file whose
 * attributes were read, 300 for unsupported or failed, 301 for a missing path. SimpleHashUtils may
 * turn 102 into 302. Hash type "1" marks hashed entries and "2" marks error entries.
 */
public class LocalFileScanner {

    private static final Logger log = LoggerFactory.getLogger(LocalFileScanner.class);

    private LocalFileScanner() {
    }

    /**
     * Adds every file under the folder root (sub-folders and linked folders included) the way add
     * does for a single file; an unreadable entry or a link loop becomes a 300 entry.
     */
    public static void walk(UploadFileWalkModel walkModel, Path root)  {
        try {
            Files.walkFileTree(root, EnumSet.of(FileVisitOption.FOLLOW_LINKS), Integer.MAX_VALUE, new SimpleFileVisitor<>() {
                @Override
                public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) {
                    add(walkModel, file.toString(), false);
                    return FileVisitResult.CONTINUE;
                }

                @Override
                public FileVisitResult visitFileFailed(Path file, IOException exc) {
                    walkModel.add(createWalkErrorUploadFileBean(file.toString(), exc));
                    return FileVisitResult.CONTINUE;
                }
            });
        } catch (IOException e) {
            walkModel.add(createWalkErrorUploadFileBean(root.toString(), e));
        }
    }

    private static UploadFileBean createWalkErrorUploadFileBean(String filePath, IOException e) {
        UploadFileBean uploadFileBean = new UploadFileBean();
        uploadFileBean.setPath(filePath);
        uploadFileBean.setState(Constants.UploadFileState.FAILURE_UNKNOWN);
        uploadFileBean.setRemark(e.toString());
        uploadFileBean.setHashType("2");
        uploadFileBean.setAutoDel(0);
        return uploadFileBean;
    }

    /**
     * Directories go to the model as a Path and are walked; everything else as a bean. autoDel is 1 only for
     * the entry flagged isLast. Error entries keep filePath as given. Hashed entries store the
     * normalized absolute path, which also feeds the hash.
     */
    public static void add(UploadFileWalkModel walkModel, String filePath, boolean isLast) {
        try {
            // 1. 标准化路径（处理相对路径）
            Path target = Paths.get(filePath).toAbsolutePath().normalize();
            // 2. 获取文件属性（自动解析符号链接）
            BasicFileAttributes attrs = Files.readAttributes(target, BasicFileAttributes.class);
            // 3. 记录文件信息
            long size = attrs.size();

            boolean isDirectory = attrs.isDirectory();
            boolean isRegularFile = attrs.isRegularFile();
            boolean isSymbolicLink = attrs.isSymbolicLink();

            FileTime lastModifiedTime = attrs.lastModifiedTime();
            FileTime lastAccessTime = attrs.lastAccessTime();

            if (isDirectory) {
                walkModel.add(target);
                walk(walkModel, target);
            } else if (isRegularFile) {
                UploadFileBean uploadFileBean = createUploadFileBean(target, lastAccessTime, lastModifiedTime, size, isLast);
                walkModel.add(uploadFileBean);
            } else if (isSymbolicLink) {
                UploadFileBean uploadFileBean = new UploadFileBean();
                uploadFileBean.setPath(filePath);
                uploadFileBean.setState(Constants.UploadFileState.FAILURE_UNKNOWN);
                uploadFileBean.setRemark(Constants.UploadFileRemark.NOT_SUPPORT_SYMBOLIC_LINK);
                uploadFileBean.setHashType("2");
                uploadFileBean.setAutoDel(isLast ? 1 : 0);
                walkModel.add(uploadFileBean);
            } else {
                // A remaining type is accepted only when uploadWhitelist equals 1, and then only
                // if java.io.File sees an existing file; if not, nothing is added. With any other
                // setting it becomes a 300 error entry.
                if (Objects.equals(StaticObjects.uploadWhitelist, 1)) {
                    File targetFile = new File(filePath);
                    if (targetFile.exists()) {
                        if (targetFile.isFile()) {
                            UploadFileBean uploadFileBean = createUploadFileBean(target, lastAccessTime, lastModifiedTime, size, isLast);
                            walkModel.add(uploadFileBean);
                        }
                    }
                } else {
                    UploadFileBean uploadFileBean = createErrorUploadFileBean(filePath, isLast);
                    walkModel.add(uploadFileBean);
                }
            }
        } catch (NoSuchFileException e) {
            // 4. 处理不存在的目标（断开的符号链接或已删除文件）
            UploadFileBean uploadFileBean = new UploadFileBean();
            // A path that vanished or never existed is reported as 301 instead of aborting the
            // scan.
            uploadFileBean.setPath(filePath);
            uploadFileBean.setState(Constants.UploadFileState.FAILURE_NOT_FOUND);
            uploadFileBean.setRemark("No Such File");
            uploadFileBean.setHashType("2");
            uploadFileBean.setAutoDel(isLast ? 1 : 0);
            walkModel.add(uploadFileBean);
        } catch (Exception e) {
            // Any other error becomes a 300 entry whose remark is the exception message, which may
            // be null.
            UploadFileBean uploadFileBean = new UploadFileBean();
            uploadFileBean.setPath(filePath);
            uploadFileBean.setState(Constants.UploadFileState.FAILURE_UNKNOWN);
            uploadFileBean.setRemark(e.getMessage());
            uploadFileBean.setHashType("2");
            uploadFileBean.setAutoDel(isLast ? 1 : 0);
            walkModel.add(uploadFileBean);
        }
    }

    /**
     * Same flow for cloud-model uploads, but only directories and regular files are accepted.
     * Every other type becomes a 300 entry.
     */
    public static void add(CloudModelUploadFileWalkModel walkModel, String filePath, boolean isLast) {
        try {
            // 1. 标准化路径（处理相对路径）
            Path target = Paths.get(filePath).toAbsolutePath().normalize();
            // 2. 获取文件属性（自动解析符号链接）
            BasicFileAttributes attrs = Files.readAttributes(target, BasicFileAttributes.class);
            // 3. 记录文件信息
            long size = attrs.size();

            boolean isDirectory = attrs.isDirectory();
            boolean isRegularFile = attrs.isRegularFile();
            boolean isSymbolicLink = attrs.isSymbolicLink();

            FileTime lastModifiedTime = attrs.lastModifiedTime();
            FileTime lastAccessTime = attrs.lastAccessTime();

            if (isDirectory) {
                //如果是一个文件夹那么将该文件夹加入到walkModel
                walkModel.add(target);
            } else if (isRegularFile) {
                //如果是一个文件那么，将该文件加入到walkModel
                CloudModelUploadFileBean uploadFileBean = new CloudModelUploadFileBean();
                uploadFileBean.setAccessTime(lastAccessTime.toMillis());
                uploadFileBean.setModifyTime(lastModifiedTime.toMillis());
                uploadFileBean.setSize(size);
                uploadFileBean.setPath(target.toString());
                uploadFileBean.setState(Constants.UploadFileState.QUEUE);
                // Size, modify time and path must be set before hashing, because the hash is built
                // from them. State 102 is set first so that a 302 from the hash step is kept.
                SimpleHashUtils.calc(uploadFileBean);
                uploadFileBean.setHashType("1");
                uploadFileBean.setAutoDel(isLast ? 1 : 0);
                walkModel.add(uploadFileBean);
            } else if (isSymbolicLink) {
                //符号链接不支持上传
                CloudModelUploadFileBean uploadFileBean = new CloudModelUploadFileBean();
                uploadFileBean.setPath(filePath);
                uploadFileBean.setState(Constants.UploadFileState.FAILURE_UNKNOWN);
                uploadFileBean.setRemark(Constants.UploadFileRemark.NOT_SUPPORT_SYMBOLIC_LINK);
                uploadFileBean.setHashType("2");
                uploadFileBean.setAutoDel(isLast ? 1 : 0);
                walkModel.add(uploadFileBean);
            } else {
                CloudModelUploadFileBean uploadFileBean = new CloudModelUploadFileBean();
                uploadFileBean.setPath(filePath);
                uploadFileBean.setState(Constants.UploadFileState.FAILURE_UNKNOWN);
                uploadFileBean.setRemark(Constants.UploadFileRemark.NOT_SUPPORT_FILE_TYPE);
                uploadFileBean.setHashType("2");
                uploadFileBean.setAutoDel(isLast ? 1 : 0);
                walkModel.add(uploadFileBean);
            }
        } catch (NoSuchFileException e) {
            // 4. 处理不存在的目标（断开的符号链接或已删除文件）
            CloudModelUploadFileBean uploadFileBean = new CloudModelUploadFileBean();
            uploadFileBean.setPath(filePath);
            uploadFileBean.setState(Constants.UploadFileState.FAILURE_NOT_FOUND);
            uploadFileBean.setRemark("No Such File");
            uploadFileBean.setHashType("2");
            uploadFileBean.setAutoDel(isLast ? 1 : 0);
            walkModel.add(uploadFileBean);
        } catch (Exception e) {
            CloudModelUploadFileBean uploadFileBean = new CloudModelUploadFileBean();
            uploadFileBean.setPath(filePath);
            uploadFileBean.setState(Constants.UploadFileState.FAILURE_UNKNOWN);
            uploadFileBean.setRemark(e.getMessage());
            uploadFileBean.setHashType("2");
            uploadFileBean.setAutoDel(isLast ? 1 : 0);
            walkModel.add(uploadFileBean);
        }
    }

    /**
     * Builds a queued file entry under the same ordering rule: the fields that feed the hash are
     * set before SimpleHashUtils.calc, and 102 is set before it so a 302 survives.
     */
    private static UploadFileBean createUploadFileBean(Path target, FileTime lastAccessTime, FileTime lastModifiedTime, long size, boolean isLast) {
        UploadFileBean uploadFileBean = new UploadFileBean();
        uploadFileBean.setAccessTime(lastAccessTime.toMillis());
        uploadFileBean.setModifyTime(lastModifiedTime.toMillis());
        uploadFileBean.setSize(size);
        uploadFileBean.setPath(target.toString());
        uploadFileBean.setState(Constants.UploadFileState.QUEUE);
        SimpleHashUtils.calc(uploadFileBean);
        uploadFileBean.setHashType("1");
        uploadFileBean.setAutoDel(isLast ? 1 : 0);
        return uploadFileBean;
    }

    /**
     * Entry for a type that is rejected when the whitelist is off.
     */
    private static UploadFileBean createErrorUploadFileBean(String filePath, boolean isLast) {
        UploadFileBean uploadFileBean = new UploadFileBean();
        uploadFileBean.setPath(filePath);
        uploadFileBean.setState(Constants.UploadFileState.FAILURE_UNKNOWN);
        uploadFileBean.setRemark(Constants.UploadFileRemark.NOT_SUPPORT_FILE_TYPE);
        uploadFileBean.setHashType("2");
        uploadFileBean.setAutoDel(isLast ? 1 : 0);
        return uploadFileBean;
    }
}
