/*
 * Stores an alert's fields with extra data kept both as JSON text and as a lazily parsed
 * AdditionalData object. Setting the text drops the parsed copy, reading parses and caches it, and
 * serializeAdditionalData writes the cached object back to the text. Changes made to the parsed
 * object reach the text only through that last call.
 */
package com.garravan.irt.common.model.supporttool;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.garravan.irt.common.model.AbstractEntity;
import com.garravan.irt.common.model.exception.DataDeserializationException;
import com.garravan.irt.common.model.exception.DataSerializationException;

import java.io.IOException;
import java.io.Serializable;
import java.util.Date;

import lombok.Data;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

import static java.lang.String.format;

/**
 * An alert raised by a consumer; alerts of one failed message chain share the correlation id,
 * which is the id of the first (root) alert.
 */
@Getter
@Setter
@ToString(callSuper = true)
public class Alert extends AbstractEntity {

    private String consumerId;

    private String ruleId;

    private String correlationId;

    private AlertType type;

    private AlertStatus status;

    private AlertReprocessingState reprocessingState;

    private Date alertTime;

    private String changedBy;

    private Date changedDate;

    private String organizationId;

    @ToString.Exclude
    private Rule rule;

    // ProAlertMetadata, CpiAlertMetadata, MetricAlertMetadata or ApiManagementAlertMetadata, depending on the alert type.
    @ToString.Exclude
    private AbstractEntity concreteAlertMetadata;

    @ToString.Exclude
    private String additionalData;

    /**
     * Cache of the parsed text, kept out of JSON output so only the text form is written.
     */
    @JsonIgnore
    @ToString.Exclude
    private AdditionalData deserializedAdditionalData;

    /**
     * Clearing the cache first makes the next read parse the new text instead of returning the old
     * object.
     */
    public void setAdditionalData(String additionalData) {
        this.deserializedAdditionalData = null;
        this.additionalData = additionalData;
    }

    public AdditionalData getDeserializedAdditionalData() {
        if (deserializedAdditionalData == null) {
            try {
                // Null text yields an empty AdditionalData, and that object is cached so later
                // edits to it can be serialized.
                deserializedAdditionalData = additionalData != null
                    ? jsonMapper.readValue(additionalData, AdditionalData.class)
                    : new AdditionalData();
            } catch (IOException ex) {
                // On failure the cache stays null, so every later call parses the same text again
                // and throws again.
                throw new DataDeserializationException(
                    format("Error occurred while deserializing additional data %s for Alert model.", additionalData),
                    ex
                );
            }
        }
        return deserializedAdditionalData;
    }

    public void serializeAdditionalData() {
        try {
            // Goes through the getter, so an alert whose data was never read still writes its text
            // back reparsed, and null text becomes the JSON of an empty object.
            this.additionalData = jsonMapper.writeValueAsString(getDeserializedAdditionalData());
        } catch (JsonProcessingException ex) {
            throw new DataSerializationException(
                format("Error occurred while serializing additional data %s for Alert model.", deserializedAdditionalData),
                ex
            );
        }
    }

    @Data
    public static class AdditionalData implements Serializable {

        private String agentId;

        private String errorText;
    }
}
