/*
 * Keeps the per-task table of download file rows on the download-file data source and moves each
 * row between numeric state codes. Rows enter through batchSave and are handed out in id order by
 * firstOneForDownload and listForDownload. Their state is changed by pause, resume, retry,
 * resumeWorkspace and logicalDelete, and each of these only touches rows whose current state is in
 * its own allowed set. Rows set to state 200 drop out of downloadFiles and are then tracked
 * through the downloaded flag by findNotDownloadedByTaskId and batchUpdateDownloaded. Where these
 * methods catch exceptions, they log them and return nothing or false, so callers cannot tell a
 * failed write from one that matched no row.
 */
package com.fenvitor.web.service.impl;

import com.baomidou.dynamic.datasource.annotation.DS;
import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;
import com.baomidou.mybatisplus.core.conditions.update.UpdateWrapper;
import com.baomidou.mybatisplus.extension.service.impl.ServiceImpl;
import com.fenvitor.web.repository.entity.DownloadFileBean;
import com.fenvitor.web.repository.entity.FileStateClassify;
import com.fenvitor.web.repository.mapper.DownloadFileMapper;
import com.fenvitor.web.service.IDownloadFileService;

import jakarta.annotation.Resource;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;

@Service
@DS("download-file")
public class DownloadFileServiceImpl extends ServiceImpl<DownloadFileMapper, DownloadFileBean> implements IDownloadFileService {
    private static final Logger log = LoggerFactory.getLogger(DownloadFileServiceImpl.class);

    @Resource
    private DownloadFileMapper downloadFileMapper;

    @Override
    public void deleteByTaskId(String taskId) {
        QueryWrapper<DownloadFileBean> queryWrapper = new QueryWrapper<>();
        // Physically removes every row of the task, unlike logicalDelete, which keeps the row and
        // only marks it.
        queryWrapper.eq("task_id", taskId);
        downloadFileMapper.delete(queryWrapper);
    }

    @Override
    public void batchSave(List<DownloadFileBean> downloadFileBeans) {
        // A null list throws here, while an empty list skips the insert and logging entirely.
        int size = downloadFileBeans.size();
        if (size > 0) {
            // The task id is read from the first bean and used only in the log lines, so a list
            // that mixes tasks is logged under one id.
            String taskId = downloadFileBeans.get(0).getTaskId();
            log.info("insert batch {} rows DownloadFileBean for task [{}]", size, taskId);
            // The mapper's reported row count is logged next to the list size so that a partial
            // insert shows up in the logs.
            int rows = downloadFileMapper.insertBatchSomeColumn(downloadFileBeans);
            log.info("insert batch {} rows DownloadFileBean for task [{}] success with {} rows", size, taskId, rows);
        }
    }

    @Override
    public void updateState(DownloadFileBean downloadFileBean) {
        try {
            UpdateWrapper<DownloadFileBean> updateWrapper = new UpdateWrapper<>();
            // Only the state column is written, and other fields of the bean are ignored. A null
            // id matches no row, because SQL equality with NULL is never true.
            updateWrapper.set("state", downloadFileBean.getState());
            updateWrapper.eq("id", downloadFileBean.getId());
            update(updateWrapper);
        } catch (Exception e) {
            log.error("update Download File Bean error", e);
        }
    }

    @Override
    public void updateStateAndRoot(DownloadFileBean downloadFileBean) {
        try {
            UpdateWrapper<DownloadFileBean> updateWrapper = new UpdateWrapper<>();
            updateWrapper.set("state", downloadFileBean.getState());
            updateWrapper.set("root", downloadFileBean.getRoot());
            updateWrapper.eq("id", downloadFileBean.getId());
            update(updateWrapper);
        } catch (Exception e) {
            log.error("update Download File Bean error", e);
        }
    }

    @Override
    public void updateStateAndRemark(DownloadFileBean downloadFileBean) {
        try {
            UpdateWrapper<DownloadFileBean> updateWrapper = new UpdateWrapper<>();
            updateWrapper.set("state", downloadFileBean.getState());
            updateWrapper.set("remark", downloadFileBean.getRemark());
            updateWrapper.eq("id", downloadFileBean.getId());
            update(updateWrapper);
        } catch (Exception e) {
            log.error("update Download File Bean error", e);
        }
    }

