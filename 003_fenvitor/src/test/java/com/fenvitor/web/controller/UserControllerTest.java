package com.fenvitor.web.controller;

import static org.assertj.core.api.Assertions.assertThat;

import com.fasterxml.jackson.databind.JsonNode;
import com.fenvitor.StandInTestBase;
import com.fenvitor.infra.constant.Constants;
import com.fenvitor.infra.constant.StaticObjects;
import com.fenvitor.infra.utils.CompressUtils;
import com.fenvitor.web.manager.IUserManager;
import com.fenvitor.web.repository.entity.DownloadFileBean;
import com.fenvitor.web.repository.entity.ModelDownloadFileBean;
import com.fenvitor.web.repository.entity.TaskBean;
import com.fenvitor.web.repository.entity.UserSettingsBean;
import com.fenvitor.web.service.ITaskService;
import com.fenvitor.web.service.IUserSettingsService;

import jakarta.annotation.Resource;

import java.nio.file.Paths;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.http.HttpMethod;

/**
 * The user endpoints: token, client settings kept in SQLite and their effects, config, model
 * settings, network connect. /user/stop is not called: it ends the JVM.
 */
class UserControllerTest extends StandInTestBase {

    /**
     * Base-36 text of nanoTime, taken once when the class loads. For example, 1000 becomes "rs"
     * (27·36 + 28). It tags the names this run creates so they don't match rows or folders from
     * earlier runs.
     */
    private static final String RUN = Long.toString(System.nanoTime(), 36);

    @Resource
    private IUserSettingsService userSettingsService;
    @Resource
    private IUserManager userManager;
    @Resource
    private ITaskService taskService;

    /**
     * Raw JSON text of the two settings rows and the static compression speed, as they were before
     * the test. Only restoreSettings reads them.
     */
    private String savedSettings;
    private String savedModelSettings;
    private Integer savedSpeed;

    @BeforeEach
    void keepSettings() {
        // The endpoint reads go ahead of the direct row reads below. getById is dereferenced at
        // once, so the snapshot relies on both rows being present by then.
        call(HttpMethod.GET, "/user/settings", null);
        call(HttpMethod.GET, "/user/model/settings", null);
        savedSettings = userSettingsService.getById(Constants.USER_SETTINGS_ID).getSettings();
        savedModelSettings = userSettingsService.getById(Constants.MODEL_SETTINGS_ID).getSettings();
        // Kept as well because the settings saved in a test must reach CompressUtils, which reads
        // this static field rather than a row.
        savedSpeed = StaticObjects.compressionSpeed;
    }

    /** Other test classes share the settings rows: put them back as they were. */
    @AfterEach
    void restoreSettings() {
        // The stored text is written straight back with updateById, past the endpoint's parsing
        // and checks, so the row ends up exactly as it was snapshotted.
        restore(Constants.USER_SETTINGS_ID, savedSettings);
        restore(Constants.MODEL_SETTINGS_ID, savedModelSettings);
        StaticObjects.compressionSpeed = savedSpeed;
    }

    @Test
    void tokenIsTheAuthToken() {
        // The token endpoint must answer, under data.token, the same AUTH_TOKEN the base class
        // sends.
        assertThat(call(HttpMethod.GET, "/user/token", null).path("data").path("token").asText()).isEqualTo(AUTH_TOKEN);
    }

