package com.garravan.irt.common.dto.sharedresource;

import java.io.Serializable;

import lombok.Data;

/**
 * Moves a resource of an iFlow into a shared resource: either a new shared resource is created
 * from it (createNewResource, newResourceName) or it is added to an existing one
 * (addToExistedResource, sharedResourceId).
 */
@Data
public class CreateOrAddSharedResourceToIFlowRequest implements Serializable {

    /**
     * Every field is a String or a boolean, so it serializes without further work. The mode flags
     * default to false.
     */
    private String integrationFlowId;
    private String resourceId;
    private String sharedResourceId;
    private String newResourceName;
    private String sourcePiTrackedObjectId;
    private boolean createNewResource;
    private boolean addToExistedResource;
    private boolean useSharedPrefix;
    private boolean defineExtensionAutomatically;
    private boolean synchronizeSharedResource;
}
