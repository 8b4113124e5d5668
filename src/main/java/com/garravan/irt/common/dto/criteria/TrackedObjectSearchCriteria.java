/*
 * Holds the filter values for a search over tracked objects, scoped to an organization whose id is
 * handed to the parent class by both constructors. Instances come from three routes: the
 * one-argument constructor plus Lombok setters, the static builder that starts from the
 * organization id, or the copy method that rebuilds an instance field by field. Lombok generates
 * the getters, setters and toString for the fields declared here. Any new field must be added to
 * the all-arguments constructor and to the copy method, or builders and copies will leave it null.
 */
package com.garravan.irt.common.dto.criteria;

import com.garravan.irt.common.dto.filter.TrackedObjectFilter;
import com.garravan.irt.common.model.enumeration.RegistryType;
import com.garravan.irt.common.model.enumeration.TrackedObjectType;

import java.util.Date;
import java.util.List;

import lombok.Builder;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Setter
@Getter
@ToString
public class TrackedObjectSearchCriteria extends AbstractEntitySearchCriteria {

    /**
     * Null here is a separate state from an empty list or false. It is what a field holds after
     * the one-argument constructor, and the all-arguments constructor stores nulls as given.
     */
    private String agentId;
    private List<RegistryType> registryTypes;
    private List<TrackedObjectType> objectTypes;
    private List<TrackedObjectType> excludedTrackedObjectTypes;
    /**
     * The boxed Boolean flags can be null as well as true or false, and nothing here defaults
     * them. Code that reads them must check for null first, because unboxing null throws
     * NullPointerException.
     */
    private Boolean isDeleted;
    private Boolean isLastObjects;
    private Boolean isFistObjects;
    private Boolean isReleasedVersions;
    private Boolean hasNullPayloadId;

    private List<String> groupIds;
    private List<String> trackedObjectIds;
    private List<String> objectNames;
    private List<String> objectDisplayedNames;
    private List<String> hashes;
    private List<String> externalIds;
    private List<String> externalVersionIds;
    private List<String> externalObjectAndSwcIds;
    private List<String> externalVersionAndSwcIds;
    private List<String> swcNames;

    private List<String> correlationExternalIds;
    private List<String> correlationExternalVersionIds;
    private List<String> versions;

    /**
     * Date is mutable and is stored and copied by reference, so changing it through one criteria
     * object changes it for every object that shares it.
     */
    private Date fromLastChangeDate;

    private TrackedObjectFilter trackedObjectFilter;


    /**
     * Sets only the organization id; every other field stays null until a setter assigns it.
     */
    public TrackedObjectSearchCriteria(String organizationId) {
        super(organizationId);
    }

    /**
     * The generated builder method is renamed so that callers go through the builder(String)
     * factory below. toBuilder = true adds an instance method that returns a builder prefilled
     * with this object's values, which is why every field must appear in this parameter list.
     */
    @Builder(toBuilder = true, builderMethodName = "hiddenBuilder")
    public TrackedObjectSearchCriteria(
        String organizationId,
        String agentId,
        List<RegistryType> registryTypes,
        List<TrackedObjectType> objectTypes,
        List<TrackedObjectType> excludedTrackedObjectTypes,
        Boolean isDeleted,
        Boolean isLastObjects,
        Boolean isFistObjects,
        Boolean isReleasedVersions,
        Boolean hasNullPayloadId,
        List<String> groupIds,
        List<String> trackedObjectIds,
        List<String> objectNames,
        List<String> objectDisplayedNames,
        List<String> hashes,
        List<String> externalIds,
        List<String> externalVersionIds,
        List<String> externalObjectAndSwcIds,
        List<String> externalVersionAndSwcIds,
        List<String> swcNames,
        List<String> correlationExternalIds,
        List<String> correlationExternalVersionIds,
        List<String> versions,
        Date fromLastChangeDate,
        TrackedObjectFilter trackedObjectFilter
    ) {
        // The organization id goes to the parent first, as Java requires of a super call. The
        // other values are stored exactly as passed, with no null checks and no defensive list
        // copies.
        super(organizationId);
        this.agentId = agentId;
        this.registryTypes = registryTypes;
        this.objectTypes = objectTypes;
        this.excludedTrackedObjectTypes = excludedTrackedObjectTypes;
        this.isDeleted = isDeleted;
        this.isLastObjects = isLastObjects;
        this.isFistObjects = isFistObjects;
        this.isReleasedVersions = isReleasedVersions;
        this.hasNullPayloadId = hasNullPayloadId;
        this.groupIds = groupIds;
        this.trackedObjectIds = trackedObjectIds;
        this.objectNames = objectNames;
        this.objectDisplayedNames = objectDisplayedNames;
        this.hashes = hashes;
        this.externalIds = externalIds;
        this.externalVersionIds = externalVersionIds;
        this.externalObjectAndSwcIds = externalObjectAndSwcIds;
        this.externalVersionAndSwcIds = externalVersionAndSwcIds;
        this.swcNames = swcNames;
        this.correlationExternalIds = correlationExternalIds;
        this.correlationExternalVersionIds = correlationExternalVersionIds;
        this.versions = versions;
        this.fromLastChangeDate = fromLastChangeDate;
        this.trackedObjectFilter = trackedObjectFilter;
    }

