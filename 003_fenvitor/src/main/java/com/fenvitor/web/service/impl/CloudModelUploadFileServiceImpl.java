/*
 * Keeps per-file upload records in the "upload-file" datasource and moves them through their
 * upload states. Rows are grouped by task id and are read in id order for queueing and syncing.
 * State changes are applied as targeted SQL updates, by row id or by task id. A task's rows can be
 * put back into the queue after an interruption, removed when the task is archived, or purged once
 * their access time has passed a cutoff. Two read paths, the 50-row upload list and the progress
 * lookup by order id, turn unfinished rows into view models. Each model carries a display state
 * code, localized texts and live progress taken from UploadProgressListenerHolder.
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
import com.fenvitor.web.controller.model.CloudModelUploadFileListResponse;
import com.fenvitor.web.controller.model.CloudModelUploadFileModel;
import com.fenvitor.web.controller.model.CloudModelUploadFileProgressResponse;
import com.fenvitor.web.controller.model.UploadFileModel;
import com.fenvitor.web.repository.entity.CloudModelUploadFileBean;
import com.fenvitor.web.repository.entity.FileStateClassify;
import com.fenvitor.web.repository.mapper.CloudModelUploadFileMapper;
import com.fenvitor.web.service.ICloudModelUploadFileService;

import jakarta.annotation.Resource;

import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeanUtils;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;
import org.springframework.util.comparator.Comparators;

/**
 * The DS annotation routes every query of this service to the "upload-file" datasource rather than
 * the default one.
 */
@Service
@DS(value = "upload-file")
public class CloudModelUploadFileServiceImpl extends ServiceImpl<CloudModelUploadFileMapper, CloudModelUploadFileBean> implements ICloudModelUploadFileService {
    private static final Logger log = LoggerFactory.getLogger(CloudModelUploadFileServiceImpl.class);

    @Resource
    private CloudModelUploadFileMapper cloudModelUploadFileMapper;

    /**
     * Returns the task's files that are waiting in QUEUE state, ordered by ascending id, so upload
     * work is picked up in insertion order.
     */
    @Override
    public List<CloudModelUploadFileBean> listForUpload(String taskId) {
        QueryWrapper<CloudModelUploadFileBean> queryWrapper = new QueryWrapper<>();
        queryWrapper.eq("task_id", taskId);
        queryWrapper.eq("state", UploadFileState.QUEUE);
        queryWrapper.orderByAsc("id");
        return cloudModelUploadFileMapper.selectList(queryWrapper);
    }

    /**
     * Writes the hash results and the file metadata gathered while hashing back to one row,
     * matched by id; all six columns are set from the bean even when a getter returns null.
     */
    @Override
    public void updateHash(CloudModelUploadFileBean uploadFileBean) {
        UpdateWrapper<CloudModelUploadFileBean> updateWrapper = new UpdateWrapper<>();
        updateWrapper
                .set("hash_type", uploadFileBean.getHashType())
                .set("hash", uploadFileBean.getHash())
                .set("state", uploadFileBean.getState())
                .set("size", uploadFileBean.getSize())
                .set("access_time", uploadFileBean.getAccessTime())
                .set("modify_time", uploadFileBean.getModifyTime())
                .eq("id", uploadFileBean.getId());
        this.update(updateWrapper);
    }

    /**
     * Sets state and remark on one row; a null remark is stored as an empty string so the column
     * never holds null from this path.
     */
    @Override
    public void updateStateAndRemark(CloudModelUploadFileBean uploadFileBean) {
        // Any failure is logged and swallowed, so callers cannot tell whether the row changed.
        try {
            UpdateWrapper<CloudModelUploadFileBean> updateWrapper = new UpdateWrapper<>();
            updateWrapper
                    .set("state", uploadFileBean.getState())
                    .set("remark", uploadFileBean.getRemark() == null ? "" : uploadFileBean.getRemark())
                    .eq("id", uploadFileBean.getId());
            this.update(updateWrapper);
        } catch (Exception e) {
            log.error("update cloud model Upload File Bean error", e);
        }
    }

