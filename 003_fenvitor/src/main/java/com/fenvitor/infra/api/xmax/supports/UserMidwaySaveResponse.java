/*
 * Empty serializable response body; having no fields, Lombok's equals treats any two instances as
 * equal.
 */
package com.fenvitor.infra.api.xmax.supports;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.ToString;

import java.io.Serializable;

/**
 *
 * @description 过程中保存返回体
 */
@Data
@ToString(callSuper = true)
@EqualsAndHashCode
public class UserMidwaySaveResponse implements Serializable {

	private static final long serialVersionUID = 8107947898725533965L;

}
