/*
 * Models a transport landscape: an ordered chain of landscape items, where the first item is the
 * source and the rest are targets, plus user lists, links to neighbouring landscapes and a JSON
 * string of extra settings. Nearly every item lookup goes through getLandscapeItems, which fills
 * in an empty list when none is set and re-sorts the shared list by orderNum when it is out of
 * order. The extra settings live twice: as the raw additionalData string, and as a parsed
 * AdditionalData cached on first read. Replacing the string drops the cache, and
 * serializeAdditionalData writes the cache back into the string. Getters for the list fields
 * create empty lists on demand rather than return null.
 */
package com.garravan.irt.common.model;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.garravan.irt.common.model.devops.EmailNotificationConfig;
import com.garravan.irt.common.model.devops.LandscapeApprovalConfig;
import com.garravan.irt.common.model.devops.TransportDenyingRules;
import com.garravan.irt.common.model.devops.TransportWorkflow;
import com.garravan.irt.common.model.devops.parametermappingrules.ParameterMappingRules;
import com.garravan.irt.common.model.enumeration.CommentPropagationPolicy;
import com.garravan.irt.common.model.enumeration.Platform;
import com.garravan.irt.common.model.enumeration.WebhookEventType;
import com.garravan.irt.common.model.exception.ApplicationModelException;
import com.garravan.irt.common.model.exception.DataDeserializationException;
import com.garravan.irt.common.model.exception.DataSerializationException;
import com.garravan.irt.common.model.projection.UserInfo;
import com.garravan.irt.common.model.util.ReplacementRule;

import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

import org.apache.commons.collections4.CollectionUtils;

/**
 * equals and hashCode use only the fields marked for inclusion plus the superclass state. toString
 * leaves out successors and predecessors, because those hold other Landscape objects that can link
 * back to this one.
 */
@Getter
@Setter
@EqualsAndHashCode(callSuper = true, onlyExplicitlyIncluded = true)
@ToString(callSuper = true, doNotUseGetters = true)
@NoArgsConstructor
public class Landscape extends AbstractEntity {

    @EqualsAndHashCode.Include
    private String name;

    @EqualsAndHashCode.Include
    private String compositeLandscapeId;

    /**
     * This default only applies through the no-arg constructor; the builder constructor assigns
     * whatever it is given, so a built landscape has a null workflow unless one is set.
     */
    private TransportWorkflow transportWorkflow = TransportWorkflow.LATEST_VERSION;

    @EqualsAndHashCode.Include
    private int orderNumber;

    @EqualsAndHashCode.Include
    private boolean useIntegratedTransportManagement;

    @EqualsAndHashCode.Include
    private boolean requireTransportApproval;

    private boolean lookupTransportsAutomatically;

    private boolean binary;

    private boolean idempotent;

    private boolean archived;

    private Date archivedDate;

    private boolean enableReplication;

    private boolean enableNamingValidation;

    private String fetchExternalTicketsSendMessageRequestId;

    private Date scheduledTransportsExecutionTime;

    private String additionalData;

    @JsonIgnore
    private String organizationId;

    /**
     * Cache of additionalData parsed into an object; kept out of JSON and reset whenever the raw
     * string is replaced through setAdditionalData.
     */
    @JsonIgnore
    private AdditionalData deserializedAdditionalData;

    private Platform platform;

    @EqualsAndHashCode.Include
    private List<LandscapeItem> landscapeItems;

    private List<UserInfo> reviewers;

    private List<UserInfo> executors;

    private List<UserInfo> developers;

    @ToString.Exclude
    private List<Landscape> successors;

    @ToString.Exclude
    private List<Landscape> predecessors;

