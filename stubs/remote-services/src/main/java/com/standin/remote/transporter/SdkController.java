// Stand-in for the transporter's transport SDK protocol (the one stubs/transport-sdk's DefaultClient
// speaks: login, exists, put, multipart init/part/complete/stat, download), served against the
// same per-user resource folder as the transporter HTTP API.
package com.standin.remote.transporter;

import com.standin.remote.storage.ObjectStorageController;
import com.standin.remote.store.StubState;
import com.standin.remote.store.StubStore;
import com.standin.remote.web.StubContext;

import jakarta.annotation.Resource;
import jakarta.servlet.http.HttpServletRequest;

import java.io.IOException;
import java.io.InputStream;
import java.io.SequenceInputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

import org.springframework.core.io.FileSystemResource;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.util.FileSystemUtils;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
public class SdkController {

    static final int RECEIVING = 10;
    static final int STORED = 41;
    static final int FAILED = 42;
    static final int PARTS_MISSING = 0;

    @Resource
    private StubContext context;
    @Resource
    private StubStore store;
    @Resource
    private FarmFiles farmFiles;

    @PostMapping("/sdk/login")
    public ResponseEntity<Object> login(HttpServletRequest request) {
        if (!context.jwtValid(request)) {
            return unauthorized();
        }
        return ResponseEntity.ok(Map.of());
    }

    /** Hashes of the metas whose content is held; the content is placed at each such meta's key. */
    @PostMapping("/sdk/objects/exists")
    public ResponseEntity<Object> exists(HttpServletRequest request, @RequestBody Map<String, Object> body) throws IOException {
        if (!context.jwtValid(request)) {
            return unauthorized();
        }
        String userId = context.userId();
        Set<String> hashSet = new LinkedHashSet<>();
        if (body.get("metaList") instanceof List<?> metas) {
            for (Object o : metas) {
                if (!(o instanceof Map<?, ?> meta) || meta.get("key") == null || meta.get("hash") == null
                    || !(meta.get("size") instanceof Number size)) {
                    continue;
                }
                String key = FarmFiles.clean(meta.get("key").toString());
                String hash = meta.get("hash").toString();
                String hashType = meta.get("hashType") == null ? null : meta.get("hashType").toString();
                if (placeHeldContent(userId, key, hash, hashType, size.longValue())) {
                    hashSet.add(hash);
                }
            }
        }
        return ResponseEntity.ok(Map.of("hashSet", hashSet));
    }

    /** Whole file in one request. */
    @PutMapping("/sdk/object")
    public ResponseEntity<Object> put(HttpServletRequest request,
                                      @RequestParam("key") String key,
                                      @RequestParam(value = "size", required = false) Long size,
                                      @RequestParam(value = "hash", required = false) String hash,
                                      @RequestParam(value = "hashType", required = false) String hashType,
                                      @RequestParam(value = "modifyTime", required = false) Long modifyTime,
                                      @RequestParam(value = "num", required = false) String num,
                                      @RequestParam(value = "channel", required = false) String channel) throws Exception {
        if (!context.jwtValid(request)) {
            return unauthorized();
        }
        String userId = context.userId();
        String clean = FarmFiles.clean(key);
        Path target = farmFiles.resource(userId, clean);
        Path tmp = target.resolveSibling(target.getFileName() + ".uploading");
        Files.createDirectories(target.getParent());
        String failure = receive(request, tmp, size);
        if (failure != null) {
            Files.deleteIfExists(tmp);
            return error(HttpStatus.BAD_REQUEST, failure.startsWith("BadDigest") ? "BadDigest" : "IncompleteBody", failure);
        }
        Files.move(tmp, target, StandardCopyOption.REPLACE_EXISTING);
        StubState.Upload upload = new StubState.Upload();
        upload.id = UUID.randomUUID().toString();
        upload.userId = userId;
        upload.key = clean;
        upload.size = Files.size(target);
        upload.hash = hash;
        upload.hashType = hashType;
        upload.modifyTime = modifyTime;
        upload.num = num;
        upload.channel = channel;
        upload.state = STORED;
        stored(upload);
        return ResponseEntity.ok(Map.of("id", upload.id, "state", upload.state));
    }

