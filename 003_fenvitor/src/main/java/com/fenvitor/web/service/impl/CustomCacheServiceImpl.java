/*
 * Provides a string key-value store on the "main" datasource: reads return null for a missing key,
 * and writes insert or overwrite the value through saveOrUpdate.
 */
package com.fenvitor.web.service.impl;

import com.baomidou.dynamic.datasource.annotation.DS;
import com.baomidou.mybatisplus.extension.service.impl.ServiceImpl;
import com.fenvitor.web.repository.entity.CustomCacheBean;
import com.fenvitor.web.repository.mapper.CustomCacheMapper;
import com.fenvitor.web.service.ICustomCacheService;

import org.springframework.stereotype.Service;

@Service
@DS(value = "main")
public class CustomCacheServiceImpl extends ServiceImpl<CustomCacheMapper, CustomCacheBean> implements ICustomCacheService {

    @Override
    public String getValueById(String id) {
        CustomCacheBean cacheBean = this.getById(id);
        return cacheBean != null ? cacheBean.getValue() : null;
    }

    /**
     * saveOrUpdate updates the row when the id already exists and inserts it otherwise; the
     * returned boolean reports whether the write succeeded.
     */
    @Override
    public boolean saveValue(String id, String value) {
        CustomCacheBean cacheBean = new CustomCacheBean();
        cacheBean.setId(id);
        cacheBean.setValue(value);
        return this.saveOrUpdate(cacheBean);
    }
}
