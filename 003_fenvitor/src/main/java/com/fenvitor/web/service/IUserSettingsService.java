package com.fenvitor.web.service;

import com.baomidou.mybatisplus.extension.service.IService;
import com.fenvitor.web.repository.entity.UserSettingsBean;

public interface IUserSettingsService extends IService<UserSettingsBean> {

    /**
     * Takes an Integer user id together with a remark.
     */
    void insertIgnore(Integer userId, String remark);
}
