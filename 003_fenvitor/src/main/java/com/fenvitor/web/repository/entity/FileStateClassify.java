/*
 * Plain result holder, not a table entity: it has no @TableName, so only the select's column
 * aliases fill it.
 */
package com.fenvitor.web.repository.entity;

import lombok.Data;

/**
 * One row of a per-state summary of a task's files, as listForStateClassify fills it: the state,
 * the sum of the files' sizes and their number. The query aliases bind to these names.
 */
@Data
public class FileStateClassify {

    private Integer state;
    private Long totalSize;
    private Integer totalCount;

}
