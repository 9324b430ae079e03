/*
 * MyBatis mapper for download_file rows. It inherits CRUD and the batch insert and adds a
 * per-state summary. For example, two done files of 10 and 20 bytes and one failed file of 5 give
 * (200, 30, 2) and (300, 5, 1).
 */
package com.fenvitor.web.repository.mapper;

import com.fenvitor.web.repository.entity.DownloadFileBean;
import com.fenvitor.web.repository.entity.FileStateClassify;

import java.util.List;

import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.annotations.Select;
import org.springframework.stereotype.Repository;

@Mapper
@Repository
public interface DownloadFileMapper extends DefaultBaseMapper<DownloadFileBean> {

    /**
     * One row per state present, so missing states mean zero files. Aliases bind to
     * FileStateClassify by name.
     */
    @Select("select state, sum(size) as totalSize, count(1) as totalCount from download_file where task_id = #{taskId} group by state")
    List<FileStateClassify> listForStateClassify(String taskId);

}
