// Stand-in for the XMax platform API that 003_fenvitor's XMaxApi calls (paths of its Javadoc
// table); this server is also the farm, its manager, transporter and object storage.
package com.standin.remote.platform;

import com.standin.remote.StubProperties;
import com.standin.remote.storage.ObjectStorageController;
import com.standin.remote.storage.UploadPolicy;
import com.standin.remote.store.StubState;
import com.standin.remote.store.StubStore;
import com.standin.remote.web.Replies;
import com.standin.remote.web.StubContext;

import jakarta.annotation.Resource;
import jakarta.servlet.http.HttpServletRequest;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
public class PlatformController {

    /** Header of the platform auth token (XMaxApi.AUTH_HEADER). */
    static final String AUTH_HEADER = "Authorization";

    @Resource
    private StubContext context;
    @Resource
    private StubStore store;
    @Resource
    private Jobs jobs;
    @Resource
    private UploadPolicy uploadPolicy;
    @Resource
    private StubProperties properties;

    private boolean signedIn(HttpServletRequest request) {
        return context.platformTokenValid(request.getHeader(AUTH_HEADER));
    }

    @GetMapping("/api/farm/token")
    public ResponseEntity<Map<String, Object>> farmToken(HttpServletRequest request, @RequestParam("farmId") Integer farmId) {
        if (!signedIn(request)) {
            return Replies.platformUnauthorized();
        }
        if (!Objects.equals(farmId, context.farmId())) {
            return Replies.platformFail(404, "unknown farm " + farmId);
        }
        Map<String, Object> data = new LinkedHashMap<>();
        data.put("token", context.farmToken(farmId));
        data.put("endpoint", context.baseUrl());
        data.put("status", properties.getPlatform().getFarmStatus());
        return Replies.platformOk(data);
    }

    @PostMapping("/api/job/create")
    public ResponseEntity<Map<String, Object>> createJob(HttpServletRequest request,
                                                         @RequestParam(value = "transportId", required = false) String transportId,
                                                         @RequestBody Map<String, Object> job) {
        if (!signedIn(request)) {
            return Replies.platformUnauthorized();
        }
        List<String> files = new ArrayList<>();
        if (job.get("files") instanceof List<?> list) {
            list.stream().filter(Objects::nonNull).forEach(f -> files.add(f.toString()));
        }
        if (files.isEmpty()) {
            return Replies.platformFail(400, "the job names no files");
        }
        String jobName = text(job, "jobName", "name");
        if (jobName == null) {
            jobName = Path.of(files.get(0).replace('\\', '/')).getFileName().toString();
        }
        StubState.Job created = jobs.create(Jobs.RENDER, transportId, job, jobName, text(job, "camera"),
            text(job, "resultDir", "outputPath"), text(job, "maxTarget"));
        return Replies.platformOk(Map.of("orderId", created.orderId, "farmId", created.farmId));
    }

    @PostMapping("/api/cloud-model/task/create")
    public ResponseEntity<Map<String, Object>> createCloudModelTask(HttpServletRequest request, @RequestBody Map<String, Object> task) {
        if (!signedIn(request)) {
            return Replies.platformUnauthorized();
        }
        String filePath = text(task, "filePath");
        String fileName = text(task, "fileName");
        if (filePath == null && fileName == null) {
            return Replies.platformFail(400, "fileName or filePath is required");
        }
        if (text(task, "maxTarget") == null) {
            return Replies.platformFail(400, "maxTarget is required");
        }
        String jobName = fileName != null ? fileName : Path.of(filePath.replace('\\', '/')).getFileName().toString();
        // the converted model is put next to the source model
        StubState.Job created = jobs.create(Jobs.CLOUD_MODEL, text(task, "transportId"), task, jobName, null,
            filePath, text(task, "maxTarget"));
        return Replies.platformOk(Map.of("orderId", created.orderId, "farmId", created.farmId));
    }

    @PostMapping("/api/job/transport/info")
    public ResponseEntity<Map<String, Object>> transportInfo(HttpServletRequest request, @RequestBody Map<String, Object> info) {
        if (!signedIn(request)) {
            return Replies.platformUnauthorized();
        }
        StubState.Job job = jobs.byOrder(text(info, "orderId"));
        if (job == null) {
            return Replies.platformFail(404, "unknown order " + info.get("orderId"));
        }
        boolean done = info.get("uploadEndTime") != null
            && Objects.equals(number(info.get("uploadCount")), number(info.get("totalCount")));
        store.write(s -> {
            StubState.Job j = s.jobs.get(job.id);
            j.transportInfo = info;
            // only a job still being uploaded takes the reported upload state
            if (List.of("created", "uploading", "upload-failed", "uploaded").contains(j.state)) {
                j.state = done ? "uploaded" : "uploading";
            }
            return j;
        });
        return Replies.platformOk(Map.of());
    }

