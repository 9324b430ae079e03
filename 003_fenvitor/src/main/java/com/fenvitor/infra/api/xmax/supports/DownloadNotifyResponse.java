/*
 * Empty serializable response; Lombok generates equals, hashCode and toString but no accessors.
 */
package com.fenvitor.infra.api.xmax.supports;

import lombok.Data;
import lombok.ToString;

import java.io.Serializable;

@Data
@ToString(callSuper = true)
public class DownloadNotifyResponse implements Serializable {

    private static final long serialVersionUID = 1;
}
