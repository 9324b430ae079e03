/*
 * Manages model download file rows on the download-file data source, using the state numbers that
 * the per-task download rows use but with no task scope, so every query spans the whole table.
 * firstOneForDownload claims the lowest-id row in state 100 by moving it to 103. resumeWorkspace
 * returns rows left in 101 or 103 to 100, and downloadFiles pages through rows for display. Both
 * update methods log and swallow their exceptions.
 */
package com.fenvitor.web.service.impl;

import com.baomidou.dynamic.datasource.annotation.DS;
import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;
import com.baomidou.mybatisplus.core.conditions.update.UpdateWrapper;
import com.baomidou.mybatisplus.extension.plugins.pagination.Page;
import com.baomidou.mybatisplus.extension.service.impl.ServiceImpl;
import com.fenvitor.web.controller.model.ModelDownloadFilePageRequest;
import com.fenvitor.web.repository.entity.ModelDownloadFileBean;
import com.fenvitor.web.repository.mapper.ModelDownloadFileMapper;
import com.fenvitor.web.service.IModelDownloadFileService;

import jakarta.annotation.Resource;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

@Service
@DS("download-file")
public class ModelDownloadFileServiceImpl extends ServiceImpl<ModelDownloadFileMapper, ModelDownloadFileBean> implements IModelDownloadFileService {
    private static final Logger log = LoggerFactory.getLogger(ModelDownloadFileServiceImpl.class);

    @Resource
    private ModelDownloadFileMapper modelDownloadFileMapper;


    @Override
    public ModelDownloadFileBean firstOneForDownload() {
        QueryWrapper<ModelDownloadFileBean> queryWrapper = new QueryWrapper<>();
        queryWrapper.eq("state", 100);
        queryWrapper.orderByAsc("id");
        queryWrapper.last("limit 1");
        ModelDownloadFileBean downloadFileBean = modelDownloadFileMapper.selectOne(queryWrapper);
        if (downloadFileBean != null) {
            downloadFileBean.setState(103);
            downloadFileBean.setRemark("");
            // The row is claimed before it is returned: it moves to 103 with its remark cleared,
            // so a later call picks the next waiting row instead.
            updateStateAndRemark(downloadFileBean);
        }
        return downloadFileBean;
    }

    @Override
    public void updateStateAndRemark(ModelDownloadFileBean downloadFileBean) {
        try {
            UpdateWrapper<ModelDownloadFileBean> updateWrapper = new UpdateWrapper<>();
            updateWrapper.set("state", downloadFileBean.getState());
            updateWrapper.set("remark", downloadFileBean.getRemark());
            updateWrapper.eq("id", downloadFileBean.getId());
            update(updateWrapper);
        } catch (Exception e) {
            log.error("update model Download File Bean error", e);
        }
    }

    @Override
    public void updateState(ModelDownloadFileBean downloadFileBean) {
        try {
            UpdateWrapper<ModelDownloadFileBean> updateWrapper = new UpdateWrapper<>();
            updateWrapper.set("state", downloadFileBean.getState());
            // Despite its name, this also writes path, so a bean with a null path clears the
            // stored path.
            updateWrapper.set("path", downloadFileBean.getPath());
            updateWrapper.eq("id", downloadFileBean.getId());
            update(updateWrapper);
        } catch (Exception e) {
            log.error("model update Download File Bean error", e);
        }
    }

    @Override
    public Page<ModelDownloadFileBean> downloadFiles(ModelDownloadFilePageRequest request, Page<ModelDownloadFileBean> page) {
        QueryWrapper<ModelDownloadFileBean> queryWrapper = new QueryWrapper<>();
        // A blank or null model name applies no filter, and the page then covers all rows, newest
        // id first.
        if (StringUtils.isNotBlank(request.getModelName())) {
            queryWrapper.eq("model_name", request.getModelName());
        }
        queryWrapper.orderByDesc("id");
        return modelDownloadFileMapper.selectPage(page, queryWrapper);
    }

    @Override
    public boolean resumeWorkspace() {
        UpdateWrapper<ModelDownloadFileBean> updateWrapper = new UpdateWrapper<>();
        updateWrapper.set("state", 100);
        // Unlike the per-task version, rows in 300 are not reset here, and only 101 and 103 return
        // to 100.
        updateWrapper.in("state", 101, 103);
        boolean resume = update(updateWrapper);
        // If no row changed, the method still reports true as long as any row in the table is
        // already in state 100.
        if (!resume) {
            // nothing was reset; still resumable if files are already waiting
            QueryWrapper<ModelDownloadFileBean> queryWrapper = new QueryWrapper<>();
            queryWrapper.eq("state", 100);
            long count = count(queryWrapper);
            resume = count > 0;
            log.info("resume download file count [{}] result:[{}]", count, resume);
        }
        return resume;
    }

    @Override
    public void cleanExpiredData(Long expiredTime) {
        // This deletes every model row whose create_time is below expiredTime, using the wrapper
        // only as a where condition.
        modelDownloadFileMapper.delete(new UpdateWrapper<ModelDownloadFileBean>().lt("create_time", expiredTime));
    }
}
