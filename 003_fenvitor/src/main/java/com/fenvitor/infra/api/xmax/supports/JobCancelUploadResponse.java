/*
 * Response returning the ids of upload tasks cancelled for a job, in an ordered list that may
 * repeat ids.
 */
package com.fenvitor.infra.api.xmax.supports;

import lombok.Data;
import lombok.ToString;

import java.io.Serializable;
import java.util.List;

/**
 * Job取消上传响应体
 */
@Data
@ToString(callSuper = true)
public class JobCancelUploadResponse implements Serializable {

    private static final long serialVersionUID = 1;

    /**
     * 上传任务id
     */
    private List<String> uploadTaskIds;

}
