/*
 * Response body holding a set of hash strings, so duplicates collapse.
 */
package com.fenvitor.infra.api.transporter.supports;

import lombok.Data;

import java.util.Set;

/**
 * 存在资源文件响应体
 */
@Data
public class ExistsResourceFilesResponse {

    private Set<String> hashSet;

}
