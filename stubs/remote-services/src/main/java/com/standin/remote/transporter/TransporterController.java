// Stand-in for the farm transporter's HTTP API that 003_fenvitor's TransporterApi calls (paths of
// the request classes in infra/api/transporter/supports), served against the farm folders on disk.
package com.standin.remote.transporter;

import com.standin.remote.store.StubState;
import com.standin.remote.store.StubStore;
import com.standin.remote.web.Replies;
import com.standin.remote.web.StubContext;

import jakarta.annotation.Resource;
import jakarta.servlet.http.HttpServletRequest;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Stream;

import org.springframework.http.ResponseEntity;
import org.springframework.util.FileSystemUtils;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
public class TransporterController {

    @Resource
    private StubContext context;
    @Resource
    private StubStore store;
    @Resource
    private FarmFiles farmFiles;

    @GetMapping("/user/network/connect")
    public ResponseEntity<Map<String, Object>> networkConnect(HttpServletRequest request) {
        if (!context.jwtValid(request)) {
            return Replies.transporterUnauthorized();
        }
        return Replies.transporterOk(Map.of("connected", true));
    }

    @GetMapping("/transporter/resource/sub-files")
    public ResponseEntity<Map<String, Object>> subFiles(HttpServletRequest request,
                                                        @RequestParam(value = "path", required = false) String path) throws IOException {
        if (!context.jwtValid(request)) {
            return Replies.transporterUnauthorized();
        }
        String userId = context.userId();
        Path dir = farmFiles.resource(userId, path);
        List<Map<String, Object>> list = new ArrayList<>();
        if (Files.isDirectory(dir)) {
            Path root = farmFiles.resourceRoot(userId);
            try (Stream<Path> children = Files.list(dir)) {
                for (Path child : children.sorted().toList()) {
                    if (child.getFileName().toString().endsWith(".uploading")) {
                        continue;
                    }
                    Map<String, Object> mode = new LinkedHashMap<>();
                    boolean isDir = Files.isDirectory(child);
                    mode.put("name", child.getFileName().toString());
                    mode.put("path", root.relativize(child).toString().replace('\\', '/'));
                    mode.put("size", isDir ? 0L : Files.size(child));
                    mode.put("dir", isDir);
                    list.add(mode);
                }
            }
        }
        return Replies.transporterOk(list);
    }

    @PutMapping("/transporter/resource/delete")
    public ResponseEntity<Map<String, Object>> delete(HttpServletRequest request, @RequestBody Map<String, Object> body) throws IOException {
        if (!context.jwtValid(request)) {
            return Replies.transporterUnauthorized();
        }
        String userId = context.userId();
        Path root = farmFiles.resourceRoot(userId);
        for (String path : strings(body.get("paths"))) {
            Path p = farmFiles.resource(userId, path);
            if (p.equals(root)) {
                return Replies.transporterFail(400, "the resource root cannot be deleted");
            }
            FileSystemUtils.deleteRecursively(p);
            String prefix = userId + ":" + FarmFiles.clean(path);
            store.write(s -> s.hashes.keySet().removeIf(k -> k.equals(prefix) || k.startsWith(prefix + "/")));
        }
        return Replies.transporterOk(Map.of());
    }

    @PostMapping("/transporter/resource/mkdir")
    public ResponseEntity<Map<String, Object>> mkdir(HttpServletRequest request, @RequestBody Map<String, Object> body) throws IOException {
        if (!context.jwtValid(request)) {
            return Replies.transporterUnauthorized();
        }
        Path p = farmFiles.resource(context.userId(), (String) body.get("path"));
        if (Files.isRegularFile(p)) {
            return Replies.transporterFail(409, "a file has this path");
        }
        Files.createDirectories(p);
        return Replies.transporterOk(Map.of());
    }

    @GetMapping("/transporter/resource/stat")
    public ResponseEntity<Map<String, Object>> stat(HttpServletRequest request,
                                                    @RequestParam(value = "path", required = false) String path) throws IOException {
        if (!context.jwtValid(request)) {
            return Replies.transporterUnauthorized();
        }
        Path p = farmFiles.resource(context.userId(), path);
        Map<String, Object> data = new LinkedHashMap<>();
        data.put("path", path);
        data.put("exists", Files.exists(p));
        data.put("dir", Files.isDirectory(p));
        data.put("size", Files.isRegularFile(p) ? Files.size(p) : 0L);
        return Replies.transporterOk(data);
    }

