/*
 * Result codes, each pairing a fixed integer code with a message text; a code can be resolved back
 * to its constant, and a constant's message can be replaced at run time.
 */
package com.fenvitor.infra.model;

public enum ResultCodeEnum {


    /**
     * 1 Success
     */
    SUCCESS(1, "Success"),

    /**
     * 6 Content-Type is not supported
     */
    MEDIA_TYPE_NOT_SUPPORTED(6, "Content-Type is not supported"),
    /**
     * 7 no permission
     */
    NO_PERMISSION(7, "no permission"),

    /**
     * 8 code
     */
    CODE(8, "code"),
    /**
     * 9 Exception
     */
    EXCEPTION(9, "Exception"),

    /**
     * 10 invalid parameter [%s]. %s
     */
    INVALID_PARAMETER(10, "invalid parameter [%s]. %s"),

    /**
     * 11 Unauthorized
     */
    UNAUTHORIZED(11, "Unauthorized"),
    /**
     * 12 Too Many Requests
     */
    RATE_LIMITER(12, "Too Many Requests"),
    METHOD_NOT_SUPPORTED(13, "Request method not supported"),
    SPLIT_TABLE(14, "split table"),

    PAGE_INDEX_OVERFLOW(15, "The page ID of the queried data cannot exceed 1000"),

    DIRECT_EXPORT_MESSAGE(16, "可直接在前端展示的消息"),

    PARTITION(17, "获取分区失败"),

    CREATE_UPLOAD_TASK_FAIL(100, "创建上传任务失败"),

    DOWNLOAD_RESULT_FILE_FAIL(101, "下载结果文件失败"),

    DOWNLOAD_LOG_FILE_FAIL(102, "下载日志文件失败"),

    PREVIEW_FAIL(103, "预览失败"),

    LOCAL_DIRECTORY_NOT_EXIST(104, "本地目录不存在，请重新设置下载"),

    SHOW_RESULT_FILE_FAIL(105, "查看结果文件失败"),

    DOWNLOAD_SOURCE_FILE_FAIL(106, "下载源文件失败"),

    MID_SAVE_IMAGE_FAIL(107, "中途存图失败"),
    CANCEL_UPLOAD_FAIL(108, "取消上传失败"),

    HAS_JOINED_DOWNLOAD_LIST(109, "您的任务已在下载列表中，请去下载列表查看"),

    GET_MODEL_FILE_SIZE_FAIL(110, "获取模型文件大小失败"),

    SAVE_USER_SETTINGS_FAIL(200, "存储客户端设置失败"),

    GET_CONFIG_FAIL(201, "获取配置信息失败"),

    CUSTOM_ERROR_MESSAGE(555, "自定义错误消息"),

    ;


    /**
     * 编码
     */
    private final Integer code;
    /**
     * 提示语句
     */
    private String message;

    /**
     * Overwrites the message on the enum constant itself, which is a single instance for the whole
     * program, so every later getMessage on it returns the new text; returns the constant for
     * chaining.
     */
    public ResultCodeEnum setMessage(String message) {
        this.message = message;
        return this;
    }

    /**
     * Scans all constants in declaration order and returns the first whose code equals the
     * argument: 101 gives DOWNLOAD_RESULT_FILE_FAIL, while an unknown code such as 42 falls back
     * to EXCEPTION (9). A null code throws NullPointerException from equals.
     */
    public static ResultCodeEnum getResultCodeEnum(Integer code) {
        for (ResultCodeEnum codeEnum : ResultCodeEnum.values()) {
            if (code.equals(codeEnum.getCode())) {
                return codeEnum;
            }
        }
        return EXCEPTION;
    }


    ResultCodeEnum(final Integer code, final String message) {
        this.code = code;
        this.message = message;
    }

    public Integer getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }

}
