/*
 * Represents an integration object of an organization that belongs to an agent and lives on one of
 * two platforms, with the platform-specific data held in objectData. The typed getters and
 * getConcreteObjectData pick the CPI or PRO form of that data by its runtime class, and
 * getPlatform derives the platform from objectType. The nested TestConfiguration and
 * RecordingConfiguration hold the settings for testing the object and for recording its messages.
 * TestConfiguration parses its free-text expressions into lists and sets, and can take its run
 * step selection from the comparison settings of a test case.
 */
package com.garravan.irt.common.model;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.garravan.irt.common.model.enumeration.Direction;
import com.garravan.irt.common.model.enumeration.IntegrationObjectType;
import com.garravan.irt.common.model.enumeration.Platform;
import com.garravan.irt.common.model.enumeration.RunStepsSelectionStrategy;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

import org.apache.commons.lang3.StringUtils;

@Getter
@Setter
@NoArgsConstructor
@ToString(callSuper = true, of = {"title", "objectType", "agentId"})
public class IntegrationObject extends AbstractEntity {

    private String organizationId;

    private String agentId;

    private String agentSystemId;

    @JsonIgnore
    private Agent agent;

    private String title;

    private IntegrationObjectType objectType;

    private String hash;

    private String trackedObjectGroupId;

    private boolean deleted;

    private Date lastSynchronizationDate;

    // Exactly one of the two ids is set, depending on the platform of the object.
    private String hcpObjectDataId;

    private String proObjectDataId;

    // The runtime class of this object data is what the typed getters below check.
    private IntegrationObjectData objectData;

    private String testConfigurationId;

    private TestConfiguration testConfiguration;

    private String recordingConfigurationId;

    private RecordingConfiguration recordingConfiguration;

    // The object whose runs feed this one, when the test runs on a sender scenario.
    private IntegrationObject senderScenario;

    private int agentTestCasesCount;

    private int linkedTestCasesCount;

    private int recordingRequestsCount;

    // The typed getters answer null for an object of the other platform, as their callers test.
    @JsonIgnore
    public CpiIntegrationObjectData getCpiIntegrationObjectData() {
        return objectData instanceof CpiIntegrationObjectData cpiIntegrationObjectData ? cpiIntegrationObjectData : null;
    }

    @JsonIgnore
    public ProIntegrationObjectData getProIntegrationObjectData() {
        return objectData instanceof ProIntegrationObjectData proIntegrationObjectData ? proIntegrationObjectData : null;
    }

    // Unlike the typed getters, a mismatch throws IllegalStateException naming both classes; null
    // objectData still returns null. For example, asking for CpiIntegrationObjectData on an object
    // holding ProIntegrationObjectData throws.
    public <T extends IntegrationObjectData> T getConcreteObjectData(Class<T> objectDataClass) {
        if (objectData == null) {
            return null;
        }
        if (!objectDataClass.isInstance(objectData)) {
            throw new IllegalStateException(String.format("Integration object %s holds %s, not %s",
                id, objectData.getClass().getSimpleName(), objectDataClass.getSimpleName()));
        }
        return objectDataClass.cast(objectData);
    }

    @JsonIgnore
    public Platform getPlatform() {
        // Returns null when objectType is not set, so callers have to handle an object whose type
        // is unknown.
        return objectType != null ? Platform.identifyPlatformByObjectType(objectType) : null;
    }

    @JsonIgnore
    public String getEntityTitle() {
        return title;
    }

    /**
     * A receiver determination is primary only when no ICO of the same scenario covers it, i.e.
     * when it is not linked to a wildcard ICO.
     */
    public boolean checkIfProObjectIsPrimary() {
        // ICOs count as primary without further checks. For any other type, a missing PRO data
        // object also counts as primary, so an object holding CPI data returns true.
        if (IntegrationObjectType.ICO.equals(objectType)) {
            return true;
        }
        ProIntegrationObjectData proIntegrationObjectData = getProIntegrationObjectData();
        return proIntegrationObjectData == null || proIntegrationObjectData.getDeserializedAdditionalData().getRelatedWildcardIco() == null;
    }

    // Only chains are checked, and for them the check is handed to the CPI object data, so a chain
    // needs its CPI data loaded before this call.
    public void throwExceptionIfSenderOrChainedIFlowsAreMissedInIFlowChain() {
        if (IntegrationObjectType.CHAIN.equals(objectType)) {
            getCpiIntegrationObjectData().throwExceptionIfSenderOrChainedIFlowsAreMissedInIFlowChain();
        }
    }

    @JsonIgnore
    public IntegrationObject getSelf() {
        // Excluded from JSON so that serializing the object does not follow this reference back to
        // itself.
        return this;
    }