    @Override
    public DownloadFileBean firstOneForDownload() {
        QueryWrapper<DownloadFileBean> queryWrapper = new QueryWrapper<>();
        // The search spans all tasks: it takes the lowest id in state 100, and the raw "limit 1"
        // keeps selectOne from receiving several rows.
        queryWrapper.eq("state", 100);
        queryWrapper.orderByAsc("id");
        queryWrapper.last("limit 1");
        DownloadFileBean downloadFileBean = downloadFileMapper.selectOne(queryWrapper);
        if (downloadFileBean != null) {
            // The row is claimed before it is returned. It moves to 103 with its remark cleared,
            // so the next call skips it, and the returned bean already carries state 103.
            downloadFileBean.setState(103);
            downloadFileBean.setRemark("");
            updateStateAndRemark(downloadFileBean);
        }
        return downloadFileBean;
    }

    @Override
    public List<DownloadFileBean> listForDownload(String taskId, Long minID, int limit) {
        QueryWrapper<DownloadFileBean> queryWrapper = new QueryWrapper<>();
        queryWrapper.eq("task_id", taskId);
        queryWrapper.eq("state", 100);
        // Paging is keyed on id: pass null for the first page, then the last id seen. For example,
        // minID 40 with limit 10 returns up to ten rows with ids from 41 upward.
        if (minID != null) {
            queryWrapper.gt("id", minID);
        }
        queryWrapper.orderByAsc("id");
        queryWrapper.last("limit " + limit);
        return downloadFileMapper.selectList(queryWrapper);
    }

    @Override
    public List<FileStateClassify> listForStateClassify(String taskId) {
        return downloadFileMapper.listForStateClassify(taskId);
    }

    @Override
    public boolean resumeWorkspace(String taskId) {
        UpdateWrapper<DownloadFileBean> updateWrapper = new UpdateWrapper<>();
        updateWrapper.set("state", 100);
        updateWrapper.eq("task_id", taskId);
        // Only rows in 101, 103 or 300 go back to 100, and paused rows in 102 are left alone.
        updateWrapper.in("state", 101, 103, 300);
        boolean resume = update(updateWrapper);
        // If, say, every row of the task is already 100, the update changes nothing and returns
        // false, but the count finds those rows and the method still returns true.
        if (!resume) {
            // nothing was reset; still resumable if files are already waiting
            QueryWrapper<DownloadFileBean> queryWrapper = new QueryWrapper<>();
            queryWrapper.eq("task_id", taskId);
            queryWrapper.eq("state", 100);
            long count = count(queryWrapper);
            resume = count > 0;
            log.info("resume download file count [{}] [{}] result:[{}]", count, taskId, resume);
        }
        return resume;
    }

    @Override
    public List<DownloadFileBean> downloadFiles() {
        QueryWrapper<DownloadFileBean> queryWrapper = new QueryWrapper<>();
        // No task filter is applied here, so this returns every row in the table except those in
        // state 200.
        queryWrapper.ne("state", 200);
        queryWrapper.orderByAsc("id");
        return downloadFileMapper.selectList(queryWrapper);
    }

    @Override
    public void pause(List<Long> ids) {
        try {
            UpdateWrapper<DownloadFileBean> updateWrapper = new UpdateWrapper<>();
            updateWrapper.set("state", 102);
            updateWrapper.in("id", ids);
            // Only rows currently in 100, 101 or 103 move to 102, and listed ids in any other
            // state are silently left unchanged.
            updateWrapper.in("state", 100, 101, 103);
            update(updateWrapper);
        } catch (Exception e) {
            log.error("pause Download File [{}] error", ids, e);
        }
    }

