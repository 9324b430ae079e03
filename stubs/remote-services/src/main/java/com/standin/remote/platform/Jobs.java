// Stand-in: jobs, job files and queued platform messages of the stand-in platform, shared by the
// platform API and the admin calls.
package com.standin.remote.platform;

import com.standin.remote.store.StubState;
import com.standin.remote.store.StubStore;
import com.standin.remote.transporter.FarmFiles;
import com.standin.remote.web.StubContext;
import com.fasterxml.jackson.databind.SerializationFeature;

import jakarta.annotation.Resource;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.springframework.stereotype.Component;

@Component
public class Jobs {

    /** MessageTypeEnum codes of 003_fenvitor. */
    public static final int RESULT_FILE = 1;
    public static final int SOURCE_FILE = 2;
    public static final int THUMBNAIL = 3;
    public static final int MIDDLE_STORE = 4;
    public static final int COMMON = 5;
    public static final int CLOUD_MODEL_RESULT_FILE = 6;

    /** File kinds with their ResultFileEnum code (0: preview, not listed as a result file). */
    public static final Map<String, Integer> KIND_TYPES = Map.of(
        "result", 1, "thumbnail", 2, "log", 3, "json", 4, "preview", 0);

    public static final String RENDER = "render";
    public static final String CLOUD_MODEL = "cloud-model";

    @Resource
    private StubStore store;
    @Resource
    private StubContext context;
    @Resource
    private FarmFiles farmFiles;

    /** A new job; its id serves as sub job id, group id and execute job id. */
    public StubState.Job create(String kind, String transportId, Map<String, Object> request,
                                String jobName, String camera, String resultDir, String maxTarget) {
        return store.write(s -> {
            StubState.Job job = new StubState.Job();
            job.id = ++s.lastJobId;
            job.kind = kind;
            job.orderId = String.format("XM%s%06d", LocalDate.now().format(DateTimeFormatter.BASIC_ISO_DATE), ++s.lastOrderNo);
            job.farmId = context.farmId();
            job.userId = context.userId();
            job.groupId = job.id;
            job.executeJobId = job.id;
            job.transportId = transportId;
            job.jobName = jobName;
            job.camera = camera;
            job.resultDir = resultDir;
            job.maxTarget = maxTarget;
            job.submitDate = LocalDate.now().toString();
            job.state = "created";
            job.request = request;
            s.jobs.put(job.id, job);
            return job;
        });
    }

    public StubState.Job get(Long id) {
        return id == null ? null : store.read(s -> s.jobs.get(id));
    }

    public StubState.Job byOrder(String orderId) {
        return store.read(s -> s.jobs.values().stream().filter(j -> Objects.equals(j.orderId, orderId)).findFirst().orElse(null));
    }

    public void setState(Long id, String state) {
        store.write(s -> s.jobs.get(id).state = state);
    }

    public StubState.Message queue(int type, Object content) {
        String json;
        try {
            json = store.mapper().writer().without(SerializationFeature.INDENT_OUTPUT).writeValueAsString(content);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return store.write(s -> {
            StubState.Message m = new StubState.Message();
            m.id = (int) ++s.lastMessageId;
            m.type = type;
            m.content = json;
            m.createTime = StubStore.now();
            s.messages.add(m);
            return m;
        });
    }

    public void record(String name, Object body) {
        store.write(s -> {
            StubState.Call c = new StubState.Call();
            c.name = name;
            c.time = StubStore.now();
            c.body = body;
            s.calls.add(c);
            return c;
        });
    }

    /** Stores a job file of the kind and registers it as a result file of the job. */
    public StubState.ResultFile putFile(StubState.Job job, String kind, String name, InputStream in) throws IOException {
        Integer type = KIND_TYPES.get(kind);
        if (type == null) {
            throw new IllegalArgumentException("unknown kind " + kind);
        }
        String clean = FarmFiles.clean(name);
        String key = farmFiles.resultKey(job.userId, job.groupId, kind, clean);
        long size = store.putObject(key, in);
        return store.write(s -> {
            // a file put again under the same key replaces the earlier entry
            StubState.ResultFile f = s.resultFiles.values().stream()
                .filter(r -> r.key.equals(key)).findFirst().orElse(null);
            if (f == null) {
                f = new StubState.ResultFile();
                f.id = ++s.lastResultFileId;
                s.resultFiles.put(f.id, f);
            }
            f.userId = job.userId;
            f.groupId = job.groupId;
            f.jobId = job.executeJobId;
            f.type = type;
            f.kind = kind;
            f.name = Path.of(clean).getFileName().toString();
            f.path = clean;
            f.size = size;
            f.isDownload = 0;
            f.key = key;
            return f;
        });
    }

    /** Body of a ResultMessage / ThumbnailMessage for the job. */
    public Map<String, Object> resultMessage(StubState.Job job) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("subJobId", job.id);
        m.put("farmId", job.farmId);
        m.put("jobName", job.jobName);
        m.put("camera", job.camera);
        m.put("orderId", job.orderId);
        m.put("resultDir", job.resultDir);
        m.put("submitDate", job.submitDate);
        m.put("jobId", job.groupId);
        m.put("executeJobId", job.executeJobId);
        return m;
    }

