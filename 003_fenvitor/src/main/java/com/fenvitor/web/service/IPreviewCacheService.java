package com.fenvitor.web.service;

/**
 * Not an IService; it keeps a modified time per id as a string.
 */
public interface IPreviewCacheService {

    void insertIgnore(String id);

    String getFileModifiedTime(String id);

    void updateFileModifiedTime(String id, String modifiedTime);
}
