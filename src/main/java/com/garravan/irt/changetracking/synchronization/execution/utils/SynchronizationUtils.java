package com.garravan.irt.changetracking.synchronization.execution.utils;

import com.garravan.irt.common.model.enumeration.TrackedObjectType;

public final class SynchronizationUtils {

    private SynchronizationUtils() {
    }

    /**
     * Key of the "cttObjectSynchronizationResults" multimap: results of one synchronization are
     * kept apart per object type.
     */
    public static String buildSynchronizationIdAndTrackedObjectTypeNameKey(String synchronizationId, TrackedObjectType objectType) {
        // For synchronization "s1" and type ICO the key is "s1_ICO".
        return synchronizationId + "_" + objectType.name();
    }
}
