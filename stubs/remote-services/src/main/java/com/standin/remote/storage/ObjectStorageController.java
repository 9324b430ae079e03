// Stand-in for the object storage: takes the multipart upload form that 003_fenvitor's StorageApi
// posts and serves stored objects back by URL (GET/HEAD, Content-Length, Range, Last-Modified),
// including the farm's /screen_shot/ preview images.
package com.standin.remote.storage;

import com.standin.remote.store.StubStore;

import jakarta.annotation.Resource;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;

import org.springframework.core.io.FileSystemResource;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.MediaTypeFactory;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.multipart.MultipartFile;

@RestController
public class ObjectStorageController {

    /** Path prefix of the object storage on this server. */
    public static final String PREFIX = "/oss";
    /** Object key prefix of the farm's preview images. */
    public static final String SCREEN_SHOT = "screen_shot";

    @Resource
    private StubStore store;
    @Resource
    private UploadPolicy uploadPolicy;

    @PostMapping(value = PREFIX, consumes = MediaType.MULTIPART_FORM_DATA_VALUE)
    public ResponseEntity<Map<String, Object>> upload(@RequestParam("key") String key,
                                                      @RequestParam(value = "policy", required = false) String policy,
                                                      @RequestParam(value = "AccessKeyId", required = false) String accessKeyId,
                                                      @RequestParam(value = "signature", required = false) String signature,
                                                      @RequestParam(value = "expire", required = false) String expire,
                                                      @RequestParam("file") MultipartFile file) throws IOException {
        String refused = uploadPolicy.check(key, policy, accessKeyId, signature);
        Map<String, Object> body = new LinkedHashMap<>();
        body.put("key", key);
        if (refused != null) {
            body.put("error", refused);
            return ResponseEntity.status(HttpStatus.FORBIDDEN).body(body);
        }
        long size;
        try (InputStream in = file.getInputStream()) {
            size = store.putObject(key, in);
        }
        body.put("size", size);
        return ResponseEntity.ok(body);
    }

    @GetMapping(PREFIX + "/{*key}")
    public ResponseEntity<org.springframework.core.io.Resource> get(@PathVariable("key") String key) {
        return serve(key);
    }

    /** The farm's preview images: farm endpoint + "/screen_shot/" + key. */
    @GetMapping("/" + SCREEN_SHOT + "/{*key}")
    public ResponseEntity<org.springframework.core.io.Resource> screenShot(@PathVariable("key") String key) {
        return serve(SCREEN_SHOT + "/" + strip(key));
    }

    private ResponseEntity<org.springframework.core.io.Resource> serve(String key) {
        Path file;
        try {
            file = store.object(strip(key));
        } catch (IllegalArgumentException e) {
            return ResponseEntity.badRequest().build();
        }
        if (!Files.isRegularFile(file)) {
            return ResponseEntity.notFound().build();
        }
        FileSystemResource resource = new FileSystemResource(file);
        MediaType type = MediaTypeFactory.getMediaType(resource).orElse(MediaType.APPLICATION_OCTET_STREAM);
        // Spring answers Range requests (206) and HEAD for a Resource body itself
        return ResponseEntity.ok()
            .contentType(type)
            .lastModified(file.toFile().lastModified())
            .header("Accept-Ranges", "bytes")
            .body(resource);
    }

    static String strip(String key) {
        String k = key;
        while (k.startsWith("/")) {
            k = k.substring(1);
        }
        return k;
    }
}
