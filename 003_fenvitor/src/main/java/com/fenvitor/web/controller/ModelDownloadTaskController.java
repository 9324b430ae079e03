/*
 * Serves model download endpoints under model-download-task and forwards each request to the
 * ModelDownloadManagerImpl bean, returning its result unchanged. A POST with a validated JSON body
 * triggers a download. A GET with validated query parameters returns a page of files. A DELETE on
 * the base path removes records, using a body that is not validated.
 */
package com.fenvitor.web.controller;

import com.fenvitor.web.controller.model.ModelDownloadFileDelRequest;
import com.fenvitor.web.controller.model.ModelDownloadFileDelResponse;
import com.fenvitor.web.controller.model.ModelDownloadFilePageRequest;
import com.fenvitor.web.controller.model.ModelDownloadFilePageResponse;
import com.fenvitor.web.controller.model.ModelDownloadRequest;
import com.fenvitor.web.controller.model.ModelDownloadResponse;
import com.fenvitor.web.manager.impl.ModelDownloadManagerImpl;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.tags.Tag;

import jakarta.annotation.Resource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.validation.annotation.Validated;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@Tag(name = "建E模型下载任务")
@RestController
@RequestMapping("model-download-task")
public class ModelDownloadTaskController {

	private static final Logger log = LoggerFactory.getLogger(ModelDownloadTaskController.class);

	@Resource
	private ModelDownloadManagerImpl modelDownloadManagerImpl;
	
	
	@Operation(summary = "下载模型文件")
	@PostMapping("download")
	public ModelDownloadResponse download(@Validated @RequestBody ModelDownloadRequest request) {
		log.info("下载模型文件 {}", request);
		return modelDownloadManagerImpl.download(request);
	}
	

	@Operation(summary = "文件列表")
	@GetMapping("files")
	public ModelDownloadFilePageResponse downloadFiles(@Validated ModelDownloadFilePageRequest request) {
		return modelDownloadManagerImpl.downloadFiles(request);
	}
	
	
	@Operation(summary = "删除模型下载文件记录")
	@DeleteMapping
	public ModelDownloadFileDelResponse del(@RequestBody ModelDownloadFileDelRequest request) {
		log.info("删除模型下载文件记录 {}", request);
		return modelDownloadManagerImpl.del(request);
	}

}
