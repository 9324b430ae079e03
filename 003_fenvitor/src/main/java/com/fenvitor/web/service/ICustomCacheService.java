/*
 * Reads and saves a string value for each string id, beside IService's generic row access.
 */
package com.fenvitor.web.service;

import com.baomidou.mybatisplus.extension.service.IService;
import com.fenvitor.web.repository.entity.CustomCacheBean;

public interface ICustomCacheService extends IService<CustomCacheBean> {

    String getValueById(String id);

    boolean saveValue(String id, String value);
}
