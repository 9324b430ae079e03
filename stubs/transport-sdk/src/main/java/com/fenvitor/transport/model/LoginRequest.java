// Stand-in for the file-transport SDK (com.fenvitor.transport), which no registry serves.
package com.fenvitor.transport.model;

import lombok.Data;

/**
 * Login call; the credential travels in the header, the body is an empty JSON object.
 */
@Data
public class LoginRequest {
}
