package com.garravan.irt.common.model;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.garravan.diff.core.enumeration.FileType;
import com.garravan.irt.common.model.enumeration.MessageProcessingStage;
import com.garravan.irt.common.model.enumeration.ProcessingType;
import com.garravan.irt.common.model.enumeration.TestRunResultStatus;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * A message received from the system under test during a test run, compared with the expected
 * outbound message of the test case. Its additional data has the form of a message's.
 */
@Getter
@Setter
@ToString(callSuper = true, of = {"testRunId", "groupId", "orderNumber", "resultStatus"})
public class TestRunResult extends AbstractEntity {

    // TestCaseRunner links results and message runs to their test run before any of them is stored.
    public TestRunResult() {
        super(UUID.randomUUID().toString());
    }

    private String organizationId;

    private String testRunId;

    private String inboundMessageId;

    private String expectedMessageId;

    private String externalMessageId;

    private String groupId;

    private String orderNumber;

    private FileType messageType;

    private ProcessingType processingType;

    private MessageProcessingStage stage;

    private TestRunResultStatus resultStatus;

    private Long duration;

    private String payloadId;

    private BlobStoreEntry payloadEntry;

    private String remotePayloadId;

    // Message.buildHash of the received message, used to find the expected message it matches.
    private String receiverHash;

    private boolean hasConfidentialData;

    private boolean mplAttachment;

    private boolean coveredByReport;

    private String additionalData;

    @JsonIgnore
    private Message.AdditionalData deserializedAdditionalData;

    @JsonIgnore
    private List<RunStepProperty> traceMessageProperties;

    /**
     * The id under which the test message of an inbound message is sent, so that the messages it
     * causes can be found again. Name-based, so the same run and message always give the same id.
     */
    public static String generateTestMessageIdFromTestRunIdAndInboundMessageId(String testRunId, String inboundMessageId, boolean hasConfidentialData) {
        // Runs on systems with confidential data get ids of their own, as their CPI correlation ids
        // are marked apart; the ids are not secret there either.
        String name = hasConfidentialData
            ? String.join("|", testRunId, inboundMessageId, "confidential")
            : String.join("|", testRunId, inboundMessageId);
        return UUID.nameUUIDFromBytes(name.getBytes(StandardCharsets.UTF_8)).toString();
    }

    public Message.AdditionalData getDeserializedAdditionalData() {
        if (deserializedAdditionalData == null) {
            deserializedAdditionalData = Message.deserializeAdditionalData(additionalData);
        }
        return deserializedAdditionalData;
    }

    public void setAdditionalData(String additionalData) {
        this.deserializedAdditionalData = null;
        this.additionalData = additionalData;
    }

    public void serializeAdditionalData() {
        this.additionalData = Message.serializeAdditionalData(getDeserializedAdditionalData());
    }

    public List<RunStepProperty> getTraceMessageProperties() {
        if (traceMessageProperties == null) {
            traceMessageProperties = new ArrayList<>();
        }
        return traceMessageProperties;
    }

    public void parseTraceMessageProperties() {
        traceMessageProperties = Message.AdditionalData.deserializeTraceMessageProperties(getDeserializedAdditionalData().getSerializedTraceMessageProperties());
    }

    @JsonIgnore
    public TestRunResult getSelf() {
        return this;
    }
}
