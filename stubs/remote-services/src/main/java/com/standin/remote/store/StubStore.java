// Stand-in: keeps the state of the stand-in remote services (in memory + state.json) and the
// stored files (object storage folder) under the root folder setting.
package com.standin.remote.store;

import com.standin.remote.StubProperties;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;

import jakarta.annotation.PostConstruct;
import jakarta.annotation.Resource;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.function.Function;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class StubStore {

    private static final Logger log = LoggerFactory.getLogger(StubStore.class);
    private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

    @Resource
    private StubProperties properties;

    private final ObjectMapper mapper = new ObjectMapper()
        .enable(SerializationFeature.INDENT_OUTPUT)
        .disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES);

    private Path root;
    private Path objects;
    private StubState state;

    @PostConstruct
    void load() throws IOException {
        root = Path.of(properties.getRoot()).toAbsolutePath().normalize();
        objects = root.resolve("objects");
        Files.createDirectories(objects);
        Path file = root.resolve("state.json");
        state = Files.exists(file) ? mapper.readValue(file.toFile(), StubState.class) : new StubState();
        log.info("stand-in remote services keep their files under {}", root);
    }

    /** Reads the state under the lock. */
    public synchronized <T> T read(Function<StubState, T> reader) {
        return reader.apply(state);
    }

    /** Changes the state under the lock and saves it. */
    public synchronized <T> T write(Function<StubState, T> writer) {
        T value = writer.apply(state);
        save();
        return value;
    }

    private void save() {
        try {
            Path tmp = root.resolve("state.json.tmp");
            mapper.writeValue(tmp.toFile(), state);
            Files.move(tmp, root.resolve("state.json"), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public ObjectMapper mapper() {
        return mapper;
    }

    public Path objectsRoot() {
        return objects;
    }

    /** File of an object key; a key that leaves the objects folder is refused. */
    public Path object(String key) {
        String k = key == null ? "" : key.replace('\\', '/');
        while (k.startsWith("/")) {
            k = k.substring(1);
        }
        Path p = objects.resolve(k).normalize();
        if (!p.startsWith(objects)) {
            throw new IllegalArgumentException("key outside the storage: " + key);
        }
        return p;
    }

    /** Stores the stream under the key and returns the stored size. */
    public long putObject(String key, InputStream in) throws IOException {
        Path target = object(key);
        Files.createDirectories(target.getParent());
        Path tmp = target.resolveSibling(target.getFileName() + ".uploading");
        Files.copy(in, tmp, StandardCopyOption.REPLACE_EXISTING);
        Files.move(tmp, target, StandardCopyOption.REPLACE_EXISTING);
        return Files.size(target);
    }

    /** Key of a path under the objects folder. */
    public String keyOf(Path file) {
        return objects.relativize(file.toAbsolutePath().normalize()).toString().replace('\\', '/');
    }

    public static String now() {
        return LocalDateTime.now().format(TIME);
    }
}
