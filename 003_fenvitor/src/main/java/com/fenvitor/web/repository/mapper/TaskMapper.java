/*
 * Data access for task rows, adding an insert that creates a row from its id alone.
 */
package com.fenvitor.web.repository.mapper;

import com.fenvitor.web.repository.entity.TaskBean;

import org.apache.ibatis.annotations.Insert;
import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.annotations.Param;
import org.springframework.stereotype.Repository;

@Mapper
@Repository
public interface TaskMapper extends DefaultBaseMapper<TaskBean> {
    
    /**
     * SQLite skips the insert and returns 0 when it would break a constraint such as a repeated
     * key; otherwise 1.
     */
    @Insert("INSERT OR IGNORE INTO task (task_id) VALUES (#{taskId})")
    int insertIgnore(@Param("taskId") String taskId);
    
}
