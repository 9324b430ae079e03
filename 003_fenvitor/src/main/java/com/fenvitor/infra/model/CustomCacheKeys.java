/*
 * Holds string constants used as key names for download task cache entries.
 */
package com.fenvitor.infra.model;

public class CustomCacheKeys {
    public static final String DOWNLOAD_TASK_NUM = "download_task_num";
    public static final String DOWNLOAD_TASK_PART_SIZE = "download_task_part_size";
}