    /**
     * Each list argument is copied into a new ArrayList, so later changes to the caller's list do
     * not reach this landscape; a null argument leaves the field null until its getter fills it.
     * Fields with no parameter here, such as archived or enableNamingValidation, keep their Java
     * defaults.
     */
    @Builder(toBuilder = true)
    private Landscape(
            String id,
            String compositeLandscapeId,
            TransportWorkflow transportWorkflow,
            int orderNumber,
            String name,
            boolean useIntegratedTransportManagement,
            boolean requireTransportApproval,
            boolean lookupTransportsAutomatically,
            boolean binary,
            boolean idempotent,
            boolean enableReplication,
            String additionalData,
            String organizationId,
            Platform platform,
            List<LandscapeItem> landscapeItems,
            List<UserInfo> reviewers,
            List<UserInfo> executors,
            List<UserInfo> developers,
            List<Landscape> successors,
            List<Landscape> predecessors
    ) {
        super(id);
        this.name = name;
        this.compositeLandscapeId = compositeLandscapeId;
        this.transportWorkflow = transportWorkflow;
        this.orderNumber = orderNumber;
        this.useIntegratedTransportManagement = useIntegratedTransportManagement;
        this.requireTransportApproval = requireTransportApproval;
        this.lookupTransportsAutomatically = lookupTransportsAutomatically;
        this.binary = binary;
        this.idempotent = idempotent;
        this.enableReplication = enableReplication;
        this.additionalData = additionalData;
        this.organizationId = organizationId;
        this.platform = platform;
        if (landscapeItems != null) {
            this.landscapeItems = new ArrayList<>(landscapeItems);
        }
        if (reviewers != null) {
            this.reviewers = new ArrayList<>(reviewers);
        }
        if (executors != null) {
            this.executors = new ArrayList<>(executors);
        }
        if (developers != null) {
            this.developers = new ArrayList<>(developers);
        }
        if (successors != null) {
            this.successors = new ArrayList<>(successors);
        }
        if (predecessors != null) {
            this.predecessors = new ArrayList<>(predecessors);
        }
    }

    /**
     * Returns the reviewers, creating an empty list if none is set.
     *
     * @return List of reviewers
     */
    public List<UserInfo> getReviewers() {
        if (reviewers == null) {
            reviewers = new ArrayList<>();
        }
        return reviewers;
    }

    public List<UserInfo> getExecutors() {
        if (executors == null) {
            executors = new ArrayList<>();
        }
        return executors;
    }

    public List<UserInfo> getDevelopers() {
        if (developers == null) {
            developers = new ArrayList<>();
        }
        return developers;
    }

    /**
     * A linear pass checks whether the items are already in ascending orderNum order, and the
     * in-place sort runs only when they are not. For example, orderNums 2, 1, 3 fail the check at
     * the first pair and are sorted to 1, 2, 3. The list sort is stable, so items with equal
     * orderNum keep their relative order. The returned list is the field itself, so callers'
     * changes persist.
     */
    public List<LandscapeItem> getLandscapeItems() {
        if (this.landscapeItems == null) {
            this.landscapeItems = new ArrayList<>();
        }
        boolean alreadySorted = true;
        for (int i = 0; i < landscapeItems.size() - 1; i++) {
            if (landscapeItems.get(i).getOrderNum() > landscapeItems.get(i + 1).getOrderNum()) {
                alreadySorted = false;
                break;
            }
        }
        if (!alreadySorted) {
            this.landscapeItems.sort(Comparator.comparing(LandscapeItem::getOrderNum));
        }
        return landscapeItems;
    }

    /**
     * Keys are item ids in sorted item order; when two items share an id, the first one is kept
     * and the later one dropped.
     */
    @JsonIgnore
    public Map<String, LandscapeItem> getLandscapeItemsMap() {
        return getLandscapeItems().stream()
                .collect(Collectors.toMap(
                        AbstractEntity::getId,
                        Function.identity(),
                        (currentItem, duplicatedItem) -> currentItem,
                        LinkedHashMap::new
                ));
    }

    /**
     * Reads the field directly, which is safe only because getLandscapeItemById has just
     * initialised and sorted it. An unknown id fails in that lookup; the source item, at index 0,
     * has no predecessor and is rejected.
     */
    public LandscapeItem getPrevLandscapeItem(String targetLandscapeItemId) {
        LandscapeItem targetLandscapeItem = getLandscapeItemById(targetLandscapeItemId);

        int targetLandscapeItemIndex = landscapeItems.indexOf(targetLandscapeItem);

        if (targetLandscapeItemIndex == 0) {
            throw new IllegalArgumentException("Provided landscape item id is related to source landscape item, it doesn't have previous landscape item");
        }

        return landscapeItems.get(targetLandscapeItemIndex - 1);
    }

