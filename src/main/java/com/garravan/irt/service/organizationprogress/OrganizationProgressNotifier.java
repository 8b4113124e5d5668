package com.garravan.irt.service.organizationprogress;

import com.garravan.irt.common.facade.OrganizationProgressNotifierFacade;
import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.Ticket;
import com.garravan.irt.common.model.organizationprogress.OrganizationProgressEvent;
import com.garravan.irt.common.model.organizationprogress.OrganizationProgressEventType;
import com.garravan.irt.common.model.transport.Transport;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.context.ApplicationEventPublisher;
import org.springframework.stereotype.Service;

/**
 * Publishes the milestones an organization reaches (first agent, first ticket, ...) as
 * application events.
 */
@Slf4j
@Service
@RequiredArgsConstructor
public class OrganizationProgressNotifier implements OrganizationProgressNotifierFacade {

    private final ApplicationEventPublisher eventPublisher;

    /**
     * Spring's default publisher calls listeners on this thread before returning, so a slow or
     * failing listener reaches the caller unless the listener is asynchronous.
     */
    public void publishEvent(OrganizationProgressEvent organizationProgressEvent) {
        log.debug("#publishEvent: {}", organizationProgressEvent);
        eventPublisher.publishEvent(organizationProgressEvent);
    }

    public void publishAgentCreatedOrganizationProgressEvent(Agent agent) {
        // The event carries only the organization id and the type; the agent itself isn't passed
        // on.
        publishEvent(new OrganizationProgressEvent(agent.getOrganizationId(), OrganizationProgressEventType.AGENT_CREATED));
    }

    /**
     * batchMode is only logged; the published event is the same in both modes.
     */
    public void publishTicketCreatedOrganizationProgressEvent(Ticket ticket, boolean batchMode) {
        log.debug("#publishTicketCreatedOrganizationProgressEvent: ticket={}, batchMode={}", ticket.getId(), batchMode);
        publishEvent(new OrganizationProgressEvent(ticket.getOrganizationId(), OrganizationProgressEventType.TICKET_CREATED));
    }

    public void publishTransportCreatedOrganizationProgressEvent(Transport transport, boolean batchMode) {
        log.debug("#publishTransportCreatedOrganizationProgressEvent: transport={}, batchMode={}", transport.getId(), batchMode);
        publishEvent(new OrganizationProgressEvent(transport.getOrganizationId(), OrganizationProgressEventType.TRANSPORT_CREATED));
    }

    public void publishTransportImportedOrganizationProgressEvent(Transport transport, boolean batchMode) {
        log.debug("#publishTransportImportedOrganizationProgressEvent: transport={}, batchMode={}", transport.getId(), batchMode);
        publishEvent(new OrganizationProgressEvent(transport.getOrganizationId(), OrganizationProgressEventType.TRANSPORT_IMPORTED));
    }
}
