/*
 * Stores and queries the per-file rows of upload tasks through MyBatis-Plus wrappers. A task adds
 * its rows with batchSave, then reads QUEUE rows for upload and SYNC rows for syncing, both in
 * ascending id order. Progress is written back through state, hash and remark updates.
 * resumeWorkspace puts interrupted or failed rows back into QUEUE. uploadList builds the on-screen
 * list: it reads up to 50 unfinished rows, turns each into a display model with a numeric state
 * code, localized text and live progress, and then reorders them by that code. archive and
 * cleanExpiredData delete rows by task or by access time.
 */
package com.fenvitor.web.service.impl;

import com.baomidou.dynamic.datasource.annotation.DS;
import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;
import com.baomidou.mybatisplus.core.conditions.update.UpdateWrapper;
import com.baomidou.mybatisplus.extension.service.impl.ServiceImpl;
import com.fenvitor.infra.constant.Constants.UploadFileState;
import com.fenvitor.infra.utils.MessageSourceUtils;
import com.fenvitor.infra.utils.UploadFileStateUtils;
import com.fenvitor.infra.utils.UploadProgressListenerHolder;
import com.fenvitor.transport.event.ProgressModel;
import com.fenvitor.web.controller.model.UploadFileListResponse;
import com.fenvitor.web.controller.model.UploadFileModel;
import com.fenvitor.web.repository.entity.FileStateClassify;
import com.fenvitor.web.repository.entity.UploadFileBean;
import com.fenvitor.web.repository.mapper.UploadFileMapper;
import com.fenvitor.web.service.IUploadFileService;

import jakarta.annotation.Resource;

import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeanUtils;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.util.comparator.Comparators;

@Service
@DS("upload-file")
public class UploadFileServiceImpl extends ServiceImpl<UploadFileMapper, UploadFileBean> implements IUploadFileService {

    private static final Logger log = LoggerFactory.getLogger(UploadFileServiceImpl.class);

    @Resource
    private UploadFileMapper uploadFileMapper;

    @Override
    public void batchSave(List<UploadFileBean> uploadFileBeans) {
        // An empty list is skipped, so no insert is attempted. The log names only the first bean's
        // task id, even if the beans belong to different tasks.
        int size = uploadFileBeans.size();
        if (size > 0) {
            String taskId = uploadFileBeans.get(0).getTaskId();
            log.info("insert batch {} rows UploadFileBean for task [{}]", size, taskId);
            uploadFileMapper.insertBatchSomeColumn(uploadFileBeans);
        }
    }

    /**
     * Returns only rows of this task still in QUEUE, in ascending id order. Rows in any other
     * state, including JOIN_QUEUE, are not returned.
     */
    @Override
    public List<UploadFileBean> listForUpload(String taskId) {
        QueryWrapper<UploadFileBean> queryWrapper = new QueryWrapper<>();
        queryWrapper.eq("task_id", taskId);
        queryWrapper.eq("state", UploadFileState.QUEUE);
        queryWrapper.orderByAsc("id");
        return uploadFileMapper.selectList(queryWrapper);
    }