    public LandscapeItem getLandscapeItemById(String landscapeItemId) {
        return Optional.ofNullable(getLandscapeItemsMap().get(landscapeItemId))
                .orElseThrow(() -> new IllegalArgumentException(String.format("Landscape item with id %s wasn't found in current landscape", landscapeItemId)));
    }

    /**
     * Assumes at least one item; an empty landscape makes get(0) throw.
     */
    public LandscapeItem getSourceLandscapeItem() {
        return getLandscapeItems().get(0);
    }

    /**
     * Needs at least two items, otherwise get(1) throws.
     */
    public LandscapeItem getFirstTargetLandscapeItem() {
        return getLandscapeItems().get(1);
    }

    /**
     * Returns a live view of the sorted field, so changes made through it alter the landscape's
     * items. With a single item the view is empty, and with no items the subList call fails.
     */
    public List<LandscapeItem> getTargetLandscapeItems() {
        return getLandscapeItems().subList(1, landscapeItems.size());
    }

    /**
     * For a binary CPI landscape whose own flag is off, the decision falls back to the first
     * target item's flag, which then needs a second item to exist. For any other platform,
     * including a null one, the stored flag is returned.
     */
    public boolean isRequireTransportApproval() {
        if (!requireTransportApproval && Platform.CPI == getPlatform() && isBinary()) {
            return getFirstTargetLandscapeItem().isRequireApproval();
        } else {
            return requireTransportApproval;
        }
    }

    /**
     * Duplicate tag ids collapse into one entry, and a null tagId on an item appears as a null
     * element in the set.
     */
    @JsonIgnore
    public Set<String> getTagIds() {
        return getLandscapeItems().stream()
                .map(LandscapeItem::getTagId)
                .collect(Collectors.toSet());
    }

    /**
     * Wraps Jackson's checked exception in an unchecked DataSerializationException that carries
     * the data's text form.
     */
    public static String serializeAdditionalData(AdditionalData additionalData) {
        try {
            return jsonMapper.writeValueAsString(additionalData);
        } catch (JsonProcessingException ex) {
            throw new DataSerializationException(
                    String.format(
                            "Error occurred while serializing additional data %s for Landscape model.",
                            additionalData
                    ),
                    ex
            );
        }
    }

    /**
     * A null string yields a fresh AdditionalData with its field defaults. Text that Jackson
     * cannot parse into AdditionalData raises DataDeserializationException.
     */
    public static AdditionalData deserializeAdditionalData(String serializedAdditionalData) {
        try {
            return serializedAdditionalData != null
                    ? jsonMapper.readValue(serializedAdditionalData, AdditionalData.class)
                    : new AdditionalData();
        } catch (IOException ex) {
            throw new DataDeserializationException(
                    String.format(
                            "Error occurred while deserializing additional data %s for Landscape model.",
                            serializedAdditionalData
                    ),
                    ex
            );
        }
    }

    /**
     * Parses the raw string once and reuses the object. Changes made to the returned object stay
     * in the cache only and reach the additionalData string only after serializeAdditionalData()
     * is called.
     */
    public AdditionalData getDeserializedAdditionalData() {
        if (deserializedAdditionalData == null) {
            deserializedAdditionalData = deserializeAdditionalData(additionalData);
        }
        return deserializedAdditionalData;
    }

    /**
     * Clearing the cache makes the next getDeserializedAdditionalData parse the new string instead
     * of returning data from the old one.
     */
    public void setAdditionalData(String additionalData) {
        deserializedAdditionalData = null;
        this.additionalData = additionalData;
    }

    /**
     * Writes the cached object back into the raw string; when nothing is cached yet, the string is
     * parsed and then re-serialized.
     */
    public void serializeAdditionalData() {
        this.additionalData = serializeAdditionalData(getDeserializedAdditionalData());
    }

