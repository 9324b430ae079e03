/*
 * Gives access to user settings rows on the main datasource, chosen by @DS. Apart from the
 * inherited ServiceImpl operations, it only forwards an id and a settings string to the mapper's
 * insertIgnore method.
 */
package com.fenvitor.web.service.impl;

import com.baomidou.dynamic.datasource.annotation.DS;
import com.baomidou.mybatisplus.extension.service.impl.ServiceImpl;
import com.fenvitor.web.repository.entity.UserSettingsBean;
import com.fenvitor.web.repository.mapper.UserSettingsMapper;
import com.fenvitor.web.service.IUserSettingsService;

import jakarta.annotation.Resource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

@Service
@DS("main")
public class UserSettingsServiceImpl extends ServiceImpl<UserSettingsMapper, UserSettingsBean> implements IUserSettingsService {

    private static final Logger log = LoggerFactory.getLogger(UserSettingsServiceImpl.class);

    @Resource
    private UserSettingsMapper userSettingsMapper;

    @Override
    public void insertIgnore(Integer id, String settings) {
        this.userSettingsMapper.insertIgnore(id, settings);
    }
}
