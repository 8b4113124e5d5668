/*
 * A ticket entity: its own fields, ids of related landscapes and a release next to the loaded
 * objects, its tags, transports, tracked objects and relations to other tickets. The ticket type
 * decides which landscape counts as the main one. The relation list is read from both sides to
 * list the tickets this one depends on and those depending on it. Extra data is stored as a JSON
 * string in additionalData and parsed on demand into a cached AdditionalData object; changes to
 * that object reach the string only through serializeAdditionalData. Each list getter creates an
 * empty list on first read.
 */
package com.garravan.irt.common.model;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.garravan.irt.common.model.enumeration.TicketStatus;
import com.garravan.irt.common.model.enumeration.TicketType;
import com.garravan.irt.common.model.exception.DataDeserializationException;
import com.garravan.irt.common.model.exception.DataSerializationException;
import com.garravan.irt.common.model.transport.Transport;

import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@NoArgsConstructor
@ToString(callSuper = true, of = {"technicalTicketId", "name", "ticketType", "status"})
public class Ticket extends AbstractEntity {

    private String organizationId;

    private String technicalTicketId;

    private String name;

    private String descriptionLog;

    private TicketType ticketType;

    private TicketStatus status;

    private String externalTicketId;

    private String externalTicketLink;

    private String assigneeEmail;

    private Date creationDate;

    private String createdBy;

    private String createdByDisplayedName;

    private String releaseId;

    private Release release;

    private String sourceLandscapeId;

    private Landscape sourceLandscape;

    private String targetLandscapeId;

    private Landscape targetLandscape;

    private String migrationLandscapeId;

    private Landscape migrationLandscape;

    private String testingTemplateId;

    private TestingTemplateRun lastTestingTemplateRun;

    private String lastRunStatus;

    private List<Tag> tags;

    private List<Transport> transports;

    private List<TrackedObject> cttProObjects;

    private List<TicketRelation> ticketRelations;

    private List<TicketShortInfo> ticketsRelatedToTheSameBatch;

    private String additionalData;

    @JsonIgnore
    private AdditionalData deserializedAdditionalData;

    /**
     * A migration ticket lives in its migration landscape, a development ticket in its target
     * landscape.
     */
    public String getMainLandscapeId() {
        // Any type other than MIGRATION, a null type included, yields the target landscape id.
        return TicketType.MIGRATION.equals(ticketType) ? migrationLandscapeId : targetLandscapeId;
    }

    @JsonIgnore
    public Landscape getMainLandscape() {
        // Same choice as getMainLandscapeId, made on the loaded landscape objects rather than
        // their ids.
        return TicketType.MIGRATION.equals(ticketType) ? migrationLandscape : targetLandscape;
    }

    @JsonIgnore
    public List<String> getDependsOnTechnicalTicketIds() {
        // Picks relations where this ticket's id is the first id and collects the second ticket's
        // technical id; relations whose second ticket is not loaded are skipped, so the result can
        // be shorter than the matching relations.
        List<String> technicalTicketIds = new ArrayList<>();
        for (TicketRelation ticketRelation : getTicketRelations()) {
            if (Objects.equals(id, ticketRelation.getFirstTicketId()) && ticketRelation.getSecondTicket() != null) {
                technicalTicketIds.add(ticketRelation.getSecondTicket().getTechnicalTicketId());
            }
        }
        return technicalTicketIds;
    }

    @JsonIgnore
    public List<String> getDependentTechnicalTicketIds() {
        // Mirror of getDependsOnTechnicalTicketIds: relations where this ticket is the second one,
        // collecting the first ticket's technical id when it is loaded.
        List<String> technicalTicketIds = new ArrayList<>();
        for (TicketRelation ticketRelation : getTicketRelations()) {
            if (Objects.equals(id, ticketRelation.getSecondTicketId()) && ticketRelation.getFirstTicket() != null) {
                technicalTicketIds.add(ticketRelation.getFirstTicket().getTechnicalTicketId());
            }
        }
        return technicalTicketIds;
    }

    // Lazily created, like the other list getters, so callers can add without a null check and the
    // added items stay on the ticket.
    public List<Tag> getTags() {
        if (tags == null) {
            tags = new ArrayList<>();
        }
        return tags;
    }

    public List<Transport> getTransports() {
        if (transports == null) {
            transports = new ArrayList<>();
        }
        return transports;
    }

    public List<TrackedObject> getCttProObjects() {
        if (cttProObjects == null) {
            cttProObjects = new ArrayList<>();
        }
        return cttProObjects;
    }

    public List<TicketRelation> getTicketRelations() {
        if (ticketRelations == null) {
            ticketRelations = new ArrayList<>();
        }
        return ticketRelations;
    }

    // Parses additionalData once with the inherited jsonMapper and caches the result; a null
    // string gives a fresh empty AdditionalData, and a parse failure becomes a
    // DataDeserializationException quoting the raw string.
    public AdditionalData getDeserializedAdditionalData() {
        if (deserializedAdditionalData == null) {
            try {
                deserializedAdditionalData = additionalData != null ? jsonMapper.readValue(additionalData, AdditionalData.class) : new AdditionalData();
            } catch (IOException ex) {
                throw new DataDeserializationException(String.format("Error occurred while deserializing additional data %s for Ticket model.", additionalData), ex);
            }
        }
        return deserializedAdditionalData;
    }

    public void setAdditionalData(String additionalData) {
        // Clearing the cache first makes the next read parse the new string instead of returning
        // the object built from the old one.
        this.deserializedAdditionalData = null;
        this.additionalData = additionalData;
    }

    // Writes the cached or freshly parsed object back as JSON; call it after editing the
    // deserialized data, or the stored string keeps the old content.
    public void serializeAdditionalData() {
        try {
            additionalData = jsonMapper.writeValueAsString(getDeserializedAdditionalData());
        } catch (JsonProcessingException ex) {
            throw new DataSerializationException(String.format("Error occurred while serializing additional data %s for Ticket model.", deserializedAdditionalData), ex);
        }
    }

    @Getter
    @Setter
    @ToString
    public static class AdditionalData implements Serializable {

        /**
         * Created as a LinkedHashSet on first read, so ids keep the order they were added in and
         * duplicates are dropped.
         */
        private Set<String> sourceTrackedObjectGroupIds;

        public Set<String> getSourceTrackedObjectGroupIds() {
            if (sourceTrackedObjectGroupIds == null) {
                sourceTrackedObjectGroupIds = new LinkedHashSet<>();
            }
            return sourceTrackedObjectGroupIds;
        }
    }
}
