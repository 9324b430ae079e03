/*
 * Lombok data holder with a single text field and generated accessors.
 */
package com.fenvitor.infra.task.message;

import lombok.Data;

/**
 * 普通消息: a text that is shown to the user as a general notification.
 */
@Data
public class CommonMessage {

    private String content;
}
