/*
 * Loads the download task count and part size into StaticObjects, first from cached values and
 * then from the XMax API, writing API values back to the cache. Cached values apply even if the
 * API never answers, and API values override them. The part size is cached in megabytes and held
 * in StaticObjects in bytes. Any exception is logged and ends the run.
 */
package com.fenvitor.infra.task;

import com.fenvitor.infra.api.xmax.XMaxApi;
import com.fenvitor.infra.api.xmax.supports.DownloadTaskNumResponse;
import com.fenvitor.infra.api.xmax.supports.XmaxResult;
import com.fenvitor.infra.constant.StaticObjects;
import com.fenvitor.web.service.ICustomCacheService;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class InitDataTask implements Runnable {
    private static final Logger log = LoggerFactory.getLogger(InitDataTask.class);
    private XMaxApi xMaxApi;
    private ICustomCacheService iCustomCacheService;

    public InitDataTask(XMaxApi xMaxApi, ICustomCacheService iCustomCacheService) {
        this.xMaxApi = xMaxApi;
        this.iCustomCacheService = iCustomCacheService;
    }

    @Override
    public void run() {
        try {
            String downloadTaskNum = iCustomCacheService.getValueById("download_task_num");
            if (StringUtils.isNotBlank(downloadTaskNum)) {
                // A non-numeric cached value makes parseInt throw, which jumps to the catch and
                // skips the API call entirely.
                StaticObjects.DOWNLOAD_TASK_NUM = Integer.parseInt(downloadTaskNum);
                log.info("read cache task num :{}", StaticObjects.DOWNLOAD_TASK_NUM);
            }
            String downloadTaskPartSize = iCustomCacheService.getValueById("download_task_part_size");
            if (StringUtils.isNotBlank(downloadTaskPartSize)) {
                // Example: a cached "8" becomes 8 * 1024 * 1024 = 8388608 bytes.
                StaticObjects.DOWNLOAD_TASK_PART_SIZE = Long.parseLong(downloadTaskPartSize) * 1024 * 1024;
                log.info("read cache task part size :{}", StaticObjects.DOWNLOAD_TASK_PART_SIZE);
            }

            XmaxResult<DownloadTaskNumResponse> downloadTaskNumResponseXmaxResult;
            // Up to three immediate calls, with no delay between them. A null result or missing
            // inner data counts as a failure and retries. The first response with inner data ends
            // the loop even if both count and shard are null.
            for (int maxRetries = 3, attempt = 0; attempt < maxRetries; attempt++) {
                downloadTaskNumResponseXmaxResult = xMaxApi.downloadTaskNum();
                if (downloadTaskNumResponseXmaxResult != null) {
                    XmaxResult.XmaxResultData<DownloadTaskNumResponse> data = downloadTaskNumResponseXmaxResult.getData();
                    if (data != null && data.getData() != null) {
                        if (data.getData().getCount() != null) {
                            StaticObjects.DOWNLOAD_TASK_NUM = data.getData().getCount();
                            iCustomCacheService.saveValue("download_task_num", String.valueOf(data.getData().getCount()));
                            log.info("set task num :{}", StaticObjects.DOWNLOAD_TASK_NUM);
                        }
                        if (data.getData().getShard() != null) {
                            // Multiplying by long literals avoids int overflow; for example, shard
                            // 4096 gives 4294967296 bytes. The cache stores the megabyte value,
                            // matching how the cached value is read back above.
                            StaticObjects.DOWNLOAD_TASK_PART_SIZE = data.getData().getShard().intValue() * 1024L * 1024L;
                            iCustomCacheService.saveValue("download_task_part_size", String.valueOf(data.getData().getShard()));
                            log.info("set task part size :{}", StaticObjects.DOWNLOAD_TASK_PART_SIZE);
                        }
                        break;
                    }
                }
            }
        } catch (Exception e) {
            log.error("初始化数据异常", e);
        }
    }
}
