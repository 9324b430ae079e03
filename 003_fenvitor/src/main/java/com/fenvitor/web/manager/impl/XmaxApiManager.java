/*
 * Unwraps results from the XMaxApi client so callers receive the inner payload instead of the
 * result envelope. Each method calls the client and returns null when the envelope or its data
 * layer is null. Otherwise it returns getData().getData(). listInfo also writes the payload's
 * upload whitelist into the static StaticObjects.uploadWhitelist field, so any code reading that
 * field sees the value from the latest successful listInfo call.
 */
package com.fenvitor.web.manager.impl;

import com.fenvitor.infra.api.xmax.XMaxApi;
import com.fenvitor.infra.api.xmax.supports.PluginListQueryRequest;
import com.fenvitor.infra.api.xmax.supports.PluginListQueryResponse;
import com.fenvitor.infra.api.xmax.supports.QueuePluginListRequest;
import com.fenvitor.infra.api.xmax.supports.QueuePluginListResponse;
import com.fenvitor.infra.api.xmax.supports.XmaxResult;
import com.fenvitor.infra.constant.StaticObjects;
import com.fenvitor.web.manager.IXmaxApiManager;

import jakarta.annotation.Resource;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class XmaxApiManager implements IXmaxApiManager {

    private static final Logger log = LoggerFactory.getLogger(XmaxApiManager.class);

    @Resource
    private XMaxApi xMaxApi;

    @Override
    public List<QueuePluginListResponse> pluginList(QueuePluginListRequest request) {
        XmaxResult<List<QueuePluginListResponse>> response = xMaxApi.pluginList(request);
        if (response == null || response.getData() == null) {
            return null;
        }
        // Only the outer data layer is checked above, so this can still return null when the inner
        // data is absent.
        return response.getData().getData();
    }

    @Override
    public PluginListQueryResponse listInfo(PluginListQueryRequest request) {
        XmaxResult<PluginListQueryResponse> response = xMaxApi.listInfo(request);
        if (response == null || response.getData() == null || response.getData().getData() == null) {
            return null;
        }
        final PluginListQueryResponse data = response.getData().getData();
        // This replaces the shared static value on every successful call, and a null whitelist in
        // the payload is stored as null.
        StaticObjects.uploadWhitelist = data.getUploadWhitelist();
        return data;
    }
}
