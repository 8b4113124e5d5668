/*
 * Reaches a ProcessDirect sender through an HTTP-to-ProcessDirect relay endpoint. The payload is
 * POSTed to the relay's HTTP URL, and the sender's address goes in a "directuri" header. If the
 * shared send fails with CpiMessageProcessingException, the relay's runtime artifact is checked
 * first. When the relay is absent or not started, IrtHttpToProcessDirectIFlowException explains
 * how to deploy it; otherwise the send failure propagates unchanged.
 */
package com.garravan.irt.testing.testmessagesending.infrastructure.adapters.cpi;

import com.garravan.integration.cpi.client.MessageProcessingLogClient;
import com.garravan.integration.cpi.entity.runtime_artifacts.IntegrationContent;
import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.cpiobjectmodel.SenderMetadata;
import com.garravan.irt.service.CpiRuntimeArtifactService;
import com.garravan.irt.testing.testmessagesending.application.cpi.exception.CpiMessageProcessingException;
import com.garravan.irt.testing.testmessagesending.application.cpi.exception.IrtHttpToProcessDirectIFlowException;
import com.garravan.irt.testing.testmessagesending.application.dto.MessageSendingContext;
import com.garravan.irt.testing.testmessagesending.infrastructure.adapters.CommonMessageAdapter;

import lombok.extern.slf4j.Slf4j;

import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.stereotype.Component;

@Slf4j
@Component
public class ProcessDirectCpiMessageAdapter extends CommonMessageAdapter implements CpiMessageAdapter {

    /**
     * Consulted only after a failed send, to tell a missing relay apart from an ordinary delivery
     * error.
     */
    private final CpiRuntimeArtifactService cpiRuntimeArtifactService;

    public ProcessDirectCpiMessageAdapter(MessageProcessingLogClient messageProcessingLogClient, CpiRuntimeArtifactService cpiRuntimeArtifactService) {
        super(messageProcessingLogClient);
        this.cpiRuntimeArtifactService = cpiRuntimeArtifactService;
    }

    @Override
    public MessageSendingResult sendMessage(MessageSendingContext messageSendingContext) {
        log.debug("#sendMessage: messageSendingContext={}", messageSendingContext);

        // Built from getHttpToDirectChannelUrl, the relay channel; the sender's own path travels
        // in the header set below.
        String url = String.format(
            "%s/http%s",
            messageSendingContext.getIflmapUrl(),
            messageSendingContext.getHttpToDirectChannelUrl()
        );
        HttpHeaders httpHeaders = messageSendingContext.getHttpHeaders();
        SenderMetadata senderMetadata = messageSendingContext.getSenderMetadata();
        byte[] messagePayload = messageSendingContext.getMessagePayload();
        // Mutates the header object held by the context, so reusing the context for a second send
        // adds another "directuri" value.
        httpHeaders.add("directuri", senderMetadata.getUrl());
        HttpEntity<byte[]> request = new HttpEntity<>(messagePayload, httpHeaders);
        try {
            // Always POST, and errors go through the inherited sendHttpRequest, so the result and
            // exceptions carry a log id resolved there.
            return sendHttpRequest(
                messageSendingContext.getRequestContext(),
                request,
                url,
                HttpMethod.POST,
                messageSendingContext.getMessageSenderFactory(),
                messageSendingContext.isHandleHttpError()
            );
        } catch (CpiMessageProcessingException ex) {
            // Either throws the relay exception or returns, and in the latter case the original
            // exception is rethrown. A 5xx absorbed by handleHttpError never reaches this check.
            throwIrtHttpToProcessDirectIFlowExceptionIfNecessary(messageSendingContext.getTestSystemAgent(), messageSendingContext.getRequestContext().getRuntimeLocationId());
            throw ex;
        }
    }

    /**
     * Looks up the artifact "IRTHTTPtoProcessDirect" for the given runtime location and agent. Any
     * lookup exception, and any status other than exactly "STARTED" (null included), raises the
     * same instruction message.
     */
    private void throwIrtHttpToProcessDirectIFlowExceptionIfNecessary(Agent testSystemAgent, String runtimeLocationId) {
        IntegrationContent integrationContent;
        try {
            integrationContent = cpiRuntimeArtifactService.getRuntimeArtifact(
                "IRTHTTPtoProcessDirect", runtimeLocationId, testSystemAgent
            );
        } catch (Exception ex) {
            throw new IrtHttpToProcessDirectIFlowException(
                "'Acme HTTP to ProcessDirect' IFlow is not deployed.\nIf the testing IFlow uses a ProcessDirect inbound channel, the message will be sent via the 'Acme HTTP to ProcessDirect' IFlow.\nTo enable this functionality:\n    1. Download the 'Connector for Acme DevOps Tool' package.\n    2. Deploy the 'Acme HTTP to ProcessDirect' IFlow.\nSee https://help.vendor.example/portal/en/kb/articles/test-process-direct-messages for more details."
            );
        }
        if (!"STARTED".equals(integrationContent.getStatus())) {
            throw new IrtHttpToProcessDirectIFlowException(
                "'Acme HTTP to ProcessDirect' IFlow is not deployed.\nIf the testing IFlow uses a ProcessDirect inbound channel, the message will be sent via the 'Acme HTTP to ProcessDirect' IFlow.\nTo enable this functionality:\n    1. Download the 'Connector for Acme DevOps Tool' package.\n    2. Deploy the 'Acme HTTP to ProcessDirect' IFlow.\nSee https://help.vendor.example/portal/en/kb/articles/test-process-direct-messages for more details."
            );
        }
    }
}
