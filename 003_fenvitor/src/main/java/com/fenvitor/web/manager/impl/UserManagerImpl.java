/*
 * Keeps client settings as one JSON document under a fixed id in the user-settings table, keeps
 * model settings as a bare path string under a second id, and turns both into download locations
 * for task results, thumbnails, logs, archives and cloud-converted files. Every settings reader
 * first calls insertIgnore with a default value, then reads the row back by id and, for client
 * settings, parses it with the injected ObjectMapper into UserSettingsModel. The downloadRoot
 * overloads choose a base directory from the settings or the task record, and downloadPath then
 * builds one file's path under it. Most of those paths go through resolveUnder, which rejects a
 * joined path that climbs above its root. The class also probes farm and transporter connectivity,
 * builds the plugin config strings, and writes StaticObjects.compressionSpeed and
 * StaticObjects.addPrefix as side effects.
 */
package com.fenvitor.web.manager.impl;

import com.fenvitor.infra.api.manager.ManagerApi;
import com.fenvitor.infra.api.support.FarmNetworkConnectResponse;
import com.fenvitor.infra.api.support.TransporterInformation;
import com.fenvitor.infra.api.transporter.TransporterApi;
import com.fenvitor.infra.constant.Constants;
import com.fenvitor.infra.constant.StaticObjects;
import com.fenvitor.infra.exception.BusinessException;
import com.fenvitor.infra.model.DownloadTypeEnum;
import com.fenvitor.infra.model.ResultCodeEnum;
import com.fenvitor.infra.model.SoftwareAndPlugin;
import com.fenvitor.infra.utils.JacksonUtil;
import com.fenvitor.infra.utils.PathUtils;
import com.fenvitor.infra.utils.TransporterSelector;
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
import com.fenvitor.web.manager.IUserManager;
import com.fenvitor.web.manager.support.UserSettingsModel;
import com.fenvitor.web.repository.entity.CloudModelDownloadFileBean;
import com.fenvitor.web.repository.entity.CloudModelTaskBean;
import com.fenvitor.web.repository.entity.DownloadFileBean;
import com.fenvitor.web.repository.entity.ModelDownloadFileBean;
import com.fenvitor.web.repository.entity.TaskBean;
import com.fenvitor.web.repository.entity.UserSettingsBean;
import com.fenvitor.web.service.ICloudModelTaskService;
import com.fenvitor.web.service.ITaskService;
import com.fenvitor.web.service.IUserSettingsService;
import com.fasterxml.jackson.databind.ObjectMapper;

import jakarta.annotation.Resource;

