/*
 * A single operation that sets the source PI tracked object id of a shared resource group within
 * an organization.
 */
package com.garravan.irt.common.facade;

/**
 * Implemented by SharedResourceManagementService.
 */
public interface SharedResourceManagementServiceFacade {

    void updateSourcePiTrackedObjectIdOfSharedResource(String sharedResourceGroupId, String sourcePiTrackedObjectId, String organizationId);
}
