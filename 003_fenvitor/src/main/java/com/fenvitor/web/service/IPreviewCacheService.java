package com.fenvitor.web.service;

/**
 * Not an IService; it keeps a modified time per url as a string.
 */
public interface IPreviewCacheService {

    void insertIgnore(String url);

    String getFileModifiedTime(String url);

    void updateFileModifiedTime(String url, String fileModifiedTime);
}
