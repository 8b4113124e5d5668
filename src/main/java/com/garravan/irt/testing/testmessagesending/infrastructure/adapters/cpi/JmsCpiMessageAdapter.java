/*
 * Delivers a message to a JMS sender through an HTTP-to-JMS relay endpoint. The payload is POSTed
 * to the relay's HTTP URL, and the sender's JMS address goes in a "jms" header. When the send
 * fails with CpiMessageProcessingException, the relay's runtime artifact is checked. A missing or
 * not started relay produces IrtHttpToJmsIFlowException with setup steps; otherwise the original
 * exception is rethrown.
 */
package com.garravan.irt.testing.testmessagesending.infrastructure.adapters.cpi;

import com.garravan.integration.cpi.client.MessageProcessingLogClient;
import com.garravan.integration.cpi.entity.runtime_artifacts.IntegrationContent;
import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.cpiobjectmodel.SenderMetadata;
import com.garravan.irt.service.CpiRuntimeArtifactService;
import com.garravan.irt.testing.testmessagesending.application.cpi.exception.CpiMessageProcessingException;
import com.garravan.irt.testing.testmessagesending.application.cpi.exception.IrtHttpToJmsIFlowException;
import com.garravan.irt.testing.testmessagesending.application.dto.MessageSendingContext;
import com.garravan.irt.testing.testmessagesending.infrastructure.adapters.CommonMessageAdapter;

import lombok.extern.slf4j.Slf4j;

import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.stereotype.Component;

@Slf4j
@Component
public class JmsCpiMessageAdapter extends CommonMessageAdapter implements CpiMessageAdapter {

    /**
     * Used only to look up the relay artifact's deployment status after a failed send.
     */
    private final CpiRuntimeArtifactService cpiRuntimeArtifactService;

    public JmsCpiMessageAdapter(MessageProcessingLogClient messageProcessingLogClient, CpiRuntimeArtifactService cpiRuntimeArtifactService) {
        super(messageProcessingLogClient);
        this.cpiRuntimeArtifactService = cpiRuntimeArtifactService;
    }

    @Override
    public MessageSendingResult sendMessage(MessageSendingContext messageSendingContext) {
        log.debug("#sendMessage: messageSendingContext={}", messageSendingContext);

        HttpHeaders httpHeaders = messageSendingContext.getHttpHeaders();
        SenderMetadata senderMetadata = messageSendingContext.getSenderMetadata();
        byte[] messagePayload = messageSendingContext.getMessagePayload();
        // The target is the relay channel from getHttpToJmsChannelUrl, not the sender's own URL;
        // the sender URL is passed in the header instead.
        String url = String.format(
            "%s/http%s",
            messageSendingContext.getIflmapUrl(),
            messageSendingContext.getHttpToJmsChannelUrl()
        );
        // Adds to the context's own HttpHeaders object, so a second call with the same context
        // adds a second "jms" value.
        httpHeaders.add("jms", senderMetadata.getUrl());
        HttpEntity<byte[]> request = new HttpEntity<>(messagePayload, httpHeaders);
        try {
            // The method is always POST, whatever the run-step properties or requested method say.
            return sendHttpRequest(
                messageSendingContext.getRequestContext(),
                request,
                url,
                HttpMethod.POST,
                messageSendingContext.getMessageSenderFactory(),
                messageSendingContext.isHandleHttpError()
            );
        } catch (CpiMessageProcessingException ex) {
            // Runs only on a CpiMessageProcessingException; a 5xx absorbed by handleHttpError
            // returns normally and skips the check. A relay that is present and started lets
            // control reach the rethrow.
            throwIrtHttpToJmsIFlowExceptionIfNecessary(
                messageSendingContext.getTestSystemAgent(), messageSendingContext.getRequestContext().getRuntimeLocationId()
            );
            throw ex;
        }
    }

    /**
     * Any exception from the artifact lookup is treated as "not deployed". The status must equal
     * "STARTED" exactly, so a null or differently cased status also throws. The same instruction
     * text is used in both branches.
     */
    private void throwIrtHttpToJmsIFlowExceptionIfNecessary(Agent testSystemAgent, String runtimeLocationId) {
        IntegrationContent integrationContent;
        try {
            integrationContent = cpiRuntimeArtifactService.getRuntimeArtifact(
                "Garravan_HTTP_to_JMS", runtimeLocationId, testSystemAgent
            );
        } catch (Exception ex) {
            throw new IrtHttpToJmsIFlowException(
                "'Acme HTTP to JMS' IFlow is not deployed.\nIf the testing IFlow uses a JMS inbound channel, the message will be sent via the 'Acme HTTP to JMS' IFlow.\nTo enable this functionality:\n    1. Download the 'Connector for Acme DevOps Tool' package.\n    2. Deploy the 'Acme HTTP to JMS' IFlow.\n    3. Synchronize it in the Acme tool.\n"
            );
        }
        if (!"STARTED".equals(integrationContent.getStatus())) {
            throw new IrtHttpToJmsIFlowException(
                "'Acme HTTP to JMS' IFlow is not deployed.\nIf the testing IFlow uses a JMS inbound channel, the message will be sent via the 'Acme HTTP to JMS' IFlow.\nTo enable this functionality:\n    1. Download the 'Connector for Acme DevOps Tool' package.\n    2. Deploy the 'Acme HTTP to JMS' IFlow.\n    3. Synchronize it in the Acme tool.\n"
            );
        }
    }
}
