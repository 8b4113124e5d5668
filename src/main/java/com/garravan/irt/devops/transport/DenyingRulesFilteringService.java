package com.garravan.irt.devops.transport;

import com.garravan.irt.common.model.Landscape;
import com.garravan.irt.common.model.Tag;
import com.garravan.irt.common.model.TrackedObject;
import com.garravan.irt.common.model.devops.TransportDenyingRules;
import com.garravan.irt.dao.service.LandscapeSearchService;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.collections4.CollectionUtils;
import org.springframework.stereotype.Service;

/**
 * Applies the transport denying rules of a landscape. The rules hold tag names: the common
 * criteria select the objects the rules apply to (all objects when empty); such an object is
 * denied when it lacks every allow tag (if allow tags are given) or carries a deny tag.
 */
@Slf4j
@Service
@RequiredArgsConstructor
public class DenyingRulesFilteringService {

    private final LandscapeSearchService landscapeSearchService;

    public List<TrackedObject> filterTrackedObjectsThatAreDeniedForTransport(
        List<TrackedObject> trackedObjects, Set<String> trackedObjectGroupIdsThatShouldBeFiltered, String landscapeId, String organizationId, boolean batchMode
    ) {
        // With no landscape nothing is denied, the list is left untouched and no lookup is made.
        if (landscapeId == null) {
            return new ArrayList<>();
        }
        Landscape landscape = landscapeSearchService.getLandscapeByIdAndOrganizationId(landscapeId, organizationId, batchMode);
        return filterTrackedObjectsThatAreDeniedForTransport(trackedObjects, trackedObjectGroupIdsThatShouldBeFiltered, landscape, batchMode);
    }

    /**
     * Removes the denied objects from the given list and returns them. With a set of group ids
     * only objects of those groups are checked.
     */
    public List<TrackedObject> filterTrackedObjectsThatAreDeniedForTransport(
        List<TrackedObject> trackedObjects, Set<String> trackedObjectGroupIdsThatShouldBeFiltered, Landscape landscape, boolean batchMode
    ) {
        List<TrackedObject> deniedTrackedObjects = new ArrayList<>();
        // A missing landscape or a landscape without denying rules denies nothing. So by the debug
        // line below, the landscape is known to be non-null.
        TransportDenyingRules rules = landscape != null ? landscape.getDeserializedAdditionalData().getTransportDenyingRules().orElse(null) : null;
        if (rules == null || CollectionUtils.isEmpty(trackedObjects)) {
            return deniedTrackedObjects;
        }
        // The explicit iterator lets denied objects be removed from the caller's list while
        // looping; the list must therefore be mutable.
        Iterator<TrackedObject> iterator = trackedObjects.iterator();
        while (iterator.hasNext()) {
            TrackedObject trackedObject = iterator.next();
            // A null group set checks every object. An empty set checks none.
            if (trackedObjectGroupIdsThatShouldBeFiltered != null && !trackedObjectGroupIdsThatShouldBeFiltered.contains(trackedObject.getGroupId())) {
                continue;
            }
            if (isDenied(trackedObject, rules)) {
                deniedTrackedObjects.add(trackedObject);
                iterator.remove();
            }
        }
        log.debug("{} objects are denied for transport on landscape {} (batchMode={})", deniedTrackedObjects.size(), landscape.getName(), batchMode);
        return deniedTrackedObjects;
    }

    /**
     * Tags are compared by name and checked in a fixed order: common, then allow, then deny. For
     * example, with common [A], allow [B] and deny [C]: tags {A, C} are denied for lacking B; {A,
     * B, C} are denied for C; {A, B} are not denied; {D} are outside the common criteria and are
     * not denied.
     */
    public boolean isDenied(TrackedObject trackedObject, TransportDenyingRules rules) {
        // An object without tags has an empty name set. It can only be denied when the common tags
        // are empty and allow tags are given.
        Set<String> tagNames = CollectionUtils.emptyIfNull(trackedObject.getTags()).stream().map(Tag::getName).collect(Collectors.toSet());
        List<String> commonTags = rules.getCommonCriteria().getObjectTags();
        if (CollectionUtils.isNotEmpty(commonTags) && !CollectionUtils.containsAny(tagNames, commonTags)) {
            return false;
        }
        List<String> allowTags = rules.getAllowIfMatchesCriteria().getObjectTags();
        if (CollectionUtils.isNotEmpty(allowTags) && !CollectionUtils.containsAny(tagNames, allowTags)) {
            return true;
        }
        List<String> denyTags = rules.getDenyIfObjectExistsCriteria().getObjectTags();
        return CollectionUtils.isNotEmpty(denyTags) && CollectionUtils.containsAny(tagNames, denyTags);
    }
}
