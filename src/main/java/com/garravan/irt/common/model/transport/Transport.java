/*
 * Models a transport entity whose id is a random UUID, with plain fields and a JSON string
 * `additionalData` mirrored by a lazily parsed `AdditionalData` object. Reads go through
 * `getDeserializedAdditionalData`, which parses the string once and caches the result.
 * `setAdditionalData` drops that cache, and `serializeAdditionalData` writes the cached object
 * back into the string, so edits to the parsed object reach the string only after that call. The
 * import and rollback methods follow this edit-then-serialize order. Landscape and agent lookups
 * wrap the nullable landscape in `Optional`, and list getters create an empty list on first read.
 */
package com.garravan.irt.common.model.transport;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.garravan.integration.directory.dto.ChangeListID;
import com.garravan.irt.common.model.AbstractEntity;
import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.Landscape;
import com.garravan.irt.common.model.LandscapeItem;
import com.garravan.irt.common.model.Ticket;
import com.garravan.irt.common.model.TicketShortInfo;
import com.garravan.irt.common.model.TrackedObject;
import com.garravan.irt.common.model.TransportShortInfo;
import com.garravan.irt.common.model.enumeration.RegistryType;
import com.garravan.irt.common.model.enumeration.TransportStatus;
import com.garravan.irt.common.model.enumeration.TransportType;
import com.garravan.irt.common.model.exception.DataDeserializationException;
import com.garravan.irt.common.model.exception.DataSerializationException;

import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.FieldDefaults;

import static java.lang.Boolean.TRUE;
import static java.lang.String.format;
import static java.util.Optional.ofNullable;
import static java.util.stream.Collectors.toList;

@FieldDefaults(level = AccessLevel.PRIVATE)
@Getter
@Setter
@ToString(callSuper = true)
public class Transport extends AbstractEntity {

    // TransportService links the items to their transport before either is stored.
    public Transport() {
        // The id is generated here, so a transport has an id from construction onward, before any
        // storage assigns anything.
        super(UUID.randomUUID().toString());
    }

    String name;

    String landscapeId;

    Date creationDate;

    String createdBy;

    String exportFileId;

    TransportStatus status;

    String technicalTransportId;

    String groupId;

    String batchId;

    String importedBy;

    String assignedReviewer;

    TransportType transportType;

    String externalId;

    boolean active;

    /**
     * Boxed so it can be null; `getValid` reports a null value as `TRUE`.
     */
    Boolean valid;

    String additionalData;

    @JsonIgnore
    private String organizationId;

    /**
     * Cache of the parsed `additionalData`; null means not yet parsed or invalidated by
     * `setAdditionalData`. It is kept out of JSON so only the string form travels.
     */
    @JsonIgnore
    AdditionalData deserializedAdditionalData;

    Landscape landscape;

    @ToString.Exclude
    List<Ticket> tickets;

    List<TicketShortInfo> ticketsShortInfo;

    String landscapeItemIdToImportTo;

    String landscapeItemIdToRollback;

    String landscapeItemIdToCompleteTransport;

    /**
     * These three flags start false and are only changed through their setters.
     */
    boolean possibleToImport = false;

    boolean possibleToRollback = false;

    boolean possibleToCompleteTransport = false;

    List<TransportItem> transportItems;

    private List<Transport> ctsChildTransports;

    Transport rootTransport;

    private List<Transport> transportsWithTheSameGroupId;

    private List<TransportShortInfo> transportsWithTheSameBatchId;

    List<TrackedObject> trackedObjectsNotAddedToIrtTransport;

    List<String> externalVersionAndSwcIdsNotAddedToIrtTransport;

    boolean scheduled = false;

    String scheduledBy;

    Date scheduledAt;

    String createdByDisplayedName;

    String importedByDisplayedName;

    String assignedReviewerDisplayedName;

    /**
     * Creates the list on first read and returns the field itself, so items a caller adds stay on
     * this transport; the other lazy list getters below work the same way.
     */
    public List<TransportShortInfo> getTransportsWithTheSameBatchId() {
        if (transportsWithTheSameBatchId == null) {
            transportsWithTheSameBatchId = new ArrayList<>();
        }
        return transportsWithTheSameBatchId;
    }

    public List<Transport> getTransportsWithTheSameGroupId() {
        if (transportsWithTheSameGroupId == null) {
            transportsWithTheSameGroupId = new ArrayList<>();
        }
        return transportsWithTheSameGroupId;
    }

