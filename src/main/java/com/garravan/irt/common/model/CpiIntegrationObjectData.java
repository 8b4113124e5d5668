/*
 * Holds one integration artifact's metadata, such as its names, version, audit dates and
 * deployment state, together with a JSON string of extra settings. The string is parsed on demand
 * into a cached AdditionalData object. setAdditionalData drops that cache, and
 * serializeAdditionalData writes the cache back into the string. isChanged compares two snapshots
 * by hashing their modification date, deployment date, status and external id, and updateContent
 * then copies the newer snapshot's metadata into this instance. The remaining methods read
 * flow-chain, runtime and queue settings from the parsed data and check that the settings each
 * scenario needs are present.
 */
package com.garravan.irt.common.model;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.garravan.commons.HashBuilder;
import com.garravan.commons.Utils;
import com.garravan.integration.cpi.entity.event_mesh.SubscriptionMetadata;
import com.garravan.integration.cpi.entity.runtime_artifacts.IFlowRuntimeData;
import com.garravan.irt.common.model.cpiobjectmodel.CpiObjectModel;
import com.garravan.irt.common.model.cpiobjectmodel.SenderMetadata;
import com.garravan.irt.common.model.enumeration.MigrationVendor;
import com.garravan.irt.common.model.enumeration.TrackedObjectType;
import com.garravan.irt.common.model.exception.ApplicationModelException;
import com.garravan.irt.common.model.exception.DataDeserializationException;
import com.garravan.irt.common.model.exception.DataSerializationException;
import com.garravan.irt.common.model.testcaserunning.TestCaseRunningMode;
import com.garravan.irt.common.model.util.MessageMappingObject;

import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * Lombok generates the accessors, but the hand-written getters and setAdditionalData below replace
 * the generated ones for those fields. toString prints only the three listed fields plus the
 * superclass output.
 */
@Setter
@Getter
@ToString(of = {"externalId", "technicalName", "version"}, callSuper = true)
public class CpiIntegrationObjectData extends IntegrationObjectData {

    // Returned by getIntegrationObjectDataType as the type identifier for this subclass.
    public static final String TYPE = "CpiIntegrationObjectData";

    private String externalId;
    private String packageName;
    private String technicalName;
    private String displayedName;
    private String version;
    private Date creationDate;
    private String createdBy;
    private Date modificationDate;
    private String modifiedBy;
    private Date deploymentDate;
    private String deployedBy;
    private String status;
    private boolean deployed = false;
    private boolean hasGarravanPolicies;

    // JSON text of an AdditionalData instance. It is parsed lazily into
    // deserializedAdditionalData, and changes made through that cached object appear here only
    // after serializeAdditionalData runs.
    private String additionalData;

    private CpiObjectModel artifactModel;

    private IntegrationObject integrationObject;
    private String description;

    private Map<String, List<SenderMetadata>> chainedIFlowSenderTechnicalNameToSenderMetadataList;

    // Holds one TestRunningData per running mode. The getter creates it on first access.
    private Map<TestCaseRunningMode, TestRunningData> testRunningDataMap;

    // Parsed cache of additionalData, excluded from JSON by JsonIgnore so that only the string
    // form is written out.
    @JsonIgnore
    private CpiIntegrationObjectData.AdditionalData deserializedAdditionalData;

    @JsonIgnore
    private TrackedObjectType trackedObjectType;

    @Override
    public String getIntegrationObjectDataType() {
        return TYPE;
    }

    @Override
    public String getTitle() {
        return displayedName;
    }

    // Stores the new map in the field rather than returning a temporary one, so entries a caller
    // puts into it are kept on the object.
    public Map<TestCaseRunningMode, TestRunningData> getTestRunningDataMap() {
        if (testRunningDataMap == null) {
            testRunningDataMap = new HashMap<>();
        }
        return testRunningDataMap;
    }

    // Linear scan that returns the first flow whose technical name matches, or null if none does.
    // StringUtils.equals is null-safe, so a null name matches a flow whose technical name is also
    // null.
    public static CpiIntegrationObjectData searchByTechnicalName(List<CpiIntegrationObjectData> flows,
                                                                 String technicalName) {
        for (CpiIntegrationObjectData flow : flows) {
            if (StringUtils.equals(flow.technicalName, technicalName)) {
                return flow;
            }
        }

        return null;
    }

