/*
 * Gathers the upload file records found for one task while a directory tree is walked, along with
 * counts and a size histogram. add(bean) skips a repeated hash when duplicate is true, fills
 * default fields, and stamps the current taskId, which therefore has to be set first. Only records
 * in the QUEUE state raise totalCount and totalSize. Any state at or above FAILURE_UNKNOWN sets
 * failure. add(Path) pushes directories to the front of dirList, while isSuccess and errorMessage
 * summarise the collected records.
 */
package com.fenvitor.web.manager.support;

import com.fenvitor.infra.constant.Constants;
import com.fenvitor.web.repository.entity.UploadFileBean;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

import org.apache.commons.collections4.CollectionUtils;

@ToString
@EqualsAndHashCode
public class UploadFileWalkModel {

    @Getter
    private final int batchSize = 10000;

    @Getter
    private final List<UploadFileBean> uploadFileBeans = new ArrayList<>();

    @Setter
    @Getter
    private String taskId;

    @Setter
    @Getter
    private long totalSize;

    @Setter
    @Getter
    private int totalCount;

    @Getter
    private final LinkedList<Path> dirList = new LinkedList<>();

    @Getter
    private final Set<String> hashSet = new HashSet<>();

    @Setter
    @Getter
    private boolean failure = false;

    /**
     * Byte limits in ascending order that line up by index with the labels in ranges. The final
     * Long.MAX_VALUE catches every larger size. The long literals stop the GB products from
     * overflowing int.
     */
    @Setter
    @Getter
    private long[] sizeRanges = {4 * 1024 * 1024, 500 * 1024 * 1024,
            1024 * 1024 * 1024, 5 * 1024L * 1024 * 1024, 10 * 1024L * 1024 * 1024,
            50 * 1024L * 1024 * 1024, Long.MAX_VALUE};

    @Setter
    @Getter
    public String[] ranges = {"[0-4]MB", "(4-500]MB", "(500-1024]MB", "(1-5)GB", "(5-10)GB",
            "(10-50)GB", "(50-~)GB"};

    @Setter
    @Getter
    public Map<String, Integer> rangeCountMap = new HashMap<>();

    @Setter
    @Getter
    private long dispatchInterval = 30 * 1000, lastDispatchTime = System.currentTimeMillis();

    @Setter
    @Getter
    private boolean duplicate = true;

    // counts the size into the first bucket whose upper bound it does not exceed
    public void rangeCount(final Long size) {
        for (int i = 0, length = sizeRanges.length; i < length; i++) {
            final long k = sizeRanges[i];
            final String v = ranges[i];
            // Sizes exactly on a bound stay in the lower bucket. For example, 4 MB itself is
            // counted under "[0-4]MB", and 4 MB plus one byte is counted under "(4-500]MB".
            if (size > k) {
                continue;
            }
            Integer count = rangeCountMap.get(v);
            if (count == null) {
                count = 0;
            }
            rangeCountMap.put(v, ++count);
            break;
        }
    }

    public void add(UploadFileBean uploadFileBean) {
        // Deduplication looks only at the hash, with null treated as a value too, so a later
        // record with a hash already in hashSet is discarded.
        if (duplicate) {
            if (hashSet.contains(uploadFileBean.getHash())) {
                return;
            }
            hashSet.add(uploadFileBean.getHash());
        }

        // For any non-queued state, size, modify time and hash are cleared, so the record adds
        // nothing to the totals and rangeCount below places it in the first bucket.
        if (uploadFileBean.getState() != Constants.UploadFileState.QUEUE) {
            uploadFileBean.setModifyTime(0L);
            uploadFileBean.setSize(0L);
            uploadFileBean.setHash("");
        } else {
            ++totalCount;
            totalSize += uploadFileBean.getSize();
        }

        if (uploadFileBean.getRemark() == null) {
            uploadFileBean.setRemark("");
        }
        uploadFileBean.setAccessTime(System.currentTimeMillis());
        uploadFileBean.setTaskId(taskId);
        uploadFileBean.setMultipartId("");
        uploadFileBean.setCompressSize(0L);
        uploadFileBeans.add(uploadFileBean);

        if (uploadFileBean.getState() >= Constants.UploadFileState.FAILURE_UNKNOWN) {
            failure = true;
        }

        rangeCount(uploadFileBean.getSize());
    }

    public void add(Path dir) {
        dirList.addFirst(dir);
    }

    /**
     * Having no records is treated as unsuccessful, the same as having a failed record.
     */
    public boolean isSuccess() {
        if (CollectionUtils.isEmpty(uploadFileBeans))
            return false;
        return !failure;
    }

    public String errorMessage() {
        if (CollectionUtils.isEmpty(uploadFileBeans)) {
            return "资产文件清单缺失";
        }
        // Builds one "path: remark" line per failed record, which gives an empty string when none
        // of the collected records failed.
        StringBuilder errorMessage = new StringBuilder();
        uploadFileBeans.stream()
                .filter(uploadFileBean -> uploadFileBean.getState() >= Constants.UploadFileState.FAILURE_UNKNOWN)
                .map(uploadFileBean -> uploadFileBean.getPath() + ": " + uploadFileBean.getRemark() + "\n")
                .forEach(errorMessage::append);
        return errorMessage.toString();
    }
}
