/*
 * Stores upload task records on the main datasource and moves each task through its stages and
 * states. create inserts a blank task in PREPARE, and createSuccess then sets its totals and moves
 * it to QUEUE. startDispatch and endDispatch bracket the scan and hash stage, then either move the
 * task to UPLOAD or mark it FAILURE. updateProgress and finish record counts and the outcome.
 * Scheduling queries order by priority descending, then creation time, and top raises a task's
 * priority.
 */
package com.fenvitor.web.service.impl;

import com.baomidou.dynamic.datasource.annotation.DS;
import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;
import com.baomidou.mybatisplus.core.conditions.update.UpdateWrapper;
import com.baomidou.mybatisplus.extension.service.impl.ServiceImpl;
import com.fenvitor.infra.constant.Constants.UploadTaskStage;
import com.fenvitor.infra.constant.Constants.UploadTaskState;
import com.fenvitor.web.controller.model.CreateUploadTaskRequest;
import com.fenvitor.web.repository.entity.UploadTaskBean;
import com.fenvitor.web.repository.mapper.UploadTaskMapper;
import com.fenvitor.web.service.IUploadTaskService;

import jakarta.annotation.Resource;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.jdbc.UncategorizedSQLException;
import org.springframework.stereotype.Service;
import org.sqlite.SQLiteException;

@Service
@DS("main")
public class UploadTaskServiceImpl extends ServiceImpl<UploadTaskMapper, UploadTaskBean> implements IUploadTaskService {

    private static final Logger log = LoggerFactory.getLogger(UploadTaskServiceImpl.class);

    @Resource
    private UploadTaskMapper uploadTaskMapper;

    /**
     * Builds a task with zeroed counters and times and empty strings; only the id comes from the
     * request. dispatchStartTime starts at 0, which startDispatch relies on.
     */
    @Override
    public UploadTaskBean create(CreateUploadTaskRequest request) {
        UploadTaskBean uploadTask = new UploadTaskBean();
        uploadTask.setId(request.getId());
        uploadTask.setName("");
        uploadTask.setRemark("");
        uploadTask.setCount(0);
        uploadTask.setTotalCount(0);
        uploadTask.setSize(0L);
        uploadTask.setTotalSize(0L);
        uploadTask.setStage(UploadTaskStage.SCAN_HASH_INSTANT);
        uploadTask.setState(UploadTaskState.PREPARE);
        
        uploadTask.setCreateTime(System.currentTimeMillis());
        uploadTask.setDispatchStartTime(0L);
        uploadTask.setDispatchEndTime(0L);
        uploadTask.setUploadStartTime(0L);
        uploadTask.setUploadEndTime(0L);
        uploadTask.setFarm(0);
        uploadTask.setNumber("");
        try {
            uploadTaskMapper.insert(uploadTask);
        } catch (Exception e) {
            if (e instanceof UncategorizedSQLException) {
                Throwable cause = e.getCause();
                if (cause instanceof SQLiteException sqLiteException) {
                    // 1555 is SQLite's primary-key constraint result code, so a repeated id
                    // returns the stored task instead of failing.
                    if (sqLiteException.getResultCode().code == 1555) {
                        // 数据库中已存在相同的记录
                        uploadTask = uploadTaskMapper.selectById(uploadTask.getId());
                        // IDEMPOTENT is set only on the returned object, so the caller can spot a
                        // duplicate create; the stored state is unchanged.
                        uploadTask.setState(UploadTaskState.IDEMPOTENT);
                        return uploadTask;
                    }
                }
            }
            // Any other insert failure is rethrown unchanged.
            throw e;
        }
        return uploadTask;
    }

    @Override
    public List<UploadTaskBean> listWithSort() {
        QueryWrapper<UploadTaskBean> queryWrapper = new QueryWrapper<>();
        queryWrapper.orderByDesc("priority");
        queryWrapper.orderByAsc("create_time");
        return list(queryWrapper);
    }

    /**
     * Picks the single task to work on next from those in QUEUE or RUNNING. The limit keeps getOne
     * from seeing more than one row.
     */
    @Override
    public UploadTaskBean firstWaitUploadWithSort() {
        QueryWrapper<UploadTaskBean> queryWrapper = new QueryWrapper<>();
        queryWrapper.in("state", UploadTaskState.QUEUE, UploadTaskState.RUNNING);
        queryWrapper.orderByDesc("priority");
        queryWrapper.orderByAsc("create_time");
        queryWrapper.last("limit 1");
        return getOne(queryWrapper);
    }

    /**
     * Priority becomes the current time in milliseconds, so the task topped most recently sorts
     * first. A task topped at 2000 comes before one topped at 1000.
     */
    @Override
    public void top(String id) {
        UpdateWrapper<UploadTaskBean> updateWrapper = new UpdateWrapper<>();
        updateWrapper.set("priority", System.currentTimeMillis());
        updateWrapper.eq("id", id);
        update(updateWrapper);
    }

    @Override
    public void archive(String id) {
        uploadTaskMapper.deleteById(id);
    }