    // Holds the settings used when testing the object; toBuilder lets callers derive a changed
    // copy without touching the original.
    @Getter
    @Setter
    @ToString
    @Builder(toBuilder = true)
    @NoArgsConstructor
    @AllArgsConstructor
    public static class TestConfiguration implements Serializable {

        private String senderScenarioId;

        private boolean runOnSenderScenario;

        private String orderExpressions;

        private boolean useAlphaNumericOrderNumber;

        private String itemIgnoreExpressions;

        // One expression per line: how items of a repeated element are matched for comparison.
        private String collectionItemIdentificationExpressions;

        // Comma-separated names or wildcards of message properties left out of the comparison.
        private String messagePropertiesIgnoreExpressions;

        private RunStepsSelectionStrategy runStepsSelectionStrategy;

        private Set<String> runStepsFilter;

        private boolean useOnlyFinishingRunSteps;

        private boolean testWithMockData;

        private boolean stopMessageWhenProcessingIsFinished;

        private boolean test3rdStageMessageInBaselineTestCases;

        private boolean defineHeadersFromInboundMessageToSendForcibly;

        private List<String> headersToSendForcibly;

        private String warning;

        public List<String> getHeadersToSendForcibly() {
            // Replaces null with an empty list stored in the field, so additions made to the
            // returned list are kept.
            if (headersToSendForcibly == null) {
                headersToSendForcibly = new ArrayList<>();
            }
            return headersToSendForcibly;
        }

        public List<String> getCollectionItemIdentificationExpressionsStrings() {
            if (StringUtils.isBlank(collectionItemIdentificationExpressions)) {
                return new ArrayList<>();
            }
            // Splits on LF or CRLF, trims each line and drops empty ones, so "a/x \r\n\r\n b/y"
            // gives [a/x, b/y].
            return Arrays.stream(collectionItemIdentificationExpressions.split("\\r?\\n"))
                .map(String::trim)
                .filter(StringUtils::isNotEmpty)
                .collect(Collectors.toList());
        }

        public Set<String> parseMessagePropertiesIgnoreExpressions() {
            if (StringUtils.isBlank(messagePropertiesIgnoreExpressions)) {
                return new HashSet<>();
            }
            // Commas and line breaks both separate entries, and duplicates collapse into the set,
            // so "x*, y\nx*" gives {x*, y}.
            return Arrays.stream(messagePropertiesIgnoreExpressions.split("[,\\r\\n]"))
                .map(String::trim)
                .filter(StringUtils::isNotEmpty)
                .collect(Collectors.toSet());
        }

        /**
         * Comparison settings of a test case override the run step selection of the test object.
         */
        public void copyFromComparisonSettings(ComparisonSettingsData comparisonSettingsData) {
            // Only the three run step fields are overwritten, even with null values. The filter
            // set is assigned, not copied, so it is shared with the comparison settings object.
            ComparisonSettingsData.AdditionalData settings = comparisonSettingsData.getDeserializedAdditionalData();
            this.runStepsSelectionStrategy = settings.getRunStepsSelectionStrategy();
            this.runStepsFilter = settings.getRunStepsFilter();
            this.useOnlyFinishingRunSteps = settings.isUseOnlyFinishingRunSteps();
        }
    }

    // Holds the settings used when recording messages of the object; unlike TestConfiguration it
    // has no builder.
    @Getter
    @Setter
    @ToString
    @NoArgsConstructor
    public static class RecordingConfiguration implements Serializable {

        /**
         * Boxed, so the count can be left unset as null rather than 0.
         */
        private Integer messageCount;

        private String messageExpression;

        // Which message of a group the expressions are evaluated on; inbound when not set.
        private Direction messageExpressionSource;

        private String partnerExpression;

        /**
         * Read through partnerExpressionDirection, which falls back to INBOUND when this is unset.
         */
        private Direction partnerExpressionSource;

        private String orderExpressions;

        private Set<String> messageFilter;

        private Set<String> partnerFilter;

        private boolean record3rdStageMessage;

        // Record messageCount groups for every combination of message and partner value instead
        // of messageCount groups in total.
        private boolean enablePerMessageAndPartnerCombinationStrategy;

        private boolean downloadMplAttachments;

        private boolean recordAdapterPayloadsIfPossible;

        private boolean recordBiCaptionForInboundMessagesForcibly;

        private RunStepsSelectionStrategy runStepsSelectionStrategy;

        private Set<String> runStepsFilter;

        private boolean useOnlyFinishingRunSteps;

        private String warning;

        public Direction messageExpressionDirection() {
            // Falls back to INBOUND, so the result is never null even when no source was set.
            return messageExpressionSource != null ? messageExpressionSource : Direction.INBOUND;
        }

        public Direction partnerExpressionDirection() {
            // Uses the same fallback as messageExpressionDirection, applied to the partner
            // expression.
            return partnerExpressionSource != null ? partnerExpressionSource : Direction.INBOUND;
        }
    }
}
