/*
 * Records what a synchronization run did with one object, through four constructors that chain
 * onto the eight-argument one. That base constructor sets identity, type and group, plus the
 * first-version, equal and deleted flags. The other constructors add download time and size, the
 * effectively-equal flag, or a failure flag with error text. Every chained constructor passes
 * deleted as false, so only the base constructor can mark a deletion.
 */
package com.garravan.irt.common.dto.synchronization;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.garravan.irt.common.model.enumeration.TrackedObjectType;

import java.io.Serializable;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

/**
 * What the synchronization did with one object. Kept in the cluster until the run's statistics
 * are aggregated.
 */
@Getter
@Setter
@NoArgsConstructor
@ToString
public class CttObjectSynchronizationResult implements Serializable {

    private String trackedObjectId;
    // The previous version, which the new one replaced.
    private String parentTrackedObjectId;
    private String trackedObjectName;
    private TrackedObjectType objectType;
    private String groupId;
    private boolean firstVersion;
    private boolean versionsAreEqual;
    private boolean versionsAreEffectivelyEqual;
    private boolean deleted;
    private boolean synchronizationFailed;
    private String errorMessage;
    private long downloadTime;
    private long downloadedPayloadSize;
    /**
     * No constructor sets processingTime; only its Lombok setter fills it, and it stays 0
     * otherwise.
     */
    private long processingTime;

    /**
     * Leaves download time, payload size and processing time at 0, the failure flag false and the
     * error message null.
     */
    public CttObjectSynchronizationResult(
        String trackedObjectId,
        String parentTrackedObjectId,
        String trackedObjectName,
        TrackedObjectType objectType,
        String groupId,
        boolean firstVersion,
        boolean versionsAreEqual,
        boolean deleted
    ) {
        this.trackedObjectId = trackedObjectId;
        this.parentTrackedObjectId = parentTrackedObjectId;
        this.trackedObjectName = trackedObjectName;
        this.objectType = objectType;
        this.groupId = groupId;
        this.firstVersion = firstVersion;
        this.versionsAreEqual = versionsAreEqual;
        this.deleted = deleted;
    }

    public CttObjectSynchronizationResult(
        String trackedObjectId,
        String parentTrackedObjectId,
        String trackedObjectName,
        TrackedObjectType objectType,
        String groupId,
        boolean firstVersion,
        boolean versionsAreEqual,
        long downloadTime,
        long downloadedPayloadSize
    ) {
        // Deleted is fixed to false, so a result carrying download data never describes a deleted
        // object.
        this(trackedObjectId, parentTrackedObjectId, trackedObjectName, objectType, groupId, firstVersion, versionsAreEqual, false);
        this.downloadTime = downloadTime;
        this.downloadedPayloadSize = downloadedPayloadSize;
    }

    /**
     * For an object whose content changed only in fields that do not count (audit data): the
     * stored version was updated in place.
     */
    public CttObjectSynchronizationResult(
        String trackedObjectId,
        String parentTrackedObjectId,
        String trackedObjectName,
        TrackedObjectType objectType,
        String groupId,
        boolean firstVersion,
        boolean versionsAreEqual,
        boolean versionsAreEffectivelyEqual,
        long downloadTime,
        long downloadedPayloadSize
    ) {
        // Chains through the download constructor, so deleted is false here as well.
        this(trackedObjectId, parentTrackedObjectId, trackedObjectName, objectType, groupId, firstVersion, versionsAreEqual, downloadTime, downloadedPayloadSize);
        this.versionsAreEffectivelyEqual = versionsAreEffectivelyEqual;
    }

    public CttObjectSynchronizationResult(
        String trackedObjectId,
        String parentTrackedObjectId,
        String trackedObjectName,
        TrackedObjectType objectType,
        String groupId,
        boolean firstVersion,
        boolean versionsAreEqual,
        boolean synchronizationFailed,
        String errorMessage
    ) {
        // Deleted is false and the download and processing times stay 0, so a result built here
        // carries no timing data, only the flag and message.
        this(trackedObjectId, parentTrackedObjectId, trackedObjectName, objectType, groupId, firstVersion, versionsAreEqual, false);
        this.synchronizationFailed = synchronizationFailed;
        this.errorMessage = errorMessage;
    }

    @JsonIgnore
    public CttObjectSynchronizationResult getSelf() {
        return this;
    }
}
