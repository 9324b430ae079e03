/*
 * Data access for cloud_model_upload_file rows, adding a per-task summary of file sizes and counts
 * grouped by state.
 */
package com.fenvitor.web.repository.mapper;

import com.fenvitor.web.repository.entity.CloudModelUploadFileBean;
import com.fenvitor.web.repository.entity.FileStateClassify;

import java.util.List;

import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.annotations.Select;
import org.springframework.stereotype.Repository;

@Mapper
@Repository
public interface CloudModelUploadFileMapper extends DefaultBaseMapper<CloudModelUploadFileBean> {
    
    /**
     * Yields one FileStateClassify per distinct state; for example three files of sizes 10, 20 and
     * 30 in one state give totalSize 60, totalCount 3, and an unmatched taskId gives an empty
     * list.
     */
    @Select("select state, sum(size) as totalSize, count(1) as totalCount from cloud_model_upload_file where task_id = #{taskId} group by state")
    List<FileStateClassify> listForStateClassify(String taskId);
    
}
