/*
 * Serves one read endpoint under task that returns the running-task count response built by the
 * injected ITaskManager.
 */
package com.fenvitor.web.controller;

import com.fenvitor.web.controller.model.TaskRunningCountResponse;
import com.fenvitor.web.manager.ITaskManager;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.tags.Tag;

import jakarta.annotation.Resource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@Tag(name = "任务管理")
@RestController
@RequestMapping("task")
public class TaskController {

	private static final Logger log = LoggerFactory.getLogger(TaskController.class);

	@Resource
	private ITaskManager iTaskManager;
	
	
	@Operation(summary = "获取正在上传和下载的任务数量")
	@GetMapping("running-count")
	public TaskRunningCountResponse getRunningTaskCount() {
		return iTaskManager.getRunningTaskCount();
	}
}
