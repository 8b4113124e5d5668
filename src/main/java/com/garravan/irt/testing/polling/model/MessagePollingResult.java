/*
 * Mutable record built through Lombok's builder or setters. It holds the received message itself,
 * the handler's result, the status and the advice ids. toString leaves out the received message,
 * which keeps payloads out of logged strings.
 */
package com.garravan.irt.testing.polling.model;

import com.garravan.irt.common.model.enumeration.MessageProcessingStage;
import com.garravan.irt.testing.messagehandler.dto.HandleMessageResult;
import com.garravan.irt.testing.messagehandler.dto.ProReceivedMessage;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

/**
 * Outcome of polling one message (one step or payload) of a message entry.
 */
@Getter
@Setter
@Builder
@NoArgsConstructor
@AllArgsConstructor
@ToString(exclude = "proReceivedMessage")
public class MessagePollingResult implements Serializable {

    private String externalId;
    private String messageEntryId;
    private String messageInterface;
    private MessageProcessingStage messageProcessingStage;
    private int step;
    private MessagePollingStatus status;
    private String additionalMessage;
    private Date startTime;
    private String irtInsertedEntityId;
    private boolean unexpectedTestRunResult;
    private ProReceivedMessage proReceivedMessage;
    private HandleMessageResult handleMessageResult;
    /**
     * Builder.Default keeps this empty list when the builder doesn't set the field; without it,
     * built results would carry a null list.
     */
    @Builder.Default
    private List<String> adviceIds = new ArrayList<>();
}
