/*
 * Serves cloud-model upload task endpoints under cloud-model-upload-task and forwards each request
 * to the injected ICloudModelUploadManager, returning its result unchanged. The HTTP method alone
 * separates three actions on the base path: POST creates a task, PUT cancels one and DELETE
 * removes file records. Giving two of them the same method would therefore make the mappings
 * ambiguous. Create, progress and retry validate their JSON bodies with @Valid. Cancel and delete
 * read bodies without validation, and the list handler binds query parameters with no checks.
 */
package com.fenvitor.web.controller;

import com.fenvitor.web.controller.model.CloudModelCancelUploadTaskRequest;
import com.fenvitor.web.controller.model.CloudModelCancelUploadTaskResponse;
import com.fenvitor.web.controller.model.CloudModelUploadFileDelRequest;
import com.fenvitor.web.controller.model.CloudModelUploadFileDelResponse;
import com.fenvitor.web.controller.model.CloudModelUploadFileListRequest;
import com.fenvitor.web.controller.model.CloudModelUploadFileListResponse;
import com.fenvitor.web.controller.model.CloudModelUploadFileProgressRequest;
import com.fenvitor.web.controller.model.CloudModelUploadFileProgressResponse;
import com.fenvitor.web.controller.model.CloudModelUploadFileRetryRequest;
import com.fenvitor.web.controller.model.CreateCloudModelUploadTaskRequest;
import com.fenvitor.web.controller.model.CreateCloudModelUploadTaskResponse;
import com.fenvitor.web.manager.ICloudModelUploadManager;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.tags.Tag;

import jakarta.annotation.Resource;
import jakarta.validation.Valid;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@Tag(name = "云转模上传任务")
@RestController
@RequestMapping("cloud-model-upload-task")
public class CloudModelUploadTaskController {
	
	private static final Logger log = LoggerFactory.getLogger(CloudModelUploadTaskController.class);

	@Resource
	private ICloudModelUploadManager iCloudModelUploadManager;

	
	@Operation(summary = "创建云转模任务")
	@PostMapping
	public CreateCloudModelUploadTaskResponse create(@RequestBody @Valid CreateCloudModelUploadTaskRequest request) {
		return this.iCloudModelUploadManager.create(request);
	}
	
	
	@Operation(summary = "取消上传")
	@PutMapping
	public CloudModelCancelUploadTaskResponse cancel(@RequestBody CloudModelCancelUploadTaskRequest request) {
		return this.iCloudModelUploadManager.cancel(request);
	}
	
	
	@Operation(summary = "云转模文件列表")
	@GetMapping("files")
	public CloudModelUploadFileListResponse list(CloudModelUploadFileListRequest request) {
		return this.iCloudModelUploadManager.list(request);
	}

	
	@Operation(summary = "删除云转模上传文件记录")
	@DeleteMapping
	public CloudModelUploadFileDelResponse del(@RequestBody CloudModelUploadFileDelRequest request) {
		log.info("删除云转模上传文件记录 {}", request);
		return iCloudModelUploadManager.del(request);
	}
	
	
	@Operation(summary = "云转模上传文件进度")
	@PostMapping("progress")
	public CloudModelUploadFileProgressResponse progress(@RequestBody @Valid CloudModelUploadFileProgressRequest request) {
		return this.iCloudModelUploadManager.progress(request);
	}
	

	@Operation(summary = "重试")
	@PutMapping("retry")
	public void retry(@RequestBody @Valid CloudModelUploadFileRetryRequest request) {
		log.info("云转模上传重试 {}", request);
		this.iCloudModelUploadManager.retry(request);
	}
	
}
