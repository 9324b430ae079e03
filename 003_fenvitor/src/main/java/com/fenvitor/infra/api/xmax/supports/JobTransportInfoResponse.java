/*
 * Serializable type with no fields; Lombok still generates equals, hashCode and toString, so any
 * two instances compare equal.
 */
package com.fenvitor.infra.api.xmax.supports;

import java.io.Serial;
import java.io.Serializable;

import lombok.Data;
import lombok.ToString;

@Data
@ToString(callSuper = true)
public class JobTransportInfoResponse implements Serializable {

	@Serial
	private static final long serialVersionUID = 7249899445087304840L;
}
