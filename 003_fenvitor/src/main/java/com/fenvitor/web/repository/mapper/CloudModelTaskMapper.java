/*
 * Data access for cloud_model_task rows, adding to the inherited base operations an insert that
 * creates a row from its id alone.
 */
package com.fenvitor.web.repository.mapper;

import com.fenvitor.web.repository.entity.CloudModelTaskBean;

import org.apache.ibatis.annotations.Insert;
import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.annotations.Param;
import org.springframework.stereotype.Repository;

@Mapper
@Repository
public interface CloudModelTaskMapper extends DefaultBaseMapper<CloudModelTaskBean> {
    
    /**
     * SQLite INSERT OR IGNORE: if the row breaks a table constraint such as a repeated key,
     * nothing changes and 0 is returned, otherwise 1.
     */
    @Insert("INSERT OR IGNORE INTO cloud_model_task (task_id) VALUES (#{taskId})")
    int insertIgnore(@Param("taskId") String taskId);
    
}
