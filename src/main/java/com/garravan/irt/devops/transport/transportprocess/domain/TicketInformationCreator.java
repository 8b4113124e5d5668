/*
 * Builds the comment text for an artifact change on the target system from the transport, its
 * tickets, the object version, the source package and the source agent, then cuts it to
 * MAX_COMMENT_LENGTH. Each optional part is appended only when its input is present, so landscape,
 * object, package and agent may each be null.
 */
package com.garravan.irt.devops.transport.transportprocess.domain;

import com.garravan.integration.cpi.entity.designtime_artifacts.IntegrationPackage;
import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.Landscape;
import com.garravan.irt.common.model.Ticket;
import com.garravan.irt.common.model.TrackedObject;
import com.garravan.irt.common.model.transport.Transport;

import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Service;

/**
 * The comment written with each artifact change on the target system, so the change can be traced
 * back to its transport and tickets.
 */
@Service
public class TicketInformationCreator {

    static final int MAX_COMMENT_LENGTH = 10_000;

    public String createTicketInformation(
        Transport transport, TrackedObject trackedObject, Landscape landscape, IntegrationPackage sourcePackage, Agent sourceAgent, boolean rollback
    ) {
        StringBuilder information = new StringBuilder(rollback ? "Rollback of transport " : "Transport ")
            .append(transport.getTechnicalTransportId());
        if (landscape != null) {
            information.append(" (landscape ").append(landscape.getName()).append(')');
        }
        List<Ticket> tickets = transport.getTickets();
        if (tickets != null && !tickets.isEmpty()) {
            // Each ticket shows as its technical id, followed by the external id in parentheses
            // when one exists; two tickets give, for example, "T1 (EXT-9), T2".
            information.append(", tickets: ").append(tickets.stream()
                .map(ticket -> ticket.getExternalTicketId() != null
                    ? String.format("%s (%s)", ticket.getTechnicalTicketId(), ticket.getExternalTicketId())
                    : ticket.getTechnicalTicketId())
                .collect(Collectors.joining(", ")));
            // A description is added only when there is exactly one ticket and its description log
            // is not blank.
            if (tickets.size() == 1 && StringUtils.isNotBlank(tickets.get(0).getDescriptionLog())) {
                information.append(", description: ").append(tickets.get(0).getDescriptionLog());
            }
        }
        if (trackedObject != null) {
            // defaultString turns a null version into empty text, so the phrase never reads
            // "null".
            information.append(", ").append(rollback ? "restored version " : "source version ").append(StringUtils.defaultString(trackedObject.getVersion()));
        }
        if (sourcePackage != null) {
            information.append(" of package ").append(sourcePackage.getTechnicalName());
        }
        if (sourceAgent != null) {
            information.append(" from ").append(sourceAgent.getSystemId());
        }
        // abbreviate shortens longer text and ends it with "...", so the result is at most 10,000
        // characters.
        return StringUtils.abbreviate(information.toString(), MAX_COMMENT_LENGTH);
    }
}
