/*
 * Static helpers that send files to a remote store through a transport client chosen per farm, and
 * tidy up local files afterwards. They check which files already exist remotely by hash, upload
 * whole files or checkpointed multipart uploads, and query multipart status. Each remote call runs
 * a loop of at most three attempts. Only a TransportException with error code "11" refreshes the
 * client's credentials from StaticObjects.transporterSelector and tries again; any other failure
 * ends the loop with a fallback result. Request builders turn a bean into an UploadFileRequest:
 * they register a progress listener with UploadProgressListenerHolder, pick the compressed or raw
 * size and path, and normalize the bean's path into a remote key through pathFormat.
 */
package com.fenvitor.infra.utils;

import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;
import com.fenvitor.infra.conf.GlobalConfig;
import com.fenvitor.infra.constant.Constants;
import com.fenvitor.infra.constant.StaticObjects;
import com.fenvitor.transport.DefaultClient;
import com.fenvitor.transport.common.auth.TokenCredentials;
import com.fenvitor.transport.event.DefaultProgressListener;
import com.fenvitor.transport.exception.TransportException;
import com.fenvitor.transport.model.ExistsObjectsRequest;
import com.fenvitor.transport.model.ExistsObjectsResult;
import com.fenvitor.transport.model.GenericResult;
import com.fenvitor.transport.model.Meta;
import com.fenvitor.transport.model.StatMultipartRequest;
import com.fenvitor.transport.model.StatMultipartResult;
import com.fenvitor.transport.model.TransmitEngine;
import com.fenvitor.transport.model.UploadFileRequest;
import com.fenvitor.transport.model.UploadFileResult;
import com.fenvitor.web.repository.entity.CloudModelUploadFileBean;
import com.fenvitor.web.repository.entity.UploadFileBean;
import com.fenvitor.web.service.IUploadFileService;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.commons.collections4.CollectionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Holder of static upload helpers; the private constructor below keeps it from being instantiated.
 */
public class UploadFileUtils {
    private static final Logger log = LoggerFactory.getLogger(UploadFileUtils.class);
    /**
     * Chunk size for multipart uploads below BIG_FILE_SIZE, 4 MiB = 4194304 bytes; it is also the
     * cutoff at or below which a progress listener is marked as a small file.
     */
    public static final long DEFAULT_PART_SIZE = 4 * 1024 * 1024;
    /**
     * Chunk size for files from BIG_FILE_SIZE up to SUPER_BIG_FILE_SIZE, 10 MiB = 10485760 bytes.
     */
    public static final long BIG_PART_SIZE = 10 * 1024 * 1024;
    /**
     * Chunk size for files at or above SUPER_BIG_FILE_SIZE, 50 MiB = 52428800 bytes.
     */
    public static final long SUPER_BIG_PART_SIZE = 50 * 1024 * 1024;

    /**
     * 30 GiB = 32212254720 bytes; 30*1024*1024 is computed as an int (31457280), and the final
     * 1024L promotes it to long so the product does not overflow int.
     */
    static final long BIG_FILE_SIZE = 30 * 1024 * 1024 * 1024L;
    /**
     * 90 GiB = 96636764160 bytes, lower bound for the largest part-size tier in uploadFile.
     */
    static final long SUPER_BIG_FILE_SIZE = 90 * 1024 * 1024 * 1024L;

    /**
     * Milliseconds since the epoch, captured once when the class is initialized; being public and
     * non-final, other code can reassign it.
     */
    public static long CURT_TIME = System.currentTimeMillis();


    private UploadFileUtils() {
    }

    /**
     * 更新凭证
     *
     * @param client
     */
    static void refreshCredentials(DefaultClient client, final Integer farmID) {
        // Reads the current JWT for the farm and installs it on the given client under the header
        // name "X-JWT-TOKEN"; the retry loops reuse this same client object, so the next attempt
        // carries the new token.
        TransporterSelector.TransporterInfo transporterInfo = StaticObjects.transporterSelector.transporterInfo(farmID);
        String JWTToken = transporterInfo.getJWTToken();
        TokenCredentials credentials = new TokenCredentials("X-JWT-TOKEN", JWTToken);
        client.refreshCredentials(credentials);
    }

