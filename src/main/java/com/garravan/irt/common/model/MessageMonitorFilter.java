/*
 * Stores a saved message monitor query, with the agent system, runtime location, artifacts and
 * statuses kept as a JSON string in additionalData and read through a cached AdditionalData
 * object. The static builders derive two role names from the filter name and the agent system id.
 * The instance role getters call those builders with the system id taken from the cached
 * additional data, so they depend on that data being set. The last-evaluation fields are filled on
 * the object for display.
 */
package com.garravan.irt.common.model;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.garravan.irt.common.model.enumeration.MessageMonitorFilterStatus;
import com.garravan.irt.common.model.enumeration.MessageMonitorFilterStrategy;
import com.garravan.irt.common.model.exception.DataDeserializationException;
import com.garravan.irt.common.model.exception.DataSerializationException;

import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

/**
 * A saved query over the message processing logs of a Cloud Integration agent. Access to its
 * messages can be limited to users holding the filter's roles.
 */
@Getter
@Setter
@NoArgsConstructor
@ToString(callSuper = true, of = {"name", "agentId", "strategy"})
public class MessageMonitorFilter extends AbstractEntity {

    private String organizationId;

    private String agentId;

    private String name;

    // Name of a MessageMonitorFilterPeriod constant.
    private String period;

    private MessageMonitorFilterStrategy strategy;

    private String sender;

    private String receiver;

    private String customStatus;

    private boolean restrictAccessByUserRole;

    private String additionalData;

    @JsonIgnore
    private AdditionalData deserializedAdditionalData;

    // Results of the last evaluation, never stored.
    private String filteringCondition;

    private Integer messageProcessingLogsCount;

    private String countFetchWarning;

    public static String buildMetadataAccessRoleName(String filterName, String agentSystemId) {
        // The system id comes before the filter name, though the parameters list them the other
        // way round. Example: filterName "Orders", agentSystemId "sys1" gives
        // "MessageMonitorFilter.sys1.Orders.Metadata".
        return String.format("MessageMonitorFilter.%s.%s.Metadata", agentSystemId, filterName);
    }

    public static String buildFullAccessRoleName(String filterName, String agentSystemId) {
        // Same layout as the metadata role with the suffix "Full", so the two role names of one
        // filter differ only in that last part.
        return String.format("MessageMonitorFilter.%s.%s.Full", agentSystemId, filterName);
    }

    @JsonIgnore
    public String getMetadataAccessRole() {
        // With no additionalData, the default object has a null system id, and String.format
        // prints it as "null", for example "MessageMonitorFilter.null.Orders.Metadata".
        return buildMetadataAccessRoleName(name, getDeserializedAdditionalData().getAgentSystemId());
    }

    @JsonIgnore
    public String getFullAccessRole() {
        return buildFullAccessRoleName(name, getDeserializedAdditionalData().getAgentSystemId());
    }

    public AdditionalData getDeserializedAdditionalData() {
        // Parses once and caches; a null string gives an empty default object whose lists are
        // created on demand.
        if (deserializedAdditionalData == null) {
            try {
                deserializedAdditionalData = additionalData != null ? jsonMapper.readValue(additionalData, AdditionalData.class) : new AdditionalData();
            } catch (IOException ex) {
                throw new DataDeserializationException(String.format("Error occurred while deserializing additional data %s for MessageMonitorFilter model.", additionalData), ex);
            }
        }
        return deserializedAdditionalData;
    }

    public void setAdditionalData(String additionalData) {
        // Clears the cache so the role getters and artifact lists reflect the new string rather
        // than the previously parsed one.
        this.deserializedAdditionalData = null;
        this.additionalData = additionalData;
    }

    public void serializeAdditionalData() {
        try {
            // The getter fills a never-read cache first, so this writes the parsed or default
            // object, never null.
            additionalData = jsonMapper.writeValueAsString(getDeserializedAdditionalData());
        } catch (JsonProcessingException ex) {
            throw new DataSerializationException(String.format("Error occurred while serializing additional data %s for MessageMonitorFilter model.", deserializedAdditionalData), ex);
        }
    }

    @Getter
    @Setter
    @ToString
    @NoArgsConstructor
    public static class AdditionalData implements Serializable {

        private String agentSystemId;

        private String runtimeLocationId;

        private List<MessageMonitorRuntimeArtifact> artifacts;

        private List<MessageMonitorFilterStatus> statuses;

        public List<MessageMonitorRuntimeArtifact> getArtifacts() {
            // Lazily created, so a JSON form without artifacts still returns an empty, modifiable
            // list that stays on the object.
            if (artifacts == null) {
                artifacts = new ArrayList<>();
            }
            return artifacts;
        }

        public List<MessageMonitorFilterStatus> getStatuses() {
            // Same lazy creation as the artifact list, so statuses can be added directly to the
            // returned list.
            if (statuses == null) {
                statuses = new ArrayList<>();
            }
            return statuses;
        }
    }

    @Getter
    @Setter
    @ToString
    @NoArgsConstructor
    public static class MessageMonitorRuntimeArtifact implements Serializable {

        private String name;

        // Package of the iFlow.
        private String component;

        private String status;
    }
}
