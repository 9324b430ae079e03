/*
 * Registers a MyBatis mapper bean that offers only the inherited DefaultBaseMapper operations for
 * CloudModelUploadTaskBean rows.
 */
package com.fenvitor.web.repository.mapper;

import com.fenvitor.web.repository.entity.CloudModelUploadTaskBean;

import org.apache.ibatis.annotations.Mapper;
import org.springframework.stereotype.Repository;

@Mapper
@Repository
public interface CloudModelUploadTaskMapper extends DefaultBaseMapper<CloudModelUploadTaskBean> {
    
}
