/*
 * Exposes two endpoints under "xmax-api" that pass requests to the injected IXmaxApiManager and
 * return its answers unchanged. Plugin information is queried by POST with a JSON body, while the
 * plugin queue list is a GET whose request fields come from query parameters.
 */
package com.fenvitor.web.controller;

import com.fenvitor.infra.api.xmax.supports.PluginListQueryRequest;
import com.fenvitor.infra.api.xmax.supports.PluginListQueryResponse;
import com.fenvitor.infra.api.xmax.supports.QueuePluginListRequest;
import com.fenvitor.infra.api.xmax.supports.QueuePluginListResponse;
import com.fenvitor.web.manager.IXmaxApiManager;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.tags.Tag;

import jakarta.annotation.Resource;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@Tag(name = "xmax的相关接口")
@RestController
@RequestMapping("xmax-api")
public class XmaxApiController {

    private static final Logger log = LoggerFactory.getLogger(XmaxApiController.class);

    @Resource
    private IXmaxApiManager iXmaxApiManager;

    @Operation(summary = "插件面板获取信息")
    @PostMapping("plugin/info")
    public PluginListQueryResponse listInfo(@RequestBody PluginListQueryRequest request){
       // Neither endpoint marks its request @Valid, so no bean constraints are checked before the
       // manager is called.
       return this.iXmaxApiManager.listInfo(request);
    }

    @Operation(summary = "队列列表")
    @GetMapping("queue/list/plugin")
    public List<QueuePluginListResponse> pluginList(QueuePluginListRequest request){
        // The manager's list is sent back as a JSON array.
        return iXmaxApiManager.pluginList(request);
    }

}
