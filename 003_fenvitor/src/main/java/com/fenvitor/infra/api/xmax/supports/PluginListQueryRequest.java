/*
 * Serializable request body checked by Bean Validation, carrying software type and version, a
 * plugin string, renderer type, brand party and location; equals and hashCode ignore superclass
 * state.
 */
package com.fenvitor.infra.api.xmax.supports;

import io.swagger.v3.oas.annotations.media.Schema;

import jakarta.validation.constraints.NotBlank;
import jakarta.validation.constraints.NotNull;

import java.io.Serial;
import java.io.Serializable;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.ToString;

import org.hibernate.validator.constraints.Range;
import org.springframework.validation.annotation.Validated;

@EqualsAndHashCode(callSuper = false)
@ToString(callSuper = true)
@Data()
@Schema(name = "插件面板获取信息请求实体")
@Validated
public class PluginListQueryRequest implements Serializable {

	@Serial
	private static final long serialVersionUID = -903017857958489159L;

	@Schema(description = "软件类型", example = "")
	@NotNull
	private Integer softwareType;

	@Schema(description = "软件版本", example = "")
	@NotBlank
	private String softwareVersion;

	@Schema(description = "解析渲染器", example = "")
	@NotBlank
	private String localPlugins;

	/**
	 * Only non-null is enforced; the schema lists 1 and 2, but any integer passes validation.
	 */
	@Schema(description = "主渲染器类型 1:vray 2:corona", example = "")
	@NotNull
	private Integer renderType;

	@Schema(description = "品牌方（1：品牌甲，2：品牌乙，3：品牌丙）", example = "")
	@NotNull
	@Range(min = 1, max = 3)
	private Integer brandParty;

	/**
	 * Same inclusive bounds as brandParty: 3 passes, 4 fails.
	 */
	@Schema(description = "位置（1：插件提交面板，2：客户端蒙皮广告，3：客户端云渲染模块）", example = "")
	@NotNull
	@Range(min = 1, max = 3)
	private Integer location;
}
