/*
 * Declares settings, configuration, path and connection operations. downloadRoot is overloaded for
 * DownloadFileBean, CloudModelDownloadFileBean and ModelDownloadFileBean, so a literal null
 * argument is ambiguous among the three and does not compile. downloadPath is overloaded for the
 * first two bean types and takes the root as a separate String rather than reading it from the
 * bean. resultFilePath comes in a task-id-only form and a form that also takes a TaskBean.
 */
package com.fenvitor.web.manager;

import com.fenvitor.web.controller.model.ConfigRequest;
import com.fenvitor.web.controller.model.ConfigResponse;
import com.fenvitor.web.controller.model.GetClientSettingsRequest;
import com.fenvitor.web.controller.model.GetClientSettingsResponse;
import com.fenvitor.web.controller.model.GetModelSettingsRequest;
import com.fenvitor.web.controller.model.GetModelSettingsResponse;
import com.fenvitor.web.controller.model.NetWorkConnectRequest;
import com.fenvitor.web.controller.model.NetWorkConnectResponse;
import com.fenvitor.web.controller.model.SaveClientSettingsRequest;
import com.fenvitor.web.controller.model.SaveClientSettingsResponse;
import com.fenvitor.web.controller.model.SaveModelSettingsRequest;
import com.fenvitor.web.controller.model.SaveModelSettingsResponse;
import com.fenvitor.web.controller.model.StopRequest;
import com.fenvitor.web.controller.model.StopResponse;
import com.fenvitor.web.repository.entity.CloudModelDownloadFileBean;
import com.fenvitor.web.repository.entity.DownloadFileBean;
import com.fenvitor.web.repository.entity.ModelDownloadFileBean;
import com.fenvitor.web.repository.entity.TaskBean;

import java.util.List;

public interface IUserManager {

    GetClientSettingsResponse getClientSettings(GetClientSettingsRequest request);

    SaveClientSettingsResponse saveClientSettings(final SaveClientSettingsRequest request);

    ConfigResponse config(ConfigRequest request);

    // 下载根目录
    String downloadRoot(DownloadFileBean file);

    // 下载根目录
    String downloadRoot(CloudModelDownloadFileBean file);

    //模型管理，下载根目录
    String downloadRoot(ModelDownloadFileBean file);

    // 下载文件路径
    String downloadPath(final DownloadFileBean file, final String downloadRoot);

    // 下载出文件路径模型管理
    String downloadPath(final CloudModelDownloadFileBean file, final String downloadRoot);

    // 查询结果文件路径
    String resultFilePath(final Long taskId);

    // 查询结果文件路径
    String resultFilePath(final Long taskId, final TaskBean task);

    StopResponse stop(final StopRequest request);

    /**
     * Returns a list for one request, unlike the settings methods, which each return a single
     * response.
     */
    List<NetWorkConnectResponse> connect(final NetWorkConnectRequest request);

    /**
     * Model settings have their own get/save pair, separate from the client settings pair.
     */
    GetModelSettingsResponse getModelSettings(final GetModelSettingsRequest request);

    SaveModelSettingsResponse saveModelSettings(final SaveModelSettingsRequest request);
}
