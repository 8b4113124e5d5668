/*
 * Represents one object of a transport on one landscape item, together with its status,
 * accumulated errors and loaded object and landscape item. Extra per-item state lives as a JSON
 * string in additionalData and is parsed lazily into a cached AdditionalData. Callers edit that
 * cached object and then call serializeAdditionalData to write it back into the string. Static
 * helpers attach landscape items to a batch of items. They also group target items under their
 * source item, ordered by the landscape's order numbers.
 */
package com.garravan.irt.common.model.transport;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.garravan.irt.common.model.AbstractEntity;
import com.garravan.irt.common.model.Landscape;
import com.garravan.irt.common.model.LandscapeItem;
import com.garravan.irt.common.model.SecurityContentReference;
import com.garravan.irt.common.model.TrackedObject;
import com.garravan.irt.common.model.enumeration.TrackedObjectType;
import com.garravan.irt.common.model.enumeration.TransportItemStatus;
import com.garravan.irt.common.model.exception.DataDeserializationException;
import com.garravan.irt.common.model.exception.DataSerializationException;

import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import lombok.Data;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

import org.apache.commons.lang3.StringUtils;

import static java.lang.String.format;

/**
 * One object of a transport on one landscape item: the source item holds the exported object,
 * each target item what happened on its target system.
 */
@Getter
@Setter
@ToString(callSuper = true)
public class TransportItem extends AbstractEntity {

    // TransportService links each target item to its source and previous item before any is stored.
    public TransportItem() {
        // Each new item gets a fresh random UUID as its id, so items are distinct before they are
        // stored.
        super(UUID.randomUUID().toString());
    }

    private String transportId;

    private String trackedObjectId;

    private TrackedObjectType trackedObjectType;

    private String landscapeItemId;

    /**
     * When true, the item belongs to the source landscape item. Target items point back to it
     * through sourceTransportItemId.
     */
    private boolean sourceTransportItem;

    // For a target item: the source item of the same object.
    private String sourceTransportItemId;

    // For a target item: the item of the same object on the previous landscape item.
    private String prevTransportItemId;

    private TransportItemStatus status;

    private String errorMessage;

    private String objectName;

    private Date objectModificationDate;

    private String storedTransportConfigurationId;

    @ToString.Exclude
    private String additionalData;

    @JsonIgnore
    @ToString.Exclude
    private AdditionalData deserializedAdditionalData;

    @ToString.Exclude
    private TrackedObject trackedObject;

    @ToString.Exclude
    private LandscapeItem landscapeItem;

    // The target object as it was before the import, restored on rollback.
    @ToString.Exclude
    private TrackedObject trackedObjectForReverting;

    private String securityContentValidationErrors;

    // The item keeps the type of its object, so the type is known before the object is loaded.
    public void setTrackedObject(TrackedObject trackedObject) {
        this.trackedObject = trackedObject;
        if (trackedObject != null) {
            // A null object leaves the stored type unchanged, so the type survives after the
            // object reference is cleared.
            this.trackedObjectType = trackedObject.getObjectType();
        }
    }

    @JsonIgnore
    public TransportItem getSelf() {
        // Returns the instance itself; @JsonIgnore keeps this self-reference out of the JSON.
        return this;
    }

    public String getObjectDisplayedName() {
        // Reading this triggers parsing of additionalData on first use, so malformed JSON surfaces
        // here as a DataDeserializationException.
        return getDeserializedAdditionalData().getObjectDisplayedName();
    }

    /**
     * Appends the message on a new line, so earlier errors of the item are kept.
     */
    public void addErrorMessage(String message) {
        // A blank previous message is replaced rather than joined. For example, "A" then "B" gives
        // "A\nB", but "  " then "B" gives just "B".
        errorMessage = StringUtils.isBlank(errorMessage) ? message : errorMessage + "\n" + message;
    }

    public void setAdditionalData(String additionalData) {
        // The cache is dropped before the new string is stored, so the next
        // getDeserializedAdditionalData parses the new JSON instead of returning stale data.
        this.deserializedAdditionalData = null;
        this.additionalData = additionalData;
    }

    public AdditionalData getDeserializedAdditionalData() {
        // The parsed form is cached. Edits made to it stay only in memory until
        // serializeAdditionalData writes them back.
        if (deserializedAdditionalData == null) {
            try {
                // A null string yields an empty AdditionalData. That empty object is cached too,
                // so later edits to it are kept.
                deserializedAdditionalData = additionalData != null
                    ? jsonMapper.readValue(additionalData, AdditionalData.class)
                    : new AdditionalData();
            } catch (IOException ex) {
                throw new DataDeserializationException(
                    format("Error occurred while deserializing additional data %s for TransportItem model.", additionalData),
                    ex
                );
            }
        }
        return deserializedAdditionalData;
    }