    @PostMapping("/api/job/upload/fail")
    public ResponseEntity<Map<String, Object>> uploadFail(HttpServletRequest request, @RequestParam("orderId") String orderId) {
        if (!signedIn(request)) {
            return Replies.platformUnauthorized();
        }
        StubState.Job job = jobs.byOrder(orderId);
        if (job == null) {
            return Replies.platformFail(404, "unknown order " + orderId);
        }
        jobs.setState(job.id, "upload-failed");
        return Replies.platformOk(null);
    }

    @PostMapping("/api/job/upload/cancel")
    public ResponseEntity<Map<String, Object>> cancelUpload(HttpServletRequest request, @RequestBody Map<String, Object> body) {
        if (!signedIn(request)) {
            return Replies.platformUnauthorized();
        }
        List<String> taskIds = new ArrayList<>();
        if (body.get("orderIds") instanceof List<?> orderIds) {
            for (Object orderId : orderIds) {
                StubState.Job job = orderId == null ? null : jobs.byOrder(orderId.toString());
                if (job != null && !"rendered".equals(job.state)) {
                    jobs.setState(job.id, "upload-cancelled");
                    if (job.transportId != null) {
                        taskIds.add(job.transportId);
                    }
                }
            }
        }
        return Replies.platformOk(Map.of("uploadTaskIds", taskIds));
    }

    @PostMapping("/api/job/result/file")
    public ResponseEntity<Map<String, Object>> jobResultFile(HttpServletRequest request, @RequestBody Map<String, Object> body) {
        if (!signedIn(request)) {
            return Replies.platformUnauthorized();
        }
        StubState.Job job = jobs.get(number(body.get("id")));
        if (job == null || !Jobs.RENDER.equals(job.kind)) {
            return Replies.platformFail(404, "unknown job " + body.get("id"));
        }
        // check type 1: the job must have result files to download
        if (Objects.equals(number(body.get("checkType")), 1L) && !hasFiles(job, 1)) {
            return Replies.platformFail(409, "the job has no result files yet");
        }
        Map<String, Object> data = farmInfo(job);
        data.put("camera", job.camera);
        data.put("jobId", job.groupId);
        data.put("executeJobId", job.executeJobId);
        return Replies.platformOk(data);
    }

    @PostMapping("/api/job/log/file")
    public ResponseEntity<Map<String, Object>> jobLogFile(HttpServletRequest request, @RequestBody Map<String, Object> body) {
        if (!signedIn(request)) {
            return Replies.platformUnauthorized();
        }
        StubState.Job job = jobs.get(number(body.get("id")));
        if (job == null || !Jobs.RENDER.equals(job.kind)) {
            return Replies.platformFail(404, "unknown job " + body.get("id"));
        }
        Map<String, Object> data = new LinkedHashMap<>();
        data.put("farmId", job.farmId);
        data.put("jobId", job.groupId);
        data.put("executeJobId", job.executeJobId);
        data.put("camera", job.camera);
        data.put("orderId", job.orderId);
        return Replies.platformOk(data);
    }

    @PostMapping("/api/cloud-model/result/file")
    public ResponseEntity<Map<String, Object>> cloudModelResultFile(HttpServletRequest request, @RequestBody Map<String, Object> body) {
        if (!signedIn(request)) {
            return Replies.platformUnauthorized();
        }
        StubState.Job job = jobs.get(number(body.get("id")));
        if (job == null || !Jobs.CLOUD_MODEL.equals(job.kind)) {
            return Replies.platformFail(404, "unknown cloud model task " + body.get("id"));
        }
        Map<String, Object> data = farmInfo(job);
        data.put("maxTarget", job.maxTarget);
        return Replies.platformOk(data);
    }

    @PostMapping("/api/job/download/notify")
    public ResponseEntity<Map<String, Object>> downloadNotify(HttpServletRequest request, @RequestBody Map<String, Object> body) {
        if (!signedIn(request)) {
            return Replies.platformUnauthorized();
        }
        StubState.Job job = jobs.byOrder(text(body, "orderId"));
        if (job == null) {
            return Replies.platformFail(404, "unknown order " + body.get("orderId"));
        }
        jobs.record("downloadNotify", body);
        jobs.setState(job.id, "downloaded");
        return Replies.platformOk(Map.of());
    }

