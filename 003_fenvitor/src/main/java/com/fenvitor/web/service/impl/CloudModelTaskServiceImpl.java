/*
 * Stores cloud model task rows in the download-file data source. insertIgnore passes a task id to
 * the mapper method of the same name. saveResultDir later fills that task's row with file name,
 * order id, result dir, submit date and max target, and cleanExpiredData removes rows whose
 * submit_date falls before a cut-off.
 */
package com.fenvitor.web.service.impl;

import com.baomidou.dynamic.datasource.annotation.DS;
import com.baomidou.mybatisplus.core.conditions.update.UpdateWrapper;
import com.baomidou.mybatisplus.extension.service.impl.ServiceImpl;
import com.fenvitor.web.repository.entity.CloudModelTaskBean;
import com.fenvitor.web.repository.mapper.CloudModelTaskMapper;
import com.fenvitor.web.service.ICloudModelTaskService;

import jakarta.annotation.Resource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

@Service
@DS("download-file")
public class CloudModelTaskServiceImpl extends ServiceImpl<CloudModelTaskMapper, CloudModelTaskBean> implements ICloudModelTaskService {

    private static final Logger log = LoggerFactory.getLogger(CloudModelTaskServiceImpl.class);

    @Resource
    private CloudModelTaskMapper cloudModelTaskMapper;

    @Override
    public void insertIgnore(String taskId) {
        cloudModelTaskMapper.insertIgnore(taskId);
    }

    /**
     * Updates the row matched by task_id; if no row has that id yet, nothing is written. Errors
     * are logged at info level and not rethrown.
     */
    @Override
    public void saveResultDir(CloudModelTaskBean taskBean) {
        try {
            UpdateWrapper<CloudModelTaskBean> updateWrapper = new UpdateWrapper<>();
            updateWrapper.set("file_name", taskBean.getFileName())
                    .set("order_id", taskBean.getOrderId())
                    .set("result_dir", taskBean.getResultDir())
                    .set("submit_date", taskBean.getSubmitDate())
                    .set("max_target", taskBean.getMaxTarget())
                    .eq("task_id", taskBean.getTaskId());
            this.update(updateWrapper);
        } catch (Exception e) {
            log.info("saveResultDir error", e);
        }
    }

    @Override
    public void cleanExpiredData(String expireTime) {
        // expireTime is compared as given against submit_date, so it must use the same format as
        // the stored values for the comparison to hold; an UpdateWrapper serves only as the delete
        // condition here.
        cloudModelTaskMapper.delete(new UpdateWrapper<CloudModelTaskBean>().lt("submit_date", expireTime));
    }
}
