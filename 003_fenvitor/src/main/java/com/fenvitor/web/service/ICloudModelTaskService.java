/*
 * Cloud model task rows beyond IService: insert by task id, store result details, and delete rows
 * by a string cut-off.
 */
package com.fenvitor.web.service;

import com.baomidou.mybatisplus.extension.service.IService;
import com.fenvitor.web.repository.entity.CloudModelTaskBean;

public interface ICloudModelTaskService extends IService<CloudModelTaskBean> {

    void insertIgnore(String taskId);

    void saveResultDir(CloudModelTaskBean taskBean);

    void cleanExpiredData(String expireTime);
}
