/*
 * Publishes organization progress events, either a prebuilt event or one derived from an agent, a
 * ticket or a transport. The ticket and transport variants take a batchMode flag; the agent
 * variant does not.
 */
package com.garravan.irt.common.facade;

import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.Ticket;
import com.garravan.irt.common.model.organizationprogress.OrganizationProgressEvent;
import com.garravan.irt.common.model.transport.Transport;

/**
 * Records the milestones an organization reaches (first agent, ticket, transport, ...).
 * Implemented by OrganizationProgressNotifier.
 */
public interface OrganizationProgressNotifierFacade {

    /**
     * Generic entry point for an event that is already built.
     */
    void publishEvent(OrganizationProgressEvent organizationProgressEvent);

    void publishAgentCreatedOrganizationProgressEvent(Agent agent);

    void publishTicketCreatedOrganizationProgressEvent(Ticket ticket, boolean batchMode);

    void publishTransportCreatedOrganizationProgressEvent(Transport transport, boolean batchMode);

    void publishTransportImportedOrganizationProgressEvent(Transport transport, boolean batchMode);
}
