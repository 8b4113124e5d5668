/*
 * Holds one saved transport configuration of a tracked object group on a landscape, keyed by
 * landscape, group and organization. The configuration data, the comment and the author are kept
 * in additionalData as a JSON string. getDeserializedAdditionalData parses that string lazily into
 * a cached AdditionalData, and serializeAdditionalData writes the cached object back into the
 * string. After changing the parsed object, callers must call serializeAdditionalData, or the
 * stored string keeps the old content.
 */
package com.garravan.irt.common.model.transport;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.garravan.irt.common.model.AbstractEntity;
import com.garravan.irt.common.model.exception.DataDeserializationException;
import com.garravan.irt.common.model.exception.DataSerializationException;

import java.io.IOException;
import java.io.Serializable;

import lombok.Data;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

import static java.lang.String.format;

/**
 * The saved transport configuration of an object (tracked object group) in a landscape.
 */
@Getter
@Setter
@ToString(callSuper = true)
public class TransportConfiguration extends AbstractEntity {

    private String landscapeId;

    private String trackedObjectGroupId;

    private String organizationId;

    @ToString.Exclude
    private String additionalData;

    @JsonIgnore
    @ToString.Exclude
    private AdditionalData deserializedAdditionalData;

    /**
     * Drops the cached parsed form, so the next read parses the new string instead of returning an
     * object built from the old one.
     */
    public void setAdditionalData(String additionalData) {
        this.deserializedAdditionalData = null;
        this.additionalData = additionalData;
    }

    public AdditionalData getDeserializedAdditionalData() {
        if (deserializedAdditionalData == null) {
            try {
                // A null string yields an empty AdditionalData, so a new entity can be filled
                // through this getter before any data was stored.
                deserializedAdditionalData = additionalData != null
                    ? jsonMapper.readValue(additionalData, AdditionalData.class)
                    : new AdditionalData();
            } catch (IOException ex) {
                // The message embeds the raw string that failed to parse, and the parser error is
                // kept as the cause.
                throw new DataDeserializationException(
                    format("Error occurred while deserializing additional data %s for TransportConfiguration model.", additionalData),
                    ex
                );
            }
        }
        return deserializedAdditionalData;
    }

    public void serializeAdditionalData() {
        try {
            // Goes through the getter, so if nothing was parsed yet it writes back the reparsed
            // string, or the JSON of an empty object when the string is null.
            this.additionalData = jsonMapper.writeValueAsString(getDeserializedAdditionalData());
        } catch (JsonProcessingException ex) {
            throw new DataSerializationException(
                format("Error occurred while serializing additional data %s for TransportConfiguration model.", deserializedAdditionalData),
                ex
            );
        }
    }

    @Data
    public static class AdditionalData implements Serializable {

        private TransportConfigurationData transportConfigurationData;

        private String comment;

        private String createdBy;
    }
}