    /**
     * Returns a builder with organizationId already set. For example,
     * builder("org-1").agentId("a").build() yields criteria for org-1 with agentId "a" and every
     * other field null. Calling organizationId(...) on the returned builder still replaces the id.
     */
    public static TrackedObjectSearchCriteriaBuilder builder(String organizationId) {
        return hiddenBuilder().organizationId(organizationId);
    }

    /**
     * Makes a shallow copy: each list, the Date and the filter are the same references as in the
     * source. Mutating a list obtained from the copy therefore also changes the original's list. A
     * null argument throws NullPointerException on the first getter call. The organization id is
     * the only inherited value carried over, through the one-argument constructor.
     */
    public static TrackedObjectSearchCriteria copyTrackedObjectSearchCriteria(
        TrackedObjectSearchCriteria oldTrackedObjectSearchCriteria
    ) {
        TrackedObjectSearchCriteria newTrackedObjectSearchCriteria = new TrackedObjectSearchCriteria(
            oldTrackedObjectSearchCriteria.getOrganizationId()
        );
        newTrackedObjectSearchCriteria.setAgentId(
            oldTrackedObjectSearchCriteria.getAgentId()
        );
        newTrackedObjectSearchCriteria.setRegistryTypes(
            oldTrackedObjectSearchCriteria.getRegistryTypes()
        );
        newTrackedObjectSearchCriteria.setObjectTypes(
            oldTrackedObjectSearchCriteria.getObjectTypes()
        );
        newTrackedObjectSearchCriteria.setExcludedTrackedObjectTypes(
            oldTrackedObjectSearchCriteria.getExcludedTrackedObjectTypes()
        );
        newTrackedObjectSearchCriteria.setIsDeleted(
            oldTrackedObjectSearchCriteria.getIsDeleted()
        );
        newTrackedObjectSearchCriteria.setIsLastObjects(
            oldTrackedObjectSearchCriteria.getIsLastObjects()
        );
        newTrackedObjectSearchCriteria.setIsFistObjects(
            oldTrackedObjectSearchCriteria.getIsFistObjects()
        );
        newTrackedObjectSearchCriteria.setIsReleasedVersions(
            oldTrackedObjectSearchCriteria.getIsReleasedVersions()
        );
        newTrackedObjectSearchCriteria.setHasNullPayloadId(
            oldTrackedObjectSearchCriteria.getHasNullPayloadId()
        );
        newTrackedObjectSearchCriteria.setGroupIds(
            oldTrackedObjectSearchCriteria.getGroupIds()
        );
        newTrackedObjectSearchCriteria.setTrackedObjectIds(
            oldTrackedObjectSearchCriteria.getTrackedObjectIds()
        );
        newTrackedObjectSearchCriteria.setObjectNames(
            oldTrackedObjectSearchCriteria.getObjectNames()
        );
        newTrackedObjectSearchCriteria.setObjectDisplayedNames(
            oldTrackedObjectSearchCriteria.getObjectDisplayedNames()
        );
        newTrackedObjectSearchCriteria.setHashes(
            oldTrackedObjectSearchCriteria.getHashes()
        );
        newTrackedObjectSearchCriteria.setExternalIds(
            oldTrackedObjectSearchCriteria.getExternalIds()
        );
        newTrackedObjectSearchCriteria.setExternalVersionIds(
            oldTrackedObjectSearchCriteria.getExternalVersionIds()
        );
        newTrackedObjectSearchCriteria.setExternalObjectAndSwcIds(
            oldTrackedObjectSearchCriteria.getExternalObjectAndSwcIds()
        );
        newTrackedObjectSearchCriteria.setExternalVersionAndSwcIds(
            oldTrackedObjectSearchCriteria.getExternalVersionAndSwcIds()
        );
        newTrackedObjectSearchCriteria.setSwcNames(
            oldTrackedObjectSearchCriteria.getSwcNames()
        );
        newTrackedObjectSearchCriteria.setCorrelationExternalIds(
            oldTrackedObjectSearchCriteria.getCorrelationExternalIds()
        );
        newTrackedObjectSearchCriteria.setCorrelationExternalVersionIds(
            oldTrackedObjectSearchCriteria.getCorrelationExternalVersionIds()
        );
        newTrackedObjectSearchCriteria.setVersions(
            oldTrackedObjectSearchCriteria.getVersions()
        );
        newTrackedObjectSearchCriteria.setFromLastChangeDate(
            oldTrackedObjectSearchCriteria.getFromLastChangeDate()
        );
        // The filter is shared as well, so the copy and the source hold the same
        // TrackedObjectFilter instance.
        newTrackedObjectSearchCriteria.setTrackedObjectFilter(
            oldTrackedObjectSearchCriteria.getTrackedObjectFilter()
        );
        return newTrackedObjectSearchCriteria;
    }

}