    /**
     * Marks the listed rows SUCCESS_INSTANT in one statement; rows are matched by id alone, and
     * taskId is not part of the filter.
     */
    @Override
    public void instantTransmissionSuccess(String taskId, List<Integer> ids) {
        UpdateWrapper<CloudModelUploadFileBean> updateWrapper = new UpdateWrapper<>();
        updateWrapper.set("state", UploadFileState.SUCCESS_INSTANT).in("id", ids);
        this.update(updateWrapper);
    }

    /**
     * Sets one state on every listed id in a single statement; exceptions are logged at info level
     * and not rethrown, and taskId does not narrow the match.
     */
    @Override
    public void batchUpdateState(String taskId, List<Integer> ids, Integer state) {
        try {
            UpdateWrapper<CloudModelUploadFileBean> updateWrapper = new UpdateWrapper<>();
            updateWrapper.set("state", state).in("id", ids);
            this.update(updateWrapper);
        } catch (Exception e) {
            log.info("batch update cloud model upload file state error", e);
        }
    }

    /**
     * Same shape as listForUpload but selects the SYNC rows of the task, through the inherited
     * list method on the same mapper.
     */
    @Override
    public List<CloudModelUploadFileBean> listForSync(String taskId) {
        QueryWrapper<CloudModelUploadFileBean> queryWrapper = new QueryWrapper<>();
        queryWrapper.eq("task_id", taskId).eq("state", UploadFileState.SYNC).orderByAsc("id");
        return list(queryWrapper);
    }

    /**
     * Delegates to the mapper's custom query, which groups the task's files by state.
     */
    @Override
    public List<FileStateClassify> listForStateClassify(String taskId) {
        return cloudModelUploadFileMapper.listForStateClassify(taskId);
    }

    /**
     * Issues one updateById per bean in list order, so n beans cost n statements, and each row is
     * matched by the bean's id.
     */
    @Override
    public void batchUpdateStateAndMultipartId(List<CloudModelUploadFileBean> beans) {
        for (CloudModelUploadFileBean bean : beans) {
            cloudModelUploadFileMapper.updateById(bean);
        }
    }

    /**
     * Deletes every file row of the task; the count is logged only when at least one row was
     * removed, so archiving an already empty task logs nothing.
     */
    @Override
    public void archive(String taskId) {
        QueryWrapper<CloudModelUploadFileBean> queryWrapper = new QueryWrapper<>();
        queryWrapper.eq("task_id", taskId);
        int count = cloudModelUploadFileMapper.delete(queryWrapper);
        if (count > 0) {
            log.info("delete {} rows CloudModelUploadFileBean for task [{}]", count, taskId);
        }
    }

    /**
     * Re-queues the task's interrupted or failed files and clears their remarks; rows in states
     * outside the listed six, such as SUCCESS, PAUSED or SYNC, keep their state.
     */
    @Override
    public boolean resumeWorkspace(String taskId) {
        UpdateWrapper<CloudModelUploadFileBean> updateWrapper = new UpdateWrapper<>();
        updateWrapper
                .set("state", UploadFileState.QUEUE)
                .set("remark", "")
                .eq("task_id", taskId)
                .in("state", UploadFileState.JOIN_QUEUE, UploadFileState.UPLOADING, UploadFileState.FAILURE_UNKNOWN,
                        UploadFileState.FAILURE_NOT_FOUND, UploadFileState.FAILURE_CALC_HASH, UploadFileState.FAILURE_REMOTE_SYNC);
        // update reports true only when at least one row changed, so false can mean either nothing
        // to resume or everything already queued.
        boolean resume = this.update(updateWrapper);
        // The fallback counts rows already in QUEUE; for example, if 3 rows were queued before the
        // call and none matched the update, count is 3 and the method still returns true.
        if (!resume) {
            QueryWrapper<CloudModelUploadFileBean> queryWrapper = new QueryWrapper<>();
            queryWrapper.eq("task_id", taskId).eq("state", UploadFileState.QUEUE);
            long count = this.count(queryWrapper);
            resume = count > 0;
            log.info("resume Upload file count [{}] [{}] result:[{}]", count, taskId, resume);
        }
        return resume;
    }