    /**
     * Items are scanned in sorted orderNum order, so the lowest-ordered match wins. A null agentId
     * argument never matches, because the equals call only runs on a non-null item value.
     */
    public LandscapeItem getLandscapeItemByAgentId(String agentId) {
        LandscapeItem foundLandscapeItem = null;
        for (LandscapeItem landscapeItem : getLandscapeItems()) {
            // Stops at the first item with a matching agent. Returns null when no item matches. An
            // item with a null agentId is skipped.
            if (landscapeItem.getAgentId() != null && landscapeItem.getAgentId().equals(agentId)) {
                foundLandscapeItem = landscapeItem;
                break;
            }
        }
        return foundLandscapeItem;
    }

    public List<Landscape> getSuccessors() {
        if (successors == null) {
            successors = new ArrayList<>();
        }
        return successors;
    }

    public List<Landscape> getPredecessors() {
        if (predecessors == null) {
            predecessors = new ArrayList<>();
        }
        return predecessors;
    }

    /**
     * A null list is ignored; each landscape in the list is trimmed on its own.
     */
    public static void trimToKeepOnlyOneLevelOfSuccessorsAndPredecessors(List<Landscape> landscapes) {
        if (landscapes == null) {
            return;
        }
        for (Landscape landscape : landscapes) {
            landscape.trimToKeepOnlyOneLevelOfSuccessorsAndPredecessors();
        }
    }

    /**
     * Keeps this landscape's own successor and predecessor lists but empties the lists of every
     * landscape in them. For example, if A has successor B and B has successor C, A still lists B
     * afterwards but B lists nothing. Because B's predecessors are cleared too, B no longer points
     * back to A. The linked Landscape objects themselves are mutated, so anything else holding
     * them sees the emptied lists.
     */
    public void trimToKeepOnlyOneLevelOfSuccessorsAndPredecessors() {
        cleanSuccessorsAndPredecessors(getPredecessors());
        cleanSuccessorsAndPredecessors(getSuccessors());
    }

    @JsonIgnore
    public String getSourceAgentId() {
        return getSourceLandscapeItem().getAgentId();
    }

    @JsonIgnore
    public String getSourceAgentSystemId() {
        return getSourceLandscapeItem().getAgentSystemId();
    }

    /**
     * Returns null when the source item has no agent attached.
     */
    @JsonIgnore
    public Platform getSourceAgentPlatform() {
        Agent agent = getSourceLandscapeItem().getAgent();
        if (agent != null) {
            return agent.getPlatform();
        }
        return null;
    }

    @JsonIgnore
    public String getSourceLandscapeItemId() {
        return getSourceLandscapeItem().getId();
    }

    @JsonIgnore
    public String getFirstTargetLandscapeItemId() {
        return getFirstTargetLandscapeItem().getId();
    }

    @JsonIgnore
    public String getFirstTargetAgentSystemId() {
        return getFirstTargetLandscapeItem().getAgentSystemId();
    }

    /**
     * Uses the getters so that null lists on a linked landscape are created empty rather than
     * failing.
     */
    private void cleanSuccessorsAndPredecessors(List<Landscape> landscapes) {
        if (landscapes == null) {
            return;
        }
        for (Landscape landscape : landscapes) {
            landscape.getPredecessors().clear();
            landscape.getSuccessors().clear();
        }
    }

    /**
     * Reads the fields directly, so this check does not create empty lists; null and empty both
     * count as having none.
     */
    public boolean isHasSuccessorsOrPredecessors() {
        return CollectionUtils.isNotEmpty(successors) || CollectionUtils.isNotEmpty(predecessors);
    }

    /**
     * A landscape is treated as composite whenever compositeLandscapeId is set. A null workflow
     * makes both this check and the latest-version check false.
     */
    public boolean isCompositeWithLockedVersionWorkflow() {
        return compositeLandscapeId != null && transportWorkflow == TransportWorkflow.LOCKED_VERSION;
    }

    public boolean isCompositeWithLatestVersionWorkflow() {
        return compositeLandscapeId != null && transportWorkflow == TransportWorkflow.LATEST_VERSION;
    }