    // Throws IllegalArgumentException when the technical names differ. Only modification date,
    // deployment date, status and external id feed the hash, so a snapshot that differs only in
    // displayedName, version or createdBy counts as unchanged, while a new externalId with
    // identical dates and status returns true.
    public boolean isChanged(CpiIntegrationObjectData anotherVersion) {
        if (!StringUtils.equals(this.technicalName, anotherVersion.technicalName)) {
            throw new IllegalArgumentException("Method argument must have the same external id!");
        }
        String currentVersionHash = buildHash(this);
        String newVersionHash = buildHash(anotherVersion);
        return !StringUtils.equals(currentVersionHash, newVersionHash);
    }

    // Copies metadata from a snapshot of the same technical name and returns this for chaining.
    // packageName, additionalData, artifactModel and description are not copied; updatePackageInfo
    // handles the package fields.
    public CpiIntegrationObjectData updateContent(CpiIntegrationObjectData targetVersion) {
        if (!StringUtils.equals(this.technicalName, targetVersion.technicalName)) {
            throw new IllegalArgumentException("Method argument must have the same external id!");
        }
        this.externalId = targetVersion.externalId;
        this.technicalName = targetVersion.technicalName;
        this.displayedName = targetVersion.displayedName;
        this.version = targetVersion.version;
        this.creationDate = targetVersion.creationDate;
        this.createdBy = targetVersion.createdBy;
        this.modificationDate = targetVersion.modificationDate;
        this.modifiedBy = targetVersion.modifiedBy;
        this.status = targetVersion.status;
        this.deploymentDate = targetVersion.deploymentDate;
        this.deployedBy = targetVersion.deployedBy;
        this.deployed = targetVersion.deployed;
        // Marks the linked integration object as not deleted, so integrationObject must already be
        // set, or getIntegrationObject() returns null and this line throws.
        getIntegrationObject().setDeleted(false);
        return this;
    }

    // Copies the package name from the target and the package external id and technical name from
    // its parsed additional data. Both objects' additional data is loaded on demand by the getter.
    public CpiIntegrationObjectData updatePackageInfo(CpiIntegrationObjectData targetVersion) {
        if (!StringUtils.equals(this.technicalName, targetVersion.technicalName)) {
            throw new IllegalArgumentException("Method argument must have the same external id!");
        }
        this.packageName = targetVersion.getPackageName();
        this.getDeserializedAdditionalData().setPackageExternalId(targetVersion.getDeserializedAdditionalData().getPackageExternalId());
        this.getDeserializedAdditionalData().setPackageTechnicalName(targetVersion.getDeserializedAdditionalData().getPackageTechnicalName());
        // Without this step the additionalData string would still hold the old package ids even
        // though the cached object has the new ones.
        serializeAdditionalData();
        return this;
    }

    // Depends only on technicalName, so it stays the same across versions of one artifact, unlike
    // the private content hash used by isChanged.
    public String getHash() {
        return buildHash(technicalName);
    }

    public static String buildHash(String technicalName) {
        return HashBuilder
                .init()
                .append(technicalName)
                .build();
    }

    // Converts Jackson's checked JsonProcessingException into DataSerializationException, with the
    // object's toString in the message.
    public static String serializeAdditionalData(CpiIntegrationObjectData.AdditionalData additionalData) {
        try {
            return jsonMapper.writeValueAsString(additionalData);
        } catch (JsonProcessingException ex) {
            throw new DataSerializationException(
                String.format(
                    "Error occurred while serializing additional data %s for CpiIntegrationObjectData model.",
                    additionalData
                ),
                ex
            );
        }
    }

    // A null string yields a fresh AdditionalData carrying its field defaults, for example
    // shouldUseMplCorrelationId true. A parse failure is wrapped in DataDeserializationException
    // together with the offending text.
    public static CpiIntegrationObjectData.AdditionalData deserializeAdditionalData(String serializedAdditionalData) {
        try {
            return serializedAdditionalData != null
                ? jsonMapper.readValue(serializedAdditionalData, CpiIntegrationObjectData.AdditionalData.class)
                : new CpiIntegrationObjectData.AdditionalData();
        } catch (IOException ex) {
            throw new DataDeserializationException(
                String.format(
                    "Error occurred while deserializing additional data %s for CpiIntegrationObjectData model.",
                    serializedAdditionalData
                ),
                ex
            );
        }
    }

