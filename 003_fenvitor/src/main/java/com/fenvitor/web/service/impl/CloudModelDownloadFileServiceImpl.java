/*
 * Keeps cloud model download file rows and moves them between numeric state codes.
 * firstOneForDownload claims the lowest-id row in state 100 by switching it to 103. pause, resume
 * and retry are conditional updates that move rows between 100, 101, 102, 103 and 300, so a row
 * outside the allowed source states is left untouched. progress maps the stored codes to display
 * codes 310 to 314 and joins each row with live progress and speed from
 * DownloadProgressListenerHolder. Update failures are logged rather than thrown.
 */
package com.fenvitor.web.service.impl;

import com.baomidou.dynamic.datasource.annotation.DS;
import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;
import com.baomidou.mybatisplus.core.conditions.update.UpdateWrapper;
import com.baomidou.mybatisplus.extension.service.impl.ServiceImpl;
import com.fenvitor.infra.utils.DownloadProgressListenerHolder;
import com.fenvitor.infra.utils.MessageSourceUtils;
import com.fenvitor.infra.utils.UploadProgressListenerHolder;
import com.fenvitor.transport.event.ProgressModel;
import com.fenvitor.web.controller.model.CloudModelDownloadFileProgressResponse;
import com.fenvitor.web.controller.model.UploadFileModel;
import com.fenvitor.web.repository.entity.CloudModelDownloadFileBean;
import com.fenvitor.web.repository.mapper.CloudModelDownloadFileMapper;
import com.fenvitor.web.service.ICloudModelDownloadFileService;

import jakarta.annotation.Resource;

import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;

@Service
@DS("download-file")
public class CloudModelDownloadFileServiceImpl extends ServiceImpl<CloudModelDownloadFileMapper, CloudModelDownloadFileBean> implements ICloudModelDownloadFileService {

    private static final Logger log = LoggerFactory.getLogger(CloudModelDownloadFileServiceImpl.class);

    /**
     * Used for all reads and the delete; the state updates instead go through the inherited
     * update(wrapper).
     */
    @Resource
    private CloudModelDownloadFileMapper cloudModelDownloadFileMapper;

    /**
     * Picks the queued row with the smallest id: with rows 7 and 9 in state 100 it returns row 7,
     * already switched to 103 with an empty remark. It returns null when no row is in 100. A
     * failed update is only logged, so the returned bean shows 103 even if the stored row does
     * not.
     */
    @Override
    public CloudModelDownloadFileBean firstOneForDownload() {
        QueryWrapper<CloudModelDownloadFileBean> queryWrapper = new QueryWrapper<>();
        queryWrapper.eq("state", 100);
        queryWrapper.orderByAsc("id");
        // last appends raw SQL to the statement; limit 1 keeps selectOne to at most one row, since
        // it fails when more than one matches.
        queryWrapper.last("limit 1");
        CloudModelDownloadFileBean downloadFileBean = cloudModelDownloadFileMapper.selectOne(queryWrapper);
        if (downloadFileBean != null) {
            downloadFileBean.setState(103);
            downloadFileBean.setRemark("");
            updateStateAndRemark(downloadFileBean);
        }
        return downloadFileBean;
    }

    /**
     * Writes only state and remark of the row with the bean's id, so other columns keep their
     * stored values. Exceptions are logged and swallowed, and callers get no sign of failure.
     */
    @Override
    public void updateStateAndRemark(CloudModelDownloadFileBean downloadFileBean) {
        try {
            UpdateWrapper<CloudModelDownloadFileBean> updateWrapper = new UpdateWrapper<>();
            updateWrapper.set("state", downloadFileBean.getState()).set("remark",  downloadFileBean.getRemark()).eq("id", downloadFileBean.getId());
            this.update(updateWrapper);
        } catch (Exception e) {
            log.error("update Download File Bean error", e);
        }
    }

    /**
     * Returns the root of the type 1 row for the order with the highest id, or null when the order
     * has no type 1 row.
     */
    @Override
    public String getDownloadRoot(String orderId) {
        QueryWrapper<CloudModelDownloadFileBean> queryWrapper = new QueryWrapper<>();
        queryWrapper.eq("order_id", orderId).eq("type", 1).orderByDesc("id");
        List<CloudModelDownloadFileBean> downloadFileBeans = cloudModelDownloadFileMapper.selectList(queryWrapper);
        if (!CollectionUtils.isEmpty(downloadFileBeans)) {
            CloudModelDownloadFileBean downloadFileBean = downloadFileBeans.get(0);
            return downloadFileBean.getRoot();
        }
        return null;
    }

