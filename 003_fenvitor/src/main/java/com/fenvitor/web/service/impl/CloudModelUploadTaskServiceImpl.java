/*
 * Stores upload task rows in the "main" datasource and moves each task through its stages and
 * states. A task is created as PREPARE, and createSuccess then sets its totals and queues it.
 * startDispatch and endDispatch bracket the scan, hash and instant-transfer stage, and endDispatch
 * either opens the UPLOAD stage or records a failure. During upload, updateProgress writes counts
 * and sizes but skips tasks that have already failed, succeeded, been cancelled or paused. finish,
 * cancel, archive and cleanExpiredData end or remove tasks.
 */
package com.fenvitor.web.service.impl;

import com.baomidou.dynamic.datasource.annotation.DS;
import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;
import com.baomidou.mybatisplus.core.conditions.update.UpdateWrapper;
import com.baomidou.mybatisplus.extension.service.impl.ServiceImpl;
import com.fenvitor.infra.constant.Constants.UploadTaskStage;
import com.fenvitor.infra.constant.Constants.UploadTaskState;
import com.fenvitor.web.controller.model.CreateCloudModelUploadTaskRequest;
import com.fenvitor.web.repository.entity.CloudModelUploadTaskBean;
import com.fenvitor.web.repository.mapper.CloudModelUploadTaskMapper;
import com.fenvitor.web.service.ICloudModelUploadTaskService;

import jakarta.annotation.Resource;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.jdbc.UncategorizedSQLException;
import org.springframework.stereotype.Service;
import org.sqlite.SQLiteException;

@Service
@DS(value = "main")
public class CloudModelUploadTaskServiceImpl extends ServiceImpl<CloudModelUploadTaskMapper, CloudModelUploadTaskBean> implements ICloudModelUploadTaskService {
    private static final Logger log = LoggerFactory.getLogger(CloudModelUploadTaskServiceImpl.class);

    @Resource
    private CloudModelUploadTaskMapper cloudModelUploadTaskMapper;

    /**
     * The dispatch_start_time = 0 condition makes only the first call take effect; later calls for
     * a task already started match no row and change nothing.
     */
    @Override
    public void startDispatch(String id) {
        UpdateWrapper<CloudModelUploadTaskBean> updateWrapper = new UpdateWrapper<>();
        updateWrapper.set("stage", UploadTaskStage.SCAN_HASH_INSTANT)
                .set("state", UploadTaskState.RUNNING)
                .set("dispatch_start_time", System.currentTimeMillis())
                .eq("id", id)
                .eq("dispatch_start_time", 0L);
        this.update(updateWrapper);
    }

