/*
 * Request to create development tickets from the given migration tickets with a release id; the id
 * list starts empty, not null.
 */
package com.garravan.irt.devops.ticket.dto.request;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import lombok.Data;

@Data
public class CreateDevelopmentTicketsRequest implements Serializable {

    private List<String> migrationTicketIds = new ArrayList<>();
    private String releaseId;
}