    /**
     * Builds the upload list view from at most 50 unfinished files across all tasks, then re-sorts
     * them by display priority.
     */
    @Override
    public CloudModelUploadFileListResponse uploadList() {
        QueryWrapper<CloudModelUploadFileBean> queryWrapper = new QueryWrapper<>();
        // SQL picks which 50 rows are returned by raw state ascending and then by larger size
        // first; the in-memory sort below decides the final order.
        queryWrapper.notIn("state", UploadFileState.SUCCESS, UploadFileState.SUCCESS_INSTANT);
        queryWrapper.orderByAsc("state").orderByDesc("size").last("limit 50");
        List<CloudModelUploadFileBean> list = cloudModelUploadFileMapper.selectList(queryWrapper);
        List<CloudModelUploadFileModel> uploadFileModels = new ArrayList<>();
        for (CloudModelUploadFileBean uploadFileBean : list) {
            CloudModelUploadFileModel uploadFileModel = new CloudModelUploadFileModel();
            // The id is converted to text before the property copy, so the model's id is a string
            // of the numeric key.
            uploadFileModel.setId(uploadFileBean.getId().toString());
            BeanUtils.copyProperties(uploadFileBean, uploadFileModel);
            uploadFileModel.setOrder(uploadFileBean.getOrderId());
            uploadFileModel.setFilePath(uploadFileBean.getPath());
            // Only the last path element is shown; for example "/data/a/model.obj" gives
            // "model.obj".
            uploadFileModel.setFileName(Paths.get(uploadFileBean.getPath()).getFileName().toString());
            // A queued row that UploadFileStateUtils reports as running is shown as UPLOADING; the
            // change is made only on the in-memory bean and is never written back.
            if ((Objects.equals(uploadFileBean.getState(), UploadFileState.JOIN_QUEUE) || Objects.equals(uploadFileBean.getState(), UploadFileState.QUEUE)) && UploadFileStateUtils.isRunning(uploadFileBean)) {
                uploadFileBean.setState(UploadFileState.UPLOADING);
            }
            // Maps internal states to display codes: 300 waiting, 301 uploading, 307 syncing, 302
            // paused, and 303 for any other state.
            if (Objects.equals(uploadFileBean.getState(), UploadFileState.JOIN_QUEUE) || Objects.equals(uploadFileBean.getState(), UploadFileState.QUEUE)) {
                uploadFileModel.setState(300);
            } else if (Objects.equals(uploadFileBean.getState(), UploadFileState.UPLOADING)) {
                uploadFileModel.setState(301);
            } else if (Objects.equals(uploadFileBean.getState(), UploadFileState.SYNC)) {
                uploadFileModel.setState(307);
            } else if (Objects.equals(uploadFileBean.getState(), UploadFileState.SUCCESS_INSTANT) || Objects.equals(uploadFileBean.getState(), UploadFileState.SUCCESS)) {
            } else if (Objects.equals(uploadFileBean.getState(), UploadFileState.PAUSED)) {
                uploadFileModel.setState(302);
            } else {
                uploadFileModel.setState(303);
            }
            // The message key is built from the bean's state after the running override, so a
            // queued row that is actually running gets the uploading text.
            uploadFileModel.setStateText(MessageSourceUtils.getMessage(UploadFileState.CODE_PREFIX + uploadFileBean.getState()));
            uploadFileModel.setErrorText(uploadFileBean.getRemark());
            UploadFileModel.Progress progress = new UploadFileModel.Progress();
            // Progress values come from the in-memory listener registry rather than the database,
            // so they reflect the current process only.
            ProgressModel progressModel = UploadProgressListenerHolder.progress(uploadFileBean);
            progress.setProgress(progressModel.getProgress());
            progress.setProgressText(progressModel.getText());
            // Any exception while formatting the speed shows "-" instead of failing the whole
            // list.
            try {
                progress.setSpeed(UploadProgressListenerHolder.formatSpeed(progressModel.getSpeed()));
            } catch (Exception e) {
                progress.setSpeed("-");
            }
            uploadFileModel.setProgress(progress);
            uploadFileModels.add(uploadFileModel);
        }
        // Orders models 303 first, then 301, 300, 307, 302, 304, and any remaining codes in
        // numeric order; equal codes fall back to the id.
        uploadFileModels.sort((model1, model2) -> {
            if (Objects.equals(model1.getState(), model2.getState())) {
                // Ids are compared as strings, so "10" sorts before "9".
                return Comparators.comparable().compare(model1.getId(), model2.getId());
            }
            if (Objects.equals(model1.getState(), 303)) {
                return -1;
            }
            if (Objects.equals(model2.getState(), 303)) {
                return 1;
            }
            if (Objects.equals(model1.getState(), 301)) {
                return -1;
            }
            if (Objects.equals(model2.getState(), 301)) {
                return 1;
            }
            if (Objects.equals(model1.getState(), 300)) {
                return -1;
            }
            if (Objects.equals(model2.getState(), 300)) {
                return 1;
            }
            if (Objects.equals(model1.getState(), 307)) {
                return -1;
            }
            if (Objects.equals(model2.getState(), 307)) {
                return 1;
            }
            if (Objects.equals(model1.getState(), 302)) {
                return -1;
            }
            if (Objects.equals(model2.getState(), 302)) {
                return 1;
            }
            if (Objects.equals(model1.getState(), 304)) {
                return -1;
            }
            if (Objects.equals(model2.getState(), 304)) {
                return 1;
            }
            return model1.getState().compareTo(model2.getState());
        });
        CloudModelUploadFileListResponse response = new CloudModelUploadFileListResponse();
        response.setList(uploadFileModels);
        return response;
    }

