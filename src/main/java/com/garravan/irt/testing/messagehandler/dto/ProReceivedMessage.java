package com.garravan.irt.testing.messagehandler.dto;

import com.garravan.integration.directory.dto.CommunicationComponentID;
import com.garravan.integration.directory.dto.DesignObjectID;
import com.garravan.irt.common.model.TrackedObject;
import com.garravan.irt.common.model.enumeration.Direction;
import com.garravan.irt.common.model.enumeration.IntegrationObjectType;
import com.garravan.irt.common.model.enumeration.MessageProcessingStage;
import com.garravan.irt.common.model.enumeration.ProcessingType;

import java.io.Serializable;
import java.util.Date;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

/**
 * One message polled from a PI/PO system (adapter framework data or a dual stack ABAP entry),
 * before the message handler stores it as a recorded message or a testing result.
 */
@Getter
@Setter
@Builder
@NoArgsConstructor
@AllArgsConstructor
@ToString(exclude = "payload")
public class ProReceivedMessage implements ReceivedMessage, Serializable {

    /**
     * A fixed serialVersionUID keeps the serialized form's version from being computed from the
     * class shape.
     */
    private static final long serialVersionUID = 1L;

    private ReceivedMessageType type;
    private String messageId;
    private String refToMessageId;
    private String messageKey;
    private ProcessingType processingType;
    private Date remoteProcessingDate;
    private Direction direction;
    private MessageProcessingStage stage;
    private IntegrationObjectType objectType;
    private String groupId;
    private String outboundGroupId;
    private String orderNum;
    private String caption;
    private String status;
    private String inboundMessageId;
    private String testRunId;
    private Long runDuration;
    private String recordingRequestId;
    private String externalId;
    private CommunicationComponentID from;
    private CommunicationComponentID to;
    private DesignObjectID interfaceInfo;
    private String operationMapping;
    private String dynamicConfiguration;
    /**
     * Left out of toString so log lines do not carry the payload bytes.
     */
    private byte[] payload;
    /**
     * When true, the bytes are stored as given and their size is taken after decompression. When
     * false, they are compressed on storage and the message type is read from them.
     */
    private boolean needToDecompressPayload;

    /**
     * Sender, interface and receiver as one text, the way polling results show a PI message.
     */
    public String toMessageInterface() {
        // A missing part becomes empty text. For example, sender "A", no interface and receiver
        // "B" give "A||B".
        return String.format(
            "%s|%s|%s",
            from != null ? TrackedObject.extractName(from) : "",
            interfaceInfo != null ? TrackedObject.extractName(interfaceInfo) : "",
            to != null ? TrackedObject.extractName(to) : ""
        );
    }
}
