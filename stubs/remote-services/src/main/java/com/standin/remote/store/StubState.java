// Stand-in: the whole state of the stand-in remote services, kept in memory and saved as
// state.json under the root folder after every change.
package com.standin.remote.store;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class StubState {

    public long lastJobId;
    public long lastMessageId;
    public long lastResultFileId;
    public long lastOrderNo;

    /** Platform jobs (render jobs and cloud-model tasks) by id. */
    public Map<Long, Job> jobs = new TreeMap<>();
    /** Platform messages waiting to be read by 003_fenvitor, in queue order. */
    public List<Message> messages = new ArrayList<>();
    /** Pushed notifications and other reports sent to the platform, in arrival order. */
    public List<Call> calls = new ArrayList<>();
    /** Result, log, thumbnail and preview files by transporter id. */
    public Map<Long, ResultFile> resultFiles = new TreeMap<>();
    /** Farm JWT tokens handed out by the platform: token to farm id. */
    public Map<String, Integer> tokens = new LinkedHashMap<>();
    /** Hash sent with an uploaded source file: "userId:path" to hash. */
    public Map<String, String> hashes = new LinkedHashMap<>();
    /** Content already held: "hashType:hash:size" to the object key of a file with it. */
    public Map<String, String> contents = new LinkedHashMap<>();
    /** Transport SDK uploads (put and multipart) by upload id. */
    public Map<String, Upload> uploads = new LinkedHashMap<>();
    /** Upload overviews and plans by order number. */
    public Map<String, Order> orders = new LinkedHashMap<>();

    public static class Job {
        public Long id;
        /** "render" or "cloud-model". */
        public String kind;
        public String orderId;
        /** Local upload task id that 003_fenvitor sent with the create call. */
        public String transportId;
        public Integer farmId;
        public String userId;
        public Long groupId;
        public Long executeJobId;
        public String jobName;
        public String camera;
        public String resultDir;
        public String submitDate;
        public String maxTarget;
        /** created, uploading, upload-failed, upload-cancelled, uploaded, rendered */
        public String state;
        /** What the client sent when it created the job. */
        public Object request;
        /** Last transport report of the upload. */
        public Object transportInfo;
    }

    public static class Message {
        public Integer id;
        public Integer type;
        /** JSON text of the message body. */
        public String content;
        public String createTime;
    }

    public static class Call {
        public String name;
        public String time;
        public Object body;
    }

    public static class ResultFile {
        public Long id;
        public String userId;
        public Long groupId;
        public Long jobId;
        /** ResultFileEnum code: 1 main image, 2 thumbnail, 3 log, 4 json; 0 preview. */
        public Integer type;
        public String kind;
        public String name;
        /** Path relative to the job's result directory. */
        public String path;
        public Long size;
        public Integer isDownload = 0;
        /** Object storage key of the bytes. */
        public String key;
    }

    public static class Upload {
        public String id;
        public String userId;
        /** Object key relative to the user's resource folder. */
        public String key;
        public Long size;
        public Long partSize;
        public String hash;
        public String hashType;
        public Long modifyTime;
        public String num;
        public String channel;
        /** 10 receiving parts, 41 stored, 42 failed. */
        public Integer state;
    }

    public static class Order {
        public String num;
        public Integer totalCount;
        public Long totalSize;
        public List<String> plannedPaths = new ArrayList<>();
    }
}
