// Stand-in admin calls (rendering is not rebuilt): create jobs, put result/log/preview/thumbnail
// files for a job and queue the platform message 003_fenvitor reads for them, queue any message,
// and read the whole state.
package com.standin.remote.admin;

import com.standin.remote.StubProperties;
import com.standin.remote.platform.Jobs;
import com.standin.remote.storage.ObjectStorageController;
import com.standin.remote.store.StubState;
import com.standin.remote.store.StubStore;
import com.standin.remote.transporter.FarmFiles;
import com.standin.remote.web.StubContext;

import jakarta.annotation.Resource;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.multipart.MultipartFile;

@RestController
public class AdminController {

    /** Largest generated file. */
    static final long MAX_GENERATED = 1L << 32;

    @Resource
    private Jobs jobs;
    @Resource
    private StubStore store;
    @Resource
    private FarmFiles farmFiles;
    @Resource
    private StubContext context;
    @Resource
    private StubProperties properties;

    /** A job made without the client: body {kind: render|cloud-model, jobName, camera, resultDir, maxTarget}. */
    @PostMapping("/admin/jobs")
    public ResponseEntity<Object> createJob(@RequestBody Map<String, Object> body) {
        String kind = body.get("kind") == null ? Jobs.RENDER : body.get("kind").toString();
        if (!Jobs.RENDER.equals(kind) && !Jobs.CLOUD_MODEL.equals(kind)) {
            return ResponseEntity.badRequest().body(Map.of("error", "kind is render or cloud-model"));
        }
        Object name = body.get("jobName");
        if (name == null) {
            return ResponseEntity.badRequest().body(Map.of("error", "jobName is required"));
        }
        StubState.Job job = jobs.create(kind, null, body, name.toString(), str(body.get("camera")),
            str(body.get("resultDir")), str(body.get("maxTarget")));
        return ResponseEntity.ok(job);
    }

    /**
     * Puts files for a job: multipart parts "file" and/or "generate" entries "name:size" (bytes made
     * from the name), of one kind. result (render job: RESULT_FILE message; cloud-model job:
     * CLOUD_MODEL_RESULT_FILE message), thumbnail (THUMBNAIL message), log and json (no message),
     * preview (screen shot keys for the preview call), source (SOURCE_FILE message per file),
     * middle (MIDDLE_STORE message per file). message=false skips the message.
     */
    @PostMapping("/admin/jobs/{jobId}/results")
    public ResponseEntity<Object> putFiles(@PathVariable("jobId") Long jobId,
                                           @RequestParam("kind") String kind,
                                           @RequestParam(value = "file", required = false) List<MultipartFile> files,
                                           @RequestParam(value = "generate", required = false) List<String> generate,
                                           @RequestParam(value = "message", defaultValue = "true") boolean message) throws IOException {
        StubState.Job job = jobs.get(jobId);
        if (job == null) {
            return ResponseEntity.status(404).body(Map.of("error", "unknown job " + jobId));
        }
        boolean fileKind = Jobs.KIND_TYPES.containsKey(kind);
        if (!fileKind && !"source".equals(kind) && !"middle".equals(kind)) {
            return ResponseEntity.badRequest().body(Map.of("error", "kind is result, thumbnail, log, json, preview, source or middle"));
        }
        List<Object[]> inputs = new ArrayList<>();
        if (files != null) {
            for (MultipartFile f : files) {
                if (!f.isEmpty() || f.getOriginalFilename() != null) {
                    inputs.add(new Object[]{f.getOriginalFilename(), f.getInputStream()});
                }
            }
        }
        if (generate != null) {
            for (String g : generate) {
                int colon = g.lastIndexOf(':');
                if (colon <= 0) {
                    return ResponseEntity.badRequest().body(Map.of("error", "generate is name:size, got " + g));
                }
                long size = Long.parseLong(g.substring(colon + 1).trim());
                if (size < 0 || size > MAX_GENERATED) {
                    return ResponseEntity.badRequest().body(Map.of("error", "size out of range in " + g));
                }
                String name = g.substring(0, colon).trim();
                inputs.add(new Object[]{name, generated(name, size)});
            }
        }
        if (inputs.isEmpty()) {
            return ResponseEntity.badRequest().body(Map.of("error", "no file and no generate entry"));
        }
        List<Object> stored = new ArrayList<>();
        List<Object> queued = new ArrayList<>();
        for (Object[] in : inputs) {
            String name = (String) in[0];
            try (InputStream stream = (InputStream) in[1]) {
                if (fileKind) {
                    StubState.ResultFile f = jobs.putFile(job, kind, name, stream);
                    Map<String, Object> e = new LinkedHashMap<>();
                    e.put("id", f.id);
                    e.put("name", f.name);
                    e.put("path", f.path);
                    e.put("size", f.size);
                    e.put("type", f.type);
                    e.put("key", f.key);
                    if ("preview".equals(kind)) {
                        // key for the preview call: farm endpoint + /screen_shot/ + key
                        String shot = job.userId + "/" + job.id + "/" + f.name;
                        try (InputStream copy = java.nio.file.Files.newInputStream(store.object(f.key))) {
                            store.putObject(ObjectStorageController.SCREEN_SHOT + "/" + shot, copy);
                        }
                        e.put("screenShotKey", shot);
                    }
                    stored.add(e);
                } else {
                    // source and middle files are served by URL and announced one message each
                    String key = farmFiles.resultKey(job.userId, job.groupId, kind, name);
                    long size = store.putObject(key, stream);
                    stored.add(Map.of("name", name, "size", size, "key", key));
                    if (message) {
                        StubState.Message m = "source".equals(kind)
                            ? jobs.queue(Jobs.SOURCE_FILE, jobs.sourceMessage(job, key, size))
                            : jobs.queue(Jobs.MIDDLE_STORE, jobs.middleStoreMessage(job, key, size));
                        queued.add(m);
                    }
                }
            }
        }
        if (message && ("result".equals(kind) || "thumbnail".equals(kind))) {
            int type;
            Object content;
            if ("thumbnail".equals(kind)) {
                type = Jobs.THUMBNAIL;
                content = jobs.resultMessage(job);
            } else if (Jobs.CLOUD_MODEL.equals(job.kind)) {
                type = Jobs.CLOUD_MODEL_RESULT_FILE;
                content = jobs.cloudModelResultMessage(job);
            } else {
                type = Jobs.RESULT_FILE;
                content = jobs.resultMessage(job);
            }
            queued.add(jobs.queue(type, content));
        }
        if ("result".equals(kind)) {
            jobs.setState(job.id, "rendered");
        }
        Map<String, Object> reply = new LinkedHashMap<>();
        reply.put("jobId", job.id);
        reply.put("orderId", job.orderId);
        reply.put("files", stored);
        reply.put("messages", queued);
        return ResponseEntity.ok(reply);
    }

