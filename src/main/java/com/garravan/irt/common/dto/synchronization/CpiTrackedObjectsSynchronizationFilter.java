package com.garravan.irt.common.dto.synchronization;

import com.garravan.irt.common.model.enumeration.Platform;
import com.garravan.irt.common.model.enumeration.TrackedObjectType;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.ToString;

/**
 * Filter of a Cloud Integration synchronization. It also remembers, per type, the objects a run
 * has already synchronized, so that a follow-up round for referenced artifacts does not load them
 * again or report them as deleted.
 */
@Getter
@NoArgsConstructor
@ToString(callSuper = true)
public class CpiTrackedObjectsSynchronizationFilter extends TrackedObjectsSynchronizationFilter {

    private final Map<TrackedObjectType, Set<String>> objectTypeToAlreadySynchronizedObjectNamesMap = new HashMap<>();

    @Override
    public Platform getPlatform() {
        return Platform.CPI;
    }

    /**
     * Replaces any earlier set for the type instead of merging with it. The names are copied into
     * a new HashSet, so the caller's set can change afterwards.
     */
    public void setAlreadySynchronizedTrackedObjectNames(Set<String> alreadySynchronizedTrackedObjectNames, TrackedObjectType trackedObjectType) {
        objectTypeToAlreadySynchronizedObjectNamesMap.put(trackedObjectType, new HashSet<>(namesOrEmpty(alreadySynchronizedTrackedObjectNames)));
    }

    /**
     * Empties both the object names and the already-synchronized sets.
     */
    public void clear() {
        clearObjectNames();
        objectTypeToAlreadySynchronizedObjectNamesMap.clear();
    }

    @Override
    public CpiTrackedObjectsSynchronizationFilter copy() {
        CpiTrackedObjectsSynchronizationFilter copy = new CpiTrackedObjectsSynchronizationFilter();
        copyObjectNamesTo(copy);
        // Each already-synchronized set is copied too, so the copy and this filter can change
        // independently.
        objectTypeToAlreadySynchronizedObjectNamesMap.forEach((objectType, names) ->
            copy.objectTypeToAlreadySynchronizedObjectNamesMap.put(objectType, new HashSet<>(namesOrEmpty(names)))
        );
        return copy;
    }
}
