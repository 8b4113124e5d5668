/*
 * Describes a recorded test message and keeps its platform-specific details as a JSON string in
 * additionalData. Those details are read through a cached AdditionalData object, and
 * serializeAdditionalData writes edits back. The static helpers work on lists of messages.
 * recalculateGroupIds assigns group ids, calcMessageGroupIdIntegerRepresentation numbers the
 * groups, and splitMessagesByGroup sorts each group into inbound and outbound lists; the numbering
 * must run after any regrouping, because it reads the group ids. buildHash picks sender, interface
 * and receiver fields for PRO messages and run step fields otherwise, giving a key that matches a
 * test result with its recorded message.
 */
package com.garravan.irt.common.model;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.garravan.commons.HashBuilder;
import com.garravan.diff.core.enumeration.FileType;
import com.garravan.integration.directory.dto.CommunicationComponentID;
import com.garravan.integration.directory.dto.DesignObjectID;
import com.garravan.irt.common.model.enumeration.Direction;
import com.garravan.irt.common.model.enumeration.IntegrationObjectType;
import com.garravan.irt.common.model.enumeration.MessageProcessingStage;
import com.garravan.irt.common.model.enumeration.Platform;
import com.garravan.irt.common.model.enumeration.ProcessingType;
import com.garravan.irt.common.model.exception.DataDeserializationException;
import com.garravan.irt.common.model.exception.DataSerializationException;

import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.MutablePair;

/**
 * A recorded test message: an INBOUND message is sent to the system under test, the OUTBOUND
 * messages of the same group are the results expected from it.
 */
@Getter
@Setter
@NoArgsConstructor
@ToString(callSuper = true, of = {"testCaseId", "groupId", "direction", "orderNumber"})
public class Message extends AbstractEntity {

    private String organizationId;

    private String testCaseId;

    private String recordingRequestId;

    private String groupId;

    private String outboundGroupId;

    // Position of the group among the groups of the test case, see calcMessageGroupIdIntegerRepresentation.
    private Integer groupIdInt;

    private Direction direction;

    private IntegrationObjectType objectType;

    private FileType messageType;

    private String orderNumber;

    private ProcessingType processingType;

    private MessageProcessingStage stage;

    private String title;

    private String externalId;

    private String messageDataId;

    private String payloadId;

    // Not carried over by copyMessage, unlike payloadId.
    private BlobStoreEntry payloadEntry;

    private String remotePayloadId;

    private Date remoteProcessingDate;

    private boolean hasConfidentialData;

    private boolean mplAttachment;

    private boolean testWithAggregator;

    private Date creationDate;

    private String createdBy;

    private String additionalData;

    @JsonIgnore
    private AdditionalData deserializedAdditionalData;

    // Filled from additional data by parseTraceMessageProperties / parseMessageProperties.
    @JsonIgnore
    private List<RunStepProperty> traceMessageProperties;

    @JsonIgnore
    private List<DynamicProperty> dynamicProperties;

    // Parses through the static deserializeAdditionalData on first access and caches the result;
    // later edits stay in the cached object only.
    public AdditionalData getDeserializedAdditionalData() {
        if (deserializedAdditionalData == null) {
            deserializedAdditionalData = deserializeAdditionalData(additionalData);
        }
        return deserializedAdditionalData;
    }

    // Drops the cached object, so the next read parses the new string instead of returning values
    // from the old one.
    public void setAdditionalData(String additionalData) {
        this.deserializedAdditionalData = null;
        this.additionalData = additionalData;
    }

    public void serializeAdditionalData() {
        // Uses the getter so an unfilled cache is parsed or defaulted before being written back,
        // never serialized as null.
        this.additionalData = serializeAdditionalData(getDeserializedAdditionalData());
    }

    // Static so an AdditionalData can be turned into its stored string without a Message, for
    // example before it is set on one.
    public static String serializeAdditionalData(AdditionalData additionalData) {
        try {
            return jsonMapper.writeValueAsString(additionalData);
        } catch (JsonProcessingException ex) {
            throw new DataSerializationException(String.format("Error occurred while serializing additional data %s for Message model.", additionalData), ex);
        }
    }

