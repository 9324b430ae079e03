// Stand-in for the file-transport SDK (com.fenvitor.transport), which no registry serves.
package com.fenvitor.transport;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.fenvitor.transport.common.auth.DefaultCredentialProvider;
import com.fenvitor.transport.common.auth.TokenCredentials;
import com.fenvitor.transport.event.DefaultProgressListener;
import com.fenvitor.transport.event.ProgressListener;
import com.fenvitor.transport.exception.TransportException;
import com.fenvitor.transport.model.DownloadFileRequest;
import com.fenvitor.transport.model.DownloadFileResult;
import com.fenvitor.transport.model.ExistsObjectsRequest;
import com.fenvitor.transport.model.ExistsObjectsResult;
import com.fenvitor.transport.model.GenericResult;
import com.fenvitor.transport.model.LoginRequest;
import com.fenvitor.transport.model.StatMultipartRequest;
import com.fenvitor.transport.model.StatMultipartResult;
import com.fenvitor.transport.model.UploadFileRequest;
import com.fenvitor.transport.model.UploadFileResult;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.URI;
import java.net.URL;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Client of one transporter, speaking plain HTTP/1.1 with JSON to {@code config.getEndpoint()}
 * (a base URL; "http://" is put in front when it has no scheme).
 *
 * <h2>Common rules</h2>
 * <ul>
 * <li>Every request carries the current token credential as a header, {@code X-JWT-TOKEN: <jwt>}
 * (name and value from {@link TokenCredentials}), and {@code User-Agent} from the configuration.
 * For a download from an absolute URL the token is sent only when that URL starts with the
 * endpoint.</li>
 * <li>JSON requests are sent with {@code Content-Type: application/json}; JSON replies are plain
 * objects (unknown fields are ignored). Numbers written {@code <byte>} fit a Java byte.</li>
 * <li>Success is any 2xx status. A failure is any other status with the body
 * {@code {"code":"<string>","message":"<string>"}}; the client throws
 * {@link TransportException}(code, message), or (HTTP status, body text) when the body has no
 * "code". A missing, wrong or expired token must be answered with code {@code "11"}: callers then
 * fetch a new token, call {@link #refreshCredentials} and try again. Do not send a
 * {@code WWW-Authenticate} challenge.</li>
 * <li>Query values are URL-encoded (UTF-8, space as %20). Object keys are relative paths with
 * forward slashes, e.g. {@code C/proj/a.max}; the server keeps each object as a file at its key
 * under its storage root.</li>
 * </ul>
 *
 * <h2>Calls</h2>
 * <ol>
 * <li>{@code POST /sdk/login}, body {@code {}}: checks the token. Reply {@code {}}.</li>
 * <li>{@code POST /sdk/objects/exists}, body
 * {@code {"metaList":[{"key":"C/p/a.max","size":123,"hash":"..","hashType":"2","lastModifiedTime":1700000000000}]}}.
 * Reply {@code {"hashSet":["<hash>",..]}}: the hashes of the metas whose content (same hash,
 * hashType and size) the server already holds; for each such meta the server also places that
 * content at the meta's key, since the caller then counts the file as uploaded without sending
 * it.</li>
 * <li>{@code PUT /sdk/object?key=&size=&hash=&hashType=&modifyTime=&num=&channel=} (absent values
 * are left out), body: the raw file bytes ({@code Content-Length} = size). Sent with
 * {@code Expect: 100-continue}. Optional header
 * {@code Content-MD5: <base64 md5 of the body>} (sent when MD5 check is on; the server answers
 * code "BadDigest" on mismatch). The server stores the file at key, remembers hash/hashType/size
 * for later exists queries and creates an upload id for it. Reply
 * {@code {"id":"<upload id>","state":<byte>}}, normally state 41 (stored).</li>
 * <li>Multipart upload (files above one part): part n (1-based) covers bytes
 * {@code [(n-1)*partSize, min(size, n*partSize))}; a file has {@code max(1, ceil(size/partSize))}
 * parts.
 * <ol>
 * <li>{@code POST /sdk/multipart/init}, body
 * {@code {"id":"<earlier upload id or null>","key":"..","size":123,"partSize":4194304,"hash":"..","hashType":"2","modifyTime":1700000000000,"num":"..","channel":".."}}.
 * When "id" names an unfinished upload of the same key, size and partSize, the server keeps it;
 * otherwise it creates a new one. Reply {@code {"id":"<upload id>","parts":[1,2,..]}} with the
 * numbers of the parts it already holds (empty for a new upload); the client sends only the
 * others.</li>
 * <li>{@code PUT /sdk/multipart/part?id=<upload id>&partNumber=<n>}, body: the part's bytes
 * ({@code Content-Length} = part length), {@code Expect: 100-continue} and optional
 * {@code Content-MD5} as above. The server keeps a
 * part only when its whole body arrived (a stopped client breaks the connection mid-body); sending
 * a part again replaces it. Up to {@code taskNum} parts travel at once. Reply
 * {@code {"partNumber":<n>,"size":<bytes>}}. Unknown id: an error reply.</li>
 * <li>{@code POST /sdk/multipart/complete}, body {@code {"id":"<upload id>"}}. The server joins the
 * parts in order into the file at key and remembers hash/hashType/size for exists queries. Reply
 * {@code {"id":"<upload id>","state":<byte>}}: 41 when stored; 0 when parts are missing (the caller
 * queues the file again and the next run, resumed from the checkpoint, sends only the missing
 * parts); 42 when it failed for good.</li>
 * </ol>
 * The caller treats the states 10, 11, 20, 21, 30, 31, 35, 36, 40, 41 as "submitted, to be checked
 * with stat", -2, -1, 0 as "queue again", any other as a failure.</li>
 * <li>{@code POST /sdk/multipart/stat}, body {@code {"ids":["<upload id>",..]}} (ids of put and
 * multipart uploads; may hold null). Reply {@code {"map":{"<upload id>":<byte>,..}}} with the state
 * of each id the server knows, left out when unknown. The caller reads 41 as done, 42 as failed,
 * 32, 37 or a missing id as "upload again", any other as still in progress.</li>
 * <li>{@code GET /sdk/object?key=<key>} (the request's parameters as query parameters), or
 * {@code GET <absolute URL>}: the server answers 200 with the file bytes and
 * {@code Content-Length}. A resumed download sends {@code Range: bytes=<offset>-}; the server
 * answers 206 with the bytes from offset (200 with the whole file is accepted too, the client then
 * starts over; 416 when offset is at or past the end).</li>
 * </ol>
 *
 * <h2>Client side</h2>
 * Uploads acquire {@link DefaultProgressListener#REQUEST_RATE_LIMITER} and downloads
 * {@link DefaultProgressListener#RESPONSE_RATE_LIMITER} for each chunk, one permit per byte, and
 * report each chunk to the request's listener and the global speed. An upload stopped through its
 * runnable or paused flag returns null (the checkpoint file, holding the upload id, stays for a
 * later resume); a stopped download returns an unsuccessful result with error code "paused". A
 * download goes to the temp file and is moved onto the target when complete; with checkpointing on,
 * the checkpoint file records the source and a later call resumes from the temp file's length.
 */
public class DefaultClient {
    private static final Logger log = LoggerFactory.getLogger(DefaultClient.class);
    private static final ObjectMapper MAPPER = new ObjectMapper()
            .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false)
            .configure(SerializationFeature.FAIL_ON_EMPTY_BEANS, false);
    /** Bytes per step of a transfer. */
    private static final int CHUNK = 64 * 1024;
    private static final long DEFAULT_PART_SIZE = 4 * 1024 * 1024L;
    private static final Duration CALL_TIMEOUT = Duration.ofSeconds(60);

    private final DefaultCredentialProvider credentialProvider;
    private final ClientConfiguration config;
    private final HttpClient http;

    public DefaultClient(DefaultCredentialProvider credentialProvider, ClientConfiguration config) {
        this.credentialProvider = credentialProvider;
        this.config = config;
        this.http = HttpClient.newBuilder()
                .version(HttpClient.Version.HTTP_1_1)
                .connectTimeout(Duration.ofSeconds(10))
                .followRedirects(HttpClient.Redirect.NORMAL)
                .build();
    }

    public ClientConfiguration getConfig() {
        return config;
    }

    /** Later calls send these credentials. */
    public void refreshCredentials(TokenCredentials credentials) {
        credentialProvider.setCredentials(credentials);
    }

    public void login(LoginRequest request) {
        postJson("/sdk/login", request, JsonNode.class);
    }

    public GenericResult<ExistsObjectsResult> existsObjects(ExistsObjectsRequest request) {
        ExistsObjectsResult result = postJson("/sdk/objects/exists", request, ExistsObjectsResult.class);
        if (result == null) {
            result = new ExistsObjectsResult();
        }
        if (result.getHashSet() == null) {
            result.setHashSet(new HashSet<>());
        }
        return new GenericResult<>(result);
    }

    public GenericResult<StatMultipartResult> statMultipart(StatMultipartRequest request) {
        StatMultipartResult result = postJson("/sdk/multipart/stat", request, StatMultipartResult.class);
        if (result == null) {
            result = new StatMultipartResult();
        }
        if (result.getMap() == null) {
            result.setMap(new LinkedHashMap<>());
        }
        return new GenericResult<>(result);
    }

    /**
     * Sends the whole file in one request. Returns null when stopped through the paused flag.
     */
    public UploadFileResult putObject(UploadFileRequest request) {
        Path file = Paths.get(request.getUploadFile());
        checkModified(request, file);
        BooleanSupplier stopped = () -> isSet(request.getPaused());
        ProgressListener listener = request.getProgressListener();
        try {
            long size = Files.size(file);
            Map<String, Object> query = new LinkedHashMap<>();
            query.put("key", request.getPath());
            query.put("size", size);
            query.put("hash", request.getHash());
            query.put("hashType", request.getHashType());
            query.put("modifyTime", request.getModifyTime());
            query.put("num", request.getNum());
            query.put("channel", request.getChannel());
            if (listener != null) {
                listener.started(size, 0);
            }
            log.debug("put object {} ({} bytes) to {} with engine {}", file, size, request.getPath(), request.getTransmitEngine());
            JsonNode reply = sendPart(url("/sdk/object", query), file, 0, size, listener, stopped);
            if (reply == null) {
                return null;
            }
            UploadFileResult result = new UploadFileResult();
            result.setId(text(reply, "id"));
            result.setState(state(reply));
            if (listener != null) {
                listener.completed();
            }
            return result;
        } catch (IOException e) {
            if (stopped.getAsBoolean()) {
                return null;
            }
            throw io(e);
        }
    }

    /**
     * Multipart upload of request.uploadFile to request.path, resumable through the checkpoint file.
     * Returns null when stopped through the runnable or paused flag.
     */
    public UploadFileResult uploadFile(UploadFileRequest request) {
        Path file = Paths.get(request.getUploadFile());
        checkModified(request, file);
        ProgressListener listener = request.getProgressListener();
        AtomicBoolean failed = new AtomicBoolean(false);
        BooleanSupplier userStopped = () -> (request.getRunnable() != null && !request.getRunnable().get())
                || isSet(request.getPaused());
        BooleanSupplier stopped = () -> userStopped.getAsBoolean() || failed.get();
        try {
            long size = Files.size(file);
            long partSize = request.getPartSize() > 0 ? request.getPartSize() : DEFAULT_PART_SIZE;
            int partCount = (int) Math.max(1, (size + partSize - 1) / partSize);
            long lastModified = Files.getLastModifiedTime(file).toMillis();
            Path checkpoint = request.isEnableCheckpoint() && request.getCheckpointFile() != null
                    ? Paths.get(request.getCheckpointFile()) : null;

            // An earlier upload id is reused only for the same file, key and part size.
            String earlierId = null;
            if (checkpoint != null && Files.isRegularFile(checkpoint)) {
                try {
                    JsonNode cp = MAPPER.readTree(checkpoint.toFile());
                    if (request.getPath().equals(text(cp, "key")) && file.toString().equals(text(cp, "uploadFile"))
                            && cp.path("size").asLong(-1) == size && cp.path("partSize").asLong(-1) == partSize
                            && cp.path("lastModified").asLong(-1) == lastModified) {
                        earlierId = text(cp, "id");
                    }
                } catch (IOException e) {
                    log.warn("unreadable checkpoint {}, starting over", checkpoint, e);
                }
            }
            if (userStopped.getAsBoolean()) {
                return null;
            }

            ObjectNode init = MAPPER.createObjectNode();
            init.put("id", earlierId);
            init.put("key", request.getPath());
            init.put("size", size);
            init.put("partSize", partSize);
            init.put("hash", request.getHash());
            init.put("hashType", request.getHashType());
            init.put("modifyTime", request.getModifyTime());
            init.put("num", request.getNum());
            init.put("channel", request.getChannel());
            JsonNode reply = postJson("/sdk/multipart/init", init, JsonNode.class);
            String id = text(reply, "id");
            if (id == null) {
                throw new TransportException("IO", "multipart init replied no id");
            }
            Set<Integer> held = new HashSet<>();
            for (JsonNode n : reply.path("parts")) {
                held.add(n.asInt());
            }
            if (checkpoint != null) {
                ObjectNode cp = MAPPER.createObjectNode();
                cp.put("id", id);
                cp.put("key", request.getPath());
                cp.put("uploadFile", file.toString());
                cp.put("size", size);
                cp.put("partSize", partSize);
                cp.put("lastModified", lastModified);
                if (checkpoint.getParent() != null) {
                    Files.createDirectories(checkpoint.getParent());
                }
                Files.write(checkpoint, MAPPER.writeValueAsBytes(cp));
            }

            long heldBytes = 0;
            List<Integer> missing = new ArrayList<>();
            for (int n = 1; n <= partCount; n++) {
                if (held.contains(n)) {
                    heldBytes += partLength(n, partSize, size);
                } else {
                    missing.add(n);
                }
            }
            if (listener != null) {
                listener.started(size, heldBytes);
            }
            log.debug("upload {} as {} ({} of {} parts to send) with engine {}", file, id, missing.size(), partCount,
                    request.getTransmitEngine());

            ExecutorService pool = Executors.newFixedThreadPool(Math.max(1, Math.min(request.getTaskNum(), Math.max(1, missing.size()))));
            RuntimeException error = null;
            try {
                List<Future<?>> futures = new ArrayList<>();
                for (int n : missing) {
                    futures.add(pool.submit(() -> {
                        if (stopped.getAsBoolean()) {
                            return null;
                        }
                        long offset = (n - 1) * partSize;
                        Map<String, Object> query = new LinkedHashMap<>();
                        query.put("id", id);
                        query.put("partNumber", n);
                        try {
                            sendPart(url("/sdk/multipart/part", query), file, offset, partLength(n, partSize, size), listener, stopped);
                        } catch (IOException e) {
                            if (!stopped.getAsBoolean()) {
                                failed.set(true);
                                throw io(e);
                            }
                        } catch (RuntimeException e) {
                            failed.set(true);
                            throw e;
                        }
                        return null;
                    }));
                }
                for (Future<?> f : futures) {
                    try {
                        f.get();
                    } catch (ExecutionException e) {
                        if (error == null) {
                            error = e.getCause() instanceof RuntimeException re ? re
                                    : new TransportException("IO", String.valueOf(e.getCause()), e.getCause());
                        }
                    }
                }
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                failed.set(true);
                throw new TransportException("IO", "interrupted", e);
            } finally {
                pool.shutdownNow();
            }
            if (error != null) {
                throw error;
            }
            if (userStopped.getAsBoolean()) {
                log.info("upload {} stopped", file);
                return null;
            }

            ObjectNode complete = MAPPER.createObjectNode();
            complete.put("id", id);
            JsonNode done = postJson("/sdk/multipart/complete", complete, JsonNode.class);
            UploadFileResult result = new UploadFileResult();
            result.setId(text(done, "id") != null ? text(done, "id") : id);
            result.setState(state(done));
            result.setCheckpointFile(checkpoint == null ? null : checkpoint.toString());
            if (listener != null && Byte.valueOf((byte) 41).equals(result.getState())) {
                listener.completed();
            }
            return result;
        } catch (IOException e) {
            throw io(e);
        }
    }

    /**
     * Downloads into request.downloadFile through request.tempDownloadFile.
     */
    public DownloadFileResult downloadFile(DownloadFileRequest request) {
        Path target = Paths.get(request.getDownloadFile());
        Path temp = Paths.get(request.getTempDownloadFile() != null ? request.getTempDownloadFile()
                : request.getDownloadFile() + ".tmp");
        Path checkpoint = request.isEnableCheckpoint() && request.getCheckpointFile() != null
                ? Paths.get(request.getCheckpointFile()) : null;
        ProgressListener listener = request.getProgressListener();
        BooleanSupplier stopped = () -> (request.getRunnable() != null && !request.getRunnable().get())
                || isSet(request.getPaused());
        int step = (int) Math.max(1, Math.min(request.getPartSize() > 0 ? request.getPartSize() : CHUNK, 8L * 1024 * 1024));
        try {
            URI source;
            boolean sendToken;
            if (request.getAbsoluteUrl() != null) {
                source = request.getAbsoluteUrl().toURI();
                sendToken = source.toString().startsWith(endpoint());
            } else {
                Map<String, Object> query = new LinkedHashMap<>();
                if (request.getParameters() != null) {
                    query.putAll(request.getParameters());
                }
                source = url("/sdk/object", query);
                sendToken = true;
            }

            // Resume only from a temp file that belongs to the same source.
            long offset = 0;
            if (checkpoint != null && Files.isRegularFile(checkpoint) && Files.isRegularFile(temp)) {
                try {
                    JsonNode cp = MAPPER.readTree(checkpoint.toFile());
                    if (source.toString().equals(text(cp, "url"))) {
                        offset = Files.size(temp);
                    }
                } catch (IOException e) {
                    log.warn("unreadable checkpoint {}, starting over", checkpoint, e);
                }
            }
            if (offset == 0) {
                Files.deleteIfExists(temp);
            }
            if (checkpoint != null) {
                ObjectNode cp = MAPPER.createObjectNode();
                cp.put("url", source.toString());
                cp.put("totalSize", request.getTotalSize());
                Files.write(checkpoint, MAPPER.writeValueAsBytes(cp));
            }
            if (stopped.getAsBoolean()) {
                return paused(temp, checkpoint);
            }

            HttpResponse<InputStream> response = null;
            for (int attempt = 0; attempt < 2 && response == null; attempt++) {
                HttpRequest.Builder builder = HttpRequest.newBuilder(source).GET();
                headers(builder, sendToken);
                if (offset > 0) {
                    builder.header("Range", "bytes=" + offset + "-");
                }
                HttpResponse<InputStream> r = http.send(builder.build(), HttpResponse.BodyHandlers.ofInputStream());
                int status = r.statusCode();
                if (status == 416 && offset > 0) {
                    r.body().close();
                    if (request.getTotalSize() != null && offset == request.getTotalSize()) {
                        // The temp file already holds the whole file.
                        if (listener != null) {
                            listener.started(offset, offset);
                        }
                        return finish(temp, target, checkpoint, listener);
                    }
                    offset = 0;
                    Files.deleteIfExists(temp);
                    continue;
                }
                if (status / 100 != 2) {
                    throw error(status, r.body());
                }
                if (status != 206) {
                    offset = 0;
                }
                response = r;
            }
            if (response == null) {
                throw new TransportException("416", "range not satisfiable");
            }

            long length = response.headers().firstValueAsLong("Content-Length").orElse(-1);
            long total = length >= 0 ? offset + length
                    : (request.getTotalSize() != null ? request.getTotalSize() : offset);
            if (listener != null) {
                listener.started(total, offset);
            }
            if (temp.getParent() != null) {
                Files.createDirectories(temp.getParent());
            }
            boolean stop = false;
            try (InputStream in = response.body();
                 OutputStream out = offset > 0
                         ? Files.newOutputStream(temp, StandardOpenOption.CREATE, StandardOpenOption.APPEND)
                         : Files.newOutputStream(temp, StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING,
                         StandardOpenOption.WRITE)) {
                byte[] buf = new byte[step];
                while (true) {
                    if (stopped.getAsBoolean()) {
                        stop = true;
                        break;
                    }
                    int n = in.readNBytes(buf, 0, buf.length);
                    if (n <= 0) {
                        break;
                    }
                    DefaultProgressListener.RESPONSE_RATE_LIMITER.acquire(n);
                    out.write(buf, 0, n);
                    DefaultProgressListener.GLOBAL_NETWORK_DOWNLOAD_SPEED.add(n);
                    if (listener != null) {
                        listener.transferred(n);
                    }
                }
            }
            if (stop) {
                return paused(temp, checkpoint);
            }
            if (length >= 0 && Files.size(temp) != offset + length) {
                throw new TransportException("IO", "download ended at " + Files.size(temp) + " of " + (offset + length) + " bytes");
            }
            return finish(temp, target, checkpoint, listener);
        } catch (IOException e) {
            if (stopped.getAsBoolean()) {
                return paused(temp, checkpoint);
            }
            throw io(e);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new TransportException("IO", "interrupted", e);
        } catch (java.net.URISyntaxException e) {
            throw new TransportException("IO", "bad url " + request.getAbsoluteUrl(), e);
        }
    }

    private DownloadFileResult finish(Path temp, Path target, Path checkpoint, ProgressListener listener) throws IOException {
        Files.move(temp, target, StandardCopyOption.REPLACE_EXISTING);
        if (checkpoint != null) {
            Files.deleteIfExists(checkpoint);
        }
        if (listener != null) {
            listener.completed();
        }
        DownloadFileResult result = new DownloadFileResult();
        result.setSuccessful(true);
        return result;
    }

    /** A stopped download keeps its temp file only when it can resume from it. */
    private DownloadFileResult paused(Path temp, Path checkpoint) {
        if (checkpoint == null) {
            try {
                Files.deleteIfExists(temp);
            } catch (IOException e) {
                log.warn("delete temp file {} error", temp, e);
            }
        }
        DownloadFileResult result = new DownloadFileResult();
        result.setSuccessful(false);
        result.setErrorCode("paused");
        result.setErrorMessage("paused");
        return result;
    }

    /**
     * PUTs bytes [offset, offset + length) of the file, one chunk per rate-limiter acquire. Returns the
     * JSON reply, or null when stopped before sending.
     */
    private JsonNode sendPart(URI uri, Path file, long offset, long length, ProgressListener listener,
                              BooleanSupplier stopped) throws IOException {
        if (stopped.getAsBoolean()) {
            return null;
        }
        // With 100-continue a rejected token is answered before the body travels.
        HttpRequest.Builder builder = HttpRequest.newBuilder(uri).expectContinue(true);
        headers(builder, true);
        builder.header("Content-Type", "application/octet-stream");
        if (config.getMD5Check() != null && config.getMD5Check().get()) {
            builder.header("Content-MD5", md5(file, offset, length));
        }
        HttpRequest.BodyPublisher body = HttpRequest.BodyPublishers.fromPublisher(
                HttpRequest.BodyPublishers.ofInputStream(() -> new SliceStream(file, offset, length, listener, stopped)),
                length);
        builder.PUT(length == 0 ? HttpRequest.BodyPublishers.noBody() : body);
        try {
            HttpResponse<InputStream> response = http.send(builder.build(), HttpResponse.BodyHandlers.ofInputStream());
            return reply(response, JsonNode.class);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new TransportException("IO", "interrupted", e);
        }
    }

    private <T> T postJson(String path, Object body, Class<T> type) {
        try {
            HttpRequest.Builder builder = HttpRequest.newBuilder(url(path, null)).timeout(CALL_TIMEOUT);
            headers(builder, true);
            builder.header("Content-Type", "application/json");
            builder.POST(HttpRequest.BodyPublishers.ofByteArray(MAPPER.writeValueAsBytes(body)));
            HttpResponse<InputStream> response = http.send(builder.build(), HttpResponse.BodyHandlers.ofInputStream());
            return reply(response, type);
        } catch (IOException e) {
            throw io(e);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new TransportException("IO", "interrupted", e);
        }
    }

    private <T> T reply(HttpResponse<InputStream> response, Class<T> type) throws IOException {
        int status = response.statusCode();
        if (status / 100 != 2) {
            throw error(status, response.body());
        }
        byte[] bytes;
        try (InputStream in = response.body()) {
            bytes = in.readAllBytes();
        }
        if (bytes.length == 0) {
            return type == JsonNode.class ? type.cast(MAPPER.createObjectNode()) : null;
        }
        return MAPPER.readValue(bytes, type);
    }

    private static TransportException error(int status, InputStream body) {
        String text = "";
        try (InputStream in = body) {
            text = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            JsonNode node = MAPPER.readTree(text);
            if (node != null && node.hasNonNull("code")) {
                return new TransportException(node.get("code").asText(), text(node, "message"));
            }
        } catch (IOException | RuntimeException e) {
            // not a JSON error body
        }
        return new TransportException(String.valueOf(status), text.isEmpty() ? "HTTP " + status : text);
    }

    private void headers(HttpRequest.Builder builder, boolean token) {
        if (config.getUserAgent() != null) {
            builder.header("User-Agent", config.getUserAgent());
        }
        TokenCredentials credentials = credentialProvider.getCredentials();
        if (token && credentials != null && credentials.getName() != null && credentials.getToken() != null) {
            builder.header(credentials.getName(), credentials.getToken());
        }
    }

    private String endpoint() {
        String endpoint = config.getEndpoint();
        if (endpoint == null) {
            throw new TransportException("IO", "no endpoint configured");
        }
        if (!endpoint.contains("://")) {
            endpoint = "http://" + endpoint;
        }
        while (endpoint.endsWith("/")) {
            endpoint = endpoint.substring(0, endpoint.length() - 1);
        }
        return endpoint;
    }

    private URI url(String path, Map<String, ?> query) {
        StringBuilder sb = new StringBuilder(endpoint()).append(path);
        if (query != null) {
            char sep = '?';
            for (Map.Entry<String, ?> e : query.entrySet()) {
                if (e.getValue() == null) {
                    continue;
                }
                sb.append(sep).append(encode(e.getKey())).append('=').append(encode(String.valueOf(e.getValue())));
                sep = '&';
            }
        }
        return URI.create(sb.toString());
    }

    private static String encode(String s) {
        return URLEncoder.encode(s, StandardCharsets.UTF_8).replace("+", "%20");
    }

    private static String md5(Path file, long offset, long length) throws IOException {
        try (RandomAccessFile raf = new RandomAccessFile(file.toFile(), "r")) {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            raf.seek(offset);
            byte[] buf = new byte[CHUNK];
            long left = length;
            while (left > 0) {
                int n = raf.read(buf, 0, (int) Math.min(buf.length, left));
                if (n < 0) {
                    throw new IOException("file shorter than expected: " + file);
                }
                digest.update(buf, 0, n);
                left -= n;
            }
            return Base64.getEncoder().encodeToString(digest.digest());
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /** With checkModified the local file must still have the size and modify time of the request. */
    private static void checkModified(UploadFileRequest request, Path file) {
        if (!request.isCheckModified()) {
            return;
        }
        File f = file.toFile();
        if (f.length() != request.getSize()
                || (request.getModifyTime() != null && f.lastModified() != request.getModifyTime())) {
            throw new TransportException("IO", "file modified since it was listed: " + file);
        }
    }

    private static long partLength(int n, long partSize, long size) {
        long offset = (n - 1) * partSize;
        return Math.max(0, Math.min(partSize, size - offset));
    }

    private static Byte state(JsonNode node) {
        JsonNode state = node == null ? null : node.get("state");
        return state == null || state.isNull() ? null : (byte) state.asInt();
    }

    private static String text(JsonNode node, String field) {
        JsonNode value = node == null ? null : node.get(field);
        return value == null || value.isNull() ? null : value.asText();
    }

    private static boolean isSet(AtomicBoolean flag) {
        return flag != null && flag.get();
    }

    private static TransportException io(IOException e) {
        return new TransportException("IO", e.getMessage() != null ? e.getMessage() : e.toString(), e);
    }

    /**
     * Reads a slice of a file for an upload body: acquires the request limiter per chunk, counts the
     * bytes, and fails the body when the transfer is stopped.
     */
    private static final class SliceStream extends InputStream {
        private final RandomAccessFile raf;
        private final ProgressListener listener;
        private final BooleanSupplier stopped;
        private long left;

        SliceStream(Path file, long offset, long length, ProgressListener listener, BooleanSupplier stopped) {
            try {
                this.raf = new RandomAccessFile(file.toFile(), "r");
                raf.seek(offset);
            } catch (IOException e) {
                throw new java.io.UncheckedIOException(e);
            }
            this.left = length;
            this.listener = listener;
            this.stopped = stopped;
        }

        @Override
        public int read() throws IOException {
            byte[] one = new byte[1];
            int n = read(one, 0, 1);
            return n < 0 ? -1 : one[0] & 0xff;
        }

        @Override
        public int read(byte[] b, int off, int len) throws IOException {
            if (left <= 0) {
                return -1;
            }
            if (stopped.getAsBoolean()) {
                throw new IOException("transfer stopped");
            }
            int want = (int) Math.min(Math.min(len, CHUNK), left);
            DefaultProgressListener.REQUEST_RATE_LIMITER.acquire(Math.max(1, want));
            int n = raf.read(b, off, want);
            if (n < 0) {
                throw new IOException("file shorter than expected");
            }
            left -= n;
            DefaultProgressListener.GLOBAL_NETWORK_UPLOAD_SPEED.add(n);
            if (listener != null) {
                listener.transferred(n);
            }
            return n;
        }

        @Override
        public void close() throws IOException {
            raf.close();
        }
    }
}
