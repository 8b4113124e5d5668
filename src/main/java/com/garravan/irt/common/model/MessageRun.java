/*
 * Records one sending of an inbound test message and holds the results it produced. Its extra
 * data, at present a correlation id, lives as a JSON string in additionalData and is read through
 * a cached AdditionalData object. serializeAdditionalData writes edits back, and setAdditionalData
 * clears the cache. The constructor gives each run an id at once, unlike the entities here built
 * with no-argument constructors.
 */
package com.garravan.irt.common.model;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.garravan.irt.common.model.enumeration.MessageRunStatus;
import com.garravan.irt.common.model.exception.DataDeserializationException;
import com.garravan.irt.common.model.exception.DataSerializationException;

import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * One sending of an inbound test message during a test run.
 */
@Getter
@Setter
@ToString(callSuper = true, of = {"testRunId", "inboundMessageId", "runStatus"})
public class MessageRun extends AbstractEntity {

    // TestCaseRunner links results and message runs to their test run before any of them is stored.
    public MessageRun() {
        // Each run gets a random UUID at construction, so two new runs never share an id even
        // before they are stored.
        super(UUID.randomUUID().toString());
    }

    private String organizationId;

    private String testRunId;

    private String inboundMessageId;

    private String messageGroupId;

    private String externalMessageId;

    private MessageRunStatus runStatus;

    private String errorMessage;

    private boolean aggregation;

    private Date sendingDate;

    private String additionalData;

    @JsonIgnore
    private AdditionalData deserializedAdditionalData;

    // Results of this sending; the getter below creates the list on first access.
    private List<TestRunResult> testRunResults;

    public List<TestRunResult> getTestRunResults() {
        // Creates and keeps an empty list, so results added to the returned list stay on the run.
        if (testRunResults == null) {
            testRunResults = new ArrayList<>();
        }
        return testRunResults;
    }

    public AdditionalData getDeserializedAdditionalData() {
        // Parses additionalData once and caches it; a null string gives an object whose
        // correlationId is null.
        if (deserializedAdditionalData == null) {
            try {
                deserializedAdditionalData = additionalData != null ? jsonMapper.readValue(additionalData, AdditionalData.class) : new AdditionalData();
            } catch (IOException ex) {
                throw new DataDeserializationException(String.format("Error occurred while deserializing additional data %s for MessageRun model.", additionalData), ex);
            }
        }
        return deserializedAdditionalData;
    }

    public void setAdditionalData(String additionalData) {
        // Resets the cache so a correlation id from the old string is not returned after the
        // string is replaced.
        this.deserializedAdditionalData = null;
        this.additionalData = additionalData;
    }

    public void serializeAdditionalData() {
        try {
            // Reads through the getter, so an unread cache is filled before it is written back.
            additionalData = jsonMapper.writeValueAsString(getDeserializedAdditionalData());
        } catch (JsonProcessingException ex) {
            throw new DataSerializationException(String.format("Error occurred while serializing additional data %s for MessageRun model.", deserializedAdditionalData), ex);
        }
    }

    @Getter
    @Setter
    @ToString
    public static class AdditionalData implements Serializable {

        private String correlationId;
    }
}
