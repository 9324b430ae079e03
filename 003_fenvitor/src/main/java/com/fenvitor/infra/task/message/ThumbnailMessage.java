/*
 * Subtype of ResultMessage with no fields of its own; Lombok equality ignores inherited fields,
 * while toString includes them.
 */
package com.fenvitor.infra.task.message;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.ToString;

@Data
@EqualsAndHashCode(callSuper = false)
@ToString(callSuper = true)
public class ThumbnailMessage extends ResultMessage {
}
