/*
 * Starts from the id of one target transport item and loads the transport, its landscape, the
 * landscape item the item targets, the tracked object being transported and the agent of that
 * landscape item. It passes these, with TrackedObjectSearchService, to a new
 * TransportEntitiesContext. The lookups run in a fixed order because each one uses an id read from
 * the previous result. A missing transport item, or a landscape item that is not in the
 * transport's landscape, ends in ApplicationException.
 */
package com.garravan.irt.devops.transport;

import com.garravan.irt.common.exception.ApplicationException;
import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.Landscape;
import com.garravan.irt.common.model.LandscapeItem;
import com.garravan.irt.common.model.TrackedObject;
import com.garravan.irt.common.model.transport.Transport;
import com.garravan.irt.common.model.transport.TransportItem;
import com.garravan.irt.dao.daowrapper.AgentDao;
import com.garravan.irt.dao.daowrapper.TransportDao;
import com.garravan.irt.dao.service.TrackedObjectSearchService;
import com.garravan.irt.devops.transport.dto.TransportEntitiesContext;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Service;

/**
 * Resolves everything around one target transport item.
 */
@Service
@RequiredArgsConstructor
public class TransportEntitiesContextFactory {

    private final TransportDao transportDao;
    private final TransportSearchService transportSearchService;
    private final AgentDao agentDao;
    private final TrackedObjectSearchService trackedObjectSearchService;

    public TransportEntitiesContext create(String targetTransportItemId, String organizationId, boolean batchMode) {
        TransportItem targetTransportItem = transportDao.getTransportItemByIdAndOrganizationId(targetTransportItemId, organizationId);
        if (targetTransportItem == null) {
            throw new ApplicationException(String.format("Cannot find TransportItem by id %s", targetTransportItemId));
        }
        // The transport id may also be a technical id. This lookup also fills the transport's
        // landscape when only its id was stored, and the next line reads that landscape.
        Transport transport = transportSearchService.findTransportByIdOrTechnicalIdOrThrowErrorIfNotFound(targetTransportItem.getTransportId(), organizationId, batchMode);
        Landscape landscape = transport.getLandscape();
        LandscapeItem targetLandscapeItem = landscape.getLandscapeItemById(targetTransportItem.getLandscapeItemId());
        if (targetLandscapeItem == null) {
            throw new ApplicationException(String.format("Landscape item %s of transport item %s is not in landscape %s",
                targetTransportItem.getLandscapeItemId(), targetTransportItemId, landscape.getName()));
        }
        // A source item is its own source, and any other item points to one. For example, an item
        // with sourceTransportItemId "S" resolves to item "S", so the tracked object always comes
        // from the source side.
        String sourceTransportItemId = targetTransportItem.isSourceTransportItem() ? targetTransportItem.getId() : targetTransportItem.getSourceTransportItemId();
        TransportItem sourceTransportItem = transportDao.getTransportItemByIdAndOrganizationId(sourceTransportItemId, organizationId);
        TrackedObject sourceTrackedObject = trackedObjectSearchService.getObjectByIdAndOrganizationId(sourceTransportItem.getTrackedObjectId(), organizationId, batchMode);
        // The agent belongs to the target landscape item, not to the source object.
        Agent targetAgent = agentDao.getByIdAndOrganizationId(targetLandscapeItem.getAgentId(), organizationId, batchMode);
        return new TransportEntitiesContext(
            transport, landscape, targetTransportItem, sourceTrackedObject, targetLandscapeItem, targetAgent, trackedObjectSearchService);
    }
}
