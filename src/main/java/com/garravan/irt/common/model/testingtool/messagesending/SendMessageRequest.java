/*
 * Stores a saved send request with extra data kept as JSON text and as a lazily parsed
 * AdditionalData object, which holds the request method and headers together with response
 * details. Setting the text drops the parsed copy, reading parses and caches it, and
 * serializeAdditionalData writes the cached object back to the text.
 */
package com.garravan.irt.common.model.testingtool.messagesending;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.garravan.irt.common.model.AbstractEntity;
import com.garravan.irt.common.model.BlobStoreEntry;
import com.garravan.irt.common.model.exception.DataDeserializationException;
import com.garravan.irt.common.model.exception.DataSerializationException;

import java.io.IOException;
import java.io.Serializable;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import lombok.Data;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

import static java.lang.String.format;

/**
 * A saved request that sends a message into an iFlow of a test object; the additional data keeps
 * the request headers and the outcome of the last run.
 */
@Getter
@Setter
@ToString(callSuper = true)
public class SendMessageRequest extends AbstractEntity {

    private String name;

    private String integrationObjectId;

    private String integrationObjectName;

    private MessageAdapterType adapterType;

    private String url;

    private String organizationId;

    @ToString.Exclude
    private BlobStoreEntry requestPayload;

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
                // Null text yields an empty AdditionalData with empty header maps, and that object
                // is cached.
                deserializedAdditionalData = additionalData != null
                    ? jsonMapper.readValue(additionalData, AdditionalData.class)
                    : new AdditionalData();
            } catch (IOException ex) {
                // On failure nothing is cached, so each later read parses the same text and fails
                // again.
                throw new DataDeserializationException(
                    format("Error occurred while deserializing additional data %s for SendMessageRequest model.", additionalData),
                    ex
                );
            }
        }
        return deserializedAdditionalData;
    }

    public void serializeAdditionalData() {
        try {
            // Edits to the parsed object, such as the response fields, reach the stored text only
            // through this call.
            this.additionalData = jsonMapper.writeValueAsString(getDeserializedAdditionalData());
        } catch (JsonProcessingException ex) {
            throw new DataSerializationException(
                format("Error occurred while serializing additional data %s for SendMessageRequest model.", deserializedAdditionalData),
                ex
            );
        }
    }

    @Data
    public static class AdditionalData implements Serializable {

        private RequestMethod requestMethod;

        /**
         * Starts empty when the JSON omits it, so headers can be added without a null check.
         */
        private Map<String, Object> requestHeaders = new HashMap<>();

        private String correlationId;

        private String runtimeLocationId;

        private String executionUrl;

        private String responseStatus;

        private Date responseTimeExecution;

        /**
         * Same empty default as the request headers.
         */
        private Map<String, Object> responseHeaders = new HashMap<>();

        private String messageProcessingLogId;
    }
}
