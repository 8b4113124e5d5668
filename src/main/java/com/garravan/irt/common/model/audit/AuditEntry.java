/*
 * An audit entry entity with its event classification, author, time, links to the affected
 * entities and extra data. The links list is created empty on first read so they can be added
 * before saving. Extra data is kept as a JSON string in additionalData and parsed on demand into a
 * cached AdditionalData; edits to that object reach the string only when serializeAdditionalData
 * runs.
 */
package com.garravan.irt.common.model.audit;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.garravan.irt.common.model.AbstractEntity;
import com.garravan.irt.common.model.enumeration.EventLevel;
import com.garravan.irt.common.model.enumeration.EventName;
import com.garravan.irt.common.model.enumeration.EventType;
import com.garravan.irt.common.model.exception.DataDeserializationException;
import com.garravan.irt.common.model.exception.DataSerializationException;

import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

/**
 * What happened to which entities (see the links), by whom and when.
 */
@Getter
@Setter
@NoArgsConstructor
@ToString(callSuper = true, of = {"eventType", "eventName", "messageHeader", "createdBy"})
public class AuditEntry extends AbstractEntity {

    private String organizationId;

    // Entries written for one user action share the group id.
    private String groupId;

    private EventType eventType;

    private EventName eventName;

    private EventLevel eventLevel;

    private String messageHeader;

    private String createdBy;

    private Date creationDate;

    private String additionalData;

    @JsonIgnore
    private AdditionalData deserializedAdditionalData;

    private List<EntityToAuditEntryLink> entityToAuditEntryLinks;

    // Keeps the created list, so links added through the getter stay on this entry.
    public List<EntityToAuditEntryLink> getEntityToAuditEntryLinks() {
        if (entityToAuditEntryLinks == null) {
            entityToAuditEntryLinks = new ArrayList<>();
        }
        return entityToAuditEntryLinks;
    }

    // Parses once with the inherited jsonMapper and caches the result; a null string yields an
    // empty AdditionalData, and a parse failure becomes a DataDeserializationException that quotes
    // the raw string.
    public AdditionalData getDeserializedAdditionalData() {
        if (deserializedAdditionalData == null) {
            try {
                deserializedAdditionalData = additionalData != null ? jsonMapper.readValue(additionalData, AdditionalData.class) : new AdditionalData();
            } catch (IOException ex) {
                throw new DataDeserializationException(String.format("Error occurred while deserializing additional data %s for AuditEntry model.", additionalData), ex);
            }
        }
        return deserializedAdditionalData;
    }

    public void setAdditionalData(String additionalData) {
        // Dropping the cache makes the next read parse this new string rather than return the
        // object built from the previous one.
        this.deserializedAdditionalData = null;
        this.additionalData = additionalData;
    }

    // Writes the cached or freshly parsed object back as JSON; without this call, edits to the
    // deserialized data never reach the stored string.
    public void serializeAdditionalData() {
        try {
            additionalData = jsonMapper.writeValueAsString(getDeserializedAdditionalData());
        } catch (JsonProcessingException ex) {
            throw new DataSerializationException(String.format("Error occurred while serializing additional data %s for AuditEntry model.", deserializedAdditionalData), ex);
        }
    }

    // Shape of the JSON kept in additionalData; fields left null are written as part of the JSON
    // too.
    @Getter
    @Setter
    @ToString
    public static class AdditionalData implements Serializable {

        private PiModuleManagementAuditEventData piModuleManagementAuditEventData;
    }
}