    /** Hashes of the files already on the farm: same path and size, and the same hash if one was recorded. */
    @PutMapping("/transporter/resource/exists")
    public ResponseEntity<Map<String, Object>> exists(HttpServletRequest request, @RequestBody Map<String, Object> body) throws IOException {
        if (!context.jwtValid(request)) {
            return Replies.transporterUnauthorized();
        }
        String userId = context.userId();
        Set<String> hashSet = new LinkedHashSet<>();
        List<String> found = new ArrayList<>();
        Object metaList = body.get("metaList");
        if (metaList instanceof List<?> metas) {
            for (Object o : metas) {
                if (!(o instanceof Map<?, ?> meta)) {
                    continue;
                }
                String hash = (String) meta.get("hash");
                String path = (String) meta.get("path");
                Number size = (Number) meta.get("size");
                if (hash == null || path == null || size == null) {
                    continue;
                }
                Path p = farmFiles.resource(userId, path);
                String known = store.read(s -> s.hashes.get(userId + ":" + FarmFiles.clean(path)));
                boolean here = Files.isRegularFile(p) && Files.size(p) == size.longValue()
                    && (known == null || known.equals(hash));
                if (here || placeHeldContent(userId, FarmFiles.clean(path), hash, size.longValue())) {
                    hashSet.add(hash);
                    found.add(FarmFiles.clean(path));
                }
            }
        }
        String num = (String) body.get("num");
        if (num != null && !found.isEmpty()) {
            store.write(s -> {
                StubState.Order o = s.orders.computeIfAbsent(num, k -> newOrder(k));
                found.stream().filter(p -> !o.plannedPaths.contains(p)).distinct().forEach(o.plannedPaths::add);
                return o;
            });
        }
        return Replies.transporterOk(Map.of("hashSet", hashSet));
    }

    @PostMapping("/transporter/resource/overview")
    public ResponseEntity<Map<String, Object>> overview(HttpServletRequest request, @RequestBody Map<String, Object> body) {
        if (!context.jwtValid(request)) {
            return Replies.transporterUnauthorized();
        }
        String num = (String) body.get("num");
        if (num == null) {
            return Replies.transporterFail(400, "num is required");
        }
        StubState.Order order = store.write(s -> {
            StubState.Order o = s.orders.computeIfAbsent(num, k -> newOrder(k));
            o.totalCount = body.get("totalCount") == null ? null : ((Number) body.get("totalCount")).intValue();
            o.totalSize = body.get("totalSize") == null ? null : ((Number) body.get("totalSize")).longValue();
            return o;
        });
        return Replies.transporterOk(order);
    }

    @PostMapping("/transporter/resource/plan")
    public ResponseEntity<Map<String, Object>> plan(HttpServletRequest request, @RequestBody Map<String, Object> body) {
        if (!context.jwtValid(request)) {
            return Replies.transporterUnauthorized();
        }
        String num = (String) body.get("num");
        if (num == null) {
            return Replies.transporterFail(400, "num is required");
        }
        List<String> paths = strings(body.get("paths")).stream().map(FarmFiles::clean).toList();
        store.write(s -> {
            StubState.Order o = s.orders.computeIfAbsent(num, k -> newOrder(k));
            for (String p : paths) {
                if (!o.plannedPaths.contains(p)) {
                    o.plannedPaths.add(p);
                }
            }
            return o;
        });
        return Replies.transporterOk(Map.of());
    }

    @GetMapping("/transporter/result/attribute")
    public ResponseEntity<Map<String, Object>> attribute(HttpServletRequest request, @RequestParam("id") Long id) {
        if (!context.jwtValid(request)) {
            return Replies.transporterUnauthorized();
        }
        StubState.ResultFile f = store.read(s -> s.resultFiles.get(id));
        if (f == null) {
            return Replies.transporterFail(404, "no result file " + id);
        }
        Map<String, Object> data = new LinkedHashMap<>();
        data.put("id", f.id);
        data.put("name", f.name);
        data.put("path", f.path);
        data.put("size", f.size);
        return Replies.transporterOk(data);
    }

    /** Result files of the group directly under the path (relative to the group's result directory). */
    @GetMapping("/transporter/result/sub-files")
    public ResponseEntity<Map<String, Object>> resultSubFiles(HttpServletRequest request,
                                                              @RequestParam("groupId") Long groupId,
                                                              @RequestParam(value = "path", required = false) String path) {
        if (!context.jwtValid(request)) {
            return Replies.transporterUnauthorized();
        }
        String dir = FarmFiles.clean(path);
        if (dir.endsWith("/")) {
            dir = dir.substring(0, dir.length() - 1);
        }
        String parent = dir;
        List<StubState.ResultFile> files = store.read(s -> s.resultFiles.values().stream()
            .filter(f -> Objects.equals(f.groupId, groupId) && f.type != null && f.type > 0)
            .filter(f -> {
                int slash = f.path.lastIndexOf('/');
                return (slash < 0 ? "" : f.path.substring(0, slash)).equals(parent);
            }).toList());
        return Replies.transporterOk(files.stream().map(farmFiles::model).toList());
    }

