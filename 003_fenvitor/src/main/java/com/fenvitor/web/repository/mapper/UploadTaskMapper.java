/*
 * MyBatis-Plus mapper for UploadTaskBean rows, offering only the inherited CRUD calls and the
 * multi-row insert.
 */
package com.fenvitor.web.repository.mapper;

import com.fenvitor.web.repository.entity.UploadTaskBean;

import org.apache.ibatis.annotations.Mapper;
import org.springframework.stereotype.Repository;

@Mapper
@Repository
public interface UploadTaskMapper extends DefaultBaseMapper<UploadTaskBean> {

}
