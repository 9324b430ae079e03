// Stand-in for the file-transport SDK (com.fenvitor.transport), which no registry serves.
package com.fenvitor.transport.model;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Wraps the data of a query reply.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class GenericResult<T> {
    private T data;
}
