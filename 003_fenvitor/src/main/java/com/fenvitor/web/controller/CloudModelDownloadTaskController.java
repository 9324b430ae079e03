/*
 * Serves REST endpoints under the cloud-model-download-task base path. Each handler hands its
 * request object unchanged to the injected ICloudModelDownloadManager and returns that call's
 * result as the response body, so the controller itself adds only logging and validation. GET
 * handlers bind their request objects from query parameters and check them with @Validated. The
 * progress and task-control handlers read JSON bodies checked with @Valid. The DELETE handler
 * reads a body with no bean validation. The controller holds no state besides the manager
 * reference.
 */
package com.fenvitor.web.controller;

import com.fenvitor.web.controller.model.CloudModelDownloadFileDelRequest;
import com.fenvitor.web.controller.model.CloudModelDownloadFileDelResponse;
import com.fenvitor.web.controller.model.CloudModelDownloadFileProgressRequest;
import com.fenvitor.web.controller.model.CloudModelDownloadFileProgressResponse;
import com.fenvitor.web.controller.model.CloudModelDownloadFileResponse;
import com.fenvitor.web.controller.model.CloudModelDownloadResultFileRequest;
import com.fenvitor.web.controller.model.CloudModelDownloadResultFileResponse;
import com.fenvitor.web.controller.model.CloudModelPauseDownloadTaskRequest;
import com.fenvitor.web.controller.model.CloudModelResultFilePathRequest;
import com.fenvitor.web.controller.model.CloudModelResultFilePathResponse;
import com.fenvitor.web.controller.model.CloudModelResumeDownloadTaskRequest;
import com.fenvitor.web.controller.model.CloudModelRetryDownloadTaskRequest;
import com.fenvitor.web.manager.ICloudModelDownloadManager;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.tags.Tag;

import jakarta.annotation.Resource;
import jakarta.validation.Valid;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.validation.annotation.Validated;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@Tag(name = "云转模下载任务")
@RestController
@RequestMapping("cloud-model-download-task")
public class CloudModelDownloadTaskController {

	private static final Logger log = LoggerFactory.getLogger(CloudModelDownloadTaskController.class);

	@Resource
	private ICloudModelDownloadManager iCloudModelDownloadManager;
	
	
	@Operation(summary = "下载结果文件")
	@GetMapping("result")
	public CloudModelDownloadResultFileResponse downloadResultFile(@Validated CloudModelDownloadResultFileRequest request) {
		log.info("下载云转模结果文件 {}", request);
		return iCloudModelDownloadManager.downloadResultFile(request);
	}
	
	
	@Operation(summary = "获取结果文件路径")
	@GetMapping("result/path")
	public CloudModelResultFilePathResponse resultFilePath(@Validated CloudModelResultFilePathRequest request) {
		log.info("获取云转模结果文件路径 {}", request);
		return iCloudModelDownloadManager.resultFilePath(request);
	}
	
	
	@Operation(summary = "文件列表")
	@GetMapping("files")
	public List<CloudModelDownloadFileResponse> downloadFiles() {
		return iCloudModelDownloadManager.downloadFiles();
	}
	
	
	@Operation(summary = "删除云转模下载文件记录")
	@DeleteMapping
	public CloudModelDownloadFileDelResponse del(@RequestBody CloudModelDownloadFileDelRequest request) {
		log.info("删除云转模下载文件记录 {}", request);
		return iCloudModelDownloadManager.del(request);
	}
	
	
	@Operation(summary = "云转模下载文件进度")
	@PostMapping("progress")
	public List<CloudModelDownloadFileProgressResponse> progress(@RequestBody @Valid CloudModelDownloadFileProgressRequest request) {
		log.info("云转模下载文件进度 {}", request);
		return iCloudModelDownloadManager.progress(request);
	}
	
	
	@Operation(summary = "暂停")
	@PutMapping("pause")
	public void pause(@RequestBody @Valid CloudModelPauseDownloadTaskRequest request) {
		log.info("暂停 {}", request);
		this.iCloudModelDownloadManager.pause(request);
	}
	
	
	@Operation(summary = "继续")
	@PutMapping("resume")
	public void resume(@RequestBody @Valid CloudModelResumeDownloadTaskRequest request) {
		log.info("继续 {}", request);
		this.iCloudModelDownloadManager.resume(request);
	}
	
	
	@Operation(summary = "重试")
	@PutMapping("retry")
	public void retry(@RequestBody @Valid CloudModelRetryDownloadTaskRequest request) {
		// Unlike pause and resume, nothing is logged before delegating.
		this.iCloudModelDownloadManager.retry(request);
	}
}
