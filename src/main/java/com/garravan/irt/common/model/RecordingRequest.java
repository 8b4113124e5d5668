/*
 * Holds a recording request and its JSON additional data, and decides when enough messages have
 * been recorded. The static fill methods attach counts, agent objects and messages loaded in bulk,
 * matching each request by its id. fillReceivedMessageGroupsPerMessageAndPartner must run before
 * checkIfAllRequiredMessagesRecorded, which reads the per-key group sets built by that call; the
 * check also reads the recording configuration from the additional data. The additionalData string
 * and its parsed form are kept in step lazily: reading parses the string once, setting the string
 * drops the parsed copy, and serializeAdditionalData writes changes back.
 */
package com.garravan.irt.common.model;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.garravan.irt.common.model.enumeration.FetchPolicyType;
import com.garravan.irt.common.model.enumeration.RecordingStatus;
import com.garravan.irt.common.model.exception.DataDeserializationException;
import com.garravan.irt.common.model.exception.DataSerializationException;
import com.garravan.irt.common.model.projection.Counter;

import java.io.IOException;
import java.io.Serializable;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

import org.apache.commons.collections4.CollectionUtils;

/**
 * A request to record messages of an integration object on an agent until messageCount message
 * groups are recorded.
 */
@Getter
@Setter
@NoArgsConstructor
@ToString(callSuper = true, of = {"agentObjectId", "messageCount", "state"})
public class RecordingRequest extends AbstractEntity {

    private String organizationId;

    private String agentId;

    private String agentObjectId;

    private IntegrationObject agentObject;

    private String testRunId;

    private String testingTemplateId;

    // Number of distinct message groups to record: per message and partner pair when that strategy
    // is on, otherwise in total.
    private int messageCount;

    private boolean hasConfidentialData;

    // Set by fillInboundCount; it is 0 when no counter matches the request id.
    private int receivedInboundCount;

    private RecordingStatus state;

    private Date creationDate;

    private String additionalData;

    @JsonIgnore
    private AdditionalData deserializedAdditionalData;

    private List<Message> messages;

    // Message group ids received so far per "message|partner" combination.
    @JsonIgnore
    private Map<String, Set<String>> receivedMessageGroupsPerMessageAndPartner = new HashMap<>();

    // Creates and keeps an empty list on first access, so callers can add to it without a null
    // check.
    public List<Message> getMessages() {
        if (messages == null) {
            messages = new ArrayList<>();
        }
        return messages;
    }

    // Looks each request up by id in the map that Counter.toMap builds. A request with no counter
    // gets 0, so an earlier count is overwritten rather than kept.
    public static void fillInboundCount(List<RecordingRequest> recordingRequests, List<Counter> inboundCounters) {
        Map<String, Integer> recordingRequestIdToInboundCount = Counter.toMap(inboundCounters);
        for (RecordingRequest recordingRequest : recordingRequests) {
            recordingRequest.setReceivedInboundCount(recordingRequestIdToInboundCount.getOrDefault(recordingRequest.getId(), 0));
        }
    }

    // Attaches to each request the integration object whose id equals its agentObjectId, or null
    // when no such object is in the list.
    public static void fillAgentObjects(List<RecordingRequest> recordingRequests, List<IntegrationObject> integrationObjects) {
        // When two objects share an id, the first one in the list wins instead of toMap throwing.
        Map<String, IntegrationObject> idToIntegrationObject = integrationObjects.stream()
            .collect(Collectors.toMap(AbstractEntity::getId, Function.identity(), (first, second) -> first));
        for (RecordingRequest recordingRequest : recordingRequests) {
            recordingRequest.setAgentObject(idToIntegrationObject.get(recordingRequest.getAgentObjectId()));
        }
    }

    // Replaces each request's messages with those that carry its id. Messages without a recording
    // request id are dropped, and a request with no matching messages gets an empty list.
    public static void fillMessages(List<RecordingRequest> recordingRequests, List<Message> messages) {
        Map<String, List<Message>> recordingRequestIdToMessages = messages.stream()
            .filter(message -> message.getRecordingRequestId() != null)
            .collect(Collectors.groupingBy(Message::getRecordingRequestId));
        for (RecordingRequest recordingRequest : recordingRequests) {
            // Each request gets its own ArrayList copy, so later adds to one request's list leave
            // the grouping map untouched.
            recordingRequest.setMessages(new ArrayList<>(recordingRequestIdToMessages.getOrDefault(recordingRequest.getId(), new ArrayList<>())));
        }
    }

    /**
     * Messages older than this date are not looked for; null when the request looks back to no
     * fixed date.
     */
    public Date calculateLeftBoundDate(Date currentDate) {
        // A lookup period takes precedence over the creation date; for example, ONE_DAY with
        // currentDate at noon gives noon of the previous day.
        HistoricLookupPeriod historicLookupPeriod = getDeserializedAdditionalData().getDualStackHistoricLookupPeriod();
        if (historicLookupPeriod != null) {
            return historicLookupPeriod.getDateAtTheLeftBoundOfPeriod(currentDate);
        }
        // Without a period, the bound is the request's own creation date, which is null if it was
        // never set.
        return creationDate;
    }

    // Rebuilds the map from scratch, so groups from an earlier call don't carry over. Each inbound
    // message adds its group id under its message and partner key, and repeated group ids collapse
    // in the set.
    public void fillReceivedMessageGroupsPerMessageAndPartner(List<Message> inboundMessages) {
        receivedMessageGroupsPerMessageAndPartner = new HashMap<>();
        for (Message inboundMessage : inboundMessages) {
            Message.AdditionalData messageAdditionalData = inboundMessage.getDeserializedAdditionalData();
            receivedMessageGroupsPerMessageAndPartner
                .computeIfAbsent(buildMessageAndPartnerKey(messageAdditionalData.getMessage(), messageAdditionalData.getPartner()), key -> new HashSet<>())
                .add(inboundMessage.getGroupId());
        }
    }

