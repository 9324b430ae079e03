/*
 * Data access for upload_file rows, adding a summary of one task's files grouped by state.
 */
package com.fenvitor.web.repository.mapper;

import com.fenvitor.web.repository.entity.FileStateClassify;
import com.fenvitor.web.repository.entity.UploadFileBean;

import java.util.List;

import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.annotations.Select;
import org.springframework.stereotype.Repository;

@Mapper
@Repository
public interface UploadFileMapper extends DefaultBaseMapper<UploadFileBean> {
    
    /**
     * One FileStateClassify per state, summing size and counting files; sizes 5 and 7 in one state
     * give totalSize 12, totalCount 2; no rows gives an empty list.
     */
    @Select("select state, sum(size) as totalSize, count(1) as totalCount from upload_file where task_id = #{taskId} group by state")
    List<FileStateClassify> listForStateClassify(String taskId);
    
}