    /**
     * The platform must be set, since equals is called on it. For CPI, a binary landscape takes
     * its approval settings from the first target item, and otherwise from the item with the given
     * id, which must exist. The item definition is passed only in the non-binary case.
     */
    public LandscapeApprovalConfig getLandscapeApprovalConfig(String landscapeItemId) {
        if (getPlatform().equals(Platform.CPI)) {
            LandscapeItem targetLandscapeItem = isBinary() ? getFirstTargetLandscapeItem() : getLandscapeItemById(landscapeItemId);
            if (targetLandscapeItem == null) {
                throw new ApplicationModelException("Couldn't find landscape item by id " + landscapeItemId);
            }
            return new LandscapeApprovalConfig(
                    targetLandscapeItem.isRequireApproval(),
                    targetLandscapeItem.getReviewers(),
                    !isBinary() ? targetLandscapeItem.getLandscapeItemDefinition() : null
            );
        }
        // Outside CPI, approval comes from the landscape itself: its approval flag and its
        // reviewers list.
        return new LandscapeApprovalConfig(isRequireTransportApproval(), getReviewers(), null);
    }

    /**
     * Extra landscape settings stored as JSON in additionalData. The explicit getters below
     * replace the ones Lombok would generate, so the list and map fields are created empty when
     * null, and the denying rules come back wrapped in an Optional.
     */
    @Data
    @EqualsAndHashCode
    @NoArgsConstructor
    @AllArgsConstructor
    public static class AdditionalData implements Serializable {

        /**
         * This default, like the replacementRules and emailNotificationConfig defaults, is set
         * only by the no-arg constructor. The all-args constructor stores whatever it is passed,
         * including null.
         */
        private ParameterMappingRules commonObjectNameMappingRules = new ParameterMappingRules();

        private List<String> transportReviewerEmails;

        private boolean defineVirtualLandscapeItemsManually;

        private boolean saveTransportConfigurationBeforeApproval;

        private boolean allowTransportOfOlderVersions;

        private boolean useInheritFromSourceByDefaultForExistingObjects;

        private boolean restrictExecution;

        private List<String> transportExecutorEmails;

        private boolean restrictAccess;

        private List<String> landscapeDevelopers;

        private List<ReplacementRule> replacementRules = new ArrayList<>();

        private TransportDenyingRules transportDenyingRules;

        private Map<WebhookEventType, List<String>> webhookIntegrations;

        private EmailNotificationConfig emailNotificationConfig = new EmailNotificationConfig();

        private List<String> transportValidationTags;

        private CommentPropagationPolicy commentPropagationPolicy;

        private boolean attachDependentObjectsForB2B;

        private boolean autoActivateB2bAgreements;

        private boolean suppressWarningsForAuxiliaryB2BObjects;

        private String ticketPrefix;

        private String transportPrefix;

        /**
         * The list is created once and then returned itself, so callers can add addresses to it
         * directly.
         */
        public List<String> getTransportReviewerEmails() {
            if (transportReviewerEmails == null) {
                transportReviewerEmails = new ArrayList<>();
            }
            return transportReviewerEmails;
        }

        public List<String> getTransportExecutorEmails() {
            if (transportExecutorEmails == null) {
                transportExecutorEmails = new ArrayList<>();
            }
            return transportExecutorEmails;
        }

        public List<String> getLandscapeDevelopers() {
            if (landscapeDevelopers == null) {
                landscapeDevelopers = new ArrayList<>();
            }
            return landscapeDevelopers;
        }

        /**
         * The map is created as an empty HashMap on first read, so callers can register event
         * types without a null check.
         */
        public Map<WebhookEventType, List<String>> getWebhookIntegrations() {
            if (webhookIntegrations == null) {
                webhookIntegrations = new HashMap<>();
            }
            return webhookIntegrations;
        }

        /**
         * The Optional is empty when no denying rules are set.
         */
        public Optional<TransportDenyingRules> getTransportDenyingRules() {
            return Optional.ofNullable(transportDenyingRules);
        }
    }

}
