/*
 * Serves user-level endpoints under "user": token lookup, client and model-library settings,
 * configuration, network checks and an application stop request. Every handler except getToken
 * forwards its request to the injected IUserManager and returns that result. getToken instead
 * reads the shared static StaticObjects.authToken, so it reflects whatever value that field holds
 * at the moment of the call.
 */
package com.fenvitor.web.controller;

import com.fenvitor.infra.constant.StaticObjects;
import com.fenvitor.web.controller.model.ConfigRequest;
import com.fenvitor.web.controller.model.ConfigResponse;
import com.fenvitor.web.controller.model.GetClientSettingsRequest;
import com.fenvitor.web.controller.model.GetClientSettingsResponse;
import com.fenvitor.web.controller.model.GetModelSettingsRequest;
import com.fenvitor.web.controller.model.GetModelSettingsResponse;
import com.fenvitor.web.controller.model.GetTokenResponse;
import com.fenvitor.web.controller.model.NetWorkConnectRequest;
import com.fenvitor.web.controller.model.NetWorkConnectResponse;
import com.fenvitor.web.controller.model.SaveClientSettingsRequest;
import com.fenvitor.web.controller.model.SaveClientSettingsResponse;
import com.fenvitor.web.controller.model.SaveModelSettingsRequest;
import com.fenvitor.web.controller.model.SaveModelSettingsResponse;
import com.fenvitor.web.controller.model.StopRequest;
import com.fenvitor.web.controller.model.StopResponse;
import com.fenvitor.web.manager.IUserManager;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.tags.Tag;

import jakarta.annotation.Resource;
import jakarta.validation.Valid;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@Tag(name = "用户管理")
@RestController
@RequestMapping("user")
public class UserController {

    private static final Logger log = LoggerFactory.getLogger(UserController.class);

    @Resource
    private IUserManager userManager;

    @Operation(summary = "获取Token")
    @GetMapping("token")
    public GetTokenResponse getToken(){
        // The static field is read on each call rather than cached here, so a token updated
        // elsewhere is returned by the very next request.
        return new GetTokenResponse(StaticObjects.authToken);
    }

    @Operation(summary = "获取客户端设置")
    @GetMapping("settings")
    public GetClientSettingsResponse getClientSettings(GetClientSettingsRequest request){
        return userManager.getClientSettings(request);
    }

    @Operation(summary = "存储客户端设置")
    @PostMapping("settings")
    public SaveClientSettingsResponse saveClientSettings(@RequestBody SaveClientSettingsRequest request){
        // Save requests are logged in full before being stored, so the submitted settings appear
        // in the log.
        log.info("存储客户端设置请求: {}", request);
        return userManager.saveClientSettings(request);
    }

    @Operation(summary = "获取配置信息")
    @GetMapping("config")
    public ConfigResponse config(ConfigRequest request){
        return userManager.config(request);
    }

    @Operation(summary = "停止应用程序")
    @GetMapping("stop")
    public StopResponse stop(StopRequest request){
        return userManager.stop(request);
    }

    @Operation(summary = "网络检测")
    @PostMapping("connect")
    public List<NetWorkConnectResponse> connect(@Valid @RequestBody NetWorkConnectRequest request){
        return userManager.connect(request);
    }

    @Operation(summary = "获取模型库设置")
    @GetMapping("model/settings")
    public GetModelSettingsResponse getModelSettings(GetModelSettingsRequest request){
        return userManager.getModelSettings(request);
    }

    @Operation(summary = "存储模型库设置")
    @PostMapping("model/settings")
    public SaveModelSettingsResponse saveModelSettings(@RequestBody SaveModelSettingsRequest request){
        log.info("存储模型库设置请求: {}", request);
        return userManager.saveModelSettings(request);
    }


}
