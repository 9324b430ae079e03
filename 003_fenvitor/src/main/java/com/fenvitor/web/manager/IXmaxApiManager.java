/*
 * Declares two plugin queries, each with its own request and response types from the xmax supports
 * package.
 */
package com.fenvitor.web.manager;

import com.fenvitor.infra.api.xmax.supports.PluginListQueryRequest;
import com.fenvitor.infra.api.xmax.supports.PluginListQueryResponse;
import com.fenvitor.infra.api.xmax.supports.QueuePluginListRequest;
import com.fenvitor.infra.api.xmax.supports.QueuePluginListResponse;

import java.util.List;

public interface IXmaxApiManager {

    /**
     * Returns a list of responses for one request, while listInfo returns a single response.
     */
    List<QueuePluginListResponse> pluginList(final QueuePluginListRequest request);

    /**
     * 查询插件列表信息
     *
     * @param request 请求信息
     * @return 插件列表信息
     */
    PluginListQueryResponse listInfo(final PluginListQueryRequest request);

}