    /**
     * 秒传
     *
     * @param uploadFileBeans
     * @return
     */
    public static List<Integer> instantTransmission(final String taskId, final Integer farmID, List<UploadFileBean> uploadFileBeans) {
        // Returns the IDs of beans whose hash the server already holds; an empty or null list
        // returns an empty list before any client is created.
        List<Integer> instantTransmissionFileIds = new ArrayList<>();
        if (CollectionUtils.isEmpty(uploadFileBeans)) {
            return instantTransmissionFileIds;
        }
        DefaultClient client = ClientHolder.create(farmID);
        int i = 0;
        // The counter only advances on error code "11", so there are at most three attempts, each
        // following a credential refresh; any other exception leaves the loop at once.
        while (i < 3) {
            try {
                log.info("task [{}] start Instant Transmission by index {}", taskId, i);
                // The request is rebuilt on each attempt from the same beans.
                ExistsObjectsRequest request = buildExistsObjectsRequest(uploadFileBeans);
                GenericResult<ExistsObjectsResult> existsObjectsResult = client.existsObjects(request);
                Set<String> existsHashList = existsObjectsResult.getData().getHashSet();
                for (UploadFileBean uploadFileBean : uploadFileBeans) {
                    // Matching is by hash alone, not by key or size; matched beans are changed in
                    // place to SUCCESS_INSTANT, so the caller's list reflects the result even
                    // beyond the returned IDs.
                    if (existsHashList.contains(uploadFileBean.getHash())) {
                        uploadFileBean.setState(Constants.UploadFileState.SUCCESS_INSTANT);
                        instantTransmissionFileIds.add(uploadFileBean.getId());
                        log.info("task [{}] Instant Transmission successful [{}]", taskId, uploadFileBean.getPath());
                    }
                }
                log.info("task [{}] end Instant Transmission", taskId);
                return instantTransmissionFileIds;
            } catch (TransportException te) {
                log.error("task [{}] Instant Transmission error ErrorCode:{} ErrorMessage:{}", taskId, te.getErrorCode(), te.getErrorMessage(), te);
                // "11" is the only error code these loops treat as retryable after refreshing
                // credentials.
                if (Objects.equals(te.getErrorCode(), "11")) {
                    //更新秘钥
                    refreshCredentials(client, farmID);
                    i++;
                } else {
                    break;
                }
            } catch (Exception e) {
                log.error("task [{}] Instant Transmission error", taskId, e);
                break;
            }
        }
        // Reached after three code-"11" failures or any other error; returns whatever IDs were
        // collected, normally an empty list.
        return instantTransmissionFileIds;
    }

    /**
     * Builds one Meta per bean in input order, using the normalized remote key together with the
     * bean's size, hash, hash type and modify time.
     */
    private static ExistsObjectsRequest buildExistsObjectsRequest(List<UploadFileBean> uploadFileBeans) {
        ExistsObjectsRequest request = new ExistsObjectsRequest();
        List<Meta> metaList = new ArrayList<>();
        for (UploadFileBean uploadFileBean : uploadFileBeans) {
            Meta meta = new Meta();
            String path = uploadFileBean.getPath();
            String key = remoteKey(path);
            meta.setKey(key);
            meta.setSize(uploadFileBean.getSize());
            meta.setHash(uploadFileBean.getHash());
            meta.setHashType(uploadFileBean.getHashType());
            meta.setLastModifiedTime(uploadFileBean.getModifyTime());
            metaList.add(meta);
        }
        request.setMetaList(metaList);
        return request;
    }

