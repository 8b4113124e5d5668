/*
 * Turns one key value map entry, with its value already parsed into the nested Value document,
 * into a received alert of the API management type. The entry name is kept, and the alert time and
 * error text come from the parsed document.
 */
package com.garravan.irt.monitoring.alert.response;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.garravan.integration.apimgmt.entity.KeyMapEntryValue;

import java.io.Serializable;
import java.util.Date;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.extern.slf4j.Slf4j;

/**
 * An error that an API proxy wrote into the key value map read by the monitoring; each entry
 * value is a JSON document.
 */
@Slf4j
@Data
@EqualsAndHashCode(callSuper = true)
public class ApiManagementReceivedAlert extends ReceivedAlert {

    /**
     * One shared mapper serves every parse. An ObjectMapper that is not reconfigured can be used
     * from several threads.
     */
    private static final ObjectMapper OBJECT_MAPPER = new ObjectMapper();

    private String keyMapEntryName;
    private Value value;

    public ApiManagementReceivedAlert(KeyMapEntryValue keyMapEntryValue, Value value) {
        this.keyMapEntryName = keyMapEntryValue.getName();
        this.value = value;
        // The timestamp is read as epoch milliseconds. When the document has none, the alert is
        // dated at the moment of construction.
        setAlertTime(value.getTimestamp() != null ? new Date(value.getTimestamp()) : new Date());
        setErrorText(value.getErrorMessage());
    }

    @Override
    public ReceivedAlertType getType() {
        return ReceivedAlertType.API_MANAGEMENT_ALERT;
    }

    @Data
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class Value implements Serializable {

        private String apiProxyName;
        private String requestUri;
        private Integer statusCode;
        private String errorMessage;
        private Long timestamp;

        // Entries that are not such a document are not alerts.
        public static Value createFromString(String value) {
            try {
                // Because unknown properties are ignored, a JSON object with extra fields still
                // parses. Fields it lacks stay null. Text that is not such an object, or null
                // input, ends in the catch below.
                return OBJECT_MAPPER.readValue(value, Value.class);
            } catch (Exception ex) {
                log.debug("Key map entry value is not an alert: {}", value);
                // Callers get null rather than an exception, so they must drop null results before
                // building an alert.
                return null;
            }
        }
    }
}