    /**
     * Puts one object under any key (e.g. a model file or icon to download by URL): part "file",
     * or "size" for bytes made from the key. Reply {key, size, url}.
     */
    @PostMapping("/admin/objects")
    public ResponseEntity<Object> putObject(@RequestParam("key") String key,
                                            @RequestParam(value = "file", required = false) MultipartFile file,
                                            @RequestParam(value = "size", required = false) Long size) throws IOException {
        String k = key.replaceAll("^/+", "");
        if (k.isBlank() || (file == null) == (size == null) || (size != null && (size < 0 || size > MAX_GENERATED))) {
            return ResponseEntity.badRequest().body(Map.of("error", "key and one of file or size (0.." + MAX_GENERATED + ") are required"));
        }
        long stored;
        try (InputStream in = file != null ? file.getInputStream() : generated(k, size)) {
            stored = store.putObject(k, in);
        } catch (IllegalArgumentException e) {
            return ResponseEntity.badRequest().body(Map.of("error", e.getMessage()));
        }
        return ResponseEntity.ok(Map.of("key", k, "size", stored, "url", context.baseUrl() + ObjectStorageController.PREFIX + "/" + k));
    }

    /** Queues any platform message: body {type: MessageTypeEnum code, content: message body object}. */
    @PostMapping("/admin/messages")
    public ResponseEntity<Object> queueMessage(@RequestBody Map<String, Object> body) {
        if (!(body.get("type") instanceof Number type) || body.get("content") == null) {
            return ResponseEntity.badRequest().body(Map.of("error", "type (number) and content are required"));
        }
        return ResponseEntity.ok(jobs.queue(type.intValue(), body.get("content")));
    }

    /** Sets the status the platform answers for the farm: 70 enabled, any other takes it down. */
    @PostMapping("/admin/farm/status")
    public ResponseEntity<Object> farmStatus(@RequestParam("status") Integer status) {
        properties.getPlatform().setFarmStatus(status);
        return ResponseEntity.ok(Map.of("status", status));
    }

    /** Everything the stand-in keeps: jobs, queued messages, recorded calls, result files, orders. */
    @GetMapping("/admin/state")
    public Object state() {
        return store.read(s -> {
            try {
                return store.mapper().readValue(store.mapper().writeValueAsBytes(s), Map.class);
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        });
    }

    /** Bytes of a generated file: a pseudo-random stream seeded by the name. */
    static InputStream generated(String name, long size) {
        Random random = new Random(name.hashCode());
        return new InputStream() {
            long left = size;

            @Override
            public int read() {
                if (left <= 0) {
                    return -1;
                }
                left--;
                return random.nextInt(256);
            }

            @Override
            public int read(byte[] b, int off, int len) {
                if (left <= 0) {
                    return -1;
                }
                int n = (int) Math.min(len, left);
                byte[] chunk = new byte[n];
                random.nextBytes(chunk);
                System.arraycopy(chunk, 0, b, off, n);
                left -= n;
                return n;
            }
        };
    }

    static String str(Object value) {
        return value == null ? null : value.toString();
    }
}