    @Test
    void savedClientSettingsAreReadBackAndUsedForDownloadRootCompressionAndPrefix() {
        // The download root sits under the shared work folder and is unique to this run, so the
        // expected path below cannot match an older folder.
        String root = WORK.resolve("user-" + RUN).toString();
        JsonNode saved = call(HttpMethod.POST, "/user/settings", Map.of("downLoadType", 2, "commonDownLoadDir", root,
                "compressionSpeed", 3, "addPrefix", 1, "customizeOutputName", Map.of("dirSortName", List.of("cameraName", "taskOrder"))));
        // A code of 1 is success in these replies. Further down, 10 marks a refused value.
        assertThat(saved.path("code").asInt()).isEqualTo(1);

        JsonNode settings = call(HttpMethod.GET, "/user/settings", null).path("data");
        assertThat(settings.path("commonDownLoadDir").asText()).isEqualTo(root);
        assertThat(settings.path("compressionSpeed").asInt()).isEqualTo(3);
        assertThat(settings.path("addPrefix").asInt()).isEqualTo(1);
        // The row holds the settings as JSON text, where every backslash of a Windows path is
        // doubled. For example, C:\w is stored as C:\\w, and the Java literal "\\\\" stands for
        // those two backslashes.
        assertThat(userSettingsService.getById(Constants.USER_SETTINGS_ID).getSettings()).contains("\"commonDownLoadDir\":\"" + root.replace("\\", "\\\\") + "\"");

        // effects: the compression threads, the download root and layout of a result file, the prefix flag
        int cpus = Runtime.getRuntime().availableProcessors();
        // A compression speed of 3 is expected to give a quarter of the cores, at least 1: "-mmt2"
        // on 8 cores, "-mmt1" on 2 or 3.
        assertThat(CompressUtils.calculateThreadsByCompressionSpeed()).isEqualTo("-mmt" + Math.max(1, cpus / 4));
        // The task row supplies the camera and the order id that name the result folders. It has
        // to be saved before downloadPath looks it up through the file's taskId.
        TaskBean task = new TaskBean();
        task.setTaskId("user-" + RUN);
        task.setFileName("room.max");
        task.setSubmitDate("2026-01-01");
        task.setCamera("CamA");
        task.setOrderId("XM-" + RUN);
        taskService.save(task);
        DownloadFileBean file = new DownloadFileBean();
        file.setTaskId(task.getTaskId());
        file.setType(1);
        file.setPath("channel/room_CamA.png");
        // With downLoadType 2, the root for a result file is the commonDownLoadDir just saved.
        String downloadRoot = userManager.downloadRoot(file);
        assertThat(downloadRoot).isEqualTo(root);
        // Cleared so that the check two lines down proves downloadPath loads the prefix flag from
        // the stored settings (addPrefix 1).
        StaticObjects.addPrefix = null;
        // dirSortName [cameraName, taskOrder] orders the folders as camera, then order id. The
        // file's own folder "channel" is dropped and only its name is kept:
        // root/CamA/XM-<RUN>/room_CamA.png.
        assertThat(userManager.downloadPath(file, downloadRoot)).isEqualTo(Paths.get(root, "CamA", "XM-" + RUN, "room_CamA.png").toString());
        assertThat(StaticObjects.addPrefix).isEqualTo(1);
        // The task row is removed by id once the checks have passed.
        taskService.removeById(task.getTaskId());
    }