    @Override
    public UploadFileListResponse uploadList() {
        QueryWrapper<UploadFileBean> queryWrapper = new QueryWrapper<>();
        // 前50个文件
        queryWrapper.notIn("state", UploadFileState.SUCCESS, UploadFileState.SUCCESS_INSTANT);
        // This ordering is applied before the limit, so which 50 rows are picked depends on the
        // raw state values and then on larger sizes first. The final display order is set by the
        // sort further down.
        queryWrapper.orderByAsc("state");
        queryWrapper.orderByDesc("size");
        // last() appends the text as raw SQL to the end of the query.
        queryWrapper.last("limit 50");
        List<UploadFileBean> list = uploadFileMapper.selectList(queryWrapper);

        List<UploadFileModel> uploadFileModels = new ArrayList<>();
        for (UploadFileBean uploadFileBean : list) {
            UploadFileModel uploadFileModel = new UploadFileModel();
            // The id is set as a string. Fields whose names differ between bean and model (orderId
            // to order, path to filePath) are set by hand after copyProperties.
            uploadFileModel.setId(uploadFileBean.getId().toString());
            BeanUtils.copyProperties(uploadFileBean, uploadFileModel);
            uploadFileModel.setOrder(uploadFileBean.getOrderId());
            uploadFileModel.setFilePath(uploadFileBean.getPath());
            // The display name is the last element of the stored path, for example a path ending
            // in a/b.mp4 yields b.mp4.
            uploadFileModel.setFileName(Paths.get(uploadFileBean.getPath()).getFileName().toString());

            // A row still stored as JOIN_QUEUE or QUEUE that UploadFileStateUtils reports as
            // running is shown as UPLOADING. Only the in-memory bean changes, nothing is written
            // back, and the state text below also follows the override.
            if ((Objects.equals(uploadFileBean.getState(), UploadFileState.JOIN_QUEUE) || Objects.equals(uploadFileBean.getState(), UploadFileState.QUEUE)) && UploadFileStateUtils.isRunning(uploadFileBean)) {
                uploadFileBean.setState(UploadFileState.UPLOADING);
            }

            // Maps stored states to display codes: queued 300, uploading 301, sync 307, paused
            // 302.
            if (Objects.equals(uploadFileBean.getState(), UploadFileState.JOIN_QUEUE) || Objects.equals(uploadFileBean.getState(), UploadFileState.QUEUE)) {
                uploadFileModel.setState(300);
            } else if (Objects.equals(uploadFileBean.getState(), UploadFileState.UPLOADING)) {
                uploadFileModel.setState(301);
            } else if (Objects.equals(uploadFileBean.getState(), UploadFileState.SYNC)) {
                uploadFileModel.setState(307);
            } else if (Objects.equals(uploadFileBean.getState(), UploadFileState.SUCCESS_INSTANT) || Objects.equals(uploadFileBean.getState(), UploadFileState.SUCCESS)) {
                //成功
            } else if (Objects.equals(uploadFileBean.getState(), UploadFileState.PAUSED)) {
                uploadFileModel.setState(302);
            } else {
                // Every remaining state, including all failure states, gets code 303.
                uploadFileModel.setState(303);
            }

            // The message key is CODE_PREFIX followed by the raw state value, after the UPLOADING
            // override above.
            uploadFileModel.setStateText(MessageSourceUtils.getMessage(UploadFileState.CODE_PREFIX + uploadFileBean.getState()));
            uploadFileModel.setErrorText(uploadFileBean.getRemark());
            UploadFileModel.Progress progress = new UploadFileModel.Progress();

            // Progress comes from the in-memory listener holder for this bean, not from the
            // database row.
            ProgressModel progressModel = UploadProgressListenerHolder.progress(uploadFileBean);
            progress.setProgress(progressModel.getProgress());
            progress.setProgressText(progressModel.getText());
            // If the speed cannot be formatted, "-" is shown instead, so one bad value does not
            // fail the whole list.
            try {
                progress.setSpeed(UploadProgressListenerHolder.formatSpeed(progressModel.getSpeed()));
            } catch (Exception e) {
                progress.setSpeed("-");
            }
            uploadFileModel.setProgress(progress);

            uploadFileModels.add(uploadFileModel);
        }

        // Display order is 303 first, then 301, 300, 307, 302, 304, and any other codes in natural
        // order. Ties are broken by comparing the string ids, so "10" sorts before "9".
        uploadFileModels.sort((o1, o2) -> {
            if (Objects.equals(o1.getState(), o2.getState())) {
                return Comparators.comparable().compare(o1.getId(), o2.getId());
            }
            if (Objects.equals(o1.getState(), 303)) {
                return -1;
            } else if (Objects.equals(o2.getState(), 303)) {
                return 1;
            } else if (Objects.equals(o1.getState(), 301)) {
                return -1;
            } else if (Objects.equals(o2.getState(), 301)) {
                return 1;
            } else if (Objects.equals(o1.getState(), 300)) {
                return -1;
            } else if (Objects.equals(o2.getState(), 300)) {
                return 1;
            } else if (Objects.equals(o1.getState(), 307)) {
                return -1;
            } else if (Objects.equals(o2.getState(), 307)) {
                return 1;
            } else if (Objects.equals(o1.getState(), 302)) {
                return -1;
            } else if (Objects.equals(o2.getState(), 302)) {
                return 1;
            } else if (Objects.equals(o1.getState(), 304)) {
                return -1;
            } else if (Objects.equals(o2.getState(), 304)) {
                return 1;
            }
            return o1.getState().compareTo(o2.getState());
        });

        UploadFileListResponse response = new UploadFileListResponse();
        response.setList(uploadFileModels);
        return response;
    }

    /**
     * Rows are matched by id alone; taskId does not enter the condition.
     */
    @Override
    public void instantTransmissionSuccess(String taskId, List<Integer> ids) {
        UpdateWrapper<UploadFileBean> updateWrapper = new UpdateWrapper<>();
        updateWrapper.set("state", UploadFileState.SUCCESS_INSTANT);
        updateWrapper.in("id", ids);
        this.update(updateWrapper);
    }

    /**
     * Deletes every row of the task. A log line is written only when at least one row was removed.
     */
    @Override
    public void archive(String taskId) {
        QueryWrapper<UploadFileBean> queryWrapper = new QueryWrapper<>();
        queryWrapper.eq("task_id", taskId);
        int count = uploadFileMapper.delete(queryWrapper);
        if (count > 0) {
            log.info("delete {} rows UploadFileBean for task [{}]", count, taskId);
        }
    }

