/*
 * Holds a polled B2B payload together with the ids that tie it to a group, a recording request, or
 * a test run and its inbound message. The type field tells whether the payload counts as a
 * recorded message or as a testing result.
 */
package com.garravan.irt.testing.messagehandler.dto;

import com.garravan.irt.common.model.B2BScenarioObjectData;
import com.garravan.irt.common.model.enumeration.Direction;

import java.io.Serializable;
import java.util.Date;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * One payload of a B2B interchange polled from Trading Partner Management.
 */
@Getter
@Setter
@ToString(exclude = "payload")
public class B2BScenarioMessage implements ReceivedMessage, Serializable {

    private ReceivedMessageType type;
    private String externalId;
    private String groupId;
    private String outboundGroupId;
    private String webAppId;
    private Direction direction;
    private String orderNum;
    private Date remoteProcessingDate;
    private String recordingRequestId;
    private String testRunId;
    private String inboundMessageId;
    private B2BScenarioObjectData b2BScenarioObjectData;
    /**
     * Left out of toString, so logging the message never prints the payload bytes.
     */
    private byte[] payload;
    private String irtInsertedEntityId;
    private boolean unexpectedTestRunResult;
}
