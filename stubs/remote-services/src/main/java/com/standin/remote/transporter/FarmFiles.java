// Stand-in: the farm's folders on disk (inside the object storage folder, so every file also has a
// URL): per user a resource folder with the uploaded sources, and per job group a result folder
// with the result, log, thumbnail and preview files.
package com.standin.remote.transporter;

import com.standin.remote.storage.ObjectStorageController;
import com.standin.remote.store.StubState;
import com.standin.remote.store.StubStore;
import com.standin.remote.web.StubContext;

import jakarta.annotation.Resource;

import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;

import org.springframework.stereotype.Component;
import org.springframework.web.util.UriUtils;

@Component
public class FarmFiles {

    @Resource
    private StubStore store;
    @Resource
    private StubContext context;

    /** Object key of a resource path of the user: farm/{userId}/resource/{path}. */
    public String resourceKey(String userId, String path) {
        return "farm/" + userId + "/resource/" + clean(path);
    }

    public Path resourceRoot(String userId) {
        return store.object("farm/" + userId + "/resource");
    }

    public Path resource(String userId, String path) {
        Path root = resourceRoot(userId);
        Path p = root.resolve(clean(path)).normalize();
        if (!p.startsWith(root)) {
            throw new IllegalArgumentException("path outside the resource folder: " + path);
        }
        return p;
    }

    /** Object key of a job file: farm/{userId}/result/{groupId}/{kind}/{name}. */
    public String resultKey(String userId, Long groupId, String kind, String name) {
        return "farm/" + userId + "/result/" + groupId + "/" + kind + "/" + clean(name);
    }

    /** URL of an object key on this server. */
    public String url(String key) {
        return context.baseUrl() + ObjectStorageController.PREFIX + "/" + UriUtils.encodePath(key, "UTF-8");
    }

    /** ResultFileModelBean of a stored result file. */
    public Map<String, Object> model(StubState.ResultFile f) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("id", f.id);
        m.put("name", f.name);
        m.put("path", f.path);
        m.put("size", f.size);
        // storage 1: the file is fetched by its absolute URL
        m.put("storage", 1);
        m.put("isDownload", f.isDownload);
        m.put("preSignedUrl", url(f.key));
        return m;
    }

    /** Relative path with forward slashes and no leading slash. */
    public static String clean(String path) {
        String p = path == null ? "" : path.replace('\\', '/');
        while (p.startsWith("/")) {
            p = p.substring(1);
        }
        return p;
    }
}
