/*
 * Data access for user_settings rows, adding an insert that stores a settings row only if it can
 * go in without conflict.
 */
package com.fenvitor.web.repository.mapper;

import com.fenvitor.web.repository.entity.UserSettingsBean;

import org.apache.ibatis.annotations.Insert;
import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.annotations.Param;
import org.springframework.stereotype.Repository;

@Mapper
@Repository
public interface UserSettingsMapper extends DefaultBaseMapper<UserSettingsBean>{
    
    /**
     * If the row breaks a constraint such as a repeated id, SQLite leaves the stored settings
     * untouched and returns 0, so this seeds defaults without overwriting.
     */
    @Insert("INSERT OR IGNORE INTO user_settings (id, settings) VALUES (#{id}, #{settings})")
    int insertIgnore(@Param("id") Integer id, @Param("settings") String settings);
    
}
