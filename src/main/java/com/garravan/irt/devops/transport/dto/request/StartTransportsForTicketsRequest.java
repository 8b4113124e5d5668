/*
 * A serializable request with ticket ids, empty by default, and a flag for importing only the
 * iFlow configuration, false by default.
 */
package com.garravan.irt.devops.transport.dto.request;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
public class StartTransportsForTicketsRequest implements Serializable {

    private List<String> ticketIds = new ArrayList<>();
    private boolean importOnlyIFlowConfiguration;
}
