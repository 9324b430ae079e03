/*
 * Exposes upload tasks as a REST API under the "upload-task" path. Each handler passes its bound
 * request straight to the injected IUploadManager and returns that result unchanged. Task list,
 * creation and cancellation sit at the base path, while the file list, log upload, vrscene parsing
 * and retry use subpaths. No state is kept here beyond the manager reference, so any order needed
 * between calls is up to the manager.
 */
package com.fenvitor.web.controller;

import com.fenvitor.web.controller.model.CreateUploadTaskRequest;
import com.fenvitor.web.controller.model.CreateUploadTaskResponse;
import com.fenvitor.web.controller.model.EditUploadTaskRequest;
import com.fenvitor.web.controller.model.EditUploadTaskResponse;
import com.fenvitor.web.controller.model.ParseVrsceneRequest;
import com.fenvitor.web.controller.model.ParseVrsceneResponse;
import com.fenvitor.web.controller.model.UploadFileDelRequest;
import com.fenvitor.web.controller.model.UploadFileDelResponse;
import com.fenvitor.web.controller.model.UploadFileListRequest;
import com.fenvitor.web.controller.model.UploadFileListResponse;
import com.fenvitor.web.controller.model.UploadFileRetryRequest;
import com.fenvitor.web.controller.model.UploadLogRequest;
import com.fenvitor.web.controller.model.UploadLogResponse;
import com.fenvitor.web.controller.model.UploadTaskModel;
import com.fenvitor.web.manager.IUploadManager;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.tags.Tag;

import jakarta.annotation.Resource;
import jakarta.validation.Valid;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@Tag(name = "上传任务")
@RestController
@RequestMapping("upload-task")
public class UploadTaskController {

    private static final Logger log = LoggerFactory.getLogger(UploadTaskController.class);

    @Resource
    private IUploadManager iUploadManager;

    @Operation(summary = "列表")
    @GetMapping
    public List<UploadTaskModel> list(){
        return iUploadManager.listWithSort();
    }

    @Operation(summary = "创建任务")
    @PostMapping
    public CreateUploadTaskResponse create(@RequestBody @Valid CreateUploadTaskRequest request){
        return iUploadManager.create(request);
    }

    @Operation(summary = "取消任务")
    @PutMapping
    public EditUploadTaskResponse cancel(@RequestBody EditUploadTaskRequest request){
        return iUploadManager.cancel(request);
    }

    @Operation(summary = "文件列表")
    @GetMapping("files")
    public UploadFileListResponse list(UploadFileListRequest request){
        return iUploadManager.list(request);
    }

    @Operation(summary = "删除上传文件记录")
    @DeleteMapping
    public UploadFileDelResponse del(@RequestBody UploadFileDelRequest request){
        log.info("删除上传文件记录 {}", request);
        return iUploadManager.del(request);
    }

    @Operation(summary = "上传日志")
    @PostMapping("log")
    public UploadLogResponse uploadLog(@RequestBody @Valid UploadLogRequest request){
        log.info("上传日志 {}", request);
        return iUploadManager.uploadLog(request);
    }

    @Operation(summary = "解析vrscene")
    @PostMapping("parse/vrscene")
    public ParseVrsceneResponse parseVrscene(@RequestBody @Valid ParseVrsceneRequest request){
        log.info("解析vrscene文件 {}", request);
        return iUploadManager.parseVrscene(request);
    }

    @Operation(summary = "重试")
    @PutMapping("retry")
    public void retry(@RequestBody @Valid UploadFileRetryRequest request){
        log.info("上传重试 {}", request);
        // Returning void gives the caller an empty response body, so nothing about the retry's
        // outcome is reported back through this endpoint.
        iUploadManager.retry(request);
    }

}
