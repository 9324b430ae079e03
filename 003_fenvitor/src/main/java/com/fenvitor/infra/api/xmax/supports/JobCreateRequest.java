package com.fenvitor.infra.api.xmax.supports;

import com.fasterxml.jackson.annotation.JsonAnyGetter;
import com.fasterxml.jackson.annotation.JsonAnySetter;

import io.swagger.v3.oas.annotations.media.Schema;

import lombok.AccessLevel;
import lombok.Data;
import lombok.Setter;
import lombok.ToString;

import java.io.Serial;
import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Job创建请求体: the job that the plugin submits with an upload task. The client fills in only
 * the files and their count; every other field of the job is kept as the plugin sent it and
 * handed on unchanged to the platform.
 */
@Data
@ToString(callSuper = true)
@Schema(name = "Job创建请求体")
public class JobCreateRequest implements Serializable {

    @Serial
    private static final long serialVersionUID = 1L;

    @Schema(description = "上传文件列表(去重后)")
    private List<String> files;

    @Schema(description = "上传文件数量")
    private Integer fileCount;

    @Setter(AccessLevel.NONE)
    @Schema(hidden = true)
    private Map<String, Object> properties = new LinkedHashMap<>();

    @JsonAnyGetter
    public Map<String, Object> getProperties() {
        return properties;
    }

    @JsonAnySetter
    public void setProperty(String name, Object value) {
        properties.put(name, value);
    }
}
