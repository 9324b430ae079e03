/*
 * Holds application-wide constants: timeouts, time spans, fixed settings ids, a rate cap, and the
 * numeric codes for upload task stages and states, upload file states and business types. It also
 * keeps remark texts and download subdirectory names. Every field is final except DOWNLOAD_PATH,
 * which StartupConfig may overwrite at startup.
 */
package com.fenvitor.infra.constant;

public class Constants {

    public static final long CONNECT_TIMEOUT = 20;
    public static final long READ_TIMEOUT = 120;
    /**
     * 180 days in milliseconds: 180 × 24 × 60 × 60 × 1000 = 15,552,000,000. The leading 180L keeps
     * the product in long arithmetic, since it exceeds the int range.
     */
    public static final long HALF_YEAR_TIME = 180L * 24 * 60 * 60 * 1000;
    /**
     * Begins with a space and gives the last second of a day.
     */
    public static final String END_TIME = " 23:59:59";
    public static final String APP_NAME = "xmax-desk";
    // 用户设置表id,固定为1
    public static final Integer USER_SETTINGS_ID = 1;
    public static final Integer MODEL_SETTINGS_ID = 2;
    /**
     * Not final: StartupConfig.initDownloadPath replaces it when the third property is "5", so
     * read it only after startup has run.
     */
    public static String DOWNLOAD_PATH = "C:\\XRender";

    // 10G速率
    public static final double RATE = 10.0 * 1024 * 1024 * 1024;

    /**
     * Only stage codes 1 and 4 are defined; no values between them exist here.
     */
    public static final class UploadTaskStage {
        public static final String CODE_PREFIX = "UPLOAD_TASK_STAGE_";

        /**
         * 扫描计算hash（瞬时上传）
         */
        public static final int SCAN_HASH_INSTANT = 1;

        /**
         * 上传文件
         */
        public static final int UPLOAD = 4;
    }

    /**
     * States run from 0 to 6, with 99 marking a task that is finished and must not change state
     * again.
     */
    public static final class UploadTaskState {
        public static final String CODE_PREFIX = "UPLOAD_TASK_STATE_";

        /**
         * 准备任务
         */
        public static final int PREPARE = 0;

        /**
         * 加入上传队列
         */
        public static final int QUEUE = 1;

        /**
         * 暂停任务
         */
        public static final int PAUSE = 2;

        /**
         * 任务执行中
         */
        public static final int RUNNING = 3;

        /**
         * 取消任务
         */
        public static final int CANCEL = 4;

        /**
         * 任务成功
         */
        public static final int SUCCESS = 5;

        /**
         * 任务失败
         */
        public static final int FAILURE = 6;

        /**
         * 任务已经完成幂等处理，不再进行流转
         */
        public static final int IDEMPOTENT = 99;
    }

    /**
     * File codes are grouped by hundreds: 1xx in progress or waiting, 2xx successful, 3xx failed.
     * The class of a state can be read from its leading digit; for example, 302 is a failure.
     */
    public static final class UploadFileState {
        public static final String CODE_PREFIX = "UPLOAD_FILE_STATE_";

        /**
         * 上传中
         */
        public static final int UPLOADING = 100;

        /**
         * 已加入队列，未准备好
         */
        public static final int JOIN_QUEUE = 101;

        /**
         * 队列中
         */
        public static final int QUEUE = 102;

        /**
         * 同步中
         */
        public static final int SYNC = 103;

        /**
         * 暂停上传
         */
        public static final int PAUSED = 104;

        /**
         * 上传成功
         */
        public static final int SUCCESS = 200;

        /**
         * 瞬时上传成功
         */
        public static final int SUCCESS_INSTANT = 201;

        /**
         * 上传失败（未知原因）
         */
        public static final int FAILURE_UNKNOWN = 300;

        /**
         * 文件未找到
         */
        public static final int FAILURE_NOT_FOUND = 301;

        /**
         * 计算hash（文件不存在）
         */
        public static final int FAILURE_CALC_HASH = 302;

        /**
         * 远程同步（文件不存在）
         */
        public static final int FAILURE_REMOTE_SYNC = 303;
    }


    public static final class BusinessType {

        /**
         * 直接上传文件
         */
        public static final int X_MAX_UPLOAD = 1;

        public static final int X_NEO_UPLOAD = 2;
    }

    /**
     * Fixed remark texts; the last one is a user-facing message saying disk or memory space is
     * insufficient and to retry after adjusting.
     */
    public static class UploadFileRemark {
        public static final String RESET_UPLOAD_BY_MODIFIED = "reset upload by modified";
        public static final String NOT_SUPPORT_SYMBOLIC_LINK = "Not Support Symbolic Link";
        public static final String NOT_SUPPORT_FILE_TYPE = "Not Support File Type";
        public static final String FILE_CHANGE_TO_DIRECTORY = "file change to Directory";

        public static final String COMPRESS = "磁盘空间或内存空间不足,请调整后重试";
    }

    public static final class DownloadDirectory {
        public static final String THUMBNAIL = "thumbnail";
        public static final String LOG = "log";
        public static final String ASSET = "asset";
        public static final String MIDDLE_STORE = "middle_store";
        public static final String CLOUD_TO_MODEL = "cloud_to_model";
        public static final String BUILD_E_MODEL = "build_e_model";
    }
}