    /**
     * Remote object key for a local path; for example "C:\data\a.max" becomes "C/data/a.max".
     */
    public static String remoteKey(final String path) {
        return pathFormat(path);
    }

    /**
     * put 整文件上传
     *
     * @param farmID
     * @param num
     * @param uploadFileBean
     * @param transmitEngine
     * @return
     */
    public static UploadFileResult putObject(Integer farmID, String num, UploadFileBean uploadFileBean, TransmitEngine transmitEngine) {
        // Whole-file upload: the request carries no part size, task count or checkpoint, unlike
        // uploadFile. The client is chosen using the original file size.
        DefaultClient client = ClientHolder.create(farmID, uploadFileBean.getSize());
        if (client != null) {
            log.info("use transfer address:{} with engine:{}", client.getConfig().getEndpoint(), transmitEngine);
        }
        UploadFileRequest request = buildUploadFileRequest(num, uploadFileBean);
        request.setTransmitEngine(transmitEngine);

        // Fallback returned when every attempt fails; it carries the message of the last error
        // seen.
        UploadFileResult result = new UploadFileResult();
        int i = 0;
        while (i < 3) {
            try {
                // A successful call returns the client's result directly, ending the loop.
                return client.putObject(request);
            } catch (TransportException te) {
                log.error("put object ErrorCode:{} ErrorMessage:{}", te.getErrorCode(), te.getErrorMessage());
                result.setErrorMessage(te.getErrorMessage());
                if (Objects.equals(te.getErrorCode(), "11")) {
                    refreshCredentials(client, farmID);
                    i++;
                } else {
                    break;
                }
            } catch (Exception e) {
                log.error("put object ", e);
                result.setErrorMessage(e.getMessage());
                break;
            }
        }
        return result;
    }

    /**
     * Same flow as the UploadFileBean overload, applied to a cloud-model bean.
     */
    public static UploadFileResult putObject(Integer farmID, String num, CloudModelUploadFileBean uploadFileBean, TransmitEngine transmitEngine) {
        DefaultClient client = ClientHolder.create(farmID, uploadFileBean.getSize());
        if (client != null) {
            log.info("use transfer address:{} with engine:{}", client.getConfig().getEndpoint(), transmitEngine);
        }
        UploadFileRequest request = buildUploadFileRequest(num, uploadFileBean);
        request.setTransmitEngine(transmitEngine);

        UploadFileResult result = new UploadFileResult();
        int i = 0;
        while (i < 3) {
            try {
                return client.putObject(request);
            } catch (TransportException te) {
                log.error("put object ErrorCode:{} ErrorMessage:{}", te.getErrorCode(), te.getErrorMessage());
                result.setErrorMessage(te.getErrorMessage());
                if (Objects.equals(te.getErrorCode(), "11")) {
                    refreshCredentials(client, farmID);
                    i++;
                } else {
                    break;
                }
            } catch (Exception e) {
                log.error("put object ", e);
                result.setErrorMessage(e.getMessage());
                break;
            }
        }
        return result;
    }