    /**
     * Inserts all beans with a single insertBatchSomeColumn call; an empty list does nothing,
     * which also avoids reading element 0.
     */
    @Override
    public void batchSave(List<CloudModelUploadFileBean> uploadFileBeans) {
        int size = uploadFileBeans.size();
        if (size > 0) {
            // The task id is taken from the first bean only for the log line; the beans are not
            // checked to share one task.
            String taskId = uploadFileBeans.get(0).getTaskId();
            log.info("insert batch {} rows CloudModelUploadFileBean for task [{}]", size, taskId);
            cloudModelUploadFileMapper.insertBatchSomeColumn(uploadFileBeans);
        }
    }

    /**
     * Stamps the same order id on every file row of the task, which is what the progress lookup
     * below filters on.
     */
    @Override
    public void updateOrderId(String taskId, String orderId) {
        UpdateWrapper<CloudModelUploadFileBean> updateWrapper = new UpdateWrapper<>();
        updateWrapper.set("order_id", orderId).eq("task_id", taskId);
        this.update(updateWrapper);
    }

    /**
     * Returns view models for the unfinished files of the given orders, using the same state
     * mapping and progress lookup as uploadList but without the 50-row limit or the re-sort.
     */
    @Override
    public CloudModelUploadFileProgressResponse progress(List<String> orderIds) {
        QueryWrapper<CloudModelUploadFileBean> queryWrapper = new QueryWrapper<>();
        queryWrapper.notIn("state", UploadFileState.SUCCESS, UploadFileState.SUCCESS_INSTANT);
        queryWrapper.in("order_id", orderIds);
        List<CloudModelUploadFileBean> cloudModelUploadFileBeans = cloudModelUploadFileMapper.selectList(queryWrapper);
        log.info("cloudModelUploadFileBeans={}", cloudModelUploadFileBeans);

        // Returns null rather than an empty response when no unfinished file matches, so callers
        // must check for null.
        if (CollectionUtils.isEmpty(cloudModelUploadFileBeans)) {
            return null;
        }

        List<UploadFileModel> uploadFileModels = new ArrayList<>();
        for (CloudModelUploadFileBean uploadFileBean : cloudModelUploadFileBeans) {
            UploadFileModel uploadFileModel = new UploadFileModel();
            uploadFileModel.setId(uploadFileBean.getId().toString());
            BeanUtils.copyProperties(uploadFileBean, uploadFileModel);
            uploadFileModel.setOrder(uploadFileBean.getOrderId());
            uploadFileModel.setFilePath(uploadFileBean.getPath());
            uploadFileModel.setFileName(Paths.get(uploadFileBean.getPath()).getFileName().toString());
            // As in uploadList, the running override changes only the in-memory bean and therefore
            // affects both the state code and the state text.
            if ((Objects.equals(uploadFileBean.getState(), UploadFileState.JOIN_QUEUE) || Objects.equals(uploadFileBean.getState(), UploadFileState.QUEUE)) && UploadFileStateUtils.isRunning(uploadFileBean)) {
                uploadFileBean.setState(UploadFileState.UPLOADING);
            }
            if (Objects.equals(uploadFileBean.getState(), UploadFileState.JOIN_QUEUE) || Objects.equals(uploadFileBean.getState(), UploadFileState.QUEUE)) {
                uploadFileModel.setState(300);
            } else if (Objects.equals(uploadFileBean.getState(), UploadFileState.UPLOADING)) {
                uploadFileModel.setState(301);
            } else if (Objects.equals(uploadFileBean.getState(), UploadFileState.SYNC)) {
                uploadFileModel.setState(307);
            } else if (Objects.equals(uploadFileBean.getState(), UploadFileState.SUCCESS_INSTANT) || Objects.equals(uploadFileBean.getState(), UploadFileState.SUCCESS)) {
            } else if (Objects.equals(uploadFileBean.getState(), UploadFileState.PAUSED)) {
                uploadFileModel.setState(302);
            } else {
                uploadFileModel.setState(303);
            }
            uploadFileModel.setStateText(MessageSourceUtils.getMessage(UploadFileState.CODE_PREFIX + uploadFileBean.getState()));
            uploadFileModel.setErrorText(uploadFileBean.getRemark());
            UploadFileModel.Progress progress = new UploadFileModel.Progress();
            ProgressModel progressModel = UploadProgressListenerHolder.progress(uploadFileBean);
            log.info("progressModel={}", progressModel);
            progress.setProgress(progressModel.getProgress());
            progress.setProgressText(progressModel.getText());
            try {
                progress.setSpeed(UploadProgressListenerHolder.formatSpeed(progressModel.getSpeed()));
            } catch (Exception e) {
                progress.setSpeed("-");
            }
            uploadFileModel.setProgress(progress);
            uploadFileModels.add(uploadFileModel);
        }
        CloudModelUploadFileProgressResponse response = new CloudModelUploadFileProgressResponse();
        response.setUploadFileModels(uploadFileModels);
        return response;
    }

    /**
     * Deletes rows whose access_time is strictly below the cutoff; with a cutoff of 1000, a row at
     * 999 is removed and a row at 1000 is kept.
     */
    @Override
    public void cleanExpiredData(Long expiredTime) {
        // An UpdateWrapper serves here only as the WHERE condition for the delete.
        cloudModelUploadFileMapper.delete(new UpdateWrapper<CloudModelUploadFileBean>().lt("access_time", expiredTime));
    }
}
