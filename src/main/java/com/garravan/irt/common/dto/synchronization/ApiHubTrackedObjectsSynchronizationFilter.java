package com.garravan.irt.common.dto.synchronization;

import com.garravan.irt.common.model.enumeration.Platform;
import com.garravan.irt.common.model.enumeration.TrackedObjectType;

import lombok.NoArgsConstructor;
import lombok.ToString;

/**
 * Collects during an API Hub run the API packages that changed, so that their child objects are
 * synchronized afterwards.
 */
@NoArgsConstructor
@ToString(callSuper = true)
public class ApiHubTrackedObjectsSynchronizationFilter extends TrackedObjectsSynchronizationFilter {

    @Override
    public Platform getPlatform() {
        return Platform.API_HUB;
    }

    public void setApiPackageName(String apiPackageName) {
        addTrackedObjectName(apiPackageName, TrackedObjectType.API_PACKAGE);
    }

    /**
     * Copies only the object names; this class holds no other state.
     */
    @Override
    public ApiHubTrackedObjectsSynchronizationFilter copy() {
        ApiHubTrackedObjectsSynchronizationFilter copy = new ApiHubTrackedObjectsSynchronizationFilter();
        copyObjectNamesTo(copy);
        return copy;
    }
}