import java.io.File;
import java.net.URL;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.StringJoiner;
import java.util.concurrent.TimeoutException;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class UserManagerImpl implements IUserManager {

    private static final Logger log = LoggerFactory.getLogger(UserManagerImpl.class);

    @Resource
    private IUserSettingsService userSettingsService;
    @Resource
    private ObjectMapper objectMapper;
    @Resource
    private ITaskService iTaskService;
    @Resource
    private ICloudModelTaskService cloudModelTaskService;
    @Resource
    private TransporterApi transporterApi;

    @Override
    public GetClientSettingsResponse getClientSettings(GetClientSettingsRequest request) {
        // The stored settings JSON is parsed straight into the response type rather than through
        // UserSettingsModel.
        UserSettingsBean userSettingsBean = initUserSettingsBean();

        return JacksonUtil.readValue(objectMapper, userSettingsBean.getSettings(), GetClientSettingsResponse.class);
    }

    /**
     * Calls insertIgnore with a freshly serialized default UserSettingsModel, then getById on the
     * fixed id, so every read below happens after a seeding attempt; every client-settings path in
     * this class starts with this pair.
     */
    private UserSettingsBean initUserSettingsBean() {
        userSettingsService.insertIgnore(Constants.USER_SETTINGS_ID, JacksonUtil.writeValueAsString(objectMapper, new UserSettingsModel()));
        return userSettingsService.getById(Constants.USER_SETTINGS_ID);
    }

    /**
     * Same seeding pattern for the model settings row, whose settings column holds a plain
     * download path string rather than JSON, seeded with PathUtils.getModelDefaultDownloadPath().
     */
    private UserSettingsBean initModelSettingsBean() {
        userSettingsService.insertIgnore(Constants.MODEL_SETTINGS_ID, PathUtils.getModelDefaultDownloadPath());
        return userSettingsService.getById(Constants.MODEL_SETTINGS_ID);
    }

    @Override
    public SaveClientSettingsResponse saveClientSettings(SaveClientSettingsRequest request) {
        // The current row is loaded first because toUserSettingsModel merges the request into it
        // rather than replacing it.
        UserSettingsBean userSettingsBean = initUserSettingsBean();

        // A fresh bean carrying only the id and the merged JSON is handed to updateById.
        UserSettingsBean userSettings = new UserSettingsBean();
        userSettings.setId(Constants.USER_SETTINGS_ID);
        userSettings.setSettings(toUserSettingsModel(request, userSettingsBean));

        userSettingsService.updateById(userSettings);
        // A save that omits the compression speed keeps the stored value, and so does the shared one.
        if (request.getCompressionSpeed() != null) {
            // Assigned only after updateById returns, so an exception from the write leaves the
            // shared value unchanged.
            StaticObjects.compressionSpeed = request.getCompressionSpeed();
        }
        return new SaveClientSettingsResponse();
    }

    @Override
    public ConfigResponse config(ConfigRequest request) {
        UserSettingsBean userSettingsBean = initUserSettingsBean();
        // Both a blank settings column and JSON that parses to null end in GET_CONFIG_FAIL, so no
        // config is built from defaults.
        if (StringUtils.isBlank(userSettingsBean.getSettings())) {
            throw new BusinessException(ResultCodeEnum.GET_CONFIG_FAIL);
        }
        UserSettingsModel userSettingsModel = JacksonUtil.readValue(objectMapper, userSettingsBean.getSettings(), UserSettingsModel.class);
        if (userSettingsModel == null) {
            throw new BusinessException(ResultCodeEnum.GET_CONFIG_FAIL);
        }
        return toConfigResponse(userSettingsModel);
    }

    @Override
    public String downloadRoot(DownloadFileBean downloadFileBean) {
        // Parses the client settings and delegates to the private overload, where a null parse
        // result falls back to Constants.DOWNLOAD_PATH.
        UserSettingsBean userSettingsBean = initUserSettingsBean();
        UserSettingsModel userSettingsModel = JacksonUtil.readValue(objectMapper, userSettingsBean.getSettings(), UserSettingsModel.class);
        return downloadRoot(downloadFileBean.getTaskId(), userSettingsModel);
    }

    @Override
    public String downloadRoot(CloudModelDownloadFileBean downloadFileBean) {
        // Cloud-model downloads ignore user settings; the root is the result directory recorded on
        // the cloud task.
        CloudModelTaskBean cloudModelTask = cloudModelTaskService.getById(downloadFileBean.getTaskId());
        return cloudModelTask.getResultDir();
    }

    @Override
    public String downloadRoot(ModelDownloadFileBean downloadFileBean) {
        UserSettingsBean userSettingsBean = initModelSettingsBean();
        // The package default path is used only when getById still returns nothing after the
        // seeding call.
        return userSettingsBean == null ? PathUtils.getModelDefaultDownloadPath() : userSettingsBean.getSettings();
    }

    /**
     * CUSTOM download type takes the user-wide commonDownLoadDir, any other type takes the task's
     * own resultDir, and a missing model or task falls back to Constants.DOWNLOAD_PATH. Example:
     * type CUSTOM with commonDownLoadDir D:/out gives D:/out for every task.
     */
    private String downloadRoot(String taskId, UserSettingsModel userSettingsModel) {
        if (userSettingsModel == null) {
            return Constants.DOWNLOAD_PATH;
        }
        if (userSettingsModel.getDownLoadType().equals(DownloadTypeEnum.CUSTOM.getValue())) {
            return userSettingsModel.getCommonDownLoadDir();
        } else {
            // taskId is a string here; the Long-based resultFilePath passes String.valueOf of its
            // numeric id.
            TaskBean taskBean = iTaskService.getById(taskId);
            if (taskBean != null) {
                return taskBean.getResultDir();
            }
            return Constants.DOWNLOAD_PATH;
        }
    }

    @Override
    public String downloadPath(DownloadFileBean downloadFileBean, String downloadRoot) {
        // type 1：文件 2：缩略图 3：日志文件
        if (downloadFileBean.getType() == 1) {
            return resultFilePath(downloadFileBean, downloadRoot, false);
        } else if (downloadFileBean.getType() == 2) {
            return thumbnailPath(downloadFileBean, downloadRoot);
        } else if (downloadFileBean.getType() == 3) {
            return logFilePath(downloadFileBean);
        } else if (downloadFileBean.getType() == 4) {
            return assetFilePath(downloadFileBean);
        } else if (downloadFileBean.getType() == 5) {
            return resultFilePath(downloadFileBean, downloadRoot, true);
        } else if (downloadFileBean.getType() == 6) {
            // The client-supplied path is checked against downloadRoot, so a path such as ../../x
            // that normalizes above it throws IllegalArgumentException.
            return resolveUnder(downloadRoot, Constants.DownloadDirectory.CLOUD_TO_MODEL, downloadFileBean.getPath());
        }
        // Unrecognised types return null rather than throwing.
        return null;
    }

    @Override
    public String downloadPath(CloudModelDownloadFileBean downloadFileBean, String downloadRoot) {
        CloudModelTaskBean cloudModelTask = cloudModelTaskService.getById(downloadFileBean.getTaskId());
        String fileName = cloudModelTask.getFileName().trim();
        // Drops the last four characters of the trimmed name and appends the max target. Example:
        // fileName "scene.max " trims to scene.max, becomes scene, and with maxTarget 24 gives
        // scene_convert_v24.max in the task's result directory.
        String baseName = fileName.substring(0, fileName.length() - 4);
        String newFileName = baseName + "_convert_v" + cloudModelTask.getMaxTarget()
                + ".max";
        return Paths.get(cloudModelTask.getResultDir(), newFileName).toString();
    }

    /**
     * downloadRoot is not used; the location comes from PathUtils.thumbnailPath keyed by task id
     * and file name.
     */
    public String thumbnailPath(DownloadFileBean downloadFileBean, String downloadRoot) {
        return PathUtils.thumbnailPath(downloadFileBean.getTaskId(), downloadFileBean.getName());
    }

    /**
     * The archive is <sourceDir>/<orderId>.7z from the task record; an unknown task gives an empty
     * string instead of null.
     */
    public String assetFilePath(DownloadFileBean downloadFileBean) {
        TaskBean taskBean = iTaskService.getById(downloadFileBean.getTaskId());
        return taskBean == null ? "" : Paths.get(taskBean.getSourceDir(), taskBean.getOrderId() + ".7z").toString();
    }

    public String logFilePath(DownloadFileBean downloadFileBean) {
        // 日志文件名为 orderId_camera.log，任务信息不全时使用前端传入的文件名
        TaskBean taskBean = iTaskService.getById(downloadFileBean.getTaskId());
        String fileName;
        if (taskBean == null || StringUtils.isBlank(taskBean.getOrderId()) || StringUtils.isBlank(taskBean.getCamera())) {
            fileName = downloadFileBean.getName();
        } else {
            // Example: orderId 1001 and camera " cam01 " give 1001_cam01.log; only the camera is
            // trimmed.
            fileName = taskBean.getOrderId() + "_" + taskBean.getCamera().trim() + ".log";
        }
        // With no task there is no log directory, so the result is an empty string; a
        // client-supplied name such as ../x that leaves the log directory makes resolveUnder
        // throw.
        return taskBean == null ? "" : resolveUnder(taskBean.getLogDir(), fileName);
    }

    @Override
    public String resultFilePath(Long taskId) {
        // Passing null makes the two-argument form load the task itself.
        return resultFilePath(taskId, null);
    }

    /**
     * Returns the output folder for a whole task rather than one file: under CUSTOM it is
     * downloadRoot plus one subfolder per dirSortName entry in list order; otherwise it is the
     * task's resultDir, or null when that is blank or the task is missing.
     */
    @Override
    public String resultFilePath(Long taskId, TaskBean taskBean) {
        UserSettingsBean userSettingsBean = initUserSettingsBean();
        UserSettingsModel userSettingsModel = JacksonUtil.readValue(objectMapper, userSettingsBean.getSettings(), UserSettingsModel.class);
        // downloadRoot is worked out before the task lookup, using its own getById inside the
        // private overload.
        String downloadRoot = downloadRoot(String.valueOf(taskId), userSettingsModel);
        if (taskBean == null) {
            taskBean = iTaskService.getById(String.valueOf(taskId));
        }

        if (taskBean == null) {
            return null;
        }

        if (userSettingsModel.getDownLoadType() == DownloadTypeEnum.CUSTOM.getValue()) {
            List<String> dirSortNameList = userSettingsModel.getCustomizeOutputName().getDirSortName();
            StringJoiner sj = new StringJoiner(File.separator);

            if (CollectionUtils.isNotEmpty(dirSortNameList)) {
                for (String dirSortName : dirSortNameList) {
                    // Each known key appends one task field as a path segment and unknown keys are
                    // skipped. Example: [taskOrder, cameraName] with orderId 1001 and camera cam01
                    // gives 1001/cam01 where the separator is a slash.
                    switch (dirSortName) {
                        case "fileName" -> sj.add(taskBean.getFileName());
                        case "submissionDate" -> sj.add(taskBean.getSubmitDate());
                        case "cameraName" -> sj.add(taskBean.getCamera());
                        case "taskOrder" -> sj.add(taskBean.getOrderId());
                    }
                }
            }
            // An empty or absent dirSortName leaves the joiner empty, and Paths.get ignores the
            // empty segment, so the result is downloadRoot itself.
            return Paths.get(downloadRoot, sj.toString()).toString();
        } else {
            if (StringUtils.isBlank(taskBean.getResultDir())) {
                return null;
            }
            return Paths.get(taskBean.getResultDir()).toString();
        }
    }

    @Override
    public StopResponse stop(StopRequest request) {
        // System.exit(0) does not return normally, so the StopResponse below is never delivered to
        // the caller.
        log.info("received stop request");
        System.exit(0);
        return new StopResponse();
    }

    @Override
    public List<NetWorkConnectResponse> connect(NetWorkConnectRequest request) {
        // Builds one status entry per requested farm: first the farm's manager, reached with the
        // JWT and endpoint from StaticObjects.transporterSelector, then, if it answers connected,
        // each transporter it lists. Failures become detail strings rather than exceptions; an
        // empty farmIds list returns an empty list.
        List<NetWorkConnectResponse> responses = new ArrayList<>();

        List<Integer> farmIds = request.getFarmIds();
        for (Integer farmId : farmIds) {
            NetWorkConnectResponse networkAllConnectResponse = new NetWorkConnectResponse();
            networkAllConnectResponse.setFarmId(farmId);
            // Starts as connected; each failed check below flips it to false with a detail
            // message.
            networkAllConnectResponse.setMs_connected(true);

            try {
                TransporterSelector.TransporterInfo transporterInfo = StaticObjects.transporterSelector.transporterInfo(farmId);
                String JWTToken = transporterInfo.getJWTToken();
                String farmEndpoint = transporterInfo.getFarmEndpoint();

                // A new ManagerApi is created per farm for that farm's endpoint; the same JWT is
                // reused for every transporter of the farm.
                ManagerApi managerApi = new ManagerApi(farmEndpoint);
                FarmNetworkConnectResponse managerNetworkConnectResponse = managerApi.networkConnect(JWTToken);
                log.info("manager connect response: {}", managerNetworkConnectResponse);

                if (managerNetworkConnectResponse == null || !managerNetworkConnectResponse.isConnected()) {
                    networkAllConnectResponse.setMs_connected(false);
                    networkAllConnectResponse.setMs_detail("Failed to connect to farm service");
                } else {
                    List<TransporterInformation> transporterInformationList = managerApi.transporterInformation(JWTToken);
                    // An empty transporter list counts as a failed farm connection even though the
                    // manager itself answered connected.
                    if (CollectionUtils.isEmpty(transporterInformationList)) {
                        networkAllConnectResponse.setMs_connected(false);
                        networkAllConnectResponse.setMs_detail("Failed to connect to farm service");
                    } else {
                        // Sorting by id makes the transporter entries follow transporter id order.
                        Collections.sort(transporterInformationList, Comparator.comparingInt(TransporterInformation::getId));

                        List<NetWorkConnectResponse.TransporterConnectBean> transporterConnectBeans = new ArrayList<>();
                        for (TransporterInformation transporterInformation : transporterInformationList) {
                            NetWorkConnectResponse.TransporterConnectBean transporterConnectBean = new NetWorkConnectResponse.TransporterConnectBean();
                            // Each transporter is probed in its own try, so one failing
                            // transporter neither stops the rest nor marks the farm disconnected.
                            try {
                                FarmNetworkConnectResponse response = transporterApi.networkConnect(transporterInformation.getEndpoint(), JWTToken);
                                log.info("transporter [{}] connect response: {}", transporterInformation.getId(), response);

                                transporterConnectBean.setConnected(true);
                                if (response == null || !response.isConnected()) {
                                    transporterConnectBean.setConnected(false);
                                    transporterConnectBean.setDetail("Failed to connect to farm service");
                                }
                                transporterConnectBeans.add(transporterConnectBean);
                            } catch (Exception e) {
                                log.error("transporter connect error: {}", e.getMessage());
                                transporterConnectBean.setConnected(false);
                                transporterConnectBean.setDetail("Request error, connection to farm service failed");
                                // Only an exception that is itself a TimeoutException gets the
                                // timeout message; any other keeps the generic one.
                                if (e instanceof TimeoutException) {
                                    transporterConnectBean.setDetail("Connection to farm service timed out");
                                }
                                transporterConnectBeans.add(transporterConnectBean);
                            }
                        }
                        networkAllConnectResponse.setTransporterConnectBeans(transporterConnectBeans);
                    }
                }

            } catch (Exception e) {
                // Reached for failures in selecting the farm or calling the manager; transporter
                // failures are caught by the inner handler and never arrive here.
                log.error("manager connect error: {}", e.getMessage());
                networkAllConnectResponse.setMs_connected(false);
                networkAllConnectResponse.setMs_detail("Request error, connection to farm service failed");
                if (e instanceof TimeoutException) {
                    networkAllConnectResponse.setMs_detail("Connection to farm service timed out");
                }
            }
            responses.add(networkAllConnectResponse);
            // The list is re-sorted by farm id after each add, so the result is ordered by farm id
            // whatever the request order. Example: request [3, 1] returns the entry for 1, then 3.
            responses.sort(Comparator.comparingInt(NetWorkConnectResponse::getFarmId));

        }
        return responses;
    }

    @Override
    public GetModelSettingsResponse getModelSettings(GetModelSettingsRequest request) {
        UserSettingsBean userSettingsBean = initModelSettingsBean();

        GetModelSettingsResponse response = new GetModelSettingsResponse();
        // The model settings row holds only the download path string, copied straight into the
        // response.
        response.setDownloadPath(userSettingsBean.getSettings());
        return response;
    }

    @Override
    public SaveModelSettingsResponse saveModelSettings(SaveModelSettingsRequest request) {
        // Called only for its seeding side effect before the update; the returned bean is not
        // needed.
        initModelSettingsBean();

        UserSettingsBean userSettings = new UserSettingsBean();
        userSettings.setId(Constants.MODEL_SETTINGS_ID);
        // The request's downloadPath becomes the whole settings value; nothing is merged.
        userSettings.setSettings(request.getDownloadPath());

        userSettingsService.updateById(userSettings);

        return new SaveModelSettingsResponse();
    }

    /**
     * Builds one result file's path, or a mid-render store file's when isMiddleStore is set.
     * CUSTOM nests dirSortName segments under downloadRoot, FILE_SETTING delegates to
     * fileSettingsPath under the parent of downloadRoot, and any other type, including unparsable
     * settings, uses downloadRoot for mid-render files and its parent for regular ones.
     */
    private String resultFilePath(DownloadFileBean downloadFileBean, String downloadRoot, boolean isMiddleStore) {
        UserSettingsBean userSettingsBean = initUserSettingsBean();
        log.info("user settings {}", userSettingsBean.getSettings());

        UserSettingsModel userSettingsModel = JacksonUtil.readValue(objectMapper, userSettingsBean.getSettings(), UserSettingsModel.class);
        // Overwritten on every call, and set to null when the settings cannot be parsed, so
        // readers of StaticObjects.addPrefix see the value from the latest result-file request.
        StaticObjects.addPrefix = userSettingsModel == null ? null : userSettingsModel.getAddPrefix();
        if (userSettingsModel != null && userSettingsModel.getDownLoadType() == DownloadTypeEnum.CUSTOM.getValue()) {
            TaskBean taskBean = iTaskService.getById(downloadFileBean.getTaskId());
            List<String> dirSortNameList = userSettingsModel.getCustomizeOutputName().getDirSortName();
            StringJoiner sj = new StringJoiner(File.separator);

            if (CollectionUtils.isNotEmpty(dirSortNameList)) {
                for (String dirSortName : dirSortNameList) {
                    // Same segment rules as the task-level resultFilePath, except that each value
                    // is trimmed first. Example: fileName " shot " with dirSortName [fileName]
                    // gives the segment shot.
                    switch (dirSortName) {
                        case "fileName" -> sj.add(taskBean.getFileName().trim());
                        case "submissionDate" -> sj.add(taskBean.getSubmitDate().trim());
                        case "cameraName" -> sj.add(taskBean.getCamera().trim());
                        case "taskOrder" -> sj.add(taskBean.getOrderId().trim());
                    }
                }
            }
            if (isMiddleStore) {
                // Mid-render files go to <root>/<segments>/MIDDLE_STORE/<last URL path segment>;
                // an unparsable URL gives an empty name, which resolves to the MIDDLE_STORE folder
                // itself.
                return resolveUnder(downloadRoot, sj.toString(), Constants.DownloadDirectory.MIDDLE_STORE, getMiddleStoreFileName(downloadFileBean.getUrl()));
            } else {
                // When set, only the last name element of the client path is kept, flattening its
                // subfolders. Example: beauty/shot_0001.png becomes shot_0001.png.
                if (userSettingsModel.getCustomizeOutputName().getNotCreateChannelFolder()) {
                    Path fileName = Paths.get(downloadFileBean.getPath()).getFileName();
                    return resolveUnder(downloadRoot, sj.toString(), fileName.toString());
                }
                return resolveUnder(downloadRoot, sj.toString(), downloadFileBean.getPath());
            }

        } else if (userSettingsModel != null && userSettingsModel.getDownLoadType() == DownloadTypeEnum.FILE_SETTING.getValue()) {
            // FILE_SETTING works from the parent of downloadRoot rather than downloadRoot itself.
            return fileSettingsPath(userSettingsModel, downloadFileBean, filterDownloadRoot(downloadRoot), isMiddleStore);
        } else {
            if (isMiddleStore) {
                // Without custom rules, mid-render files stay under downloadRoot itself, while
                // regular files below go under its parent.
                return resolveUnder(downloadRoot, Constants.DownloadDirectory.MIDDLE_STORE, getMiddleStoreFileName(downloadFileBean.getUrl()));
            } else {
                // customizeOutputName's flattening flag applies here too, even though the download
                // type is not CUSTOM.
                if (userSettingsModel != null && userSettingsModel.getCustomizeOutputName().getNotCreateChannelFolder()) {
                    Path fileName = Paths.get(downloadFileBean.getPath()).getFileName();
                    return resolveUnder(filterDownloadRoot(downloadRoot), fileName.toString());
                }
                return resolveUnder(filterDownloadRoot(downloadRoot), downloadFileBean.getPath());
            }
        }
    }

    /**
     * Mirrors the CUSTOM branch of the private resultFilePath, but reads segment order and the
     * flattening flag from fileSettingOutputName; downloadRoot arrives already reduced to its
     * parent.
     */
    private String fileSettingsPath(UserSettingsModel userSettingsModel, DownloadFileBean downloadFileBean, String downloadRoot, boolean isMiddleStore) {
        TaskBean taskBean = iTaskService.getById(downloadFileBean.getTaskId());
        List<String> dirSortNameList = userSettingsModel.getFileSettingOutputName().getDirSortName();
        StringJoiner sj = new StringJoiner(File.separator);

        if (CollectionUtils.isNotEmpty(dirSortNameList)) {
            for (String dirSortName : dirSortNameList) {
                switch (dirSortName) {
                    case "fileName" -> sj.add(taskBean.getFileName().trim());
                    case "submissionDate" -> sj.add(taskBean.getSubmitDate().trim());
                    case "cameraName" -> sj.add(taskBean.getCamera().trim());
                    case "taskOrder" -> sj.add(taskBean.getOrderId().trim());
                }
            }
        }
        if (isMiddleStore) {
            return resolveUnder(downloadRoot, sj.toString(), Constants.DownloadDirectory.MIDDLE_STORE, getMiddleStoreFileName(downloadFileBean.getUrl()));
        } else {
            if (userSettingsModel.getFileSettingOutputName().getNotCreateChannelFolder()) {
                Path fileName = Paths.get(downloadFileBean.getPath()).getFileName();
                return resolveUnder(downloadRoot, sj.toString(), fileName.toString());
            }
            return resolveUnder(downloadRoot, sj.toString(),  downloadFileBean.getPath());
        }
    }

    private String filterDownloadRoot(String downloadRoot) {
        // Drops the last element of the root. Example: /data/results/1001 becomes /data/results.
        return Paths.get(downloadRoot).getParent().toString();
    }

    /**
     * Joins root and the extra segments, then compares normalized absolute forms; the joined path
     * must still start with the normalized root, element by element, or IllegalArgumentException
     * is thrown. Example: root /out with a and ../../etc normalizes to /etc and fails, while a and
     * ../b give /out/b and pass. The returned string is the joined path before normalizing.
     */
    private String resolveUnder(String root, String... more) {
        Path base = Paths.get(root).toAbsolutePath().normalize();
        Path target = Paths.get(root, more);
        if (!target.toAbsolutePath().normalize().startsWith(base)) {
            throw new IllegalArgumentException("Download path is outside of " + root);
        }
        return target.toString();
    }

    /**
     * Returns the text after the last slash of the URL's path, with query and fragment left out by
     * getPath; a malformed or null URL is logged and yields an empty string. Example: a URL whose
     * path is /a/b/img_12.exr gives img_12.exr, and a path ending in a slash gives an empty name.
     */
    private String getMiddleStoreFileName(String urlStr) {
        try {
            // 创建URL对象
            URL url = new URL(urlStr);

            // 使用getPath方法获取路径部分
            String path = url.getPath();

            // 获取路径中最后一个'/'后面的部分，即文件名
            return path.substring(path.lastIndexOf('/') + 1);

        } catch (Exception e) {
            // 打印堆栈追踪
            log.error("获取中途存图文件名,解析URL异常", e);
        }
        return "";
    }

    private ConfigResponse toConfigResponse(UserSettingsModel userSettingsModel) {
        ConfigResponse configResponse = new ConfigResponse();
        // customProjectEn is 1 when customPlugin is true, otherwise 0.
        configResponse.setCustomProjectEn(userSettingsModel.getCustomPlugin() ? 1 : 0);
        StringJoiner projectManager = new StringJoiner("|");
        StringBuilder projectManager2 = new StringBuilder();

        // 处理插件信息
        parsePlugins(userSettingsModel, projectManager, projectManager2);

        configResponse.setProjectManager(projectManager.toString());
        configResponse.setProjectManager2(projectManager2.toString());
        // FILE_SETTING reports only the FileDir type and leaves resultDir unset; every other type
        // sends commonDownLoadDir, passed through getDownloadUrl, with type ResultDir.
        if (userSettingsModel.getDownLoadType() == DownloadTypeEnum.FILE_SETTING.getValue()) {
            configResponse.setResultDirType("FileDir");
        } else {
            configResponse.setResultDir(getDownloadUrl(userSettingsModel.getCommonDownLoadDir()));
            configResponse.setResultDirType("ResultDir");
        }
        return configResponse;
    }

    /**
     * 获取下载路径
     *
     * @param commonDownLoadDir 默认路径
     * @return 若路径仅为根路径，将反斜杠替换为正斜杠后返回；否则返回原路径
     */
    private String getDownloadUrl(String commonDownLoadDir) {
        // A path with no name elements is a bare root. Example on Windows: D:\ has name count 0
        // and becomes D:/, while D:\out has one name and is returned unchanged.
        if (StringUtils.isNotBlank(commonDownLoadDir)) {
            Path cRoot = Paths.get(commonDownLoadDir);
            int nameCount = cRoot.getNameCount();
            if (nameCount == 0) {
                return commonDownLoadDir.replace("\\", "/");
            }
        }
        return commonDownLoadDir;
    }

    /**
     * Fills both outputs from the same environment list: projectManager gets one pipe-separated
     * entry per software, and projectManager2 gets the whole list serialized as SoftwareAndPlugin
     * JSON. With a null environment list both stay empty, so the response carries empty strings.
     */
    private void parsePlugins(UserSettingsModel userSettingsModel, StringJoiner projectManager, StringBuilder projectManager2) {
        if (userSettingsModel.getEnvironmentList() != null) {
            List<SoftwareAndPlugin.SoftwareEnvironment> environmentList = new ArrayList<>();

            /*
              单个软件的插件信息
             */
            for (UserSettingsModel.SoftwareEnvironment environment : userSettingsModel.getEnvironmentList()) {
                // 保存单个软件的信息 熟悉sofeware:plugins:version
                SoftwareAndPlugin.SoftwareEnvironment env = new SoftwareAndPlugin.SoftwareEnvironment();
                env.setSoftware(environment.getSoftwareName());

                // manager1保存  DefRenderer:_,software:max|DefRenderer:_,software:maya这样格式的插件信息
                projectManager.add("DefRenderer:_,software:" + environment.getSoftwareName());

                // 若有插件，保存插件信息
                if (environment.getPlugins() != null) {
                    // Plugins are attached only when the software has a non-null list; otherwise
                    // env's plugins stay unset.
                    List<SoftwareAndPlugin.Plugin> plugins = new ArrayList<>();
                    for (UserSettingsModel.Plugin pluginModel : environment.getPlugins()) {
                        // 保存插件名字+版本号 如 manager2保存{"environment":[{"software":"scft","plugins":[{"name":"kkk","version":"1.1.0"}]}]}这样格式的插件信息
                        SoftwareAndPlugin.Plugin plugin = new SoftwareAndPlugin.Plugin();
                        plugin.setName(pluginModel.getPluginName());
                        plugin.setVersion(pluginModel.getVersion());
                        plugins.add(plugin);
                    }
                    env.setPlugins(plugins);
                }
                environmentList.add(env);
            }
            SoftwareAndPlugin softwareAndPlugin = new SoftwareAndPlugin();
            softwareAndPlugin.setEnvironment(environmentList);
            projectManager2.append(JacksonUtil.writeValueAsString(objectMapper, softwareAndPlugin));
        }
    }

    /**
     * Merges the request into the stored model: a null request field keeps the stored value.
     * customizeOutputName and fileSettingOutputName are rebuilt from a new object when present, so
     * a sub-field the request leaves null takes the new object's value, not the stored one.
     */
    private String toUserSettingsModel(SaveClientSettingsRequest request, UserSettingsBean userSettingsBean) {
        String settings = userSettingsBean.getSettings();
        UserSettingsModel userSettingsModel = JacksonUtil.readValue(objectMapper, settings, UserSettingsModel.class);
        // Unparsable stored settings abort the save with SAVE_USER_SETTINGS_FAIL before anything
        // is written.
        if (userSettingsModel == null) {
            throw new BusinessException(ResultCodeEnum.SAVE_USER_SETTINGS_FAIL);
        }
        if (request.getDownLoadType() != null) {
            userSettingsModel.setDownLoadType(request.getDownLoadType());
        }
        if (request.getCommonDownLoadDir() != null) {
            userSettingsModel.setCommonDownLoadDir(request.getCommonDownLoadDir());
        }
        if (request.getCompressionSpeed() != null) {
            userSettingsModel.setCompressionSpeed(request.getCompressionSpeed());
        }
        if (request.getAddPrefix() != null) {
            userSettingsModel.setAddPrefix(request.getAddPrefix());
        }
        if (request.getCustomizeOutputName() != null) {
            UserSettingsModel.CustomizeOutputName customizeOutputName = new UserSettingsModel.CustomizeOutputName();
            SaveClientSettingsRequest.CustomizeOutputName requestCustomizeOutputName = request.getCustomizeOutputName();
            if (requestCustomizeOutputName.getFileName() != null) {
                customizeOutputName.setFileName(requestCustomizeOutputName.getFileName());
            }
            if (requestCustomizeOutputName.getSubmissionDate() != null) {
                customizeOutputName.setSubmissionDate(requestCustomizeOutputName.getSubmissionDate());
            }
            if (requestCustomizeOutputName.getCameraName() != null) {
                customizeOutputName.setCameraName(requestCustomizeOutputName.getCameraName());
            }
            if (requestCustomizeOutputName.getTaskOrder() != null) {
                customizeOutputName.setTaskOrder(requestCustomizeOutputName.getTaskOrder());
            }
            if (requestCustomizeOutputName.getNotCreateChannelFolder() != null) {
                customizeOutputName.setNotCreateChannelFolder(requestCustomizeOutputName.getNotCreateChannelFolder());
            }
            if (requestCustomizeOutputName.getDirSortName() != null) {
                customizeOutputName.setDirSortName(requestCustomizeOutputName.getDirSortName());
            }
            userSettingsModel.setCustomizeOutputName(customizeOutputName);
        }
        if (request.getFileSettingOutputName() != null) {
            userSettingsModel.setFileSettingOutputName(getFileSettingOutputName(request));
        }
        if (request.getPushPSD() != null) {
            userSettingsModel.setPushPSD(request.getPushPSD());
        }
        if (request.getResultAutoPush() != null) {
            userSettingsModel.setResultAutoPush(request.getResultAutoPush());
        }
        if (request.getResultAutoOpen() != null) {
            userSettingsModel.setResultAutoOpen(request.getResultAutoOpen());
        }
        if (request.getEnvironmentList() != null) {
            // A provided environment list replaces the stored one wholesale; a software entry with
            // null plugins is stored with an empty plugin list through emptyIfNull.
            List<UserSettingsModel.SoftwareEnvironment> environmentList = request.getEnvironmentList().stream().map(env -> {
                UserSettingsModel.SoftwareEnvironment softwareEnvironment = new UserSettingsModel.SoftwareEnvironment();
                softwareEnvironment.setSoftwareName(env.getSoftwareName());
                softwareEnvironment.setSoftwareId(env.getSoftwareId());
                List<UserSettingsModel.Plugin> plugins = new ArrayList<>();
                for (SaveClientSettingsRequest.Plugin plugin : CollectionUtils.emptyIfNull(env.getPlugins())) {
                    UserSettingsModel.Plugin pluginModel = new UserSettingsModel.Plugin();
                    pluginModel.setPluginName(plugin.getPluginName());
                    pluginModel.setVersion(plugin.getVersion());
                    plugins.add(pluginModel);
                }
                softwareEnvironment.setPlugins(plugins);
                return softwareEnvironment;
            }).toList();
            userSettingsModel.setEnvironmentList(environmentList);
        }
        if (request.getCustomPlugin() != null) {
            userSettingsModel.setCustomPlugin(request.getCustomPlugin());
        }
        return JacksonUtil.writeValueAsString(objectMapper, userSettingsModel);
    }

    /**
     * Copies only the non-null sub-fields onto a new object; the caller invokes it only when the
     * request carries fileSettingOutputName, so the getter below returns non-null.
     */
    private UserSettingsModel.FileSettingOutputName getFileSettingOutputName(SaveClientSettingsRequest request) {
        UserSettingsModel.FileSettingOutputName fileSettingOutputName = new UserSettingsModel.FileSettingOutputName();
        SaveClientSettingsRequest.FileSettingOutputName requestFileSettingOutputName = request.getFileSettingOutputName();
        if (requestFileSettingOutputName.getFileName() != null) {
            fileSettingOutputName.setFileName(requestFileSettingOutputName.getFileName());
        }
        if (requestFileSettingOutputName.getSubmissionDate() != null) {
            fileSettingOutputName.setSubmissionDate(requestFileSettingOutputName.getSubmissionDate());
        }
        if (requestFileSettingOutputName.getCameraName() != null) {
            fileSettingOutputName.setCameraName(requestFileSettingOutputName.getCameraName());
        }
        if (requestFileSettingOutputName.getTaskOrder() != null) {
            fileSettingOutputName.setTaskOrder(requestFileSettingOutputName.getTaskOrder());
        }
        if (requestFileSettingOutputName.getNotCreateChannelFolder() != null) {
            fileSettingOutputName.setNotCreateChannelFolder(requestFileSettingOutputName.getNotCreateChannelFolder());
        }
        if (requestFileSettingOutputName.getDirSortName() != null) {
            fileSettingOutputName.setDirSortName(requestFileSettingOutputName.getDirSortName());
        }
        return fileSettingOutputName;
    }

}