    // Overwrites any cached object with a fresh parse of the current string, discarding unsaved
    // changes made to the cache.
    public static void deserializeAdditionalData(CpiIntegrationObjectData cpiIntegrationObjectData) {
        cpiIntegrationObjectData.setDeserializedAdditionalData(
            deserializeAdditionalData(cpiIntegrationObjectData.additionalData)
        );
    }

    // Parses only when nothing is cached. Later calls return the same instance, so callers can
    // mutate it and then persist the changes with serializeAdditionalData.
    public CpiIntegrationObjectData.AdditionalData getDeserializedAdditionalData() {
        if (deserializedAdditionalData == null) {
            deserializeAdditionalData(this);
        }
        return deserializedAdditionalData;
    }

    // Clears the cache first, so the next getDeserializedAdditionalData call parses the new string
    // instead of returning stale data.
    public void setAdditionalData(String additionalData) {
        this.deserializedAdditionalData = null;
        this.additionalData = additionalData;
    }

    // Loads the cache if it is empty, then replaces the string with its JSON form.
    public void serializeAdditionalData() {
        this.additionalData = serializeAdditionalData(getDeserializedAdditionalData());
    }

    // Null dates are passed to the builder as null rather than formatted. Non-null dates are
    // formatted with dateFormat before hashing.
    private String buildHash(CpiIntegrationObjectData version) {
        return HashBuilder.init()
                .append(version.modificationDate == null ? null : dateFormat.format(version.modificationDate))
                .append(version.deploymentDate == null ? null : dateFormat.format(version.deploymentDate))
                .append(version.status)
                .append(version.externalId)
                .build();
    }

    // Pairs this artifact's technical name with the runtime location id stored in the additional
    // data.
    public IFlowRuntimeData getIflowRuntimeData() {
        return new IFlowRuntimeData(this.technicalName, this.getDeserializedAdditionalData().getRuntimeLocationId());
    }

    // Builds a new list with the sender flow first, only when it is set, followed by the chained
    // flows in stored order. Adding to or removing from the result leaves the stored list
    // unchanged.
    @JsonIgnore
    public List<CpiObjectShortInfo> getIflowChains() {
        CpiIntegrationObjectData.AdditionalData deserializedAdditionalData = getDeserializedAdditionalData();
        List<CpiObjectShortInfo> iflowChains = new ArrayList<>();
        if (deserializedAdditionalData.getSenderIFlow() != null) {
            iflowChains.add(deserializedAdditionalData.getSenderIFlow());
        }
        iflowChains.addAll(deserializedAdditionalData.getChainedIFlows());
        return iflowChains;
    }

    // Technical names in the same order as getIflowChains: sender first, then chained flows.
    public List<String> getIflowChainTechnicalNames() {
        List<CpiObjectShortInfo> iflowChains = getIflowChains();
        return Utils.getValuesList(iflowChains, CpiObjectShortInfo::getTechnicalName);
    }

    @JsonIgnore
    public List<String> getChainedIFlowTechnicalNames() {
        return Utils.getValuesList(getDeserializedAdditionalData().getChainedIFlows(), CpiObjectShortInfo::getTechnicalName);
    }

    // Checks the sender flow first, so a chain missing both parts reports only the missing sender.
    public void throwExceptionIfSenderOrChainedIFlowsAreMissedInIFlowChain() {
        if (getDeserializedAdditionalData().getSenderIFlow() == null) {
            throw new ApplicationModelException(
                String.format(
                    "Sender IFlow is required for the IFlow Chain '%s'",
                    technicalName
                )
            );
        }

        // CollectionUtils.isEmpty treats the lazily created empty list the same as a null one.
        if (CollectionUtils.isEmpty(getDeserializedAdditionalData().getChainedIFlows())) {
            throw new ApplicationModelException(
                String.format(
                    "At least one Sender IFlow is required for the IFlow Chain '%s'",
                    technicalName
                )
            );
        }
    }

    // Input queues are checked before output queues, so the first missing side is the one
    // reported.
    public void throwExceptionIfQueuesAreMissedInEventMeshIntegration() {
        if (CollectionUtils.isEmpty(getDeserializedAdditionalData().getSubscriptionsMetadataForInput())) {
            throw new ApplicationModelException(
                String.format(
                    "At least one input queue is required for the Event Mesh '%s'",
                    technicalName
                )
            );
        }

        if (CollectionUtils.isEmpty(getDeserializedAdditionalData().getSubscriptionsMetadataForOutput())) {
            throw new ApplicationModelException(
                String.format(
                    "At least one output queue is required for the Event Mesh '%s'",
                    technicalName
                )
            );
        }
    }

