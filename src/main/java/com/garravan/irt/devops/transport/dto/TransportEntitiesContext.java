package com.garravan.irt.devops.transport.dto;

import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.Landscape;
import com.garravan.irt.common.model.LandscapeItem;
import com.garravan.irt.common.model.TrackedObject;
import com.garravan.irt.common.model.transport.Transport;
import com.garravan.irt.common.model.transport.TransportItem;
import com.garravan.irt.dao.service.TrackedObjectSearchService;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * A target transport item with everything around it: its transport and landscape, the source
 * object and the target system.
 */
@Getter
@AllArgsConstructor
public class TransportEntitiesContext {

    private final Transport transport;

    private final Landscape landscape;

    private final TransportItem targetTransportItem;

    private final TrackedObject sourceTrackedObject;

    private final LandscapeItem targetLandscapeItem;

    private final Agent targetAgent;

    private final TrackedObjectSearchService trackedObjectSearchService;

    /**
     * The latest object with the given name on the target system; with importedVersion, the
     * version this transport item imported (with its payload), which the item points to once it is
     * imported.
     */
    public TrackedObject findTargetTrackedObject(String targetObjectName, boolean importedVersion, boolean batchMode) {
        String organizationId = targetAgent.getOrganizationId();
        // When importedVersion is set and the item already records the object it imported, that
        // exact object is loaded by id and the name lookup is skipped.
        if (importedVersion && targetTransportItem.getTrackedObjectId() != null) {
            return trackedObjectSearchService.getByIdAndOrganizationIdWithPayload(targetTransportItem.getTrackedObjectId(), organizationId, batchMode);
        }
        // Otherwise this is the latest object on the target agent with this name and the source
        // object's type. It is null when the target has none.
        TrackedObject latest = trackedObjectSearchService.getLastVersionOfObjectByNameTypeAndAgentId(
            targetObjectName, sourceTrackedObject.getObjectType(), targetAgent.getId(), organizationId, true, batchMode);
        // A name match is loaded again by its id so that the result carries its payload; a null
        // match stays null.
        if (importedVersion && latest != null) {
            return trackedObjectSearchService.getByIdAndOrganizationIdWithPayload(latest.getId(), organizationId, batchMode);
        }
        return latest;
    }
}