    public List<TrackedObject> getTrackedObjectsNotAddedToIrtTransport() {
        if (trackedObjectsNotAddedToIrtTransport == null) {
            trackedObjectsNotAddedToIrtTransport = new ArrayList<>();
        }
        return trackedObjectsNotAddedToIrtTransport;
    }

    public List<String> getExternalVersionAndSwcIdsNotAddedToIrtTransport() {
        if (externalVersionAndSwcIdsNotAddedToIrtTransport == null) {
            externalVersionAndSwcIdsNotAddedToIrtTransport = new ArrayList<>();
        }
        return externalVersionAndSwcIdsNotAddedToIrtTransport;
    }

    public List<Transport> getCtsChildTransports() {
        if (ctsChildTransports == null) {
            ctsChildTransports = new ArrayList<>();
        }
        return ctsChildTransports;
    }

    public List<TicketShortInfo> getTicketsShortInfo() {
        if (ticketsShortInfo == null) {
            ticketsShortInfo = new ArrayList<>();
        }
        return ticketsShortInfo;
    }

    public List<Ticket> getTickets() {
        if (tickets == null) {
            tickets = new ArrayList<>();
        }
        return tickets;
    }

    /**
     * An unset flag counts as valid: null yields `TRUE`, while the field itself stays null.
     */
    public Boolean getValid() {
        if (valid == null) {
            return TRUE;
        }
        return valid;
    }

    /**
     * Converts with `jsonMapper`, and wraps the checked `JsonProcessingException` in the unchecked
     * `DataSerializationException`, putting the object's `toString` in the message.
     */
    public static String serializeAdditionalData(AdditionalData additionalData) {
        try {
            return jsonMapper.writeValueAsString(additionalData);
        } catch (JsonProcessingException ex) {
            throw new DataSerializationException(
                format("Error occurred while serializing additional data %s for Transport model.", additionalData),
                ex
            );
        }
    }

    public static AdditionalData deserializeAdditionalData(String serializedAdditionalData) {

        try {
            // A null string gives a fresh empty `AdditionalData` rather than null, so callers can
            // set properties on the result without a null check.
            return serializedAdditionalData != null
                ? jsonMapper.readValue(serializedAdditionalData, AdditionalData.class)
                : new AdditionalData();
        } catch (IOException ex) {
            // Any `IOException` from parsing, such as malformed JSON, becomes the unchecked
            // `DataDeserializationException` carrying the raw string.
            throw new DataDeserializationException(
                format("Error occurred while deserializing additional data %s for Transport model.", serializedAdditionalData),
                ex
            );
        }
    }

    /**
     * Parses only once; later calls return the same object, so changes made through it accumulate
     * until `serializeAdditionalData` stores them.
     */
    public AdditionalData getDeserializedAdditionalData() {
        if (deserializedAdditionalData == null) {
            deserializedAdditionalData = deserializeAdditionalData(additionalData);
        }
        return deserializedAdditionalData;
    }

    public void setAdditionalData(String additionalData) {
        // Clearing the cache first makes the next `getDeserializedAdditionalData` parse the new
        // string instead of returning the object built from the old one.
        this.deserializedAdditionalData = null;
        this.additionalData = additionalData;
    }

    public void serializeAdditionalData() {
        // Round trip: if nothing is cached, the current string is parsed and written back. A null
        // `additionalData` therefore becomes the JSON of an empty `AdditionalData`.
        this.additionalData = serializeAdditionalData(getDeserializedAdditionalData());
    }

    /**
     * Hidden from JSON because it returns this same object, which would otherwise nest the
     * transport inside itself.
     */
    @JsonIgnore
    public Transport getSelf() {
        return this;
    }

    public void initImportProcessInfoOnImportOrRollbackStart(String processId, boolean rollback) {
        // A new, started `ImportProcessInfo` replaces any earlier one in the chosen slot: rollback
        // or import.
        ImportProcessInfo processInfo = new ImportProcessInfo(processId).start();
        if (rollback) {
            getDeserializedAdditionalData().setRollbackProcessInfo(processInfo);
        } else {
            getDeserializedAdditionalData().setImportProcessInfo(processInfo);
        }
        // Needed so the string field, which is what gets serialized, carries the new process info.
        serializeAdditionalData();
    }

