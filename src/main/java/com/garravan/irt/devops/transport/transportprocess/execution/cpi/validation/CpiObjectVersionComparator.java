package com.garravan.irt.devops.transport.transportprocess.execution.cpi.validation;

import com.garravan.irt.common.model.TrackedObject;
import com.garravan.irt.devops.transport.transportprocess.execution.cpi.comparison.ObjectVersionComparatorFactory;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Component;

@Component
@RequiredArgsConstructor
public class CpiObjectVersionComparator {

    private final ObjectVersionComparatorFactory objectVersionComparatorFactory;

    /**
     * Negative when the previous system's version is older than the target's, null when there is
     * no target object to compare with.
     */
    public Integer compareVersions(TrackedObject prevTrackedObject, TrackedObject targetTrackedObject) {
        // Without a target object there is nothing to protect, and callers treat null as a pass.
        if (prevTrackedObject == null || targetTrackedObject == null) {
            return null;
        }
        // The comparator is chosen by the previous object's type and applied to both objects.
        // Positive means the previous version is newer, zero means equal.
        return objectVersionComparatorFactory.getComparator(prevTrackedObject.getObjectType()).compare(prevTrackedObject, targetTrackedObject);
    }
}
