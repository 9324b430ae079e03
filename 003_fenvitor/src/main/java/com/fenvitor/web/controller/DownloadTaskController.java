/*
 * Serves the download-task REST endpoints and forwards each request unchanged to the injected
 * IDownloadManager, whose return value becomes the response body. The controller adds only request
 * logging and validation. File and information reads are GET handlers whose request objects are
 * bound from query parameters and checked with @Validated. Record deletion and task control read
 * JSON bodies through DELETE and PUT. The control calls are validated with @Valid; deletion is
 * not. A constraint failure is raised during argument binding, so neither the log line nor the
 * manager call happens for an invalid request.
 */
package com.fenvitor.web.controller;

import com.fenvitor.web.controller.model.DownloadFileDelRequest;
import com.fenvitor.web.controller.model.DownloadFileDelResponse;
import com.fenvitor.web.controller.model.DownloadFileResponse;
import com.fenvitor.web.controller.model.DownloadLogFileRequest;
import com.fenvitor.web.controller.model.DownloadLogFileResponse;
import com.fenvitor.web.controller.model.DownloadResultFileRequest;
import com.fenvitor.web.controller.model.DownloadResultFileResponse;
import com.fenvitor.web.controller.model.DownloadSourceFileRequest;
import com.fenvitor.web.controller.model.DownloadSourceFileResponse;
import com.fenvitor.web.controller.model.GetResultFileUrlRequest;
import com.fenvitor.web.controller.model.GetResultFileUrlResponse;
import com.fenvitor.web.controller.model.IntermediateImageRequest;
import com.fenvitor.web.controller.model.IntermediateImageResponse;
import com.fenvitor.web.controller.model.PauseDownloadTaskRequest;
import com.fenvitor.web.controller.model.PreviewRequest;
import com.fenvitor.web.controller.model.PreviewResponse;
import com.fenvitor.web.controller.model.ResultFilePathRequest;
import com.fenvitor.web.controller.model.ResultFilePathResponse;
import com.fenvitor.web.controller.model.ResumeDownloadTaskRequest;
import com.fenvitor.web.controller.model.RetryDownloadTaskRequest;
import com.fenvitor.web.controller.model.ThumbnailRequest;
import com.fenvitor.web.controller.model.ThumbnailResponse;
import com.fenvitor.web.manager.IDownloadManager;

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
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@Tag(name = "下载任务")
@RestController
@RequestMapping("download-task")
public class DownloadTaskController {

	private static final Logger log = LoggerFactory.getLogger(DownloadTaskController.class);

	@Resource
	private IDownloadManager iDownloadManager;
	
	
	@Operation(summary = "下载结果文件")
	@GetMapping("result")
	public DownloadResultFileResponse downloadResultFile(@Validated DownloadResultFileRequest request) {
		log.info("下载结果文件 {}", request);
		return iDownloadManager.downloadResultFile(request);
	}
	
	
	@Operation(summary = "获取结果文件链接")
	@GetMapping("result/url")
	public GetResultFileUrlResponse getResultFileUrl(@Validated GetResultFileUrlRequest request) {
		log.info("获取结果文件链接 {}", request);
		return iDownloadManager.getResultFileUrl(request);
	}
	
	
	@Operation(summary = "下载日志文件")
	@GetMapping("log")
	public DownloadLogFileResponse downloadLogFile(@Validated DownloadLogFileRequest request) {
		log.info("下载日志文件 {}", request);
		return iDownloadManager.downloadLogFile(request);
	}
	
	
	@Operation(summary = "下载源文件")
	@GetMapping("source")
	public DownloadSourceFileResponse downloadSourceFile(@Validated DownloadSourceFileRequest request) {
		log.info("下载源文件 {}", request);
		return iDownloadManager.downloadSourceFile(request);
	}
	
	
	@Operation(summary = "下载中途存图")
	@GetMapping("intermediate-image")
	public IntermediateImageResponse intermediateImage(@Validated IntermediateImageRequest request) {
		log.info("下载中途存图 {}", request);
		return iDownloadManager.intermediateImage(request);
	}
	
	
	@Operation(summary = "预览")
	@GetMapping("preview")
	public PreviewResponse preview(@Validated PreviewRequest request) {
		log.info("预览 {}", request);
		return iDownloadManager.preview(request);
	}
	
	
	@Operation(summary = "获取结果文件路径")
	@GetMapping("result/path")
	public ResultFilePathResponse resultFilePath(@Validated ResultFilePathRequest request) {
		log.info("获取结果文件路径 {}", request);
		return iDownloadManager.resultFilePath(request);
	}
	
	
	@Operation(summary = "文件列表")
	@GetMapping("files")
	public List<DownloadFileResponse> downloadFiles() {
		return iDownloadManager.downloadFiles();
	}
	
	
	@Operation(summary = "缩略图")
	@GetMapping("thumbnail")
	public ThumbnailResponse thumbnail(@Validated ThumbnailRequest request) {
		return iDownloadManager.thumbnail(request);
	}
	
	
	
	@Operation(summary = "删除下载文件记录")
	@DeleteMapping
	public DownloadFileDelResponse del(@RequestBody DownloadFileDelRequest request) {
		log.info("删除下载文件记录 {}", request);
		return iDownloadManager.del(request);
	}
	
	
	
	
	@Operation(summary = "暂停")
	@PutMapping("pause")
	public void pause(@RequestBody @Valid PauseDownloadTaskRequest request) {
		log.info("暂停 {}", request);
		this.iDownloadManager.pause(request);
	}
	
	
	@Operation(summary = "继续")
	@PutMapping("resume")
	public void resume(@RequestBody @Valid ResumeDownloadTaskRequest request) {
		log.info("继续 {}", request);
		this.iDownloadManager.resume(request);
	}
	
	
	@Operation(summary = "重试")
	@PutMapping("retry")
	public void retry(@RequestBody @Valid RetryDownloadTaskRequest request) {
		this.iDownloadManager.retry(request);
	}
}
