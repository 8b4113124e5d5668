/*
 * Holds one test run, its per-message outcome counters and results, and JSON additional data
 * describing how the run reached its test system. The no-args constructor assigns a random UUID
 * id, so a run has an id before it is stored. Static fill methods attach counts and test objects
 * loaded in bulk, matched by run id. The additionalData string and its parsed AdditionalData copy
 * share a lazy cache: reading parses once, setting the string clears the cache, and
 * serializeAdditionalData writes changes back; the nested lists and sets are created empty on
 * first access.
 */
package com.garravan.irt.common.model;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.garravan.integration.directory.dto.CommunicationChannelID;
import com.garravan.integration.directory.dto.MessageHeaderID;
import com.garravan.irt.common.model.cpiobjectmodel.SenderMetadata;
import com.garravan.irt.common.model.enumeration.Platform;
import com.garravan.irt.common.model.enumeration.ProMessagesDownloadingWay;
import com.garravan.irt.common.model.enumeration.ProMessagesRetrievingWay;
import com.garravan.irt.common.model.enumeration.ProcessingType;
import com.garravan.irt.common.model.enumeration.TestCaseType;
import com.garravan.irt.common.model.enumeration.TestRunStatus;
import com.garravan.irt.common.model.enumeration.TestingReportType;
import com.garravan.irt.common.model.exception.DataDeserializationException;
import com.garravan.irt.common.model.exception.DataSerializationException;
import com.garravan.irt.common.model.projection.Counter;

import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.UUID;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * One run of a test case against a test object on a test system.
 */
@Getter
@Setter
@ToString(callSuper = true, of = {"testCaseId", "testObjectId", "status"})
public class TestRun extends AbstractEntity {

    // TestCaseRunner links results and message runs to their test run before any of them is stored.
    public TestRun() {
        // Every instance built with this constructor, deserialized ones included, starts with a
        // fresh random UUID string as its id.
        super(UUID.randomUUID().toString());
    }

    private String organizationId;

    private String testCaseId;

    private String testCaseTitle;

    private TestCaseType testCaseType;

    private String testObjectId;

    private String testObjectTitle;

    private IntegrationObject testObject;

    private String agentObjectTitle;

    private String agentSystemId;

    private String testSystemId;

    private String testingTemplateRunId;

    private String testingTemplateTitle;

    private String message;

    private String partner;

    private TestRunStatus status;

    private Date runDate;

    private String runBy;

    private Long duration;

    private boolean hasConfidentialData;

    private TestingReportType reportType;

    private String excelReportId;

    private Date lastReportBuildDate;

    private int totalTestedMessagesCount;

    private int successfulMessagesCount;

    private int failedMessagesCount;

    private int unexpectedMessagesCount;

    private int notComparedMessagesCount;

    private int notReceivedMessagesCount;

    // Filled on demand, not stored with the run.
    private int notReceivedTestRunResultCount;

    private boolean hasTestRunResults;

    private List<TestRunResult> testRunResults;

    private String additionalData;

    @JsonIgnore
    private AdditionalData deserializedAdditionalData;

    // Creates and keeps an empty list on first access, so results can be added without a null
    // check.
    public List<TestRunResult> getTestRunResults() {
        if (testRunResults == null) {
            testRunResults = new ArrayList<>();
        }
        return testRunResults;
    }

    // Sets notReceivedTestRunResultCount for each run from counters keyed by run id; a run without
    // a counter gets 0.
    public static void fillNotReceivedTestRunResultsCount(List<TestRun> testRuns, List<Counter> notReceivedCounters) {
        Map<String, Integer> testRunIdToCount = Counter.toMap(notReceivedCounters);
        for (TestRun testRun : testRuns) {
            testRun.setNotReceivedTestRunResultCount(testRunIdToCount.getOrDefault(testRun.getId(), 0));
        }
    }

    public static void fillTestObjects(List<TestRun> testRuns, List<IntegrationObject> integrationObjects) {
        // When two objects share an id, the first one in the list wins instead of toMap throwing.
        Map<String, IntegrationObject> idToIntegrationObject = integrationObjects.stream()
            .collect(Collectors.toMap(AbstractEntity::getId, Function.identity(), (first, second) -> first));
        for (TestRun testRun : testRuns) {
            // Null when the run's test object isn't among the given objects.
            testRun.setTestObject(idToIntegrationObject.get(testRun.getTestObjectId()));
        }
    }

    // Shortcut into the parsed additional data, kept out of JSON as a separate field. It throws
    // DataDeserializationException if the stored JSON can't be read.
    @JsonIgnore
    public String getTestSystemAgentId() {
        return getDeserializedAdditionalData().getTestSystemAgentId();
    }

