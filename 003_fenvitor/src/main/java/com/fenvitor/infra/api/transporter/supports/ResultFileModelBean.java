/*
 * One result file from a transporter listing, with where it is stored, whether it has been
 * fetched, and a signed URL to fetch it.
 */
package com.fenvitor.infra.api.transporter.supports;

import lombok.Data;

/**
 * 结果文件
 */
@Data
public class ResultFileModelBean {

    /**
     * Transporter id of the file; group listings page by it in ascending order.
     */
    private Long id;

    private String name;

    /**
     * Path relative to the job's result directory.
     */
    private String path;

    private Long size;

    /**
     * Storage space that holds the file.
     */
    private Integer storage;

    /**
     * 0 not yet downloaded, 1 downloaded.
     */
    private Integer isDownload;

    /**
     * Signed HTTP URL to fetch the file.
     */
    private String preSignedUrl;

}
