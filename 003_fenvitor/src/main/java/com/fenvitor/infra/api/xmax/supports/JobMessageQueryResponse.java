/*
 * Holds one message returned by the platform's message query: an id, a numeric type and a JSON
 * body. A reader turns type into a constant with MessageTypeEnum.fromCode, which gives null for an
 * unknown code, and only then knows which class to parse content into.
 */
package com.fenvitor.infra.api.xmax.supports;

import io.swagger.v3.oas.annotations.media.Schema;

import lombok.Data;
import lombok.ToString;

import java.io.Serial;
import java.io.Serializable;

/**
 * 消息查询返回体: one queued platform message.
 */
@Data
@ToString(callSuper = true)
public class JobMessageQueryResponse implements Serializable {

    @Serial
    private static final long serialVersionUID = 1L;

    @Schema(description = "消息id")
    private Integer id;

    /**
     * Code of MessageTypeEnum; selects the message class the content is parsed into.
     */
    @Schema(description = "消息类型")
    private Integer type;

    /**
     * The message body as a JSON text.
     */
    @Schema(description = "消息内容(JSON)")
    private String content;
}