    // Parses additionalData once and caches the result. A null string yields an empty
    // AdditionalData, and unreadable JSON raises DataDeserializationException.
    public AdditionalData getDeserializedAdditionalData() {
        if (deserializedAdditionalData == null) {
            try {
                deserializedAdditionalData = additionalData != null ? jsonMapper.readValue(additionalData, AdditionalData.class) : new AdditionalData();
            } catch (IOException ex) {
                throw new DataDeserializationException(String.format("Error occurred while deserializing additional data %s for TestRun model.", additionalData), ex);
            }
        }
        return deserializedAdditionalData;
    }

    // Drops the cached parse, so the next read uses the new string instead of the old object.
    public void setAdditionalData(String additionalData) {
        this.deserializedAdditionalData = null;
        this.additionalData = additionalData;
    }

    // Writes edits made through getDeserializedAdditionalData back into the stored string; without
    // this call they stay only in memory.
    public void serializeAdditionalData() {
        try {
            additionalData = jsonMapper.writeValueAsString(getDeserializedAdditionalData());
        } catch (JsonProcessingException ex) {
            throw new DataSerializationException(String.format("Error occurred while serializing additional data %s for TestRun model.", deserializedAdditionalData), ex);
        }
    }

    // Returns this instance. It is kept out of JSON, where a self property would point back to the
    // same object.
    @JsonIgnore
    public TestRun getSelf() {
        return this;
    }

    // Stored as the additionalData JSON string; changes to these fields persist only after
    // serializeAdditionalData runs on the owning run.
    @Getter
    @Setter
    @ToString
    public static class AdditionalData implements Serializable {

        private String agentObjectId;

        private String testObjectId;

        private String testSystemAgentId;

        private Platform testSystemPlatform;

        private ProcessingType testCaseProcessingType;

        private IntegrationObject.TestConfiguration usedTestConfiguration;

        private String usedComparisonSettingsId;

        private String usedComparisonSettingsTitle;

        // Agent through which the test system is reached, when it is not the test system itself.
        private String idOfAgentToConnect;

        private String systemIdOfAgentToConnect;

        private String urlOfAgentToConnect;

        private ProMessagesRetrievingWay proMessagesRetrievingWay;

        private ProMessagesDownloadingWay proMessagesDownloadingWay;

        private boolean jmsIntegrationEnabled;

        private MessageHeaderID targetTestObjectHeader;

        private CommunicationChannelID targetXiSenderChannel;

        private String senderIFlowName;

        private String senderIFlowPackageName;

        private String targetIFlowName;

        private String targetIFlowPackageName;

        private String taskId;

        private String designArtifactVersion;

        private String runtimeArtifactVersion;

        private String runtimeLocationId;

        private boolean shouldUseMplCorrelationId;

        private List<SenderMetadata> senderMetadataList;

        private List<String> externalMessageIds;

        private Set<String> inboundMessageIdsFromMessageGroupsWhoseMessagesMetadataShouldBeInitializedAutomatically;

        /**
         * A HashSet, so duplicate polling entries are detected by the equals and hashCode of
         * TestRunPollingRuntimeData.
         */
        private Set<TestRunPollingRuntimeData> testRunPollingRuntimeDataSet;

        private boolean atLeastOnePollingWasCompleted;

        private String warning;

        /**
         * Replaces null with an empty list that stays in the object, so callers can add directly
         * and the additions are serialized with it.
         */
        public List<String> getExternalMessageIds() {
            if (externalMessageIds == null) {
                externalMessageIds = new ArrayList<>();
            }
            return externalMessageIds;
        }

        /**
         * Creates the set on first access; repeated message ids collapse in it.
         */
        public Set<String> getInboundMessageIdsFromMessageGroupsWhoseMessagesMetadataShouldBeInitializedAutomatically() {
            if (inboundMessageIdsFromMessageGroupsWhoseMessagesMetadataShouldBeInitializedAutomatically == null) {
                inboundMessageIdsFromMessageGroupsWhoseMessagesMetadataShouldBeInitializedAutomatically = new HashSet<>();
            }
            return inboundMessageIdsFromMessageGroupsWhoseMessagesMetadataShouldBeInitializedAutomatically;
        }

        /**
         * Creates the set on first access, so polling data can be added without a null check.
         */
        public Set<TestRunPollingRuntimeData> getTestRunPollingRuntimeDataSet() {
            if (testRunPollingRuntimeDataSet == null) {
                testRunPollingRuntimeDataSet = new HashSet<>();
            }
            return testRunPollingRuntimeDataSet;
        }

        /**
         * Creates the list on first access, so sender metadata can be appended directly.
         */
        public List<SenderMetadata> getSenderMetadataList() {
            if (senderMetadataList == null) {
                senderMetadataList = new ArrayList<>();
            }
            return senderMetadataList;
        }
    }
}