    // Per-mode record of the test flow, task and artifact versions. Lombok's builder and all-args
    // constructor can leave senderMetadataList null, which the getter below covers.
    @Setter
    @Getter
    @ToString
    @Builder
    @NoArgsConstructor
    @AllArgsConstructor
    public static class TestRunningData implements Serializable {
        private List<SenderMetadata> senderMetadataList;
        private String testIFlowTechnicalName;
        private String testIFlowPackageTechnicalName;
        private String taskId;
        private String designArtifactVersion;
        private String runtimeArtifactVersion;
        private String runtimeLocationId;

        /**
         * Creates and stores an empty list on first access, so callers can add to it directly.
         */
        public List<SenderMetadata> getSenderMetadataList() {
            if (senderMetadataList == null) {
                senderMetadataList = new ArrayList<>();
            }
            return senderMetadataList;
        }
    }

    // Settings stored as JSON inside additionalData. Lombok equality compares every field.
    @Setter
    @Getter
    @ToString
    @EqualsAndHashCode
    @NoArgsConstructor
    @AllArgsConstructor
    public static class AdditionalData implements Serializable {
        private String trackedObjectId;

        private List<MessageMappingObject> messageMappingObjects;

        // technical name to sender metadata
        private Map<String, List<SenderMetadata>> iflowTechnicalNameToSenderMetadataList;

        private Map<String, String> piReceiverInfoToMessageFlowId;

        private Map<String, Map<String, String>> iflowTechnicalNameToPiReceiverInfoToMessageFlowId;

        private String messageFlowIdOfRequestReplyRelatedToScheduler;

        private String iflowElementIdAfterRequestReplyRelatedToScheduler;

        private Set<String> sourcePiIntegrationObjectIds;

        private String iflowTechnicalNamePrefix;

        private String iflowDisplayedNamePrefix;

        private String migrationProfileType;

        private String migratedBy;

        private Date migratedAt;

        private MigrationVendor migrationVendor;

        private boolean hasParallelMulticastAndNotUpdatedManuallyYet;

        private String packageTechnicalName;

        private String packageExternalId;

        private String designArtifactVersion;

        private String runtimeLocationId;

        private CpiObjectShortInfo senderIFlow;

        private List<CpiObjectShortInfo> chainedIFlows;

        private String apiProxyBaseUrl;

        private boolean useOAuthForTesting;

        private String apiProxyTokenUrl;

        private String apiProxyClientId;

        private String apiProxyClientSecretCredentialId;

        // for event mesh
        private List<SubscriptionMetadata> subscriptionsMetadataForInput;

        private List<SubscriptionMetadata> subscriptionsMetadataForOutput;

        /**
         * Defaults to true when built by the no-args constructor, which covers a null source
         * string and JSON that omits this field.
         */
        private boolean shouldUseMplCorrelationId = true;

        // for b2b- scenario
        private B2BScenarioObjectData b2BScenarioObjectData;

        private boolean initInboundMessageOrderNumberFromSapApplicationId = false;

        private boolean ignoreMplsFromNotStandardSenderAdapters;

        /**
         * Each of these lazy getters stores a new empty collection in place of null, so later
         * additions stay on this object and are included in the next serialization.
         */
        public Map<String, List<SenderMetadata>> getIflowTechnicalNameToSenderMetadataList() {
            if (iflowTechnicalNameToSenderMetadataList == null) {
                iflowTechnicalNameToSenderMetadataList = new HashMap<>();
            }
            return iflowTechnicalNameToSenderMetadataList;
        }

        public Set<String> getSourcePiIntegrationObjectIds() {
            if (sourcePiIntegrationObjectIds == null) {
                sourcePiIntegrationObjectIds = new HashSet<>();
            }
            return sourcePiIntegrationObjectIds;
        }

        public List<CpiObjectShortInfo> getChainedIFlows() {
            if (chainedIFlows == null) {
                chainedIFlows = new ArrayList<>();
            }
            return chainedIFlows;
        }
    }
}
