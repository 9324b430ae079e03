/*
 * Stores the last known file modified time for each preview URL, with the URL serving as the row's
 * id for both lookup and update. insertIgnore registers a URL, getFileModifiedTime reads the
 * stored value and updateFileModifiedTime overwrites it.
 */
package com.fenvitor.web.service.impl;

import com.baomidou.dynamic.datasource.annotation.DS;
import com.fenvitor.web.repository.entity.PreviewCache;
import com.fenvitor.web.repository.mapper.PreviewCacheMapper;
import com.fenvitor.web.service.IPreviewCacheService;

import jakarta.annotation.Resource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

@Service
@DS("download-file")
public class PreviewCacheServiceImpl implements IPreviewCacheService {
    private static final Logger log = LoggerFactory.getLogger(PreviewCacheServiceImpl.class);
    @Resource
    private PreviewCacheMapper previewCacheMapper;

    @Override
    public void insertIgnore(String url) {
        previewCacheMapper.insertIgnore(url);
    }

    @Override
    public String getFileModifiedTime(String url) {
        PreviewCache previewCache = previewCacheMapper.selectById(url);
        // This returns null both when the URL has no row and when its row has no stored time.
        return previewCache != null ? previewCache.getFileModifiedTime() : null;
    }

    @Override
    public void updateFileModifiedTime(String url, String fileModifiedTime) {
        PreviewCache previewCache = new PreviewCache();
        previewCache.setUrl(url);
        previewCache.setFileModifiedTime(fileModifiedTime);
        // The update matches the row by URL, so if insertIgnore was never called for this URL, no
        // row exists and nothing is stored.
        previewCacheMapper.updateById(previewCache);
    }
}