    /**
     * 上传文件
     *
     * @param num
     * @param uploadFileBean
     * @return
     */
    public static UploadFileResult uploadFile(Integer farmID, String num, UploadFileBean uploadFileBean, AtomicBoolean runnable, TransmitEngine transmitEngine) {
        // Multipart upload with checkpointing. The part-size tier uses the bean's original size,
        // not the compressed size placed in the request. For example, a 40 GiB file (42949672960
        // bytes) is at least BIG_FILE_SIZE but below SUPER_BIG_FILE_SIZE, so it gets 10 MiB parts.
        long size = uploadFileBean.getSize();
        DefaultClient client = ClientHolder.create(farmID, size);
        if (client != null) {
            log.info("use transfer address:{} with engine:{}", client.getConfig().getEndpoint(), transmitEngine);
        }
        UploadFileRequest request = buildUploadFileRequest(num, uploadFileBean);
        request.setTransmitEngine(transmitEngine);
        if (size >= SUPER_BIG_FILE_SIZE) {
            request.setPartSize(SUPER_BIG_PART_SIZE);
        } else if (size >= BIG_FILE_SIZE) {
            request.setPartSize(BIG_PART_SIZE);
        } else {
            request.setPartSize(DEFAULT_PART_SIZE);
        }
        // Concurrency is 1 when the global Aspera flag is on and 2 otherwise.
        if (GlobalConfig.asperaEnabled.get()) {
            request.setTaskNum(1);
        } else {
            request.setTaskNum(2);
        }
        // Checkpointing is always enabled, and the checkpoint location comes from
        // PathUtils.checkpointFile for this bean, so the same bean maps to the same file across
        // calls.
        request.setEnableCheckpoint(true);
        request.setCheckpointFile(PathUtils.checkpointFile(uploadFileBean).toString());
        // 暂停、取消、删除 操作标识
        request.setRunnable(runnable);
        UploadFileResult result = new UploadFileResult();
        int i = 0;
        while (i < 3) {
            try {
                return client.uploadFile(request);
            } catch (TransportException te) {
                log.error("upload file ErrorCode:{} ErrorMessage:{}", te.getErrorCode(), te.getErrorMessage());
                result.setErrorMessage(te.getErrorMessage());
                if (Objects.equals(te.getErrorCode(), "11")) {
                    refreshCredentials(client, farmID);
                    i++;
                } else {
                    break;
                }
            } catch (Exception e) {
                log.error("upload file ", e);
                result.setErrorMessage(e.getMessage());
                break;
            } catch (Throwable e) {
                log.error("upload file ", e);
                result.setErrorMessage(e.getMessage());
                break;
            }
        }
        return result;
    }

    /**
     * Same flow as the UploadFileBean overload, applied to a cloud-model bean, with the same
     * tiers, concurrency and checkpoint settings.
     */
    public static UploadFileResult uploadFile(Integer farmID, String num, CloudModelUploadFileBean uploadFileBean, AtomicBoolean runnable, TransmitEngine transmitEngine) {
        long size = uploadFileBean.getSize();
        DefaultClient client = ClientHolder.create(farmID, size);
        if (client != null) {
            log.info("use transfer address:{} with engine:{}", client.getConfig().getEndpoint(), transmitEngine);
        }
        UploadFileRequest request = buildUploadFileRequest(num, uploadFileBean);
        request.setTransmitEngine(transmitEngine);
        if (size >= SUPER_BIG_FILE_SIZE) {
            request.setPartSize(SUPER_BIG_PART_SIZE);
        } else if (size >= BIG_FILE_SIZE) {
            request.setPartSize(BIG_PART_SIZE);
        } else {
            request.setPartSize(DEFAULT_PART_SIZE);
        }
        if (GlobalConfig.asperaEnabled.get()) {
            request.setTaskNum(1);
        } else {
            request.setTaskNum(2);
        }
        request.setEnableCheckpoint(true);
        request.setCheckpointFile(PathUtils.checkpointFile(uploadFileBean).toString());
        // 暂停、取消、删除 操作标识
        request.setRunnable(runnable);
        UploadFileResult result = new UploadFileResult();
        int i = 0;
        while (i < 3) {
            try {
                return client.uploadFile(request);
            } catch (TransportException te) {
                log.error("upload file ErrorCode:{} ErrorMessage:{}", te.getErrorCode(), te.getErrorMessage());
                result.setErrorMessage(te.getErrorMessage());
                if (Objects.equals(te.getErrorCode(), "11")) {
                    refreshCredentials(client, farmID);
                    i++;
                } else {
                    break;
                }
            } catch (Exception e) {
                log.error("upload file ", e);
                result.setErrorMessage(e.getMessage());
                break;
            } catch (Throwable e) {
                log.error("upload file ", e);
                result.setErrorMessage(e.getMessage());
                break;
            }
        }
        return result;
    }

