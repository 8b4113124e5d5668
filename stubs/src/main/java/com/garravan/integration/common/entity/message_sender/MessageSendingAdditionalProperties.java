// Stands in for MessageSendingAdditionalProperties of the maker's client library: how a message is sent to an iFlow endpoint.
package com.garravan.integration.common.entity.message_sender;

import com.garravan.integration.common.entity.AuthenticationType;

import lombok.AllArgsConstructor;
import lombok.Getter;

@Getter
@AllArgsConstructor
public class MessageSendingAdditionalProperties {

    private final AuthenticationType authenticationType;

    private final String oauthUrl;

    private final String restTemplateWrapperKey;

    private final boolean csrfProtected;

    // Send the body as it is, without the client adding or rewriting anything (the XI adapter sends a prepared multipart).
    private final boolean sendRawBody;
}