    @Test
    void savingKeepsUnsentFieldsAndConfigFollowsTheDownloadTypeAndPlugins() {
        // The first save sends a full set: download type 2, a common directory, and custom plugins
        // with two software environments, the second with no plugins.
        call(HttpMethod.POST, "/user/settings", Map.of("downLoadType", 2, "commonDownLoadDir", "/data/out-" + RUN,
                "customPlugin", true, "environmentList", List.of(
                        Map.of("softwareName", "max", "softwareId", 1, "plugins", List.of(Map.of("pluginName", "vray", "version", "6.1"))),
                        Map.of("softwareName", "maya", "softwareId", 2, "plugins", List.of()))));
        // only the output block sent: the other fields keep their stored values, the block's unsent parts take defaults
        call(HttpMethod.POST, "/user/settings", Map.of("customizeOutputName", Map.of("submissionDate", true)));
        JsonNode settings = call(HttpMethod.GET, "/user/settings", null).path("data");
        assertThat(settings.path("commonDownLoadDir").asText()).isEqualTo("/data/out-" + RUN);
        assertThat(settings.path("customizeOutputName").path("submissionDate").asBoolean()).isTrue();
        // The second save sent only submissionDate, and dirSortName comes back in its default
        // order, not in any order given earlier.
        assertThat(settings.path("customizeOutputName").path("dirSortName").toString()).isEqualTo("[\"taskOrder\",\"fileName\",\"cameraName\"]");

        JsonNode config = call(HttpMethod.GET, "/user/config", null).path("data");
        // customPlugin true shows up in the config as customProjectEn 1.
        assertThat(config.path("customProjectEn").asInt()).isEqualTo(1);
        // One "DefRenderer:_,software:<softwareName>" entry per environment, joined by "|" in list
        // order. Plugins do not appear in this form.
        assertThat(config.path("projectManager").asText()).isEqualTo("DefRenderer:_,software:max|DefRenderer:_,software:maya");
        // The JSON form keeps the plugins, with pluginName renamed to name, and keeps an empty
        // plugin list as [].
        assertThat(config.path("projectManager2").asText())
                .isEqualTo("{\"environment\":[{\"software\":\"max\",\"plugins\":[{\"name\":\"vray\",\"version\":\"6.1\"}]},{\"software\":\"maya\",\"plugins\":[]}]}");
        // downLoadType 2 gives ResultDir with the common directory. After switching to 1 below, it
        // gives FileDir and a null resultDir.
        assertThat(config.path("resultDirType").asText()).isEqualTo("ResultDir");
        assertThat(config.path("resultDir").asText()).isEqualTo("/data/out-" + RUN);

        call(HttpMethod.POST, "/user/settings", Map.of("downLoadType", 1));
        config = call(HttpMethod.GET, "/user/config", null).path("data");
        assertThat(config.path("resultDirType").asText()).isEqualTo("FileDir");
        assertThat(config.path("resultDir").isNull()).isTrue();

        // a value of the wrong type is refused and nothing is stored
        JsonNode refused = call(HttpMethod.POST, "/user/settings", Map.of("compressionSpeed", "fast"));
        // A refused value answers code 10, and the message names the JSON path of the bad field.
        assertThat(refused.path("code").asInt()).isEqualTo(10);
        assertThat(refused.path("message").asText()).contains("$.compressionSpeed");
        // downLoadType is still 1, from the save before the refused one, so the refused save
        // stored nothing.
        assertThat(call(HttpMethod.GET, "/user/settings", null).path("data").path("downLoadType").asInt()).isEqualTo(1);
    }

    @Test
    void modelSettingsAreStoredAndGiveTheModelDownloadRoot() {
        String path = WORK.resolve("models-" + RUN).toString();
        assertThat(call(HttpMethod.POST, "/user/model/settings", Map.of("downloadPath", path)).path("code").asInt()).isEqualTo(1);
        assertThat(call(HttpMethod.GET, "/user/model/settings", null).path("data").path("downloadPath").asText()).isEqualTo(path);
        // The root comes from the bean's type alone: an empty ModelDownloadFileBean gets the model
        // downloadPath.
        assertThat(userManager.downloadRoot(new ModelDownloadFileBean())).isEqualTo(path);
    }

    @Test
    void connectMeasuresManagerAndTransportersPerFarm() {
        // Farm ids are sent unsorted as [9, 1]. The reply lists them in ascending order, so index
        // 0 is farm 1.
        JsonNode farms = call(HttpMethod.POST, "/user/connect", Map.of("farmIds", List.of(9, 1))).path("data");
        assertThat(farms.size()).isEqualTo(2);
        // sorted by farm id; the stand-in plays farm 1 with one transporter and knows no farm 9
        assertThat(farms.get(0).path("farmId").asInt()).isEqualTo(1);
        assertThat(farms.get(0).path("ms_connected").asBoolean()).isTrue();
        assertThat(farms.get(0).path("transporterConnectBeans").size()).isEqualTo(1);
        assertThat(farms.get(0).path("transporterConnectBeans").get(0).path("connected").asBoolean()).isTrue();
        assertThat(farms.get(1).path("farmId").asInt()).isEqualTo(9);
        assertThat(farms.get(1).path("ms_connected").asBoolean()).isFalse();
        // An unreachable farm still gets an entry, marked not connected and with a non-blank
        // detail text.
        assertThat(farms.get(1).path("ms_detail").asText()).isNotBlank();
    }

    private void restore(Integer id, String settings) {
        // Only the id and settings are set, so updateById writes just the settings text of that
        // row.
        UserSettingsBean bean = new UserSettingsBean();
        bean.setId(id);
        bean.setSettings(settings);
        userSettingsService.updateById(bean);
    }
}