    @Override
    public void createSuccess(UploadTaskBean uploadTaskBean) {
        UpdateWrapper<UploadTaskBean> updateWrapper = new UpdateWrapper<>();
        updateWrapper.set("stage", UploadTaskStage.SCAN_HASH_INSTANT);
        updateWrapper.set("state", UploadTaskState.QUEUE);
        updateWrapper.set("total_count", uploadTaskBean.getTotalCount());
        updateWrapper.set("total_size", uploadTaskBean.getTotalSize());
        updateWrapper.set("farm", uploadTaskBean.getFarm());
        updateWrapper.set("number", uploadTaskBean.getNumber());
        updateWrapper.eq("id", uploadTaskBean.getId());
        update(updateWrapper);
    }

    /**
     * When no row matches, update() returns false; that result is only logged.
     */
    @Override
    public void cancel(String id) {
        UpdateWrapper<UploadTaskBean> updateWrapper = new UpdateWrapper<>();
        updateWrapper.set("state", UploadTaskState.CANCEL);
        updateWrapper.eq("id", id);
        // 取消时也可能没成功
        boolean update = update(updateWrapper);
        log.info("cancel Upload Task [{}] result:[{}]", id, update);
    }

    /**
     * The dispatch_start_time = 0 condition lets only the first call match. Later calls change
     * nothing, including state, so the original start time is kept.
     */
    @Override
    public void startDispatch(String id) {
        UpdateWrapper<UploadTaskBean> updateWrapper = new UpdateWrapper<>();
        updateWrapper.set("stage", UploadTaskStage.SCAN_HASH_INSTANT);
        updateWrapper.set("state", UploadTaskState.RUNNING);
        updateWrapper.set("dispatch_start_time", System.currentTimeMillis());
        updateWrapper.eq("id", id);
        updateWrapper.eq("dispatch_start_time", 0L);
        update(updateWrapper);
    }

    /**
     * With no error, the task moves to the UPLOAD stage and back to QUEUE with the remark cleared.
     * With an error, it stays in SCAN_HASH_INSTANT, becomes FAILURE, and stores the message as
     * remark. The timestamps come from separate clock reads and may differ slightly.
     */
    @Override
    public void endDispatch(String id, String errorMessage) {
        UpdateWrapper<UploadTaskBean> updateWrapper = new UpdateWrapper<>();
        if (errorMessage == null) {
            updateWrapper.set("stage", UploadTaskStage.UPLOAD);
            updateWrapper.set("dispatch_end_time", System.currentTimeMillis());
            updateWrapper.set("upload_start_time", System.currentTimeMillis());
            updateWrapper.set("state", UploadTaskState.QUEUE);
            updateWrapper.set("remark", "");
        } else {
            updateWrapper.set("stage", UploadTaskStage.SCAN_HASH_INSTANT);
            updateWrapper.set("dispatch_end_time", System.currentTimeMillis());
            updateWrapper.set("state", UploadTaskState.FAILURE);
            updateWrapper.set("remark", errorMessage);
        }
        updateWrapper.eq("id", id);
        update(updateWrapper);
    }

    /**
     * Unlike firstWaitUploadWithSort, this ignores priority and orders by creation time only.
     */
    @Override
    public List<UploadTaskBean> listForResume() {
        QueryWrapper<UploadTaskBean> queryWrapper = new QueryWrapper<>();
        queryWrapper.in("state", UploadTaskState.QUEUE, UploadTaskState.RUNNING);
        queryWrapper.orderByAsc("create_time");
        return list(queryWrapper);
    }

    /**
     * The notIn guard skips tasks already in FAILURE, SUCCESS, CANCEL or PAUSE, so a late progress
     * write cannot overwrite those states.
     */
    @Override
    public void updateProgress(UploadTaskBean taskBean) {
        UpdateWrapper<UploadTaskBean> updateWrapper = new UpdateWrapper<>();
        updateWrapper.set("state", taskBean.getState());
        updateWrapper.set("count", taskBean.getCount());
        updateWrapper.set("size", taskBean.getSize());
        updateWrapper.eq("id", taskBean.getId());

        updateWrapper.notIn("state", UploadTaskState.FAILURE, UploadTaskState.SUCCESS, UploadTaskState.CANCEL, UploadTaskState.PAUSE);
        update(updateWrapper);
    }

    /**
     * Unlike updateProgress, this has no state guard and overwrites whatever state is stored.
     */
    @Override
    public void finish(UploadTaskBean taskBean) {
        UpdateWrapper<UploadTaskBean> updateWrapper = new UpdateWrapper<>();
        updateWrapper.set("state", taskBean.getState());
        updateWrapper.set("upload_end_time", taskBean.getUploadEndTime());
        updateWrapper.eq("id", taskBean.getId());
        update(updateWrapper);
    }

    /**
     * Same delete as archive(String), using the bean's id.
     */
    @Override
    public void archive(UploadTaskBean taskBean) {
        uploadTaskMapper.deleteById(taskBean.getId());
    }

    /**
     * Deletes tasks whose create_time is below the threshold, given in the same unit as createTime
     * (milliseconds from System.currentTimeMillis).
     */
    @Override
    public void cleanExpiredData(Long expiredTime) {
        this.uploadTaskMapper.delete(new UpdateWrapper<UploadTaskBean>().lt("create_time", expiredTime));
    }
}
