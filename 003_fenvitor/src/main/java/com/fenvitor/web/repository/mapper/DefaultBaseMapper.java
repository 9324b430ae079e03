package com.fenvitor.web.repository.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;

import java.util.List;

/**
 * Base of every mapper: BaseMapper plus a multi-row insert.
 */
public interface DefaultBaseMapper<T> extends BaseMapper<T> {

    /**
     * Inserts all rows in one INSERT ... VALUES (...), (...) statement and returns the number of
     * rows added. Injected by MybatisConfig's InsertBatchSomeColumn; the auto id stays out of the
     * column list.
     */
    int insertBatchSomeColumn(List<T> entityList);

}
