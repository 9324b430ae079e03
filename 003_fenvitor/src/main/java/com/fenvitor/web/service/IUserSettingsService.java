/*
 * Adds one call to IService that inserts settings text under an integer id.
 */
package com.fenvitor.web.service;

import com.baomidou.mybatisplus.extension.service.IService;
import com.fenvitor.web.repository.entity.UserSettingsBean;

public interface IUserSettingsService extends IService<UserSettingsBean> {

    void insertIgnore(Integer id, String settings);
}