    /**
     * A null errorMessage means dispatch succeeded: the task moves to the UPLOAD stage in QUEUE
     * state with an empty remark. Otherwise it stays in the scan stage as FAILURE with the message
     * as remark.
     */
    @Override
    public void endDispatch(String id, String errorMessage) {
        UpdateWrapper<CloudModelUploadTaskBean> updateWrapper = new UpdateWrapper<>();
        if (errorMessage == null) {
            updateWrapper.set("stage", UploadTaskStage.UPLOAD);
            // The end and start times come from two separate clock reads, so they can differ by a
            // millisecond.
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
        this.update(updateWrapper);
    }

    /**
     * Returns tasks that were queued or running, oldest first, so they can be picked up again in
     * creation order.
     */
    @Override
    public List<CloudModelUploadTaskBean> listForResume() {
        QueryWrapper<CloudModelUploadTaskBean> queryWrapper = new QueryWrapper<>();
        queryWrapper.in("state", UploadTaskState.QUEUE, UploadTaskState.RUNNING).orderByAsc("create_time");
        return this.list(queryWrapper);
    }

    /**
     * The notIn guard keeps a progress write from overwriting a task that has already reached
     * FAILURE, SUCCESS, CANCEL or PAUSE; such a call matches no row.
     */
    @Override
    public void updateProgress(CloudModelUploadTaskBean taskBean) {
        UpdateWrapper<CloudModelUploadTaskBean> updateWrapper = new UpdateWrapper<>();
        updateWrapper
                .set("state", taskBean.getState())
                .set("count", taskBean.getCount())
                .set("size", taskBean.getSize())
                .eq("id", taskBean.getId())
                .notIn("state", UploadTaskState.FAILURE, UploadTaskState.SUCCESS, UploadTaskState.CANCEL, UploadTaskState.PAUSE);
        this.update(updateWrapper);
    }

    /**
     * Unlike updateProgress, this write has no state guard and overwrites whatever state the row
     * has.
     */
    @Override
    public void finish(CloudModelUploadTaskBean taskBean) {
        UpdateWrapper<CloudModelUploadTaskBean> updateWrapper = new UpdateWrapper<>();
        updateWrapper
                .set("state", taskBean.getState())
                .set("upload_end_time", taskBean.getUploadEndTime())
                .eq("id", taskBean.getId());
        this.update(updateWrapper);
    }

    @Override
    public void archive(CloudModelUploadTaskBean taskBean) {
        cloudModelUploadTaskMapper.deleteById(taskBean.getId());
    }

    /**
     * Inserts a new task row with zeroed counters and times, so startDispatch's
     * dispatch_start_time = 0 check holds for it.
     */
    @Override
    public CloudModelUploadTaskBean create(CreateCloudModelUploadTaskRequest request) {
        CloudModelUploadTaskBean bean = new CloudModelUploadTaskBean();
        bean.setId(request.getId());
        bean.setName("");
        bean.setRemark("");
        bean.setCount(0);
        bean.setTotalCount(0);
        bean.setSize(0L);
        bean.setTotalSize(0L);
        bean.setStage(UploadTaskStage.SCAN_HASH_INSTANT);
        bean.setState(UploadTaskState.PREPARE);
        bean.setCreateTime(System.currentTimeMillis());
        bean.setDispatchStartTime(0L);
        bean.setDispatchEndTime(0L);
        bean.setUploadStartTime(0L);
        bean.setUploadEndTime(0L);
        bean.setFarm(0);
        bean.setNumber("");
        try {
            cloudModelUploadTaskMapper.insert(bean);
            return bean;
        } catch (Exception e) {
            if (e instanceof UncategorizedSQLException) {
                Throwable cause = e.getCause();
                // SQLite result code 1555 is SQLITE_CONSTRAINT_PRIMARYKEY, meaning a task with
                // this id already exists; the stored row is loaded instead of failing.
                if (cause instanceof SQLiteException sqlLiteException && sqlLiteException.getResultCode().code == 1555) {
                    bean = cloudModelUploadTaskMapper.selectById(bean.getId());
                    // IDEMPOTENT is set only on the returned object and is not written back, which
                    // lets the caller tell a repeated create from a new one.
                    bean.setState(UploadTaskState.IDEMPOTENT);
                    return bean;
                }
            }
            // Every other exception, including other SQLite errors, is rethrown unchanged.
            throw e;
        }
    }

    @Override
    public void archive(String id) {
        cloudModelUploadTaskMapper.deleteById(id);
    }

    /**
     * Records the scanned totals and the farm and number fields, and moves the task from PREPARE
     * to QUEUE in the scan stage.
     */
    @Override
    public void createSuccess(CloudModelUploadTaskBean uploadTaskBean) {
        UpdateWrapper<CloudModelUploadTaskBean> updateWrapper = new UpdateWrapper<>();
        updateWrapper
                .set("stage", UploadTaskStage.SCAN_HASH_INSTANT)
                .set("state", UploadTaskState.QUEUE)
                .set("total_count", uploadTaskBean.getTotalCount())
                .set("total_size", uploadTaskBean.getTotalSize())
                .set("farm", uploadTaskBean.getFarm())
                .set("number", uploadTaskBean.getNumber())
                .eq("id", uploadTaskBean.getId());
        this.update(updateWrapper);
    }

    /**
     * Sets CANCEL whatever the current state is; the logged result is false when no row has this
     * id.
     */
    @Override
    public void cancel(String id) {
        UpdateWrapper<CloudModelUploadTaskBean> updateWrapper = new UpdateWrapper<>();
        updateWrapper.set("state", UploadTaskState.CANCEL).eq("id", id);
        boolean update = this.update(updateWrapper);
        log.info("cancel Upload Task [{}] result:[{}]", id, update);
    }

    /**
     * Deletes tasks created strictly before the cutoff time; unlike the file table, age is
     * measured from create_time.
     */
    @Override
    public void cleanExpiredData(Long expiredTime) {
        cloudModelUploadTaskMapper.delete(new UpdateWrapper<CloudModelUploadTaskBean>().lt("create_time", expiredTime));
    }
}