    @GetMapping("/api/download/task-num")
    public ResponseEntity<Map<String, Object>> downloadTaskNum(HttpServletRequest request) {
        if (!signedIn(request)) {
            return Replies.platformUnauthorized();
        }
        StubProperties.Platform p = properties.getPlatform();
        Map<String, Object> data = new LinkedHashMap<>();
        data.put("count", p.getDownloadThreads());
        data.put("shard", p.getDownloadShardMb());
        return Replies.platformOk(data);
    }

    @GetMapping("/api/message/list")
    public ResponseEntity<Map<String, Object>> messages(HttpServletRequest request) {
        if (!signedIn(request)) {
            return Replies.platformUnauthorized();
        }
        List<Map<String, Object>> list = store.read(s -> s.messages.stream().map(m -> {
            Map<String, Object> e = new LinkedHashMap<>();
            e.put("id", m.id);
            e.put("type", m.type);
            e.put("content", m.content);
            return e;
        }).toList());
        return Replies.platformOk(list);
    }

    @DeleteMapping("/api/message/{id}")
    public ResponseEntity<Map<String, Object>> deleteMessage(HttpServletRequest request, @PathVariable("id") Integer id) {
        if (!signedIn(request)) {
            return Replies.platformUnauthorized();
        }
        boolean removed = store.write(s -> s.messages.removeIf(m -> Objects.equals(m.id, id)));
        if (!removed) {
            return Replies.platformFail(404, "no message " + id);
        }
        return Replies.platformOk(Map.of());
    }

    @PostMapping("/api/notification/push")
    public ResponseEntity<Map<String, Object>> pushNotification(HttpServletRequest request, @RequestBody Map<String, Object> body) {
        if (!signedIn(request)) {
            return Replies.platformUnauthorized();
        }
        if (body.get("type") == null && text(body, "message") == null && text(body, "filePath") == null) {
            return Replies.platformFail(400, "type, message or filePath is required");
        }
        jobs.record("notification", body);
        return Replies.platformOk(null);
    }

    /** Plugin panel: the plugins the client named, the limits of the settings, no advertisements. */
    @PostMapping("/api/plugin/info")
    public ResponseEntity<Map<String, Object>> pluginInfo(HttpServletRequest request, @RequestBody Map<String, Object> body) {
        if (!signedIn(request)) {
            return Replies.platformUnauthorized();
        }
        if (body.get("softwareType") == null) {
            return Replies.platformFail(400, "softwareType is required");
        }
        List<Map<String, Object>> plugins = new ArrayList<>();
        String localPlugins = text(body, "localPlugins");
        if (localPlugins != null) {
            for (String name : localPlugins.split("[,;]")) {
                if (!name.isBlank()) {
                    Map<String, Object> plugin = new LinkedHashMap<>();
                    plugin.put("name", name.trim());
                    plugin.put("softwareType", body.get("softwareType"));
                    plugin.put("softwareVersion", body.get("softwareVersion"));
                    plugin.put("renderType", body.get("renderType"));
                    plugins.add(plugin);
                }
            }
        }
        Map<String, Object> data = new LinkedHashMap<>();
        data.put("pluginList", plugins);
        data.put("advertisementList", List.of());
        data.put("size", properties.getPlatform().getMaxFileSizeGb());
        data.put("uploadWhitelist", properties.getPlatform().getUploadWhitelist());
        return Replies.platformOk(data);
    }

    /** The user's render queue: jobs not yet rendered, oldest first. */
    @GetMapping("/api/queue/list/plugin")
    public ResponseEntity<Map<String, Object>> queueList(HttpServletRequest request) {
        if (!signedIn(request)) {
            return Replies.platformUnauthorized();
        }
        List<Map<String, Object>> list = store.read(s -> s.jobs.values().stream()
            .filter(j -> !List.of("rendered", "downloaded", "upload-failed", "upload-cancelled").contains(j.state))
            .sorted(Comparator.comparing(j -> j.id))
            .map(j -> {
                Map<String, Object> e = new LinkedHashMap<>();
                e.put("id", j.id);
                e.put("orderId", j.orderId);
                e.put("jobName", j.jobName);
                e.put("kind", j.kind);
                e.put("state", j.state);
                e.put("submitDate", j.submitDate);
                return e;
            }).toList());
        return Replies.platformOk(list);
    }

