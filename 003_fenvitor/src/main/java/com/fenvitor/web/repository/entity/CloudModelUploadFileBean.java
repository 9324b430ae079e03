/*
 * MyBatis-Plus entity for one local file of a cloud model upload, mapped column by column, with
 * Lombok accessors. Besides the mapped fields it derives two things from its own data: whether the
 * path is sent compressed, which also picks the channel name, and a progress key built from task
 * and id. The key and compression rules mirror UploadFileBean, and only the cm:: prefix tells the
 * two apart.
 */
package com.fenvitor.web.repository.entity;

import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableField;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;

import lombok.Data;

/**
 * Row of cloud_model_upload_file: one local file of a cloud model upload task, with the states
 * of UploadFileBean.
 */
@Data
@TableName("cloud_model_upload_file")
public class CloudModelUploadFileBean {

    /**
     * 3ds Max scene files, the only files that go up as a 7z archive.
     */
    private static final String COMPRESS_SUFFIX = ".max";

    /**
     * Assigned by SQLite on insert.
     */
    @TableId(value = "id", type = IdType.AUTO)
    private Integer id;
    /**
     * Id of the owning cloud model task; the cancel and create tests count rows by this column to
     * show that none remain.
     */
    @TableField("task_id")
    private String taskId;
    @TableField("order_id")
    private String orderId;
    /**
     * Local file.
     */
    @TableField("path")
    private String path;
    @TableField("size")
    private Long size;
    @TableField("hash")
    private String hash;
    /**
     * "1" for the attribute hash, "2" for the MD5 of the content.
     */
    @TableField("hash_type")
    private String hashType;
    /**
     * Upload file codes. The tests read 303 for files that could not be sent, and the restart test
     * stores 100 for a file cut off mid-upload.
     */
    @TableField("state")
    private Integer state;
    @TableField("remark")
    private String remark;
    @TableField("access_time")
    private Long accessTime;
    /**
     * Epoch milliseconds of the file's last change when it was recorded. Before retrying, the
     * retry test restores both the bytes and this time on disk.
     */
    @TableField("modify_time")
    private Long modifyTime;
    /**
     * Id of the transfer on the transporter, filled once the bytes are sent.
     */
    @TableField("multipart_id")
    private String multipartId;
    /**
     * Size of the 7z archive when the file is compressed.
     */
    @TableField("compress_size")
    private Long compressSize;
    /**
     * 1 when the file may be deleted after its upload.
     */
    @TableField("auto_del")
    private Integer autoDel;

    /**
     * True when the file goes up as a 7z archive of it: 3ds Max scene files.
     */
    public boolean needCompress() {
        // The path is lowercased first, so CHAIR.MAX and chair.Max also match. A null path gives
        // false instead of throwing.
        return path != null && path.toLowerCase().endsWith(COMPRESS_SUFFIX);
    }

    /**
     * How the uploaded bytes are packed: "7z" for an archive of the file, "raw" for the file as is.
     * The remote key is the original path either way.
     */
    public String channel() {
        // Depends only on the path, so the same file always maps to the same channel. The upload
        // test expects one of its uploads to arrive with channel 7z.
        return needCompress() ? "7z" : "raw";
    }

    /**
     * Key of the file's progress listener, prefixed with cm: like UploadFileStateUtils does for cloud
     * model files, so it never equals the key of an UploadFileBean.
     */
    public String unionKey() {
        // Task t1 with id 7 gives cm::t1:7, where UploadFileBean would give t1:7. Before the row
        // is saved, id is null and the key reads cm::t1:null.
        return "cm::" + taskId + ":" + id;
    }

}
