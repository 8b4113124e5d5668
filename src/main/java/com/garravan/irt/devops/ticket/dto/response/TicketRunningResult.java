/*
 * Result of running a ticket's test suite: the created testing template run id and the test case
 * preparation warnings.
 */
package com.garravan.irt.devops.ticket.dto.response;

import java.io.Serializable;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Getter;

@Getter
@AllArgsConstructor
public class TicketRunningResult implements Serializable {

    private final String testingTemplateRunId;
    private final List<String> testCasePreparationWarnings;
}
