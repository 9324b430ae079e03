/*
 * Empty serializable response for deleting job file messages; its fixed serial version keeps
 * serialized forms compatible.
 */
package com.fenvitor.infra.api.xmax.supports;

import lombok.Data;
import lombok.ToString;

import java.io.Serializable;

@Data
@ToString(callSuper = true)
public class JobFileMessageDeleteResponse implements Serializable {

    private static final long serialVersionUID = 6632314747531231857L;
}
