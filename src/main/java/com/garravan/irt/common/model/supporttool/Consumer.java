/*
 * Stores a consumer's fields with extra data kept as JSON text and as a lazily parsed
 * AdditionalData object, handled as in the alert model. The parsed data holds both the polling
 * filter and the metric settings, and getConditionIfItIsNotMetricConsumer hides the filter for
 * metric consumers.
 */
package com.garravan.irt.common.model.supporttool;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.garravan.irt.common.model.AbstractEntity;
import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.exception.DataDeserializationException;
import com.garravan.irt.common.model.exception.DataSerializationException;

import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import lombok.Data;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

import static java.lang.String.format;

/**
 * Watches one agent for alerts: failed messages matching a filter condition, or metric values
 * violating threshold rules.
 */
@Getter
@Setter
@ToString(callSuper = true)
public class Consumer extends AbstractEntity {

    private String name;

    private String agentId;

    private ConsumerType consumerType;

    private String organizationId;

    @ToString.Exclude
    private Agent agent;

    @ToString.Exclude
    private String additionalData;

    @JsonIgnore
    @ToString.Exclude
    private AdditionalData deserializedAdditionalData;

    /**
     * Clearing the cache first makes the next read parse the new text rather than return the old
     * object.
     */
    public void setAdditionalData(String additionalData) {
        this.deserializedAdditionalData = null;
        this.additionalData = additionalData;
    }

    public AdditionalData getDeserializedAdditionalData() {
        if (deserializedAdditionalData == null) {
            try {
                // Null text yields an empty AdditionalData with an empty threshold rule list, and
                // that object is cached.
                deserializedAdditionalData = additionalData != null
                    ? jsonMapper.readValue(additionalData, AdditionalData.class)
                    : new AdditionalData();
            } catch (IOException ex) {
                // On failure nothing is cached, so each later read parses the same text and fails
                // again.
                throw new DataDeserializationException(
                    format("Error occurred while deserializing additional data %s for Consumer model.", additionalData),
                    ex
                );
            }
        }
        return deserializedAdditionalData;
    }

    public void serializeAdditionalData() {
        try {
            // Serializes through the getter, so a consumer whose data was never read writes its
            // text back reparsed, and null text becomes the JSON of an empty object.
            this.additionalData = jsonMapper.writeValueAsString(getDeserializedAdditionalData());
        } catch (JsonProcessingException ex) {
            throw new DataSerializationException(
                format("Error occurred while serializing additional data %s for Consumer model.", deserializedAdditionalData),
                ex
            );
        }
    }

    @Data
    public static class AdditionalData implements Serializable {

        // Filter of the message processing logs a polling consumer reads.
        private String condition;

        private String runtimeLocationId;

        /**
         * Starts empty when the JSON omits it, so callers can add rules without a null check.
         */
        private List<ThresholdRule> thresholdRules = new ArrayList<>();

        // End of the metric window checked by the last poll of a metric consumer.
        private Date lastRightBoundDate;

        /**
         * Metric consumers have no message filter.
         */
        public String getConditionIfItIsNotMetricConsumer(ConsumerType consumerType) {
            // For example, a METRIC_CONSUMER with a stored condition returns null, while a
            // POLLING_CONSUMER or a null type returns the condition.
            return ConsumerType.METRIC_CONSUMER.equals(consumerType) ? null : condition;
        }
    }
}