    public void updateImportProcessInfoOnImportFinish(boolean rollback) {
        // Finishing without a matching start does nothing: with rollback true and
        // `rollbackProcessInfo` null, it returns even if `importProcessInfo` is set, and it skips
        // serialization.
        if ((rollback && getDeserializedAdditionalData().getRollbackProcessInfo() == null)
            || (!rollback && getDeserializedAdditionalData().getImportProcessInfo() == null)) {
            return;
        }
        if (rollback) {
            getDeserializedAdditionalData().getRollbackProcessInfo().finish();
        } else {
            getDeserializedAdditionalData().getImportProcessInfo().finish();
        }
        serializeAdditionalData();
    }

    public List<TransportItem> getTransportItems() {
        if (transportItems == null) {
            transportItems = new ArrayList<>();
        }
        return transportItems;
    }

    @JsonIgnore
    public List<TransportItem> getSourceTransportItems() {
        // Builds a new list on each call, so removing from the result does not change
        // `transportItems`.
        return getTransportItems().stream()
            .filter(TransportItem::isSourceTransportItem)
            .collect(toList());
    }

    @JsonIgnore
    public List<TrackedObject> getSourceTrackedObjects() {
        // Unlike `getTargetTrackedObjectIds`, this does not filter out null values.
        return getTransportItems().stream()
            .filter(TransportItem::isSourceTransportItem)
            .map(TransportItem::getTrackedObject)
            .collect(toList());
    }

    @JsonIgnore
    public List<String> getSourceTrackedObjectIds() {
        return getTransportItems().stream()
            .filter(TransportItem::isSourceTransportItem)
            .map(TransportItem::getTrackedObjectId)
            .collect(toList());
    }

    @JsonIgnore
    public Optional<LandscapeItem> getSourceLandscapeItem() {
        // Empty when `landscape` is null or when the landscape returns null, since `Optional.map`
        // turns a null result into empty.
        return ofNullable(landscape)
            .map(Landscape::getSourceLandscapeItem);
    }

    public Optional<LandscapeItem> getPrevLandscapeItem(String targetLandscapeItemId) {
        // The given target id is passed straight to the landscape, which decides which item counts
        // as previous.
        return ofNullable(landscape)
            .map(thatLandscape -> thatLandscape.getPrevLandscapeItem(targetLandscapeItemId));
    }

    public Optional<LandscapeItem> getTargetLandscapeItem(String targetLandscapeItemId) {
        return ofNullable(landscape)
            .map(thatLandscape -> thatLandscape.getLandscapeItemById(targetLandscapeItemId));
    }

    public Optional<LandscapeItem> getFirstTargetLandscapeItem() {
        return ofNullable(landscape)
            .map(Landscape::getFirstTargetLandscapeItem);
    }

    public List<String> getTargetTrackedObjectIds() {
        // Selects the items that are not source items, keeps only their non-null tracked object
        // ids, and preserves list order.
        return getTransportItems().stream()
            .filter(transportItem -> !transportItem.isSourceTransportItem())
            .map(TransportItem::getTrackedObjectId)
            .filter(Objects::nonNull)
            .collect(toList());
    }

    @JsonIgnore
    public Optional<Agent> getSourceAgent() {
        // Empty if the landscape, its source item or that item's agent is missing; the other agent
        // lookups chain the same way on their landscape lookup.
        return getSourceLandscapeItem()
            .map(LandscapeItem::getAgent);
    }

    @JsonIgnore
    public Optional<Agent> getFirstTargetAgent() {
        return getFirstTargetLandscapeItem()
            .map(LandscapeItem::getAgent);
    }

    public Optional<Agent> getPrevAgent(String targetLandscapeItemId) {
        return getPrevLandscapeItem(targetLandscapeItemId)
            .map(LandscapeItem::getAgent);
    }

    public Optional<Agent> getTargetAgent(String targetLandscapeItemId) {
        return getTargetLandscapeItem(targetLandscapeItemId)
            .map(LandscapeItem::getAgent);
    }

    /**
     * Creates new additional data holding only the registry type, the SWC name and the
     * import-only-iFlow-configuration flag of this transport.
     */
    public AdditionalData copyNeededAdditionalDataProperties() {
        // Read through the getter so an unparsed string is parsed first. All fields not copied
        // below, such as process infos, approvals and dates, stay at their defaults in the new
        // object.
        AdditionalData oldDeserializedAdditionalData = getDeserializedAdditionalData();
        AdditionalData newDeserializedAdditionalData = new AdditionalData();
        newDeserializedAdditionalData.setRegistryType(oldDeserializedAdditionalData.getRegistryType());
        newDeserializedAdditionalData.setSwcName(oldDeserializedAdditionalData.getSwcName());
        newDeserializedAdditionalData.setImportOnlyIFlowConfiguration(oldDeserializedAdditionalData.isImportOnlyIFlowConfiguration());

        return newDeserializedAdditionalData;
    }

