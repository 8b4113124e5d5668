// Stands in for ExportResult of SAP PI's transport API (com.sap.aii.ib.core): the file and id of a PI export.
package com.sap.aii.ib.core.transport.api.results;

import lombok.AllArgsConstructor;
import lombok.Getter;

@Getter
@AllArgsConstructor
public class ExportResult {

    private final byte[] exportFile;

    private final String transportId;
}
