/*
 * Rejects a live run request by throwing ApplicationException at the first check that fails. The
 * order is integration object, adapter type, URL, request method, then each header. A separate
 * check refuses any send to a production agent.
 */
package com.garravan.irt.testing.messagesending.application.validator;

import com.garravan.irt.common.exception.ApplicationException;
import com.garravan.irt.common.model.testingtool.messagesending.dto.SendMessageRequestLiveRunRequest;

import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Component;

@Component
public class SendMessageRequestValidator {

    public void validateSendMessageRequest(SendMessageRequestLiveRunRequest request) {
        // isBlank treats null, empty and whitespace-only ids alike, and the URL check below
        // behaves the same way.
        if (StringUtils.isBlank(request.getIntegrationObjectId())) {
            throw new ApplicationException("Integration object of the send message request must be defined");
        }
        if (request.getAdapterType() == null) {
            throw new ApplicationException("Adapter type of the send message request must be defined");
        }
        if (StringUtils.isBlank(request.getUrl())) {
            throw new ApplicationException("Endpoint URL of the send message request must be defined");
        }
        if (request.getRequestMethod() == null) {
            throw new ApplicationException("Request method of the send message request must be defined");
        }
        // headers are sent as they are, so each value must be a single text
        if (request.getRequestHeaders() != null) {
            for (Map.Entry<String, Object> header : request.getRequestHeaders().entrySet()) {
                // A null header value passes, but a blank name or a non-text value fails; for
                // example, {"X-Count": 5} throws with a message naming X-Count.
                if (StringUtils.isBlank(header.getKey()) || (header.getValue() != null && !(header.getValue() instanceof String))) {
                    throw new ApplicationException(String.format("Header '%s' of the send message request must have a name and a text value", header.getKey()));
                }
            }
        }
    }

    /**
     * Called with the agent's production flag; true always throws, and false returns with no
     * effect.
     */
    public void validateIfAgentIsProductionSystem(boolean productionSystem) {
        if (productionSystem) {
            throw new ApplicationException("Sending messages to production systems is not allowed");
        }
    }
}
