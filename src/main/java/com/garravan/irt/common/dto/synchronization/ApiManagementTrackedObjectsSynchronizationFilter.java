/*
 * Synchronization filter for the API Management platform that names API proxies and key value maps
 * by type. The two-set constructor stores its own HashSet copies of both arguments. copy builds a
 * fresh filter of this class and fills it through copyObjectNamesTo.
 */
package com.garravan.irt.common.dto.synchronization;

import com.garravan.irt.common.model.enumeration.Platform;
import com.garravan.irt.common.model.enumeration.TrackedObjectType;

import java.util.HashSet;
import java.util.Set;

import lombok.ToString;

@ToString(callSuper = true)
public class ApiManagementTrackedObjectsSynchronizationFilter extends TrackedObjectsSynchronizationFilter {

    public ApiManagementTrackedObjectsSynchronizationFilter() {
    }

    public ApiManagementTrackedObjectsSynchronizationFilter(Set<String> apiProxyNames, Set<String> keyValueMapNames) {
        // Both arguments must be non-null, because the HashSet copy constructor throws
        // NullPointerException on null.
        setTrackedObjectNames(new HashSet<>(apiProxyNames), TrackedObjectType.API_PROXY);
        setTrackedObjectNames(new HashSet<>(keyValueMapNames), TrackedObjectType.KEY_VALUE_MAP);
    }

    @Override
    public Platform getPlatform() {
        return Platform.API_MANAGEMENT;
    }

    @Override
    public ApiManagementTrackedObjectsSynchronizationFilter copy() {
        ApiManagementTrackedObjectsSynchronizationFilter copy = new ApiManagementTrackedObjectsSynchronizationFilter();
        copyObjectNamesTo(copy);
        return copy;
    }
}