    /**
     * Builds one response for each order from rows not in state 200, taking the newest row of each
     * order, and returns null rather than an empty list when no row matches.
     */
    @Override
    public List<CloudModelDownloadFileProgressResponse> progress(List<String> orderIds) {
        QueryWrapper<CloudModelDownloadFileBean> queryWrapper = new QueryWrapper<>();
        queryWrapper.ne("state", 200);
        // only the asked orders when any are given
        queryWrapper.in(orderIds != null && !orderIds.isEmpty(), "order_id", orderIds);
        // The descending id order makes the first row met for an order its newest, which the skip
        // in the loop relies on.
        queryWrapper.orderByDesc("id");
        List<CloudModelDownloadFileBean> cloudModelDownloadFileBeans = cloudModelDownloadFileMapper.selectList(queryWrapper);
        log.info("cloudModelDownloadFileBeans {}", cloudModelDownloadFileBeans);
        if (!CollectionUtils.isEmpty(cloudModelDownloadFileBeans)) {
            List<String> tempOrderIds = new ArrayList<>();
            List<CloudModelDownloadFileProgressResponse> responses = new ArrayList<>();
            for (CloudModelDownloadFileBean cloudModelDownloadFileBean : cloudModelDownloadFileBeans) {
                // only the newest file of each order is reported
                if (tempOrderIds.contains(cloudModelDownloadFileBean.getOrderId())) {
                    continue;
                }
                tempOrderIds.add(cloudModelDownloadFileBean.getOrderId());
                CloudModelDownloadFileProgressResponse response = new CloudModelDownloadFileProgressResponse();
                response.setId(cloudModelDownloadFileBean.getId().toString());
                response.setOrder(cloudModelDownloadFileBean.getOrderId());
                response.setFilePath(cloudModelDownloadFileBean.getPath());
                response.setRoot(cloudModelDownloadFileBean.getRoot());
                // getFileName keeps the last path element, for example a/b/c.obj gives c.obj; a
                // null path throws here.
                response.setFileName(Paths.get(cloudModelDownloadFileBean.getPath()).getFileName().toString());
                response.setType(cloudModelDownloadFileBean.getType());
                response.setError(0);
                response.setErrorText("");

                // Any stored code without a branch below keeps this default of 310.
                int state = 310;

                // Both 100 and 101 give 310; for example a row in 102 gives 312, one in 103 gives
                // 311, and one in 300 gives 313 with error -1 and its remark as the error text.
                if (Objects.equals(cloudModelDownloadFileBean.getState(), 100) || Objects.equals(cloudModelDownloadFileBean.getState(), 101)) {
                    state = 310;
                } else if (Objects.equals(cloudModelDownloadFileBean.getState(), 102)) {
                    state = 312;
                } else if (Objects.equals(cloudModelDownloadFileBean.getState(), 103)) {
                    state = 311;
                } else if (Objects.equals(cloudModelDownloadFileBean.getState(), 300)) {
                    state = 313;
                    response.setError(-1);
                    response.setErrorText(cloudModelDownloadFileBean.getRemark());
                } else if (Objects.equals(cloudModelDownloadFileBean.getState(), 200)) {
                    state = 314;
                }

                response.setState(state);
                // The message key is built from the display code, for example
                // DOWNLOAD_FILE_STATE_312.
                response.setStateText(
                        MessageSourceUtils.getMessage("DOWNLOAD_FILE_STATE_" + response.getState()));

                response.setTotalSize(cloudModelDownloadFileBean.getSize());
                // Live progress is looked up by row id, and the result is used straight away, so
                // it must not be null.
                ProgressModel progressModel = DownloadProgressListenerHolder.progressCloudModel(cloudModelDownloadFileBean.getId());
                log.info("下载进度:{}", progressModel);
                UploadFileModel.Progress progress = new UploadFileModel.Progress();
                progress.setProgress(progressModel.getProgress());
                progress.setProgressText(
                        progressModel.getText());

                try {
                    // show a dash when the speed cannot be formatted
                    progress.setSpeed(UploadProgressListenerHolder.formatSpeed(progressModel.getSpeed()));
                } catch (Exception e) {
                    progress.setSpeed(
                            "-");
                }

                response.setProgress(progress);
                response.setHash("");

                responses.add(response);
            }
            return responses;
        }

        return null;
    }

