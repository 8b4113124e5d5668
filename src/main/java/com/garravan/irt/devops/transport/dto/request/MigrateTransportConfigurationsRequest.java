/*
 * A serializable request with the ids of migration tickets; the list is empty when none are set.
 */
package com.garravan.irt.devops.transport.dto.request;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import lombok.Data;

@Data
public class MigrateTransportConfigurationsRequest implements Serializable {

    private List<String> migrationTicketIds = new ArrayList<>();
}