    @GetMapping("/transporter/result/files/job")
    public ResponseEntity<Map<String, Object>> resultFilesByJob(HttpServletRequest request,
                                                                @RequestParam("groupId") String groupId,
                                                                @RequestParam(value = "jobId", required = false) String jobId,
                                                                @RequestParam(value = "type", required = false) String type) {
        if (!context.jwtValid(request)) {
            return Replies.transporterUnauthorized();
        }
        Long group = number(groupId);
        Long job = number(jobId);
        Long t = number(type);
        List<StubState.ResultFile> files = store.read(s -> s.resultFiles.values().stream()
            .filter(f -> Objects.equals(f.groupId, group))
            .filter(f -> job == null || Objects.equals(f.jobId, job))
            .filter(f -> t == null ? f.type != null && f.type > 0 : f.type != null && f.type.longValue() == t)
            .toList());
        return Replies.transporterOk(files.stream().map(farmFiles::model).toList());
    }

    @GetMapping("/transporter/result/files/group")
    public ResponseEntity<Map<String, Object>> resultFilesByGroup(HttpServletRequest request,
                                                                  @RequestParam("groupId") Long groupId,
                                                                  @RequestParam(value = "id", required = false) Long id,
                                                                  @RequestParam(value = "count", required = false) Integer count) {
        if (!context.jwtValid(request)) {
            return Replies.transporterUnauthorized();
        }
        long after = id == null ? 0 : id;
        int limit = count == null ? Integer.MAX_VALUE : count;
        List<StubState.ResultFile> files = store.read(s -> s.resultFiles.values().stream()
            .filter(f -> Objects.equals(f.groupId, groupId) && f.type != null && f.type > 0 && f.id > after)
            .sorted(Comparator.comparing(f -> f.id))
            .limit(limit)
            .toList());
        return Replies.transporterOk(files.stream().map(farmFiles::model).toList());
    }

    @PutMapping("/transporter/result/downloaded")
    public ResponseEntity<Map<String, Object>> downloaded(HttpServletRequest request, @RequestBody Map<String, Object> body) {
        if (!context.jwtValid(request)) {
            return Replies.transporterUnauthorized();
        }
        Long groupId = body.get("groupId") == null ? null : ((Number) body.get("groupId")).longValue();
        List<Long> ids = new ArrayList<>();
        if (body.get("ids") instanceof List<?> list) {
            for (Object o : list) {
                if (o instanceof Number n) {
                    ids.add(n.longValue());
                }
            }
        }
        int marked = store.write(s -> {
            int n = 0;
            for (Long i : ids) {
                StubState.ResultFile f = s.resultFiles.get(i);
                if (f != null && (groupId == null || Objects.equals(f.groupId, groupId))) {
                    f.isDownload = 1;
                    n++;
                }
            }
            return n;
        });
        return Replies.transporterOk(Map.of("marked", marked));
    }

    /** Copies content of the same hash and size held under another key to the path; whether it was held. */
    private boolean placeHeldContent(String userId, String path, String hash, long size) throws IOException {
        String suffix = ":" + hash + ":" + size;
        List<String> heldKeys = store.read(s -> s.contents.entrySet().stream()
            .filter(e -> e.getKey().endsWith(suffix)).map(Map.Entry::getValue).toList());
        for (String heldKey : heldKeys) {
            Path held = store.object(heldKey);
            if (Files.isRegularFile(held) && Files.size(held) == size) {
                Path target = farmFiles.resource(userId, path);
                if (!held.equals(target)) {
                    Files.createDirectories(target.getParent());
                    Files.copy(held, target, java.nio.file.StandardCopyOption.REPLACE_EXISTING);
                }
                store.write(s -> s.hashes.put(userId + ":" + path, hash));
                return true;
            }
        }
        return false;
    }

    static StubState.Order newOrder(String num) {
        StubState.Order o = new StubState.Order();
        o.num = num;
        return o;
    }

    static List<String> strings(Object value) {
        List<String> out = new ArrayList<>();
        if (value instanceof List<?> list) {
            for (Object o : list) {
                if (o != null) {
                    out.add(o.toString());
                }
            }
        }
        return out;
    }

    /** A query number; "null" (a null field put in the URL by the client) or blank gives null. */
    static Long number(String value) {
        if (value == null || value.isBlank() || "null".equals(value)) {
            return null;
        }
        return Long.valueOf(value.trim());
    }
}