    @PostMapping("/sdk/multipart/init")
    public ResponseEntity<Object> init(HttpServletRequest request, @RequestBody Map<String, Object> body) throws IOException {
        if (!context.jwtValid(request)) {
            return unauthorized();
        }
        if (body.get("key") == null || !(body.get("size") instanceof Number size) || !(body.get("partSize") instanceof Number partSize)
            || partSize.longValue() <= 0) {
            return error(HttpStatus.BAD_REQUEST, "InvalidArgument", "key, size and a positive partSize are required");
        }
        String userId = context.userId();
        String key = FarmFiles.clean(body.get("key").toString());
        farmFiles.resource(userId, key);
        String earlier = body.get("id") == null ? null : body.get("id").toString();
        StubState.Upload upload = store.write(s -> {
            StubState.Upload u = earlier == null ? null : s.uploads.get(earlier);
            if (u != null && u.state == RECEIVING && u.key.equals(key) && Objects.equals(u.userId, userId)
                && u.size == size.longValue() && u.partSize == partSize.longValue()) {
                return u;
            }
            u = new StubState.Upload();
            u.id = UUID.randomUUID().toString();
            u.userId = userId;
            u.key = key;
            u.size = size.longValue();
            u.partSize = partSize.longValue();
            u.hash = str(body.get("hash"));
            u.hashType = str(body.get("hashType"));
            u.modifyTime = body.get("modifyTime") instanceof Number n ? n.longValue() : null;
            u.num = str(body.get("num"));
            u.channel = str(body.get("channel"));
            u.state = RECEIVING;
            s.uploads.put(u.id, u);
            return u;
        });
        Map<String, Object> reply = new LinkedHashMap<>();
        reply.put("id", upload.id);
        reply.put("parts", heldParts(upload));
        return ResponseEntity.ok(reply);
    }

    @PutMapping("/sdk/multipart/part")
    public ResponseEntity<Object> part(HttpServletRequest request, @RequestParam("id") String id,
                                       @RequestParam("partNumber") Integer partNumber) throws Exception {
        if (!context.jwtValid(request)) {
            return unauthorized();
        }
        StubState.Upload upload = store.read(s -> s.uploads.get(id));
        if (upload == null || upload.state != RECEIVING) {
            return error(HttpStatus.NOT_FOUND, "NoSuchUpload", "no unfinished upload " + id);
        }
        int count = partCount(upload);
        if (partNumber < 1 || partNumber > count) {
            return error(HttpStatus.BAD_REQUEST, "InvalidPart", "part " + partNumber + " of " + count);
        }
        long expected = partLength(upload, partNumber);
        Path part = partsDir(id).resolve(String.valueOf(partNumber));
        Files.createDirectories(part.getParent());
        Path tmp = part.resolveSibling(partNumber + ".receiving-" + UUID.randomUUID());
        String failure = receive(request, tmp, expected);
        if (failure != null) {
            Files.deleteIfExists(tmp);
            return error(HttpStatus.BAD_REQUEST, failure.startsWith("BadDigest") ? "BadDigest" : "IncompleteBody", failure);
        }
        Files.move(tmp, part, StandardCopyOption.REPLACE_EXISTING);
        return ResponseEntity.ok(Map.of("partNumber", partNumber, "size", expected));
    }

