/*
 * Holds a test case and derives two things from it: whether another test case may be merged with
 * it, and how its migration flag and age compare with a 30-day cutoff. The age check uses the
 * source creation date from the additional data when present and otherwise falls back to the
 * case's own creation date. The additionalData string is parsed lazily into AdditionalData and
 * cached; setting the string drops the cache, and serializeAdditionalData writes edits back.
 */
package com.garravan.irt.common.model;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.garravan.irt.common.model.enumeration.IntegrationObjectType;
import com.garravan.irt.common.model.enumeration.ProcessingType;
import com.garravan.irt.common.model.enumeration.TestCaseType;
import com.garravan.irt.common.model.enumeration.TestRunStatus;
import com.garravan.irt.common.model.exception.DataDeserializationException;
import com.garravan.irt.common.model.exception.DataSerializationException;

import java.io.IOException;
import java.io.Serializable;
import java.util.Date;
import java.util.Objects;
import java.util.concurrent.TimeUnit;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

/**
 * The recorded message groups of one agent object, for one message and partner, replayed by
 * test runs.
 */
@Getter
@Setter
@NoArgsConstructor
@ToString(callSuper = true, of = {"title", "agentObjectId", "message", "partner"})
public class TestCase extends AbstractEntity {

    // Test cases of a PI to Cloud Integration migration stay usable for this long without a
    // testing licence.
    private static final long MIGRATED_TEST_CASE_GRACE_PERIOD_MILLIS = TimeUnit.DAYS.toMillis(30);

    private String organizationId;

    private String title;

    private TestCaseType testCaseType;

    private String landscapeId;

    private String agentObjectId;

    private IntegrationObject agentObject;

    private AgentObjectTrimmedData agentObjectTrimmedData;

    private String agentSystemId;

    private String message;

    private String partner;

    private ProcessingType processingType;

    private boolean hasConfidentialData;

    private Date creationDate;

    private String createdBy;

    // Statistics, filled by the search queries.
    private int receivedInboundCount;

    private int receivedOutboundCount;

    private int testObjectsCount;

    private int testSuitesCount;

    private int testRunsCount;

    private TestRunStatus lastTestRunStatus;

    private Long lastTestRunDuration;

    private String additionalData;

    @JsonIgnore
    private AdditionalData deserializedAdditionalData;

    // Returns the title under a generic name and is kept out of JSON, so the serialized form
    // doesn't carry the title twice.
    @JsonIgnore
    public String getEntityTitle() {
        return title;
    }

    /**
     * Only test cases of the same agent object, message and partner can be merged.
     */
    public boolean areMergingFieldsEqual(TestCase other) {
        // Null equals null here, so two cases with no partner still match; other must not be null.
        return Objects.equals(agentObjectId, other.agentObjectId)
            && Objects.equals(message, other.message)
            && Objects.equals(partner, other.partner);
    }

    // True only for a migrated case older than the cutoff. For example, a migrated case whose
    // source date is 40 days before currentDate gives true, and one at 10 days gives false.
    public boolean isMigratedFromPiButSourcePiTestCaseOrCurrentTestCaseCreatedEarlierThan30DaysAgo(Date currentDate) {
        return getDeserializedAdditionalData().isMigratedFromProToCpi() && isCreatedEarlierThan30DaysAgo(currentDate);
    }

    public boolean isNotMigratedFromPiOrSourceTestCaseOrCurrentTestCaseCreatedEarlierThan30DaysAgo(Date currentDate) {
        // Complement of the check above: true for any case that wasn't migrated, and for a
        // migrated case only once it is past the cutoff.
        return !getDeserializedAdditionalData().isMigratedFromProToCpi() || isCreatedEarlierThan30DaysAgo(currentDate);
    }

    // A migrated test case counts from the creation of its PI source test case.
    private boolean isCreatedEarlierThan30DaysAgo(Date currentDate) {
        Date sourcePiTestCaseCreationDate = getDeserializedAdditionalData().getSourcePiTestCaseCreationDate();
        Date relevantCreationDate = sourcePiTestCaseCreationDate != null ? sourcePiTestCaseCreationDate : creationDate;
        // When both dates are missing, the case counts as not older. The comparison is strict, so
        // a date exactly 30 days back is not earlier.
        return relevantCreationDate != null
            && relevantCreationDate.getTime() < currentDate.getTime() - MIGRATED_TEST_CASE_GRACE_PERIOD_MILLIS;
    }

    // Parses additionalData once and caches the result. A null string yields an empty
    // AdditionalData, and unreadable JSON raises DataDeserializationException.
    public AdditionalData getDeserializedAdditionalData() {
        if (deserializedAdditionalData == null) {
            try {
                deserializedAdditionalData = additionalData != null ? jsonMapper.readValue(additionalData, AdditionalData.class) : new AdditionalData();
            } catch (IOException ex) {
                throw new DataDeserializationException(String.format("Error occurred while deserializing additional data %s for TestCase model.", additionalData), ex);
            }
        }
        return deserializedAdditionalData;
    }

    // Drops the cached parse, so the next read uses the new string.
    public void setAdditionalData(String additionalData) {
        this.deserializedAdditionalData = null;
        this.additionalData = additionalData;
    }

    // Needed after editing the parsed object: readers use the cache, but the stored form is the
    // additionalData string.
    public void serializeAdditionalData() {
        try {
            additionalData = jsonMapper.writeValueAsString(getDeserializedAdditionalData());
        } catch (JsonProcessingException ex) {
            throw new DataSerializationException(String.format("Error occurred while serializing additional data %s for TestCase model.", deserializedAdditionalData), ex);
        }
    }

    @Getter
    @Setter
    @ToString
    public static class AdditionalData implements Serializable {

        private String agentId;

        /**
         * Marks a case that came from migration; both cutoff checks depend on it.
         */
        private boolean migratedFromProToCpi;

        /**
         * When set, the case's age is measured from this date instead of creationDate.
         */
        private Date sourcePiTestCaseCreationDate;

        private String sourceArchivePath;

        private SourceOfData sourceOfData;
    }

    /**
     * Type and title of the agent object, enough to list a test case without loading the object.
     */
    @Getter
    @Setter
    @ToString
    @NoArgsConstructor
    @AllArgsConstructor
    public static class AgentObjectTrimmedData implements Serializable {

        private IntegrationObjectType type;

        private String title;
    }
}
