/*
 * Id, name, path and size of one result file, as a transporter reports them.
 */
package com.fenvitor.infra.api.transporter.supports;

import lombok.Data;

/**
 * 结果文件属性
 */
@Data
public class ResultFileAttributeBean {

    private Long id;

    private String name;

    private String path;

    private Long size;

}
