// Stand-in for the file-transport SDK (com.fenvitor.transport), which no registry serves.
package com.fenvitor.transport.model;

import java.util.List;

import lombok.Data;

@Data
public class ExistsObjectsRequest {
    private List<Meta> metaList;
}
