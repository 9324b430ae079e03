/*
 * One entry of a resource directory listing: name, relative path, size and whether it is a
 * directory.
 */
package com.fenvitor.infra.api.transporter.supports;

import lombok.Data;

/**
 * 资源目录下的一个文件或目录
 */
@Data
public class FileMode {

    private String name;

    /**
     * Path relative to the resource root.
     */
    private String path;

    private Long size;

    /**
     * true for a directory.
     */
    private Boolean dir;

}
