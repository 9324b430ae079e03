/*
 * Serializable response body holding the parameters returned for a client log upload: target host,
 * access key id, object name, policy and signature strings, an optional expiry and a domain, plus
 * a static resource record id. Lombok generates accessors, equals, hashCode and toString; with no
 * all-args constructor, fields are set through setters.
 */
package com.fenvitor.infra.api.xmax.supports;

import io.swagger.v3.oas.annotations.media.Schema;
import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.ToString;

import java.io.Serializable;

/**
 *
 * @description 上传客户端日志响应实体
 */
@Data
@ToString
@EqualsAndHashCode
@Schema(name = "上传客户端日志响应实体")
public class UploadClientLogResponse implements Serializable {

	private static final long serialVersionUID = 1L;
	@Schema(description = "静态资源表id", example = "")
	private Integer staticResourceId;

	/**
	 * host
	 */
	@Schema(description = "host")
	private String host;

	/**
	 * Access Key
	 */
	@Schema(description = "Access Key")
	private String accessKeyId;

	/**
	 * 对象名
	 */
	@Schema(description = "对象名", example = "webConsole/static/images/898f5f2a71a54b4ea280ae3a0baf9f88.jpg")
	private String objectName;

	/**
	 * 上传策略
	 */
	@Schema(description = "上传策略")
	private String policy;

	/**
	 * 签名
	 */
	@Schema(description = "签名")
	private String signature;

	/**
	 * 过期时间，可为空
	 */
	@Schema(description = "过期时间，可为空")
	private String expire;

	/**
	 * 域名
	 */
	@Schema(description = "域名")
	private String domain;

}
