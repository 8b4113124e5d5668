/*
 * Records one system's place in a landscape, with its reviewers and extra settings. The settings
 * are stored as a JSON string in additionalData and read through an AdditionalData object that is
 * parsed once and cached. The getters for the reviewer list and the nested email list create empty
 * lists on first access, so callers can add to them without null checks. Edits to the cached
 * object reach the string only when serializeAdditionalData runs. setAdditionalData drops the
 * cache, so the next read parses the new string.
 */
package com.garravan.irt.common.model;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.garravan.irt.common.model.exception.DataDeserializationException;
import com.garravan.irt.common.model.exception.DataSerializationException;
import com.garravan.irt.common.model.projection.UserInfo;

import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

/**
 * One system of a landscape; orderNum 0 is the source system, the others are transport targets.
 */
@Getter
@Setter
@NoArgsConstructor
@ToString(callSuper = true, of = {"landscapeId", "agentId", "agentSystemId", "orderNum"})
public class LandscapeItem extends AbstractEntity {

    private String landscapeId;

    private String agentId;

    private String agentSystemId;

    private Agent agent;

    private String systemDescription;

    private int orderNum;

    private String tagId;

    private boolean virtual;

    private boolean requireApproval;

    private String landscapeItemDefinition;

    private List<UserInfo> reviewers;

    private String additionalData;

    // Only the additionalData string travels in JSON; this parsed copy is rebuilt from it on
    // demand.
    @JsonIgnore
    private AdditionalData deserializedAdditionalData;

    // Computed for the transport view, never stored.
    private boolean possibilityToImportTo;

    private boolean possibilityToRollback;

    private boolean possibilityToCompleteTransport;

    private boolean allTransportItemsAlreadyImported;

    private boolean allTransportItemsSkipped;

    // Stores the new empty list in the field, so items added to the returned list stay on the
    // landscape item.
    public List<UserInfo> getReviewers() {
        if (reviewers == null) {
            reviewers = new ArrayList<>();
        }
        return reviewers;
    }

    // Parses additionalData once and caches the result. A null string gives a default object with
    // no reviewer emails and deployAfterTransport false. Changes made to the returned object are
    // not kept in the string until serializeAdditionalData is called.
    public AdditionalData getDeserializedAdditionalData() {
        if (deserializedAdditionalData == null) {
            try {
                deserializedAdditionalData = additionalData != null ? jsonMapper.readValue(additionalData, AdditionalData.class) : new AdditionalData();
            } catch (IOException ex) {
                throw new DataDeserializationException(String.format("Error occurred while deserializing additional data %s for LandscapeItem model.", additionalData), ex);
            }
        }
        return deserializedAdditionalData;
    }

    public void setAdditionalData(String additionalData) {
        // Clearing the cache keeps it from disagreeing with the new string; without this, the next
        // getDeserializedAdditionalData would return values parsed from the old string.
        this.deserializedAdditionalData = null;
        this.additionalData = additionalData;
    }

    public void serializeAdditionalData() {
        try {
            // Goes through the getter, so a cache that was never filled is parsed (or defaulted)
            // first and then written back instead of writing null.
            additionalData = jsonMapper.writeValueAsString(getDeserializedAdditionalData());
        } catch (JsonProcessingException ex) {
            throw new DataSerializationException(String.format("Error occurred while serializing additional data %s for LandscapeItem model.", deserializedAdditionalData), ex);
        }
    }

    // Returns the item itself; JsonIgnore keeps this self reference out of the JSON form.
    @JsonIgnore
    public LandscapeItem getSelf() {
        return this;
    }

    @Getter
    @Setter
    @ToString
    public static class AdditionalData implements Serializable {

        private List<String> reviewerEmails;

        private boolean deployAfterTransport;

        /**
         * Creates the list on first access, so a JSON form without reviewerEmails still yields an
         * empty, modifiable list.
         */
        public List<String> getReviewerEmails() {
            if (reviewerEmails == null) {
                reviewerEmails = new ArrayList<>();
            }
            return reviewerEmails;
        }
    }
}