    // A null string yields a new default AdditionalData. Text that is not valid JSON raises
    // DataDeserializationException, which carries the raw string.
    public static AdditionalData deserializeAdditionalData(String serializedAdditionalData) {
        try {
            return serializedAdditionalData != null
                ? jsonMapper.readValue(serializedAdditionalData, AdditionalData.class)
                : new AdditionalData();
        } catch (IOException ex) {
            throw new DataDeserializationException(String.format("Error occurred while deserializing additional data %s for Message model.", serializedAdditionalData), ex);
        }
    }

    // Creates and keeps an empty list on first access; it stays empty until
    // parseTraceMessageProperties fills it.
    public List<RunStepProperty> getTraceMessageProperties() {
        if (traceMessageProperties == null) {
            traceMessageProperties = new ArrayList<>();
        }
        return traceMessageProperties;
    }

    public void parseTraceMessageProperties() {
        // Replaces the whole list, so entries added through the getter are discarded. A blank
        // serialized value gives an empty list.
        traceMessageProperties = AdditionalData.deserializeTraceMessageProperties(getDeserializedAdditionalData().getSerializedTraceMessageProperties());
    }

    public void parseMessageProperties() {
        // Unlike the trace list, dynamicProperties has no lazy getter, so it stays null until this
        // method runs.
        parseTraceMessageProperties();
        // The anonymous TypeReference keeps the element type DynamicProperty, which Jackson needs
        // because generic types are erased at runtime; it is inferred from the dynamicProperties
        // field.
        dynamicProperties = parseProperties(getDeserializedAdditionalData().getSerializedDynamicConfiguration(), new TypeReference<>() {
        });
    }

    private static <T> List<T> parseProperties(String serializedProperties, TypeReference<List<T>> typeReference) {
        // Null, empty or whitespace-only text returns a new empty modifiable list without calling
        // Jackson.
        if (StringUtils.isBlank(serializedProperties)) {
            return new ArrayList<>();
        }
        try {
            return jsonMapper.readValue(serializedProperties, typeReference);
        } catch (IOException ex) {
            throw new DataDeserializationException(String.format("Error occurred while deserializing message properties %s.", serializedProperties), ex);
        }
    }

    @JsonIgnore
    public Message getSelf() {
        return this;
    }

    /**
     * Copies the message without id, payload entry and parsed properties, so it can be stored
     * as a new message; the payload id still points to the original payload.
     */
    public static Message copyMessage(Message source) {
        Message copy = new Message();
        copy.organizationId = source.organizationId;
        copy.testCaseId = source.testCaseId;
        copy.recordingRequestId = source.recordingRequestId;
        copy.groupId = source.groupId;
        copy.outboundGroupId = source.outboundGroupId;
        copy.groupIdInt = source.groupIdInt;
        copy.direction = source.direction;
        copy.objectType = source.objectType;
        copy.messageType = source.messageType;
        copy.orderNumber = source.orderNumber;
        copy.processingType = source.processingType;
        copy.stage = source.stage;
        copy.title = source.title;
        copy.externalId = source.externalId;
        copy.messageDataId = source.messageDataId;
        // The copy shares the source's payload, so whatever removes or changes that payload
        // affects both messages.
        copy.payloadId = source.payloadId;
        copy.remotePayloadId = source.remotePayloadId;
        copy.remoteProcessingDate = source.remoteProcessingDate;
        copy.hasConfidentialData = source.hasConfidentialData;
        copy.mplAttachment = source.mplAttachment;
        copy.testWithAggregator = source.testWithAggregator;
        copy.creationDate = source.creationDate;
        copy.createdBy = source.createdBy;
        // The setter leaves the copy's cache empty, so the copy parses its own AdditionalData from
        // the string. Edits to the source's cached object that were not serialized are not carried
        // over.
        copy.setAdditionalData(source.additionalData);
        return copy;
    }