    /**
     * Matches task_id against the string form of id, so 42 is compared as "42", and returns the
     * newest row in 100, 101, 102 or 103, or null when the task has none in those states.
     */
    @Override
    public CloudModelDownloadFileBean isDownloading(Long id) {
        QueryWrapper<CloudModelDownloadFileBean> queryWrapper = new QueryWrapper<>();
        queryWrapper.eq("task_id",String.valueOf(id));
        // and(...) wraps the OR chain in parentheses, so the task_id condition applies to all four
        // states; without it the OR would bind looser than the task_id test.
        queryWrapper.and(
                wrapper -> wrapper.eq("state", 100)
                        .or()
                        .eq("state", 101)
                        .or()
                        .eq("state", 102)
                        .or()
                        .eq("state", 103)
        );
        queryWrapper.orderByDesc("id");
        List<CloudModelDownloadFileBean> cloudModelDownloadFileBeans = cloudModelDownloadFileMapper.selectList(queryWrapper);
        if (!CollectionUtils.isEmpty(cloudModelDownloadFileBeans)) {
            return cloudModelDownloadFileBeans.get(0);
        }
        return null;
    }

    /**
     * Same pattern as updateStateAndRemark, but writes root in place of remark; failures are only
     * logged.
     */
    @Override
    public void updateStateAndRoot(CloudModelDownloadFileBean downloadFileBean) {
        try {
            UpdateWrapper<CloudModelDownloadFileBean> updateWrapper = new UpdateWrapper<>();
            updateWrapper.set("state", downloadFileBean.getState()).set("root",  downloadFileBean.getRoot()).eq("id", downloadFileBean.getId());
            this.update(updateWrapper);
        } catch (Exception e) {
            log.error("cloud model update Download File Bean error", e);
        }
    }

    /**
     * Returns every row not in state 200, oldest id first, with no paging.
     */
    @Override
    public List<CloudModelDownloadFileBean> downloadFiles() {
        QueryWrapper<CloudModelDownloadFileBean> queryWrapper = new QueryWrapper<>();
        queryWrapper.ne("state",200);
        queryWrapper.orderByAsc("id");
        return cloudModelDownloadFileMapper.selectList(queryWrapper);
    }

    /**
     * Sets 102 only on the given ids whose state is 100, 101 or 103; for ids [5, 6] with 5 in 103
     * and 6 in 300, only row 5 changes. Nothing is returned, so callers cannot tell how many rows
     * changed.
     */
    @Override
    public void pause(List<Long> ids) {
        try {
            UpdateWrapper<CloudModelDownloadFileBean> updateWrapper = new UpdateWrapper<>();
            updateWrapper.set("state",102).in("id",ids).in("state",100,101,103);
            this.update(updateWrapper);
        } catch (Exception e) {
            log.error("pause cloud model Download File [{}] error", ids, e);
        }
    }

    /**
     * Moves rows in 102 or 300 back to 100. The result is false both when no row matched and when
     * an exception was logged.
     */
    @Override
    public boolean resume(List<Long> ids) {
        try {
            UpdateWrapper<CloudModelDownloadFileBean> updateWrapper = new UpdateWrapper<>();
            // Unlike retry, this keeps the remark, so a row resumed from 300 still carries its old
            // error text until the remark is next written.
            updateWrapper.set("state",100).in("id",ids).in("state",102,300);
            return this.update(updateWrapper);
        } catch (Exception e) {
            log.error("resume cloud model Download File [{}] error", ids, e);
            return false;
        }
    }

    /**
     * Only rows in 300 qualify; they return to 100 with an empty remark, so progress no longer
     * shows the old error text for them.
     */
    @Override
    public boolean retry(List<Long> ids) {
        try {
            UpdateWrapper<CloudModelDownloadFileBean> updateWrapper = new UpdateWrapper<>();
            updateWrapper.set("state", 100).set("remark","").in("id",ids).in("state",300);
            return this.update(updateWrapper);
        } catch (Exception e) {
            log.error("retry cloud model Download File [{}] error", ids, e);
            return false;
        }
    }

    /**
     * Deletes rows with create_time below expiredTime whatever their state, including rows still
     * queued or being downloaded.
     */
    @Override
    public void cleanExpiredData(Long expiredTime) {
        cloudModelDownloadFileMapper.delete(new QueryWrapper<CloudModelDownloadFileBean>().lt("create_time",expiredTime));
    }
}
