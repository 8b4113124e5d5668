/*
 * Polls one integrated-configuration message group using the loaders inherited from the base
 * class. It first asks for the first-stage message of the root adapter framework entry, then looks
 * up the root's successor entries by the root's message id and loads a fourth-stage message for
 * each, passing the root along. The constructor only forwards its collaborators to the base class,
 * and getLogger supplies the class logger for the inherited trace progress output.
 */
package com.garravan.irt.testing.polling.pi.strategy;

import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.IntegrationObject;
import com.garravan.irt.common.model.MessageRun;
import com.garravan.irt.common.model.RecordingRequest;
import com.garravan.irt.common.progress.ProgressLogger;
import com.garravan.irt.pro.adaptermessagemonitor.AdapterMessageMonitorClient;
import com.garravan.irt.pro.adaptermessagemonitor.dto.AdapterFrameworkIrtData;
import com.garravan.irt.pro.integration.client.PollingHttpClient;
import com.garravan.irt.testing.polling.model.MessagePollingResult;
import com.garravan.irt.testing.polling.pi.PiMessagePayloadPollingProcessor;

import java.util.ArrayList;
import java.util.List;

import lombok.extern.slf4j.Slf4j;

import org.slf4j.Logger;

/**
 * Message group of an integrated configuration: the inbound message (recorded only outside
 * regression test runs) and the message delivered to each receiver that followed it.
 */
@Slf4j
public class IcoMessageGroupPollingStrategy extends AbstractMessageGroupPollingStrategy {

    public IcoMessageGroupPollingStrategy(
        MessageRun messageRun,
        RecordingRequest recordingRequest,
        Agent agent,
        IntegrationObject integrationObject,
        PollingHttpClient pollingHttpClient,
        AdapterMessageMonitorClient adapterMessageMonitorClient,
        PiMessagePayloadPollingProcessor piMessagePayloadPollingProcessor,
        ProgressLogger progressLogger,
        boolean debugMode
    ) {
        super(messageRun, recordingRequest, agent, integrationObject, pollingHttpClient, adapterMessageMonitorClient, piMessagePayloadPollingProcessor, progressLogger, debugMode);
    }

    @Override
    public List<MessagePollingResult> pollMessageGroup(AdapterFrameworkIrtData rootAfd) {
        List<MessagePollingResult> messagePollingResults = new ArrayList<>();
        // The first-stage loader may return null, and then the list holds only the delivered
        // messages; when it is not null, the inbound result always comes first.
        MessagePollingResult inboundMessagePollingResult = load1stStageMessageFromAfdIfNecessary(rootAfd);
        if (inboundMessagePollingResult != null) {
            messagePollingResults.add(inboundMessagePollingResult);
        }
        // Each child entry adds exactly one result, so a root with two receivers gives two
        // results, or three when the inbound message was loaded as well.
        for (AdapterFrameworkIrtData childAfd : lookupChildAfdsBySuccessorsCriteria(rootAfd.getMessageId())) {
            logProgressIfTraceEnabled("Message %s: loading message %s delivered to the receiver".formatted(rootAfd.getMessageId(), childAfd.getMessageId()));
            messagePollingResults.add(load4thStageMessageFromAfd(childAfd, rootAfd));
        }
        return messagePollingResults;
    }

    @Override
    protected Logger getLogger() {
        // Returning this class's logger makes the inherited logging report under this class's
        // name.
        return log;
    }
}
