/*
 * Accumulates counters and id lists for one object type as objects are synchronized. Callers bump
 * the counters through the inc methods, append ids to the lists and add failed per-object results
 * with addFailedObject. All id lists and the group id set start empty and are excluded from
 * toString.
 */
package com.garravan.irt.common.dto.synchronization;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.garravan.irt.common.model.enumeration.TrackedObjectType;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

import org.apache.commons.lang3.tuple.Pair;

/**
 * Progress and statistics of one object type within a synchronization run. The id lists tell the
 * later stages (linking, integration objects, Git) which objects changed.
 */
@Getter
@Setter
@NoArgsConstructor
@ToString
public class CttSynchronizationResultItem implements Serializable {

    private TrackedObjectType objectType;

    /**
     * countTotal has no inc method; only its setter changes it.
     */
    private int countTotal;
    private int countProcessed;
    private int countNew;
    private int countNewVersions;
    private int countDeletedVersions;
    private int countFailedObjectSynchronizations;

    private boolean synchronizationFinished;
    private boolean synchronizationFailed;
    private String errorMessage;

    private int downloadCount;
    private long downloadedDataSize;
    private long totalDownloadTime;
    private long averageDownloadTime;
    private long maxDownloadTime;
    private int totalProcessedObjects;
    private long averageObjectProcessingTime;
    private long maxObjectProcessingTime;

    @ToString.Exclude
    private List<String> createdObjectIds = new ArrayList<>();
    // (previous version id, new version id) of each changed object.
    @ToString.Exclude
    private List<Pair<String, String>> updatedObjectIds = new ArrayList<>();
    @ToString.Exclude
    private List<String> deletedObjectIds = new ArrayList<>();
    @ToString.Exclude
    private List<String> effectivelyEqualObjectIds = new ArrayList<>();
    /**
     * processedGroupIds is excluded from JSON as well as from toString, so JSON output drops it,
     * while Java serialization keeps it.
     */
    @ToString.Exclude
    @JsonIgnore
    private Set<String> processedGroupIds = new HashSet<>();
    @ToString.Exclude
    private List<CttObjectSynchronizationResult> failedObjects = new ArrayList<>();

    public String getObjectTypeTitle() {
        // Gives null when no object type is set, instead of throwing.
        return objectType == null ? null : objectType.getTitle();
    }

    /**
     * The ids of the new versions of changed objects.
     */
    @JsonIgnore
    public List<String> getNewVersionIds() {
        // Takes the right element of each pair, in list order. For example, pairs (a1, a2) and
        // (b1, b2) give [a2, b2]. A new list is built on each call, so changing it leaves
        // updatedObjectIds untouched.
        List<String> newVersionIds = new ArrayList<>();
        for (Pair<String, String> updatedObjectId : updatedObjectIds) {
            newVersionIds.add(updatedObjectId.getRight());
        }
        return newVersionIds;
    }

    public void addFailedObject(CttObjectSynchronizationResult failedObject) {
        failedObjects.add(failedObject);
    }

    public void incProcessed() {
        countProcessed++;
    }

    public void incNew() {
        countNew++;
    }

    public void incNewVersions() {
        countNewVersions++;
    }

    public void incDeletedVersions() {
        countDeletedVersions++;
    }

    public void incFailedObjectSynchronizations() {
        countFailedObjectSynchronizations++;
    }
}