    public void serializeAdditionalData() {
        try {
            // The field is assigned directly rather than through setAdditionalData, so the cached
            // object stays valid. If nothing was read yet, the string is parsed first and written
            // back as it was.
            this.additionalData = jsonMapper.writeValueAsString(getDeserializedAdditionalData());
        } catch (JsonProcessingException ex) {
            throw new DataSerializationException(
                format("Error occurred while serializing additional data %s for TransportItem model.", deserializedAdditionalData),
                ex
            );
        }
    }

    public static void initLandscapeItemForTransportItems(List<TransportItem> transportItems, Map<String, LandscapeItem> idToLandscapeItemMap) {
        for (TransportItem transportItem : transportItems) {
            // An item whose landscape item id is not in the map gets a null landscape item.
            transportItem.setLandscapeItem(idToLandscapeItemMap.get(transportItem.getLandscapeItemId()));
        }
    }

    /**
     * Groups the items by object: each array starts with the source item, followed by its target
     * items in the order of their landscape items. Sources keep the order of the given list.
     */
    public static Map<String, TransportItem[]> buildSourceTransportItemIdToTransportItemsMap(List<TransportItem> transportItems, Landscape landscape) {
        // Maps each landscape item id to its order number. A null landscape, or one without items,
        // leaves this map empty, and then every target sorts last.
        Map<String, Integer> landscapeItemIdToOrder = new LinkedHashMap<>();
        if (landscape != null && landscape.getLandscapeItems() != null) {
            for (LandscapeItem landscapeItem : landscape.getLandscapeItems()) {
                landscapeItemIdToOrder.put(landscapeItem.getId(), landscapeItem.getOrderNum());
            }
        }
        Map<String, List<TransportItem>> sourceIdToItems = new LinkedHashMap<>();
        for (TransportItem transportItem : transportItems) {
            if (transportItem.isSourceTransportItem()) {
                // Each source item opens its own list at index 0, keyed by its own id.
                sourceIdToItems.computeIfAbsent(transportItem.getId(), id -> new ArrayList<>()).add(0, transportItem);
            }
        }
        for (TransportItem transportItem : transportItems) {
            // Targets whose source item is not in the given list are left out of the result.
            if (!transportItem.isSourceTransportItem() && sourceIdToItems.containsKey(transportItem.getSourceTransportItemId())) {
                sourceIdToItems.get(transportItem.getSourceTransportItemId()).add(transportItem);
            }
        }
        Map<String, TransportItem[]> result = new LinkedHashMap<>();
        for (Map.Entry<String, List<TransportItem>> entry : sourceIdToItems.entrySet()) {
            List<TransportItem> items = entry.getValue();
            // The source is always at index 0, so subList(1, ...) holds just the targets.
            List<TransportItem> targetItems = new ArrayList<>(items.subList(1, items.size()));
            // Targets on landscape items unknown to the landscape sort last via MAX_VALUE, and the
            // sort is stable. For example, source S with T2 (order 2) then T1 (order 1) gives [S,
            // T1, T2].
            targetItems.sort(Comparator.comparing(item -> landscapeItemIdToOrder.getOrDefault(item.getLandscapeItemId(), Integer.MAX_VALUE)));
            List<TransportItem> ordered = new ArrayList<>();
            ordered.add(items.get(0));
            ordered.addAll(targetItems);
            result.put(entry.getKey(), ordered.toArray(new TransportItem[0]));
        }
        return result;
    }

    /**
     * The parsed form of additionalData. Its list fields start empty, so a freshly created
     * instance never has null lists.
     */
    @Data
    public static class AdditionalData implements Serializable {

        private String objectDisplayedName;

        private String externalObjectId;

        private String correlationExternalVersionId;

        private XiReferenceMetadata xiReferenceMetadata;

        // Id of the target object version that existed before the import.
        private String objectIdOfStateBeforeImport;

        private List<String> cpiDocumentTrackedObjectIdsBeforeImport = new ArrayList<>();

        private String transportItemIdThatHandledTransportForCurrentItem;

        private String sourceSecurityContentCredentialId;

        private List<SecurityContentReference> notFoundSecurityContentReferences = new ArrayList<>();

        private List<String> validationErrors = new ArrayList<>();

        private List<String> validationWarnings = new ArrayList<>();

        private boolean canHaveTransportConfiguration;

        private boolean importOnlyIFlowConfiguration;

        private boolean proTransportWithExternalTransportManagement;

        private boolean synchronizationRequiredAfterRollback;

        @JsonIgnore
        public List<String> getReadableNotFoundSecurityContentReferences() {
            List<String> readableReferences = new ArrayList<>();
            if (notFoundSecurityContentReferences != null) {
                for (SecurityContentReference reference : notFoundSecurityContentReferences) {
                    readableReferences.add(String.valueOf(reference));
                }
            }
            return readableReferences;
        }
    }
}