    /**
     * JSON payload stored in `Transport.additionalData`. Every field is marked for `toString`,
     * `equals` and `hashCode`, so equality compares all of them. Lombok reads fields through the
     * existing getters, so a null list or map and an empty one compare equal.
     */
    @FieldDefaults(level = AccessLevel.PRIVATE)
    @Data
    @ToString(onlyExplicitlyIncluded = true)
    @EqualsAndHashCode(onlyExplicitlyIncluded = true)
    @NoArgsConstructor
    @AllArgsConstructor
    public static class AdditionalData implements Serializable {

        @ToString.Include
        @EqualsAndHashCode.Include
        Date importDate;

        @ToString.Include
        @EqualsAndHashCode.Include
        RegistryType registryType;

        @ToString.Include
        @EqualsAndHashCode.Include
        String swcName;

        @ToString.Include
        @EqualsAndHashCode.Include
        String transportProcessErrorMessage;

        @ToString.Include
        @EqualsAndHashCode.Include
        List<String> validationsThatCanBeSuppressed;

        @ToString.Include
        @EqualsAndHashCode.Include
        String traceId;

        @ToString.Include
        @EqualsAndHashCode.Include
        ImportProcessInfo importProcessInfo;

        @ToString.Include
        @EqualsAndHashCode.Include
        ImportProcessInfo rollbackProcessInfo;

        @ToString.Include
        @EqualsAndHashCode.Include
        List<TransportApprovalData> transportApprovalDataList;

        @ToString.Include
        @EqualsAndHashCode.Include
        ChangeListID createdChangelistToActivate;

        @ToString.Include
        @EqualsAndHashCode.Include
        String createdChangelistAgentSystemId;

        @ToString.Include
        @EqualsAndHashCode.Include
        ChangeListID relatedChangelist;

        @ToString.Include
        @EqualsAndHashCode.Include
        Date objectsUploadExecutionDate;

        @ToString.Include
        @EqualsAndHashCode.Include
        Map<String, LandscapeItemApprovalData> landscapeItemIdToLandscapeItemApprovalData;

        /**
         * A primitive, so it defaults to false when absent from the JSON; Lombok names its getter
         * `isImportOnlyIFlowConfiguration`.
         */
        @ToString.Include
        @EqualsAndHashCode.Include
        boolean importOnlyIFlowConfiguration;

        @ToString.Include
        @EqualsAndHashCode.Include
        String warningMessage;

        @ToString.Include
        @EqualsAndHashCode.Include
        String agreementsArchiveId;

        public List<String> getValidationsThatCanBeSuppressed() {
            if (validationsThatCanBeSuppressed == null) {
                validationsThatCanBeSuppressed = new ArrayList<>();
            }
            return validationsThatCanBeSuppressed;
        }

        /**
         * Created empty on first read, like the lists, so callers can put entries without a null
         * check.
         */
        public Map<String, LandscapeItemApprovalData> getLandscapeItemIdToLandscapeItemApprovalData() {
            if (landscapeItemIdToLandscapeItemApprovalData == null) {
                landscapeItemIdToLandscapeItemApprovalData = new HashMap<>();
            }

            return landscapeItemIdToLandscapeItemApprovalData;
        }

        public List<TransportApprovalData> getTransportApprovalDataList() {
            if (transportApprovalDataList == null) {
                transportApprovalDataList = new ArrayList<>();
            }
            return transportApprovalDataList;
        }

        /**
         * Returns the entry nearest the end of the list whose status is in the given set, or null
         * if none matches or the list is empty. Example: with statuses [A, B, A] and set {A}, it
         * returns the third entry.
         */
        public TransportApprovalData getLastTransportApprovalDataByApprovalStatus(Set<TransportApprovalStatus> transportApprovalStatus) {
            // Starting the iterator at `size` places it after the last element, so `hasPrevious`
            // and `previous` walk backward; for an empty list the loop never runs.
            ListIterator<TransportApprovalData> transportApprovalDataIterator = getTransportApprovalDataList().listIterator(getTransportApprovalDataList().size());
            TransportApprovalData result = null;
            while (transportApprovalDataIterator.hasPrevious()) {
                TransportApprovalData transportApprovalData = transportApprovalDataIterator.previous();
                if (transportApprovalStatus.contains(transportApprovalData.getTransportApprovalStatus())) {
                    result = transportApprovalData;
                    break;
                }
            }

            return result;
        }

    }

}