    @Override
    public boolean resume(List<Long> ids) {
        try {
            UpdateWrapper<DownloadFileBean> updateWrapper = new UpdateWrapper<>();
            updateWrapper.set("state", 100);
            updateWrapper.in("id", ids);
            // This returns true when at least one listed row in 102 or 300 was moved to 100, and
            // it returns false both when none matched and on an exception.
            updateWrapper.in("state", 102, 300);
            return update(updateWrapper);
        } catch (Exception e) {
            log.error("resume Download File [{}] error", ids, e);
        }
        return false;
    }

    @Override
    public boolean retry(List<Long> ids) {
        try {
            UpdateWrapper<DownloadFileBean> updateWrapper = new UpdateWrapper<>();
            updateWrapper.set("state", 100);
            // Unlike resume, retry clears the remark and accepts only rows in state 300.
            updateWrapper.set("remark", "");
            updateWrapper.in("id", ids);
            updateWrapper.in("state", 300);
            return update(updateWrapper);
        } catch (Exception e) {
            log.error("retry Download File [{}] error", ids, e);
        }
        return false;
    }

    @Override
    public void logicalDelete(Long id) {
        try {
            UpdateWrapper<DownloadFileBean> updateWrapper = new UpdateWrapper<>();
            // The row stays in the table with state 200 and a fixed remark, which hides it from
            // downloadFiles and makes it eligible for findNotDownloadedByTaskId.
            updateWrapper.set("state", 200);
            updateWrapper.set("remark", "logicalDelete");
            updateWrapper.eq("id", id);
            update(updateWrapper);
        } catch (Exception e) {
            log.error("logicalDelete Download File [{}] error", id, e);
        }
    }

    @Override
    public DownloadFileBean findById(Long id) {
        return downloadFileMapper.selectById(id);
    }

    @Override
    public List<DownloadFileBean> findNotDownloadedByTaskId(String taskId) {
        QueryWrapper<DownloadFileBean> queryWrapper = new QueryWrapper<>();
        // Only id and remote_id are selected, so every other field of the returned beans is left
        // unset.
        queryWrapper.select("id", "remote_id");
        queryWrapper.eq("task_id", taskId);
        queryWrapper.eq("state", 200);
        queryWrapper.eq("downloaded", 0);
        return downloadFileMapper.selectList(queryWrapper);
    }

    @Override
    public void batchUpdateDownloaded(String taskId, List<Long> ids) {
        UpdateWrapper<DownloadFileBean> updateWrapper = new UpdateWrapper<>();
        updateWrapper.set("downloaded", 1);
        updateWrapper.in("id", ids);
        // The task_id condition limits the flag change to the given task even if the id list holds
        // ids from other tasks, and these rows then stop appearing in findNotDownloadedByTaskId.
        updateWrapper.eq("task_id", taskId);
        update(updateWrapper);
    }

    @Override
    public void archive(String taskId) {
        QueryWrapper<DownloadFileBean> queryWrapper = new QueryWrapper<>();
        // This runs the same physical delete of all the task's rows as deleteByTaskId.
        queryWrapper.eq("task_id", taskId);
        downloadFileMapper.delete(queryWrapper);
    }

    @Override
    public String getDownloadRoot(String taskId) {
        QueryWrapper<DownloadFileBean> queryWrapper = new QueryWrapper<>();
        queryWrapper.eq("task_id", taskId);
        queryWrapper.eq("type", 1);
        // All type-1 rows of the task are loaded newest first, and only the root of the highest id
        // is used. If there is no such row, the method returns null.
        queryWrapper.orderByDesc("id");
        List<DownloadFileBean> downloadFileBeans = downloadFileMapper.selectList(queryWrapper);
        if (!CollectionUtils.isEmpty(downloadFileBeans)) {
            DownloadFileBean downloadFileBean = downloadFileBeans.get(0);
            return downloadFileBean.getRoot();
        }
        return null;
    }

    @Override
    public void cleanExpiredData(Long expiredTime) {
        // The UpdateWrapper serves only as a where condition, and it removes rows of every task
        // whose create_time is below expiredTime.
        downloadFileMapper.delete(new UpdateWrapper<DownloadFileBean>().lt("create_time", expiredTime));
    }
}
