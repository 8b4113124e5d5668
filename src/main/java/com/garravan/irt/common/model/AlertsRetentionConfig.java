/*
 * Holds three numeric limits for stored alerts and converts them to and from the JSON string kept
 * in a property. Reading goes through Jackson and then rejects any negative limit, so a config
 * built from a property value has zero or more in each field. Writing uses the same mapper, and
 * its errors surface as DataSerializationException.
 */
package com.garravan.irt.common.model;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.garravan.irt.common.model.exception.DataSerializationException;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

/**
 * Limits for stored alerts, kept as JSON in the "alertsRetentionConfig" property.
 */
@Getter
@Setter
@ToString
@NoArgsConstructor
@AllArgsConstructor
public class AlertsRetentionConfig {

    /**
     * This is a plain mapper with default settings, unlike the entities' shared one, so an unknown
     * JSON property makes readValue fail and ends up as the IllegalArgumentException below.
     */
    private static final ObjectMapper jsonMapper = new ObjectMapper();

    private int retentionPeriodInDays;

    private int maxAlertsCount;

    private int maxTotalAlertAttachmentSizeGb;

    /**
     * Parses and validates a property value; an invalid value is rejected rather than stored.
     */
    public static AlertsRetentionConfig createAlertsRetentionConfigFromValue(String value) {
        AlertsRetentionConfig alertsRetentionConfig;
        try {
            alertsRetentionConfig = jsonMapper.readValue(value, AlertsRetentionConfig.class);
        } catch (JsonProcessingException ex) {
            throw new IllegalArgumentException(String.format("Alerts retention config '%s' is not valid JSON", value), ex);
        }
        // Zero passes the check, and fields missing from the JSON keep their default of 0, so "{}"
        // yields a config with all three limits at zero.
        if (alertsRetentionConfig.retentionPeriodInDays < 0 || alertsRetentionConfig.maxAlertsCount < 0 || alertsRetentionConfig.maxTotalAlertAttachmentSizeGb < 0) {
            throw new IllegalArgumentException(String.format("Alerts retention config '%s' must not contain negative limits", value));
        }
        return alertsRetentionConfig;
    }

    public static String toPropertyValue(AlertsRetentionConfig alertsRetentionConfig) {
        try {
            return jsonMapper.writeValueAsString(alertsRetentionConfig);
        } catch (JsonProcessingException ex) {
            throw new DataSerializationException(String.format("Error occurred while serializing alerts retention config %s.", alertsRetentionConfig), ex);
        }
    }
}
