/*
 * Picks the sender for an integration object type. Only IFLOW is mapped, to the CPI flow sender;
 * every other type, null included, throws ApplicationException naming that type.
 */
package com.garravan.irt.testing.messagesending.application.factory;

import com.garravan.irt.common.exception.ApplicationException;
import com.garravan.irt.common.model.enumeration.IntegrationObjectType;
import com.garravan.irt.testing.messagesending.application.CpiFlowSendMessageRequestSender;
import com.garravan.irt.testing.messagesending.application.SendMessageRequestSender;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Component;

@Component
@RequiredArgsConstructor
public class SendMessageRequestAdapterFactory {

    private final CpiFlowSendMessageRequestSender cpiFlowSendMessageRequestSender;

    public SendMessageRequestSender getMessageSenderAdapter(IntegrationObjectType integrationObjectType) {
        // The constant comes first in the equals call, so a null type falls through to the
        // exception instead of throwing NullPointerException.
        if (IntegrationObjectType.IFLOW.equals(integrationObjectType)) {
            return cpiFlowSendMessageRequestSender;
        }
        throw new ApplicationException(String.format("Sending messages to integration objects of type %s is not supported", integrationObjectType));
    }
}