    @PostMapping("/sdk/multipart/complete")
    public ResponseEntity<Object> complete(HttpServletRequest request, @RequestBody Map<String, Object> body) throws IOException {
        if (!context.jwtValid(request)) {
            return unauthorized();
        }
        String id = str(body.get("id"));
        StubState.Upload upload = id == null ? null : store.read(s -> s.uploads.get(id));
        if (upload == null) {
            return error(HttpStatus.NOT_FOUND, "NoSuchUpload", "no upload " + id);
        }
        if (upload.state != RECEIVING) {
            return ResponseEntity.ok(Map.of("id", id, "state", upload.state));
        }
        int count = partCount(upload);
        if (heldParts(upload).size() < count) {
            return ResponseEntity.ok(Map.of("id", id, "state", PARTS_MISSING));
        }
        Path dir = partsDir(id);
        List<InputStream> streams = new ArrayList<>();
        int state;
        try {
            for (int n = 1; n <= count; n++) {
                streams.add(Files.newInputStream(dir.resolve(String.valueOf(n))));
            }
            Path target = farmFiles.resource(upload.userId, upload.key);
            Files.createDirectories(target.getParent());
            Path tmp = target.resolveSibling(target.getFileName() + ".uploading");
            try (InputStream joined = new SequenceInputStream(Collections.enumeration(streams))) {
                Files.copy(joined, tmp, StandardCopyOption.REPLACE_EXISTING);
            }
            if (Files.size(tmp) != upload.size) {
                Files.deleteIfExists(tmp);
                state = FAILED;
            } else {
                Files.move(tmp, target, StandardCopyOption.REPLACE_EXISTING);
                state = STORED;
            }
        } catch (IOException e) {
            state = FAILED;
        } finally {
            for (InputStream in : streams) {
                in.close();
            }
        }
        FileSystemUtils.deleteRecursively(dir);
        upload.state = state;
        if (state == STORED) {
            stored(upload);
        } else {
            store.write(s -> s.uploads.get(id).state = FAILED);
        }
        return ResponseEntity.ok(Map.of("id", id, "state", state));
    }

    @PostMapping("/sdk/multipart/stat")
    public ResponseEntity<Object> stat(HttpServletRequest request, @RequestBody Map<String, Object> body) {
        if (!context.jwtValid(request)) {
            return unauthorized();
        }
        Map<String, Integer> map = new LinkedHashMap<>();
        if (body.get("ids") instanceof List<?> ids) {
            store.read(s -> {
                for (Object id : ids) {
                    StubState.Upload u = id == null ? null : s.uploads.get(id.toString());
                    if (u != null) {
                        map.put(u.id, u.state);
                    }
                }
                return null;
            });
        }
        return ResponseEntity.ok(Map.of("map", map));
    }

    /** A file of the user's resource folder by key; Range and HEAD are answered by Spring. */
    @GetMapping("/sdk/object")
    public ResponseEntity<?> download(HttpServletRequest request, @RequestParam("key") String key) {
        if (!context.jwtValid(request)) {
            return unauthorized();
        }
        Path file;
        String storagePrefix = context.baseUrl() + ObjectStorageController.PREFIX + "/";
        if (key.startsWith(storagePrefix)) {
            // a storage URL handed out as a key: the object it names
            file = store.object(java.net.URLDecoder.decode(key.substring(storagePrefix.length()).replace("+", "%2B"),
                java.nio.charset.StandardCharsets.UTF_8));
        } else {
            file = farmFiles.resource(context.userId(), key);
        }
        if (!Files.isRegularFile(file)) {
            return error(HttpStatus.NOT_FOUND, "NoSuchKey", "no object " + key);
        }
        return ResponseEntity.ok()
            .contentType(MediaType.APPLICATION_OCTET_STREAM)
            .header("Accept-Ranges", "bytes")
            .body(new FileSystemResource(file));
    }

