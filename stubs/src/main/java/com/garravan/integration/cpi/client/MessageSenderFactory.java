// Stands in for MessageSenderFactory of the maker's Cloud Integration client library: gives the sender that delivers test messages to the stand-in tenant.
package com.garravan.integration.cpi.client;

import com.garravan.integration.common.client.HttpMessageSender;
import com.garravan.integration.common.entity.RequestContext;
import com.garravan.integration.common.factory.HttpClientsFactory;

import lombok.RequiredArgsConstructor;

@RequiredArgsConstructor
public class MessageSenderFactory {

    private final HttpClientsFactory httpClientsFactory;

    // The sender gets the context with each message; this one only names the tenant the factory is for.
    private final RequestContext requestContext;

    public HttpMessageSender createMessageSender() {
        return new HttpMessageSender(httpClientsFactory);
    }
}
