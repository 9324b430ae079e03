/*
 * Data access for PreviewCache rows, adding a URL-only insert to the inherited base operations.
 */
package com.fenvitor.web.repository.mapper;

import com.fenvitor.web.repository.entity.PreviewCache;

import org.apache.ibatis.annotations.Insert;
import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.annotations.Param;
import org.springframework.stereotype.Repository;

@Mapper
@Repository
public interface PreviewCacheMapper extends DefaultBaseMapper<PreviewCache> {
    
    /**
     * Writes only url; if that breaks a table constraint, SQLite skips the row and 0 is returned,
     * so repeat calls are harmless.
     */
    @Insert("INSERT OR IGNORE INTO preview_cache (url) VALUES (#{url})")
    int insertIgnore(@Param("url") String url);
    
}