    /**
     * The message and partner values of a B2B scenario message come from the scenario itself.
     */
    public static void initMessageAndPartnerByB2BScenarioObjectData(Message message, B2BScenarioObjectData b2BScenarioObjectData) {
        // A null scenario leaves the message unchanged and skips serialization.
        if (b2BScenarioObjectData == null) {
            return;
        }
        AdditionalData messageAdditionalData = message.getDeserializedAdditionalData();
        // Only OUTBOUND takes the outbound values; INBOUND and a null direction both take the
        // inbound ones.
        if (Direction.OUTBOUND.equals(message.getDirection())) {
            messageAdditionalData.setMessage(b2BScenarioObjectData.getMessageForOutboundDirection());
            messageAdditionalData.setPartner(b2BScenarioObjectData.getPartnerForOutboundDirection());
        } else {
            messageAdditionalData.setMessage(b2BScenarioObjectData.getMessageForInboundDirection());
            messageAdditionalData.setPartner(b2BScenarioObjectData.getPartnerForInboundDirection());
        }
        messageAdditionalData.setRelatedToB2bScenario(true);
        // Needed because the setters above changed only the cached object; without it the stored
        // string keeps the old message and partner.
        message.serializeAdditionalData();
    }

    /**
     * Group id to (inbound messages, outbound messages), groups in the order they first occur.
     */
    public static Map<String, MutablePair<List<Message>, List<Message>>> splitMessagesByGroup(List<Message> messages) {
        // LinkedHashMap keeps groups in first-seen order. Example: [A inbound g1, B outbound g2, C
        // outbound g1] gives g1 = ([A], [C]) and g2 = ([], [B]). Messages with any direction other
        // than INBOUND, including null, go to the right list.
        Map<String, MutablePair<List<Message>, List<Message>>> messagesByGroup = new LinkedHashMap<>();
        for (Message message : messages) {
            MutablePair<List<Message>, List<Message>> group = messagesByGroup.computeIfAbsent(
                message.getGroupId(),
                groupId -> new MutablePair<>(new ArrayList<>(), new ArrayList<>())
            );
            if (Direction.INBOUND.equals(message.getDirection())) {
                group.getLeft().add(message);
            } else {
                group.getRight().add(message);
            }
        }
        return messagesByGroup;
    }

    /**
     * Messages recorded from an event mesh come without a shared group: every inbound message
     * opens a new group, which the outbound messages after it join.
     */
    public static void recalculateGroupIds(List<Message> messages) {
        String currentGroupId = null;
        for (Message message : messages) {
            // An outbound message before the first inbound one still gets a group, because
            // currentGroupId starts as null. Example: [OUT, IN, OUT, OUT, IN] gives groups a, b,
            // b, b, c. The ids are random, so two calls never produce the same ids.
            if (Direction.INBOUND.equals(message.getDirection()) || currentGroupId == null) {
                currentGroupId = UUID.randomUUID().toString();
            }
            message.setGroupId(currentGroupId);
        }
    }

    /**
     * Numbers the groups 1, 2, ... in the order in which their first message occurs.
     */
    public static void calcMessageGroupIdIntegerRepresentation(List<Message> messages) {
        Map<String, Integer> groupIdToInt = new HashMap<>();
        for (Message message : messages) {
            // The mapping function runs before the new key is inserted, so size() + 1 is the next
            // free number. Example: group ids [x, y, x, z] give 1, 2, 1, 3.
            message.setGroupIdInt(groupIdToInt.computeIfAbsent(message.getGroupId(), groupId -> groupIdToInt.size() + 1));
        }
    }

    /**
     * Identifies where in the scenario a message was taken, so that a test result can be matched
     * with the recorded message it is compared to.
     */
    public static String buildHash(Message message) {
        AdditionalData messageAdditionalData = message.getDeserializedAdditionalData();
        // A null platform, like any platform other than PRO, takes the run step based hash.
        if (Platform.PRO.equals(messageAdditionalData.getSourceSystemPlatform())) {
            return buildHashForPro(messageAdditionalData.getFrom(), messageAdditionalData.getInterfaceInfo(), messageAdditionalData.getTo());
        }
        return buildHashFromAdditionalData(messageAdditionalData);
    }