    /** Signed upload form for a client log archive in the object storage. */
    @PostMapping("/api/client/log/upload")
    public ResponseEntity<Map<String, Object>> uploadClientLog(HttpServletRequest request, @RequestBody Map<String, Object> body) {
        if (!signedIn(request)) {
            return Replies.platformUnauthorized();
        }
        String fileName = text(body, "fileName");
        if (fileName == null) {
            return Replies.platformFail(400, "fileName is required");
        }
        String name = Path.of(fileName.replace('\\', '/')).getFileName().toString();
        String objectName = "client-log/" + context.userId() + "/"
            + LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyyMMddHHmmss")) + "-" + name;
        Map<String, String> policy = uploadPolicy.issue(objectName);
        int resourceId = store.write(s -> {
            StubState.Call c = new StubState.Call();
            c.name = "clientLog";
            c.time = StubStore.now();
            c.body = Map.of("objectName", objectName, "fileName", fileName, "fileSize", String.valueOf(body.get("fileSize")));
            s.calls.add(c);
            return (int) s.calls.stream().filter(x -> "clientLog".equals(x.name)).count();
        });
        String storage = context.baseUrl() + ObjectStorageController.PREFIX;
        Map<String, Object> data = new LinkedHashMap<>();
        data.put("staticResourceId", resourceId);
        data.put("host", storage);
        data.put("accessKeyId", policy.get("accessKeyId"));
        data.put("objectName", objectName);
        data.put("policy", policy.get("policy"));
        data.put("signature", policy.get("signature"));
        data.put("expire", policy.get("expire"));
        data.put("domain", storage);
        return Replies.platformOk(data);
    }

    /** Mid-way save: the newest main image of the job comes back as a middle-store message. */
    @PostMapping("/api/job/midway/save")
    public ResponseEntity<Map<String, Object>> midwaySave(HttpServletRequest request, @RequestBody Map<String, Object> body) {
        if (!signedIn(request)) {
            return Replies.platformUnauthorized();
        }
        StubState.Job job = jobs.get(number(body.get("id")));
        if (job == null || !Jobs.RENDER.equals(job.kind)) {
            return Replies.platformFail(404, "unknown job " + body.get("id"));
        }
        StubState.ResultFile newest = store.read(s -> s.resultFiles.values().stream()
            .filter(f -> Objects.equals(f.groupId, job.groupId) && Objects.equals(f.type, 1))
            .max(Comparator.comparing(f -> f.id)).orElse(null));
        jobs.queue(Jobs.MIDDLE_STORE, newest == null
            ? jobs.middleStoreMessage(job, null, null)
            : jobs.middleStoreMessage(job, newest.key, newest.size));
        return Replies.platformOk(Map.of());
    }

    /** Source collection: with flag 1 the job's sources on the farm are zipped and queued as a source message. */
    @PostMapping("/api/job/source/collect")
    public ResponseEntity<Map<String, Object>> collectSources(HttpServletRequest request, @RequestBody Map<String, Object> body) throws IOException {
        if (!signedIn(request)) {
            return Replies.platformUnauthorized();
        }
        StubState.Job job = jobs.get(number(body.get("id")));
        if (job == null) {
            return Replies.platformFail(404, "unknown job " + body.get("id"));
        }
        if (Objects.equals(number(body.get("flag")), 1L)) {
            String key = jobs.collectSources(job);
            if (key == null) {
                return Replies.platformFail(409, "no source file of the job is on the farm");
            }
            jobs.queue(Jobs.SOURCE_FILE, jobs.sourceMessage(job, key, Files.size(store.object(key))));
        }
        return Replies.platformOk(Map.of("orderId", job.orderId));
    }

    private boolean hasFiles(StubState.Job job, int type) {
        return store.read(s -> s.resultFiles.values().stream()
            .anyMatch(f -> Objects.equals(f.groupId, job.groupId) && Objects.equals(f.type, type)));
    }

    /** Fields shared by the result file replies of a job. */
    private Map<String, Object> farmInfo(StubState.Job job) {
        Map<String, Object> data = new LinkedHashMap<>();
        data.put("farmId", job.farmId);
        data.put("name", job.jobName);
        data.put("token", context.farmToken(job.farmId));
        data.put("endpoint", context.baseUrl());
        data.put("cloudType", number(job.request instanceof Map<?, ?> m ? m.get("cloudType") : null));
        data.put("jobName", job.jobName);
        data.put("orderId", job.orderId);
        data.put("resultDir", job.resultDir);
        data.put("submitDate", job.submitDate);
        return data;
    }

    /** First non-blank text among the keys. */
    static String text(Map<String, Object> map, String... keys) {
        for (String key : keys) {
            Object v = map.get(key);
            if (v != null && !v.toString().isBlank()) {
                return v.toString();
            }
        }
        return null;
    }

    static Long number(Object value) {
        if (value instanceof Number n) {
            return n.longValue();
        }
        if (value instanceof String s && !s.isBlank()) {
            try {
                return Long.valueOf(s.trim());
            } catch (NumberFormatException e) {
                return null;
            }
        }
        return null;
    }
}