    /** Body of a CloudModelResultMessage for the job. */
    public Map<String, Object> cloudModelResultMessage(StubState.Job job) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("farmId", job.farmId);
        m.put("jobName", job.jobName);
        m.put("maxTarget", job.maxTarget);
        m.put("orderId", job.orderId);
        m.put("resultDir", job.resultDir);
        m.put("submitDate", job.submitDate);
        m.put("jobId", job.groupId);
        m.put("executeJobId", job.executeJobId);
        return m;
    }

    /** Body of a SourceMessage for a stored file. */
    public Map<String, Object> sourceMessage(StubState.Job job, String key, long size) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("subJobId", job.id);
        m.put("farmId", job.farmId);
        m.put("jobName", job.jobName);
        m.put("size", size);
        m.put("url", farmFiles.url(key));
        m.put("jobId", job.groupId);
        m.put("executeJobId", job.executeJobId);
        return m;
    }

    /** Body of a MiddleStoreMessage; url and size are null for a failed save. */
    public Map<String, Object> middleStoreMessage(StubState.Job job, String key, Long size) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("status", key == null ? 0 : 1);
        m.put("subJobId", job.id);
        m.put("farmId", job.farmId);
        m.put("jobName", job.jobName);
        m.put("camera", job.camera);
        m.put("orderId", job.orderId);
        m.put("resultDir", job.resultDir);
        m.put("submitDate", job.submitDate);
        m.put("size", size);
        m.put("url", key == null ? null : farmFiles.url(key));
        m.put("jobId", job.groupId);
        m.put("executeJobId", job.executeJobId);
        return m;
    }

    /** Remote keys of the job's source files: those the job named and those uploaded for its order. */
    public List<String> sourceKeys(StubState.Job job) {
        Set<String> keys = new LinkedHashSet<>();
        if (job.request instanceof Map<?, ?> request) {
            Object files = request.get("files");
            if (files instanceof List<?> list) {
                for (Object f : list) {
                    if (f != null) {
                        keys.add(remoteKey(f.toString()));
                    }
                }
            }
            Object filePath = request.get("filePath");
            if (filePath != null) {
                keys.add(remoteKey(filePath.toString()));
            }
        }
        StubState.Order order = store.read(s -> s.orders.get(job.orderId));
        if (order != null) {
            keys.addAll(order.plannedPaths);
        }
        List<String> present = new ArrayList<>();
        for (String k : keys) {
            if (Files.isRegularFile(farmFiles.resource(job.userId, k))) {
                present.add(k);
            }
        }
        return present;
    }

    /** Zips the job's source files into one object; returns its key, or null when none is on the farm. */
    public String collectSources(StubState.Job job) throws IOException {
        List<String> keys = sourceKeys(job);
        if (keys.isEmpty()) {
            return null;
        }
        String name = (job.jobName == null ? "job-" + job.id : job.jobName) + "_sources.zip";
        String key = farmFiles.resultKey(job.userId, job.groupId, "source", name);
        Path target = store.object(key);
        Files.createDirectories(target.getParent());
        try (OutputStream out = Files.newOutputStream(target); ZipOutputStream zip = new ZipOutputStream(out)) {
            for (String k : keys) {
                zip.putNextEntry(new ZipEntry(k));
                Files.copy(farmFiles.resource(job.userId, k), zip);
                zip.closeEntry();
            }
        }
        return key;
    }

    /** The remote key of a local path, as 003_fenvitor's UploadFileUtils.remoteKey makes it. */
    public static String remoteKey(String path) {
        String target = path.replace(":", "");
        while (target.startsWith("\\") || target.startsWith("/")) {
            target = target.substring(1);
        }
        return target.replace("\\", "/");
    }
}
