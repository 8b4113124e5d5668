package com.garravan.irt.common.model;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.garravan.integration.directory.dto.MessageHeaderID;
import com.garravan.irt.common.model.enumeration.ChannelDirection;
import com.garravan.irt.common.model.enumeration.ProcessingType;
import com.garravan.irt.common.model.exception.DataDeserializationException;
import com.garravan.irt.common.model.exception.DataSerializationException;
import com.garravan.irt.common.model.integrationobjectanalyzer.IntegrationObjectValidationResult;

import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * Type-specific data of an integration object. Scenario details are held as JSON in additionalData
 * and read through getDeserializedAdditionalData.
 */
@Getter
@Setter
@ToString(of = {"title"}, callSuper = true)
public class ProIntegrationObjectData extends IntegrationObjectData {

    // This is the value returned by getIntegrationObjectDataType.
    public static final String TYPE = "ProIntegrationObjectData";

    private String title;

    private MessageHeaderID header;

    // Id of the external configuration store entry that holds the sender module process.
    private String serializedSenderModuleProcessId;

    private String additionalData;

    // Parsed cache of additionalData, kept out of JSON so that only the string is written.
    @JsonIgnore
    private AdditionalData deserializedAdditionalData;

    // Filled on demand, e.g. with the wildcard ICO this object is covered by.
    @JsonIgnore
    private List<IntegrationObject> relatedObjects;

    @Override
    public String getIntegrationObjectDataType() {
        return TYPE;
    }

    // Parses once and caches the result. A null additionalData gives an empty AdditionalData;
    // unreadable JSON raises a DataDeserializationException.
    public AdditionalData getDeserializedAdditionalData() {
        if (deserializedAdditionalData == null) {
            try {
                deserializedAdditionalData = additionalData != null ? jsonMapper.readValue(additionalData, AdditionalData.class) : new AdditionalData();
            } catch (IOException ex) {
                throw new DataDeserializationException(String.format("Error occurred while deserializing additional data %s for ProIntegrationObjectData model.", additionalData), ex);
            }
        }
        return deserializedAdditionalData;
    }

    public void setAdditionalData(String additionalData) {
        // Clearing the cache first makes the next read reflect the new string.
        this.deserializedAdditionalData = null;
        this.additionalData = additionalData;
    }

    public void serializeAdditionalData() {
        try {
            // Changes to the cached object are lost unless this runs before the string is stored.
            additionalData = jsonMapper.writeValueAsString(getDeserializedAdditionalData());
        } catch (JsonProcessingException ex) {
            throw new DataSerializationException(String.format("Error occurred while serializing additional data %s for ProIntegrationObjectData model.", deserializedAdditionalData), ex);
        }
    }

    @Getter
    @Setter
    @ToString
    public static class AdditionalData implements Serializable {

        private String trackedObjectId;

        private ProcessingType scenarioProcessingType;

        private ChannelInfo senderChannel;

        /**
         * A set, so ChannelInfo entries that are equal by ChannelInfo's own equality collapse into
         * one.
         */
        private Set<ChannelInfo> receiverChannels;

        // A wildcard ICO leaves its sender or receiver open, see wildcardSide.
        private Boolean wildcard;

        // The side of a wildcard ICO (sender or receiver) that is left open.
        private ChannelDirection wildcardSide;

        // Id of the wildcard ICO integration object that also covers this scenario.
        private String relatedWildcardIco;

        private Set<String> messageInterfacesWhichShouldBePolled;

        private boolean hasReceiverInterfaceRulesWithTheSameInterfaceButDifferentOperationMappings;

        // Whether the channels of this scenario are updated together with their passwords when
        // they are prepared for recording.
        private Boolean updateChannelsWithPassword;

        private List<IntegrationObjectValidationResult> validationResults;

        /**
         * Created on first access, so callers can add channels without a null check.
         */
        public Set<ChannelInfo> getReceiverChannels() {
            if (receiverChannels == null) {
                receiverChannels = new HashSet<>();
            }
            return receiverChannels;
        }

        /**
         * Created on first access, so results can be appended directly.
         */
        public List<IntegrationObjectValidationResult> getValidationResults() {
            if (validationResults == null) {
                validationResults = new ArrayList<>();
            }
            return validationResults;
        }
    }
}