    /**
     * 构建 文件上传入参
     *
     * @param num
     * @param uploadFileBean
     * @return
     */
    static UploadFileRequest buildUploadFileRequest(String num, UploadFileBean uploadFileBean) {
        // The listener is keyed by the bean's task ID. Each call creates a fresh listener and
        // registers it with UploadProgressListenerHolder, so every upload attempt made through
        // putObject or uploadFile registers a new one.
        DefaultProgressListener progressListener = new DefaultProgressListener(uploadFileBean.getTaskId());
        long realSize = uploadFileSize(uploadFileBean);
        String uploadFilePath = uploadFilePath(uploadFileBean);
        // The boundary is inclusive: a size of exactly 4194304 bytes is flagged as a small file.
        if (realSize <= DEFAULT_PART_SIZE) {
            progressListener.setSmallFile(true);
        }
        // 监听器 - 文件ID
        UploadProgressListenerHolder.add(uploadFileBean, progressListener);
        UploadFileRequest request = new UploadFileRequest();
        // 监听器 - TaskId
        request.setProgressListener(progressListener);
        request.setHash(uploadFileBean.getHash());
        request.setHashType(uploadFileBean.getHashType());
        request.setModifyTime(uploadFileBean.getModifyTime());
        // 上传文件大小
        request.setSize(realSize);
        // 上传文件路径
        request.setUploadFile(uploadFilePath);

        request.setChannel(uploadFileBean.channel());
        // 暂停、取消、删除 操作标识
        request.setPaused(progressListener.getPaused());
        // 是否需要校验文件
        request.setCheckModified(false);
        request.setNum(num);
        String path = uploadFileBean.getPath();
        String key = remoteKey(path);
        // The remote path is derived from the bean's original path even when the uploaded file is
        // the compressed copy.
        request.setPath(key);
        return request;
    }

    /**
     * 构建 文件上传入参
     *
     * @param num
     * @param uploadFileBean
     * @return
     */
    static UploadFileRequest buildUploadFileRequest(String num, CloudModelUploadFileBean uploadFileBean) {
        // Mirror of the UploadFileBean builder: it registers a fresh listener, flags sizes at or
        // below 4 MiB as small, and keys the request by the bean's original path.
        DefaultProgressListener progressListener = new DefaultProgressListener(uploadFileBean.getTaskId());
        long realSize = uploadFileSize(uploadFileBean);
        String uploadFilePath = uploadFilePath(uploadFileBean);
        if (realSize <= DEFAULT_PART_SIZE) {
            progressListener.setSmallFile(true);
        }
        // 监听器 - 文件ID
        UploadProgressListenerHolder.add(uploadFileBean, progressListener);
        UploadFileRequest request = new UploadFileRequest();
        // 监听器 - TaskId
        request.setProgressListener(progressListener);
        request.setHash(uploadFileBean.getHash());
        request.setHashType(uploadFileBean.getHashType());
        request.setModifyTime(uploadFileBean.getModifyTime());
        // 上传文件大小
        request.setSize(realSize);
        // 上传文件路径
        request.setUploadFile(uploadFilePath);

        request.setChannel(uploadFileBean.channel());
        // 暂停、取消、删除 操作标识
        request.setPaused(progressListener.getPaused());
        // 是否需要校验文件
        request.setCheckModified(false);
        request.setNum(num);
        String path = uploadFileBean.getPath();
        String key = remoteKey(path);
        request.setPath(key);
        return request;
    }

    /**
     * 上传文件大小
     *
     * @param uploadFileBean
     * @return
     */
    static long uploadFileSize(UploadFileBean uploadFileBean) {
        long size;
        // Compressed beans upload their archive, so the reported size is the compressed size
        // rather than the source size.
        if (uploadFileBean.needCompress()) {
            size = uploadFileBean.getCompressSize();
        } else {
            size = uploadFileBean.getSize();
        }
        return size;
    }