    public static String buildHashForPro(CommunicationComponentID from, DesignObjectID interfaceInfo, CommunicationComponentID to) {
        // A missing sender or receiver is appended as null, so messages that differ only in an
        // absent party get the same hash.
        return HashBuilder.init()
            .append(from != null ? TrackedObject.extractName(from) : null)
            .append(TrackedObject.extractName(interfaceInfo))
            .append(to != null ? TrackedObject.extractName(to) : null)
            .build();
    }

    public static String buildHashFromAdditionalData(AdditionalData additionalData) {
        // The append order is part of the hash, so reordering or adding a field changes every hash
        // it produces.
        return HashBuilder.init()
            .append(additionalData.getIflowTechnicalName())
            .append(additionalData.getModelStepId())
            .append(additionalData.getActivity())
            .append(additionalData.getBranchId())
            .append(Objects.toString(additionalData.getSplitIndex(), null))
            .append(Objects.toString(additionalData.getMulticastIndex(), null))
            .append(additionalData.getTopicName())
            .build();
    }

    @Getter
    @Setter
    @ToString
    public static class AdditionalData implements Serializable {

        // Set instead of a run step value when it can only be known from the first test run.
        public static final String DETERMINE_DURING_FIRST_RUN = "${determineDuringFirstRun}";

        private String message;

        private String partner;

        private Platform sourceSystemPlatform;

        // PRO: sender, interface and receiver of the message
        private CommunicationComponentID from;

        private CommunicationComponentID to;

        private DesignObjectID interfaceInfo;

        private String operationMapping;

        // CPI: the run step the message was taken at
        private String iflowTechnicalName;

        private String modelStepId;

        private String stepName;

        private String activity;

        private String branchId;

        private Integer childCount;

        private Integer splitIndex;

        private Integer multicastIndex;

        private String garravanSplitIndex;

        private String garravanMulticastIndex;

        private String topicName;

        private String sapApplicationId;

        private String messageProcessingLogId;

        private String runId;

        /**
         * A set, so the same external message id is recorded only once.
         */
        private Set<String> externalMessageIds;

        private String serializedTraceMessageProperties;

        private String serializedDynamicConfiguration;

        private boolean relatesToFirstMpl;

        private boolean groupCanHaveMplAttachments;

        private boolean relatedToB2bScenario;

        private boolean senderMetadataNeedsToBeUpdated;

        public Set<String> getExternalMessageIds() {
            // LinkedHashSet keeps ids in the order they were added and ignores repeats.
            if (externalMessageIds == null) {
                externalMessageIds = new LinkedHashSet<>();
            }
            return externalMessageIds;
        }

        public static List<RunStepProperty> deserializeTraceMessageProperties(String serializedTraceMessageProperties) {
            // Follows the same rule as message parsing: blank text gives an empty list, and
            // invalid JSON raises DataDeserializationException.
            return parseProperties(serializedTraceMessageProperties, new TypeReference<>() {
            });
        }

        public static String serializeTraceMessageProperties(List<RunStepProperty> traceMessageProperties) {
            // Counterpart of deserializeTraceMessageProperties. Jackson writes a null list as the
            // text "null", which is not blank, so parsing that text goes to Jackson instead of
            // returning an empty list.
            try {
                return jsonMapper.writeValueAsString(traceMessageProperties);
            } catch (JsonProcessingException ex) {
                throw new DataSerializationException(String.format("Error occurred while serializing message properties %s.", traceMessageProperties), ex);
            }
        }

        public boolean requiresMetadataInitializationDuringTheFirstRun() {
            // True as soon as any one of the three run step fields still holds the placeholder;
            // the other fields are not checked.
            return DETERMINE_DURING_FIRST_RUN.equals(modelStepId)
                || DETERMINE_DURING_FIRST_RUN.equals(activity)
                || DETERMINE_DURING_FIRST_RUN.equals(branchId);
        }
    }
}
