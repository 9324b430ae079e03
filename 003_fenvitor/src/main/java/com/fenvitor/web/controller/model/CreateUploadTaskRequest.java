/*
 * Request body that creates an upload task from a required client id, file list and Job. Job binds
 * files and fileCount to typed fields and, through Jackson's any-setter, collects every other JSON
 * property into an ordered map. On serialization the any-getter writes those properties back at
 * the top level of the job object.
 */
package com.fenvitor.web.controller.model;

import com.fasterxml.jackson.annotation.JsonAnyGetter;
import com.fasterxml.jackson.annotation.JsonAnySetter;
import com.fasterxml.jackson.annotation.JsonIgnore;

import io.swagger.v3.oas.annotations.media.Schema;

import jakarta.validation.constraints.NotBlank;
import jakarta.validation.constraints.NotEmpty;
import jakarta.validation.constraints.NotNull;

import lombok.AccessLevel;
import lombok.Data;
import lombok.Getter;
import lombok.Setter;

import java.io.Serial;
import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * 创建上传任务请求实体
 */
@Data
@Schema(name = "创建上传任务请求实体")
public class CreateUploadTaskRequest implements Serializable {

    @Serial
    private static final long serialVersionUID = 1L;

    @Schema(description = "任务id")
    @NotBlank
    private String id;

    @Schema(description = "文件路径列表")
    @NotEmpty
    private List<String> files;

    /**
     * Sent to XMax to create the job, after the manager has put the deduplicated files in it.
     */
    @Schema(description = "任务参数")
    @NotNull
    private Job job;

    /**
     * 任务参数
     *
     * Besides files and fileCount, which the manager sets, every other property the client sends
     * is kept as it came and written out again, so the job reaches XMax whole.
     */
    @Data
    @Schema(name = "任务参数")
    public static class Job implements Serializable {

        @Serial
        private static final long serialVersionUID = 1L;

        @Schema(description = "文件路径列表")
        private List<String> files;

        @Schema(description = "文件数量")
        private Integer fileCount;

        /**
         * JsonIgnore keeps the map from showing up as an "others" key, and the Lombok accessors
         * are turned off so only the two any-methods touch it; LinkedHashMap keeps the client's
         * property order.
         */
        @JsonIgnore
        @Getter(AccessLevel.NONE)
        @Setter(AccessLevel.NONE)
        private Map<String, Object> others = new LinkedHashMap<>();

        @JsonAnyGetter
        public Map<String, Object> others() {
            return others;
        }

        @JsonAnySetter
        public void other(String name, Object value) {
            // If a property name repeats, the later value overwrites the earlier one, so the last
            // one wins.
            others.put(name, value);
        }
    }
}
