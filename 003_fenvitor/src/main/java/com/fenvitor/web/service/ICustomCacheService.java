package com.fenvitor.web.service;

import com.baomidou.mybatisplus.extension.service.IService;
import com.fenvitor.web.repository.entity.CustomCacheBean;

public interface ICustomCacheService extends IService<CustomCacheBean> {

    /**
     * The parameter is named ip, but it is the same key that saveValue takes as id.
     */
    String getValueById(String ip);

    boolean saveValue(String id, String value);
}
