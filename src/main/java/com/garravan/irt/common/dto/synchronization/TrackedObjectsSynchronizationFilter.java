package com.garravan.irt.common.dto.synchronization;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.garravan.irt.common.model.enumeration.Platform;
import com.garravan.irt.common.model.enumeration.TrackedObjectType;

import java.io.Serializable;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import lombok.Getter;
import lombok.ToString;

/**
 * Narrows a synchronization to named objects, per object type. For a type, a missing entry or a
 * null name set means every object of the type; a non-empty set means only those objects; an
 * empty set means the type is skipped.
 */
@Getter
@ToString
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, include = JsonTypeInfo.As.PROPERTY, property = "platform")
@JsonSubTypes({
    // The "platform" value in the JSON picks the subclass, so these names must match the values
    // clients send.
    @JsonSubTypes.Type(value = CpiTrackedObjectsSynchronizationFilter.class, name = "CPI"),
    @JsonSubTypes.Type(value = ApiManagementTrackedObjectsSynchronizationFilter.class, name = "API_MANAGEMENT"),
    @JsonSubTypes.Type(value = ApiHubTrackedObjectsSynchronizationFilter.class, name = "API_HUB")
})
public abstract class TrackedObjectsSynchronizationFilter implements Serializable {

    // A value may be null, which means the same as a missing key: every object of the type.
    private final Map<TrackedObjectType, Set<String>> objectTypeToObjectNamesMap = new HashMap<>();

    // The type id already writes "platform"; ignoring the getter keeps it from being written a
    // second time.
    @JsonIgnore
    public abstract Platform getPlatform();

    public abstract TrackedObjectsSynchronizationFilter copy();

    public boolean isApplicableToAgentPlatform(Platform agentPlatform) {
        return getPlatform() == agentPlatform;
    }

    // A missing or null entry becomes a new set holding only this name, so "every object" narrows
    // to one object.
    public void addTrackedObjectName(String trackedObjectName, TrackedObjectType trackedObjectType) {
        Set<String> names = objectTypeToObjectNamesMap.get(trackedObjectType);
        if (names == null) {
            names = new HashSet<>();
            objectTypeToObjectNamesMap.put(trackedObjectType, names);
        }
        names.add(trackedObjectName);
    }

    // Stores the given set itself, not a copy; null means every object and an empty set skips the
    // type.
    public void setTrackedObjectNames(Set<String> trackedObjectNames, TrackedObjectType trackedObjectType) {
        objectTypeToObjectNamesMap.put(trackedObjectType, trackedObjectNames);
    }

    /**
     * The names the type is narrowed to; empty when the type is not narrowed (or skipped, see
     * isSkipSynchronizationOfType).
     */
    public Set<String> getTrackedObjectNames(TrackedObjectType trackedObjectType) {
        // Returns the stored set itself when there is one, so changes to it reach the filter.
        // Empty means either not narrowed or skipped, so check isSkipSynchronizationOfType first.
        Set<String> names = objectTypeToObjectNamesMap.get(trackedObjectType);
        return names == null ? new HashSet<>() : names;
    }

    public boolean isSkipSynchronizationOfType(TrackedObjectType trackedObjectType) {
        Set<String> names = objectTypeToObjectNamesMap.get(trackedObjectType);
        return names != null && names.isEmpty();
    }

    /**
     * True when another synchronizes at least the objects of the type that this filter asks for.
     */
    public boolean isCoveredBy(TrackedObjectsSynchronizationFilter another, TrackedObjectType trackedObjectType) {
        // Example: {a} is covered by {a, b} but not by {b}. A null or missing entry here is
        // covered only when another has none either, and an empty set is covered by any set.
        Set<String> anotherNames = another.objectTypeToObjectNamesMap.get(trackedObjectType);
        if (anotherNames == null) {
            return true;
        }
        Set<String> names = objectTypeToObjectNamesMap.get(trackedObjectType);
        return names != null && anotherNames.containsAll(names);
    }

    /**
     * Widens this filter so that it also covers everything the other one asks for.
     */
    public void mergeWithSynchronizationFilter(TrackedObjectsSynchronizationFilter synchronizationFilterToMerge) {
        // Union of both key sets, so a type set in only one filter is still seen; its missing side
        // reads as null.
        Set<TrackedObjectType> objectTypes = new HashSet<>(objectTypeToObjectNamesMap.keySet());
        objectTypes.addAll(synchronizationFilterToMerge.objectTypeToObjectNamesMap.keySet());
        for (TrackedObjectType objectType : objectTypes) {
            Set<String> names = objectTypeToObjectNamesMap.get(objectType);
            Set<String> namesToMerge = synchronizationFilterToMerge.objectTypeToObjectNamesMap.get(objectType);
            if (names == null || namesToMerge == null) {
                // If either side asks for every object, so does the merge. Example: {a} with no
                // entry gives null, {a} with {b} gives {a, b}, and two empty sets stay empty, so
                // the skip survives.
                objectTypeToObjectNamesMap.put(objectType, null);
            } else {
                // A new set, so neither filter shares its set with the merged result.
                Set<String> mergedNames = new HashSet<>(names);
                mergedNames.addAll(namesToMerge);
                objectTypeToObjectNamesMap.put(objectType, mergedNames);
            }
        }
    }

    protected void copyObjectNamesTo(TrackedObjectsSynchronizationFilter copy) {
        // Each set is copied, so the copy and the original can change independently; null entries
        // stay null.
        objectTypeToObjectNamesMap.forEach((objectType, names) ->
            copy.objectTypeToObjectNamesMap.put(objectType, names == null ? null : new HashSet<>(names))
        );
    }

    protected void clearObjectNames() {
        objectTypeToObjectNamesMap.clear();
    }

    // The empty set returned for null cannot be added to.
    protected static Set<String> namesOrEmpty(Set<String> names) {
        return names == null ? Collections.emptySet() : names;
    }
}