    /**
     * Writes hash type, hash, state, size and both file times in a single update matched by id.
     */
    @Override
    public void updateHash(UploadFileBean uploadFileBean) {
        UpdateWrapper<UploadFileBean> updateWrapper = new UpdateWrapper<>();
        updateWrapper.set("hash_type", uploadFileBean.getHashType());
        updateWrapper.set("hash", uploadFileBean.getHash());
        updateWrapper.set("state", uploadFileBean.getState());
        updateWrapper.set("size", uploadFileBean.getSize());
        updateWrapper.set("access_time", uploadFileBean.getAccessTime());
        updateWrapper.set("modify_time", uploadFileBean.getModifyTime());
        updateWrapper.eq("id", uploadFileBean.getId());
        this.update(updateWrapper);
    }

    /**
     * A null remark is stored as an empty string. Any exception is logged and swallowed, so the
     * caller never sees a failed update.
     */
    @Override
    public void updateStateAndRemark(UploadFileBean uploadFileBean) {
        try {
            UpdateWrapper<UploadFileBean> updateWrapper = new UpdateWrapper<>();
            updateWrapper.set("state", uploadFileBean.getState());
            updateWrapper.set("remark", uploadFileBean.getRemark() == null ? "" : uploadFileBean.getRemark());
            updateWrapper.eq("id", uploadFileBean.getId());
            this.update(updateWrapper);
        } catch (Exception e) {
            log.error("update Upload File Bean error", e);
        }
    }


    /**
     * All updateById calls run in one transaction, so a runtime exception in a later update rolls
     * back the earlier ones.
     */
    @Transactional
    @Override
    public void batchUpdateStateAndMultipartId(List<UploadFileBean> beans) {
        for (UploadFileBean bean : beans) {
            uploadFileMapper.updateById(bean);
        }
    }

    /**
     * Rows are matched by id only. Failures are logged at info level and are not rethrown.
     */
    @Override
    public void batchUpdateState(String taskId, List<Integer> ids, Integer state) {
        try {
            UpdateWrapper<UploadFileBean> updateWrapper = new UpdateWrapper<>();
            updateWrapper.set("state", state);
            updateWrapper.in("id", ids);
            this.update(updateWrapper);
        } catch (Exception e) {
            log.info("batch update upload file state error", e);
        }
    }

    /**
     * Same filter as listForUpload, but for SYNC rows, and read through the inherited list().
     */
    @Override
    public List<UploadFileBean> listForSync(String taskId) {
        QueryWrapper<UploadFileBean> queryWrapper = new QueryWrapper<>();
        queryWrapper.eq("task_id", taskId);
        queryWrapper.eq("state", UploadFileState.SYNC);
        queryWrapper.orderByAsc("id");
        return list(queryWrapper);
    }

    /**
     * Delegates entirely to the mapper's own query for this task.
     */
    @Override
    public List<FileStateClassify> listForStateClassify(String taskId) {
        return uploadFileMapper.listForStateClassify(taskId);
    }

    /**
     * Returns rows of the task that are in JOIN_QUEUE, UPLOADING or one of the four failure states
     * to QUEUE and clears their remark. Rows in SUCCESS, PAUSED or SYNC stay as they are.
     */
    @Override
    public boolean resumeWorkspace(String taskId) {
        UpdateWrapper<UploadFileBean> updateWrapper = new UpdateWrapper<>();
        updateWrapper.set("state", UploadFileState.QUEUE);
        updateWrapper.set("remark", "");
        updateWrapper.eq("task_id", taskId);
        updateWrapper.in("state", UploadFileState.JOIN_QUEUE, UploadFileState.UPLOADING, UploadFileState.FAILURE_UNKNOWN,
                UploadFileState.FAILURE_NOT_FOUND, UploadFileState.FAILURE_CALC_HASH, UploadFileState.FAILURE_REMOTE_SYNC);
        boolean resume = this.update(updateWrapper);

        // update() returns false when no row changed. A task whose rows are all already QUEUE
        // still counts as resumed: the update changes 0 rows, count is greater than 0, so the
        // method returns true.
        if (!resume) {
            QueryWrapper<UploadFileBean> queryWrapper = new QueryWrapper<>();
            queryWrapper.eq("task_id", taskId);
            queryWrapper.eq("state", UploadFileState.QUEUE);
            long count = this.count(queryWrapper);
            resume = count > 0;
            log.info("resume Upload file count [{}] [{}] result:[{}]", count, taskId, resume);
        }
        return resume;
    }

    /**
     * Sets the same order id on every row of the task.
     */
    @Override
    public void updateOrderId(String taskId, String orderId) {
        UpdateWrapper<UploadFileBean> updateWrapper = new UpdateWrapper<>();
        updateWrapper.set("order_id", orderId);
        updateWrapper.eq("task_id", taskId);
        this.update(updateWrapper);
    }

    /**
     * Deletes rows whose access_time is below the threshold. The UpdateWrapper only supplies the
     * where condition, and the threshold must use the same unit as the stored access_time.
     */
    @Override
    public void cleanExpiredData(Long expiredTime) {
        this.uploadFileMapper.delete(new UpdateWrapper<UploadFileBean>().lt("access_time", expiredTime));
    }
}