    /**
     * 上传文件大小
     *
     * @param uploadFileBean
     * @return
     */
    static long uploadFileSize(CloudModelUploadFileBean uploadFileBean) {
        long size;
        if (uploadFileBean.needCompress()) {
            size = uploadFileBean.getCompressSize();
        } else {
            size = uploadFileBean.getSize();
        }
        return size;
    }

    /**
     * 上传文件路径
     *
     * @param uploadFileBean
     * @return
     */
    static String uploadFilePath(UploadFileBean uploadFileBean) {
        String path;
        if (uploadFileBean.needCompress()) {
            // For compressed beans the bytes sent come from the 7-Zip archive path that PathUtils
            // gives for the bean; otherwise the bean's own path is used.
            path = PathUtils.sevenZipPath(uploadFileBean).toString();
        } else {
            path = uploadFileBean.getPath();
        }
        return path;
    }

    /**
     * Cloud-model counterpart of uploadFilePath, with the same compressed-or-raw choice.
     */
    static String uploadFilePath(CloudModelUploadFileBean uploadFileBean) {
        String path;
        if (uploadFileBean.needCompress()) {
            path = PathUtils.sevenZipPath(uploadFileBean).toString();
        } else {
            path = uploadFileBean.getPath();
        }
        return path;
    }

    /**
     * Normalizes a local path into a key: it removes every colon, strips all leading slashes and
     * backslashes, then turns backslashes into forward slashes. For example "/home/u/a.txt"
     * becomes "home/u/a.txt". A null path throws a NullPointerException.
     */
    static String pathFormat(String path) {
        String target = path.replace(":", "");
        // Loops so that several leading separators are removed; for example "\\srv\share\x"
        // becomes "srv/share/x".
        while (target.startsWith("\\") || target.startsWith("/")) {
            target = target.substring(1);
        }
        target = target.replace("\\", "/");
        return target;
    }

    /**
     * 查询分片列表
     *
     * @param farmID
     * @param ids
     * @return
     */
    public static StatMultipartResult statMultipart(final Integer farmID, List<String> ids) {
        // Returns the multipart status data, or null after any failure, so callers must handle
        // null.
        StatMultipartRequest statMultipartRequest = new StatMultipartRequest();
        statMultipartRequest.setIds(ids);
        DefaultClient client = ClientHolder.create(farmID);
        int i = 0;
        while (i < 3) {
            try {
                GenericResult<StatMultipartResult> result = client.statMultipart(statMultipartRequest);
                return result.getData();
            } catch (TransportException te) {
                log.error("stat Multipart error ErrorCode:{} ErrorMessage:{}", te.getErrorCode(), te.getErrorMessage(), te);
                if (Objects.equals(te.getErrorCode(), "11")) {
                    refreshCredentials(client, farmID);
                    i++;
                } else {
                    break;
                }
            } catch (Exception e) {
                log.error("stat Multipart error", e);
                break;
            }
        }
        return null;
    }

    /**
     * Name that the grandparent directory must have for delSceneFile to delete a file.
     */
    private static final String XMAX = "xmax";
    /**
     * Lower-case extension compared against the lower-cased file name.
     */
    private static final String MAX_SUFFIX = ".max";

