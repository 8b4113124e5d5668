/*
 * A single operation that fills in shared-resource information for the resources of an iFlow
 * tracked object.
 */
package com.garravan.irt.common.facade;

import com.garravan.irt.common.model.TrackedObject;

/**
 * Implemented by CpiObjectService.
 */
public interface CpiObjectServiceFacade {

    void fillSharedResourceInformationForIFlowResources(TrackedObject iFlow, String organizationId);
}