    /** Places held content of the same hash, type and size at the key; whether it is held. */
    private boolean placeHeldContent(String userId, String key, String hash, String hashType, long size) throws IOException {
        Path target = farmFiles.resource(userId, key);
        String known = store.read(s -> s.hashes.get(userId + ":" + key));
        if (Objects.equals(known, hash) && Files.isRegularFile(target) && Files.size(target) == size) {
            return true;
        }
        String heldKey = store.read(s -> s.contents.get(contentId(hashType, hash, size)));
        if (heldKey == null) {
            return false;
        }
        Path held = store.object(heldKey);
        if (!Files.isRegularFile(held) || Files.size(held) != size) {
            return false;
        }
        if (!held.equals(target)) {
            Files.createDirectories(target.getParent());
            Files.copy(held, target, StandardCopyOption.REPLACE_EXISTING);
        }
        store.write(s -> s.hashes.put(userId + ":" + key, hash));
        return true;
    }

    /** Records a stored upload: its state, hash and content, and the order it belongs to. */
    private void stored(StubState.Upload upload) {
        String objectKey = farmFiles.resourceKey(upload.userId, upload.key);
        store.write(s -> {
            s.uploads.put(upload.id, upload);
            if (upload.hash != null) {
                s.hashes.put(upload.userId + ":" + upload.key, upload.hash);
                s.contents.put(contentId(upload.hashType, upload.hash, upload.size), objectKey);
            } else {
                s.hashes.remove(upload.userId + ":" + upload.key);
            }
            if (upload.num != null) {
                StubState.Order o = s.orders.computeIfAbsent(upload.num, TransporterController::newOrder);
                if (!o.plannedPaths.contains(upload.key)) {
                    o.plannedPaths.add(upload.key);
                }
            }
            return upload;
        });
    }

    /**
     * Reads the request body into the file; null when complete (length as expected, digest as sent),
     * else why not.
     */
    private String receive(HttpServletRequest request, Path file, Long expected) throws Exception {
        MessageDigest md5 = MessageDigest.getInstance("MD5");
        long length;
        try (InputStream in = new DigestInputStream(request.getInputStream(), md5)) {
            length = Files.copy(in, file, StandardCopyOption.REPLACE_EXISTING);
        }
        long declared = request.getContentLengthLong();
        if (declared >= 0 && length != declared) {
            return "body ended at " + length + " of " + declared + " bytes";
        }
        if (expected != null && length != expected) {
            return "body has " + length + " bytes, expected " + expected;
        }
        String sent = request.getHeader("Content-MD5");
        if (sent != null && !sent.equals(Base64.getEncoder().encodeToString(md5.digest()))) {
            return "BadDigest: Content-MD5 does not match the body";
        }
        return null;
    }

    private List<Integer> heldParts(StubState.Upload upload) throws IOException {
        List<Integer> held = new ArrayList<>();
        Path dir = partsDir(upload.id);
        int count = partCount(upload);
        for (int n = 1; n <= count; n++) {
            Path part = dir.resolve(String.valueOf(n));
            if (Files.isRegularFile(part) && Files.size(part) == partLength(upload, n)) {
                held.add(n);
            }
        }
        return held;
    }

    private Path partsDir(String id) {
        return store.objectsRoot().getParent().resolve("parts").resolve(id);
    }

    static int partCount(StubState.Upload u) {
        return (int) Math.max(1, (u.size + u.partSize - 1) / u.partSize);
    }

    static long partLength(StubState.Upload u, int n) {
        long offset = (n - 1) * u.partSize;
        return Math.max(0, Math.min(u.partSize, u.size - offset));
    }

    static String contentId(String hashType, String hash, long size) {
        return hashType + ":" + hash + ":" + size;
    }

    static String str(Object value) {
        return value == null ? null : value.toString();
    }

    private static ResponseEntity<Object> unauthorized() {
        // code "11": the client fetches a new token and tries again; no WWW-Authenticate challenge
        return error(HttpStatus.UNAUTHORIZED, "11", "missing, wrong or expired X-JWT-TOKEN");
    }

    private static ResponseEntity<Object> error(HttpStatus status, String code, String message) {
        return ResponseEntity.status(status).contentType(MediaType.APPLICATION_JSON).body(Map.of("code", code, "message", message));
    }
}