    public static void delSceneFile(UploadFileBean uploadFileBean) {
        // A null or zero autoDel flag means the file is kept.
        if (uploadFileBean.getAutoDel() == null || uploadFileBean.getAutoDel() == 0) {
            return;
        }
        try {
            File file = new File(uploadFileBean.getPath());
            if (file.exists()) {
                // 获取上级目录
                File parentDir = file.getParentFile();
                if (parentDir == null) {
                    return;
                }
                // 检查上上级目录是否为"xmax"
                File grandParentDir = parentDir.getParentFile();
                // The directory name is compared case-sensitively, while the extension check below
                // lower-cases the file name, so "SCENE.MAX" under "xmax/<dir>/" qualifies but a
                // grandparent named "XMAX" does not.
                if (grandParentDir != null && XMAX.equals(grandParentDir.getName())) {
                    // 检查文件名是否以".max"结尾
                    if (file.getName().toLowerCase().endsWith(MAX_SUFFIX)) {
                        // 删除文件
                        if (file.delete()) {
                            log.info("文件删除成功: " + file.getAbsolutePath());
                            // After deleting the file, only its direct parent is removed, and only
                            // if it is now empty; the "xmax" directory itself is never touched
                            // here.
                            deleteIfEmpty(parentDir);
                        } else {
                            log.info("文件删除失败: " + file.getAbsolutePath());
                        }
                    }
                }
            }
        } catch (Exception e) {
            // Failures are logged and swallowed, so a cleanup loop over many beans continues.
            log.error("delete scene file error", e);
        }
    }

    /**
     * Runs the scene-file cleanup over every row whose state equals SUCCESS, in ascending id
     * order; rows marked SUCCESS_INSTANT do not match the query.
     */
    public static void uploadCompleteAndDelSceneFile(IUploadFileService iUploadFileService) {
        QueryWrapper<UploadFileBean> queryWrapper = new QueryWrapper<>();
        queryWrapper.eq("state", Constants.UploadFileState.SUCCESS).orderByAsc("id");
        List<UploadFileBean> uploadFileBeans = iUploadFileService.list(queryWrapper);
        for (UploadFileBean uploadFileBean : uploadFileBeans) {
            delSceneFile(uploadFileBean);
        }
    }

    /**
     * Deletes the directory only when it exists and is empty. A null, missing or non-directory
     * argument does nothing, and nothing is deleted recursively.
     */
    public static void deleteIfEmpty(File dir) {
        if (dir == null || !dir.exists() || !dir.isDirectory()) {
            return;
        }

        String[] files = dir.list();
        // dir.list() returns null on an I/O error, and in that case the directory is left in
        // place.
        if (files != null && files.length == 0) {
            // 目录为空，删除该目录
            boolean deleted = dir.delete();
            if (deleted) {
                log.info("已删除空目录: " + dir.getAbsolutePath());
            } else {
                log.info("删除失败: " + dir.getAbsolutePath());
            }
        }
    }

    /**
     * 递归拷贝目录中的所有内容
     * @param sourceDir 源目录
     * @param targetDir 目标目录（必须是已存在的目录）
     */
    public static void copyDirectoryContents(File sourceDir, File targetDir) {
        // listFiles returns null when the source is not a directory or cannot be read, and the
        // method then returns without copying anything.
        File[] files = sourceDir.listFiles();
        if (files == null) {
            return; // 处理IO错误
        }

        // Each entry has its own try block, so a failure on one file is logged and the remaining
        // entries are still copied.
        for (File file : files) {
            try {
                File targetFile = new File(targetDir, file.getName());

                if (file.isFile()) {
                    // 使用Java NIO复制文件，覆盖已存在的文件
                    Files.copy(file.toPath(), targetFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
                    log.debug("拷贝文件: {} -> {}", file.getAbsolutePath(), targetFile.getAbsolutePath());
                } else if (file.isDirectory()) {
                    // 创建子目录并递归拷贝
                    if (!targetFile.exists()) {
                        // The result of mkdirs is not checked; if creation fails, the files copied
                        // during the recursive call fail and are logged one by one.
                        targetFile.mkdirs();
                    }
                    // Recursion walks the whole tree depth-first, copying into matching
                    // subdirectories of the target.
                    copyDirectoryContents(file, targetFile);
                }
            } catch (Exception e) {
                log.error("拷贝文件失败: {}", file.getAbsolutePath(), e);
            }
        }
    }

}