    /**
     * With the per-combination strategy every combination of the message and partner filters
     * needs messageCount groups; otherwise messageCount groups in total are enough.
     */
    public boolean checkIfAllRequiredMessagesRecorded() {
        // Reads the configuration from the parsed additional data, which throws
        // DataDeserializationException if the stored JSON can't be parsed.
        IntegrationObject.RecordingConfiguration recordingConfiguration = getDeserializedAdditionalData().getUsedRecordingConfiguration();
        if (recordingConfiguration == null || !recordingConfiguration.isEnablePerMessageAndPartnerCombinationStrategy()) {
            // Merges group ids across all keys into one set, so a group seen under two keys counts
            // once; for example, keys holding {g1,g2} and {g2} give 2.
            int receivedGroups = receivedMessageGroupsPerMessageAndPartner.values().stream()
                .flatMap(Set::stream)
                .collect(Collectors.toSet())
                .size();
            // A messageCount of 0 or less is met at once, even when nothing has been received.
            return receivedGroups >= messageCount;
        }
        // A null or empty filter becomes one empty value, which matches the empty side of keys
        // built from a null or empty message or partner.
        Set<String> messageValues = CollectionUtils.isEmpty(recordingConfiguration.getMessageFilter())
            ? Set.of("") : recordingConfiguration.getMessageFilter();
        Set<String> partnerValues = CollectionUtils.isEmpty(recordingConfiguration.getPartnerFilter())
            ? Set.of("") : recordingConfiguration.getPartnerFilter();
        // Every message and partner pair must reach messageCount. For example, filters {A,B} and
        // {P} with messageCount 2 need both A|P and B|P to hold at least 2 groups.
        for (String messageValue : messageValues) {
            for (String partnerValue : partnerValues) {
                // A pair with nothing received counts as zero groups, so it fails whenever
                // messageCount is above 0.
                Set<String> groups = receivedMessageGroupsPerMessageAndPartner.getOrDefault(buildMessageAndPartnerKey(messageValue, partnerValue), Set.of());
                if (groups.size() < messageCount) {
                    return false;
                }
            }
        }
        return true;
    }

    // Null parts become empty strings, so null and empty values share a key; for example, (null,
    // P1) gives "|P1".
    private static String buildMessageAndPartnerKey(String message, String partner) {
        return (message != null ? message : "") + "|" + (partner != null ? partner : "");
    }

    // Parses additionalData on the first call and caches the result. A null string yields a new
    // empty AdditionalData, and unreadable JSON raises DataDeserializationException quoting the
    // raw text.
    public AdditionalData getDeserializedAdditionalData() {
        if (deserializedAdditionalData == null) {
            try {
                deserializedAdditionalData = additionalData != null ? jsonMapper.readValue(additionalData, AdditionalData.class) : new AdditionalData();
            } catch (IOException ex) {
                throw new DataDeserializationException(String.format("Error occurred while deserializing additional data %s for RecordingRequest model.", additionalData), ex);
            }
        }
        return deserializedAdditionalData;
    }

    public void setAdditionalData(String additionalData) {
        // Clears the cached parse first, so the next read reflects the new string and not the old
        // object.
        this.deserializedAdditionalData = null;
        this.additionalData = additionalData;
    }

    // Writes the parsed object, including edits made in place through the getter, back into
    // additionalData. Without this call, those edits stay only in memory.
    public void serializeAdditionalData() {
        try {
            additionalData = jsonMapper.writeValueAsString(getDeserializedAdditionalData());
        } catch (JsonProcessingException ex) {
            throw new DataSerializationException(String.format("Error occurred while serializing additional data %s for RecordingRequest model.", deserializedAdditionalData), ex);
        }
    }

    // Returns this instance. It is kept out of JSON, where a self property would point back to the
    // same object.
    @JsonIgnore
    public RecordingRequest getSelf() {
        return this;
    }

    // Extras of a request, stored as the additionalData JSON string and parsed into this type on
    // demand.
    @Getter
    @Setter
    @ToString
    public static class AdditionalData implements Serializable {

        private String agentId;

        private FetchPolicyType fetchPolicy;

        private List<String> messageProcessingLogIds;

        private IntegrationObject.RecordingConfiguration usedRecordingConfiguration;

        private HistoricLookupPeriod dualStackHistoricLookupPeriod;

        private boolean atLeastOnePollingWasCompleted;

        /**
         * Creates the list on first access, so callers can add to it without a null check.
         */
        public List<String> getMessageProcessingLogIds() {
            if (messageProcessingLogIds == null) {
                messageProcessingLogIds = new ArrayList<>();
            }
            return messageProcessingLogIds;
        }
    }

    /**
     * How far back the messages of a dual stack system are looked up.
     */
    public enum HistoricLookupPeriod {

        /**
         * Each constant fixes a span that is subtracted from the current date; a month is a flat
         * 30 days, not a calendar month.
         */
        ONE_HOUR(Duration.ofHours(1)),
        ONE_DAY(Duration.ofDays(1)),
        ONE_WEEK(Duration.ofDays(7)),
        ONE_MONTH(Duration.ofDays(30));

        private final Duration duration;

        HistoricLookupPeriod(Duration duration) {
            this.duration = duration;
        }

        /**
         * Subtracts the span in milliseconds. For example, ONE_WEEK gives the same clock time
         * seven days earlier, with no time zone or daylight-saving adjustment.
         */
        public Date getDateAtTheLeftBoundOfPeriod(Date currentDate) {
            return new Date(currentDate.getTime() - duration.toMillis());
        }
    }
}
