/*
 * Carries the changes of one landscape update as a Spring application event, filled by chaining
 * the with-methods after the constructor fixes the requester and the organization. Each boolean
 * setting is held as a nullable Boolean that stays null until its with-method is called, so a
 * listener can tell an untouched setting from one set to false. Changes to reviewers and executors
 * are kept as added and deleted sets. Changes per landscape item go into a list of nested records.
 */
package com.garravan.irt.audit.events;

import com.garravan.irt.common.model.enumeration.Platform;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import lombok.Getter;
import lombok.Setter;

import org.springframework.context.ApplicationEvent;

/**
 * Audit event of a landscape change: only the settings that changed carry a value.
 */
@Getter
public class LandscapeUpdatedEvent extends ApplicationEvent {

    private final String requestedBy;
    private final String organizationId;
    /**
     * The class has only getters, so after construction these fields change only through the
     * with-methods.
     */
    private String landscapeName;
    private Platform platform;
    /**
     * The collections start empty rather than null, so a listener can iterate them when nothing
     * was passed; a with-call replaces the instance, and a null argument makes the getter return
     * null.
     */
    private List<CpiLandscapeItemData> cpiLandscapeItemDataList = new ArrayList<>();
    private Boolean enableReplicationNewValue;
    private Boolean transportApprovalRequiredNewValue;
    private Boolean transportAutoLookupEnabledNewValue;
    private Boolean restrictExecutionNewValue;
    private Boolean saveTransportConfigurationBeforeApprovalNewValue;
    private Boolean allowTransportOfOlderVersionsNewValue;
    private Boolean useInheritFromSourceByDefaultForExistingObjectsNewValue;
    private Set<String> addedReviewers = new HashSet<>();
    private Set<String> deletedReviewers = new HashSet<>();
    private Set<String> addedExecutors = new HashSet<>();
    private Set<String> deletedExecutors = new HashSet<>();

    public LandscapeUpdatedEvent(Object source, String requestedBy, String organizationId) {
        super(source);
        this.requestedBy = requestedBy;
        this.organizationId = organizationId;
    }

    public LandscapeUpdatedEvent withLandscapeName(String landscapeName) {
        this.landscapeName = landscapeName;
        return this;
    }

    public LandscapeUpdatedEvent withPlatform(Platform platform) {
        this.platform = platform;
        return this;
    }

    public LandscapeUpdatedEvent withCpiLandscapeItemDataList(List<CpiLandscapeItemData> cpiLandscapeItemDataList) {
        this.cpiLandscapeItemDataList = cpiLandscapeItemDataList;
        return this;
    }

    /**
     * The primitive parameter is boxed into the field, so once this is called the value is never
     * null again.
     */
    public LandscapeUpdatedEvent withEnableReplicationNewValue(boolean enableReplicationNewValue) {
        this.enableReplicationNewValue = enableReplicationNewValue;
        return this;
    }

    public LandscapeUpdatedEvent withTransportApprovalRequiredNewValue(boolean transportApprovalRequiredNewValue) {
        this.transportApprovalRequiredNewValue = transportApprovalRequiredNewValue;
        return this;
    }

    /**
     * The method name differs from the field it sets, transportAutoLookupEnabledNewValue; search
     * for both names when tracing this value.
     */
    public LandscapeUpdatedEvent withLookupTransportAutomaticallyNewValue(boolean lookupTransportAutomaticallyNewValue) {
        this.transportAutoLookupEnabledNewValue = lookupTransportAutomaticallyNewValue;
        return this;
    }

    public LandscapeUpdatedEvent withRestrictExecutionNewValue(boolean restrictExecutionNewValue) {
        this.restrictExecutionNewValue = restrictExecutionNewValue;
        return this;
    }

    public LandscapeUpdatedEvent withSaveTransportConfigurationBeforeApprovalNewValue(boolean saveTransportConfigurationBeforeApprovalNewValue) {
        this.saveTransportConfigurationBeforeApprovalNewValue = saveTransportConfigurationBeforeApprovalNewValue;
        return this;
    }

    public LandscapeUpdatedEvent withAllowTransportOfOlderVersionsNewValue(boolean allowTransportOfOlderVersionsNewValue) {
        this.allowTransportOfOlderVersionsNewValue = allowTransportOfOlderVersionsNewValue;
        return this;
    }

    public LandscapeUpdatedEvent withUseInheritFromSourceByDefaultForExistingObjectsNewValue(boolean useInheritFromSourceByDefaultForExistingObjectsNewValue) {
        this.useInheritFromSourceByDefaultForExistingObjectsNewValue = useInheritFromSourceByDefaultForExistingObjectsNewValue;
        return this;
    }

    /**
     * Keeps the given set itself, not a copy, so later changes the caller makes to it show up in
     * the event.
     */
    public LandscapeUpdatedEvent withAddedReviewers(Set<String> addedReviewers) {
        this.addedReviewers = addedReviewers;
        return this;
    }

    public LandscapeUpdatedEvent withDeletedReviewers(Set<String> deletedReviewers) {
        this.deletedReviewers = deletedReviewers;
        return this;
    }

    public LandscapeUpdatedEvent withAddedExecutors(Set<String> addedExecutors) {
        this.addedExecutors = addedExecutors;
        return this;
    }

    public LandscapeUpdatedEvent withDeletedExecutors(Set<String> deletedExecutors) {
        this.deletedExecutors = deletedExecutors;
        return this;
    }

    /**
     * One record per changed item; unlike the outer event it has setters and is filled by
     * assignment, and its Boolean fields default to null.
     */
    @Getter
    @Setter
    public static class CpiLandscapeItemData {

        private String transportItemDescription;
        private Boolean approvalRequiredNewValue;
        private Boolean deployedAfterTransportNewValue;
        private Set<String> addedReviewers = new HashSet<>();
        private Set<String> deletedReviewers = new HashSet<>();
    }
}
