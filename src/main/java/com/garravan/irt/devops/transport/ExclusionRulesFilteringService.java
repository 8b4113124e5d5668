/*
 * Removes from a caller's list the tracked objects whose type the landscape's platform does not
 * allow for transport, and returns them. The landscape is loaded through LandscapeSearchService.
 * CPI and API_MANAGEMENT landscapes each have their own list of allowed types, and a landscape of
 * any other platform excludes nothing.
 */
package com.garravan.irt.devops.transport;

import com.garravan.irt.common.model.Landscape;
import com.garravan.irt.common.model.TrackedObject;
import com.garravan.irt.common.model.enumeration.Platform;
import com.garravan.irt.common.model.enumeration.TrackedObjectType;
import com.garravan.irt.dao.service.LandscapeSearchService;
import com.garravan.irt.dao.service.UserSearchService;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Service;

/**
 * Objects of types that the landscape's platform cannot transport are excluded from transport.
 */
@Slf4j
@Service
@RequiredArgsConstructor
public class ExclusionRulesFilteringService {

    private final LandscapeSearchService landscapeSearchService;

    private final UserSearchService userSearchService;

    /**
     * Removes the excluded objects from the given list and returns them. With a set of group ids
     * only objects of those groups are checked.
     */
    public List<TrackedObject> filterTrackedObjectsThatAreExcludedFromTransport(
        List<TrackedObject> trackedObjects, Set<String> trackedObjectGroupIdsThatShouldBeFiltered, String landscapeId, boolean batchMode
    ) {
        List<TrackedObject> excludedTrackedObjects = new ArrayList<>();
        // A null landscape id or an empty list returns an empty result before any lookup, so no
        // landscape is loaded.
        if (landscapeId == null || trackedObjects.isEmpty()) {
            return excludedTrackedObjects;
        }
        // The whole list is taken to belong to the first object's organization. Only when that
        // object has none is the organization taken from UserSearchService.
        String organizationId = trackedObjects.get(0).getOrganizationId() != null
            ? trackedObjects.get(0).getOrganizationId()
            : userSearchService.retrieveOrganizationId();
        Landscape landscape = landscapeSearchService.getLandscapeByIdAndOrganizationId(landscapeId, organizationId, batchMode);
        // Any platform other than CPI or API_MANAGEMENT gives null here, and the next check turns
        // that into an empty result with the list untouched.
        List<TrackedObjectType> transportableTypes = Platform.CPI.equals(landscape.getPlatform())
            ? TrackedObjectType.getCpiTypesAllowedForTransport()
            : Platform.API_MANAGEMENT.equals(landscape.getPlatform()) ? TrackedObjectType.getApiManagementTypesAllowedForTransport() : null;
        if (transportableTypes == null) {
            return excludedTrackedObjects;
        }
        Iterator<TrackedObject> iterator = trackedObjects.iterator();
        while (iterator.hasNext()) {
            TrackedObject trackedObject = iterator.next();
            // With a null group set every object is checked. With a set, objects of other groups
            // are skipped and stay in the caller's list.
            if (trackedObjectGroupIdsThatShouldBeFiltered != null && !trackedObjectGroupIdsThatShouldBeFiltered.contains(trackedObject.getGroupId())) {
                continue;
            }
            // Removing through the iterator changes the caller's list, so the list passed in must
            // allow removal. For example, with allowed types {A, B}, the list [A, C, B] ends as
            // [A, B] and [C] is returned.
            if (!transportableTypes.contains(trackedObject.getObjectType())) {
                excludedTrackedObjects.add(trackedObject);
                iterator.remove();
            }
        }
        return excludedTrackedObjects;
    }
}
