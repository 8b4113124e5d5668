/*
 * Record of one B2B migration from PI to Cloud Integration, linking the operation mapping group,
 * the CPI agent, the created iFlow and the B2B scenario. Further details are kept as JSON text in
 * additionalData and read lazily into an AdditionalData object, which stays cached until new text
 * is set. Callers change the object returned by getDeserializedAdditionalData and then call
 * serializeAdditionalData so that the changes reach the text field.
 */
package com.garravan.irt.common.model.devops.pitocpimigration;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.garravan.irt.common.model.AbstractEntity;
import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.TrackedObject;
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
 * A PI operation mapping migrated into a Cloud Integration iFlow used by a B2B scenario.
 */
@Getter
@Setter
@ToString(callSuper = true)
public class B2BMigrationItem extends AbstractEntity {

    private String organizationId;

    private String operationMappingGroupId;

    private String cpiAgentId;

    private String cpiIflowIntegrationObjectId;

    private String b2bScenarioIntegrationObjectId;

    private String agreementGroupId;

    private String iflowProcessDirectUrl;

    private boolean useGenericMapping;

    private boolean createGenericMapping;

    private String migratedBy;

    private Date migratedAt;

    @ToString.Exclude
    private String additionalData;

    /**
     * JsonIgnore keeps the cached object out of JSON output, so only the text form is written.
     */
    @JsonIgnore
    @ToString.Exclude
    private AdditionalData deserializedAdditionalData;

    @ToString.Exclude
    private TrackedObject operationMapping;

    @ToString.Exclude
    private Agent cpiAgent;

    /**
     * Dropping the cache makes the next getDeserializedAdditionalData call parse the new text
     * instead of returning an object built from the old text.
     */
    public void setAdditionalData(String additionalData) {
        this.deserializedAdditionalData = null;
        this.additionalData = additionalData;
    }

    /**
     * Parses the text on the first call and reuses that object afterwards. Null text gives an
     * empty AdditionalData, and text that cannot be parsed throws DataDeserializationException
     * with the raw text in the message.
     */
    public AdditionalData getDeserializedAdditionalData() {
        if (deserializedAdditionalData == null) {
            try {
                deserializedAdditionalData = additionalData != null
                    ? jsonMapper.readValue(additionalData, AdditionalData.class)
                    : new AdditionalData();
            } catch (IOException ex) {
                throw new DataDeserializationException(
                    format("Error occurred while deserializing additional data %s for B2BMigrationItem model.", additionalData),
                    ex
                );
            }
        }
        return deserializedAdditionalData;
    }

    /**
     * Writes the cached object back as JSON text, parsing it first if it was never read. Without
     * this call, changes made through the cached object never reach additionalData.
     */
    public void serializeAdditionalData() {
        try {
            this.additionalData = jsonMapper.writeValueAsString(getDeserializedAdditionalData());
        } catch (JsonProcessingException ex) {
            throw new DataSerializationException(
                format("Error occurred while serializing additional data %s for B2BMigrationItem model.", deserializedAdditionalData),
                ex
            );
        }
    }

    @Data
    public static class AdditionalData implements Serializable {

        private B2BMigrationRequestData b2bMigrationRequestData;

        /**
         * Starts as an empty list, so a new AdditionalData never returns null for its resources.
         */
        private List<CpiResource> cpiResources = new ArrayList<>();
    }
}
