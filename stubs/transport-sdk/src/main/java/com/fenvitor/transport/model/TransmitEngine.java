// Stand-in for the file-transport SDK (com.fenvitor.transport), which no registry serves.
package com.fenvitor.transport.model;

/**
 * Transfer engine asked for. The stand-in moves every file over HTTP.
 */
public enum TransmitEngine {
    DEFAULT
}
