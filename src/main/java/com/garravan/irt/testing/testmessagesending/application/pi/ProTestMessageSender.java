/*
 * sendMessage loads the inbound message's payload blob and has buildXiMessage wrap it into a
 * two-part multipart/related body: the XI SOAP envelope first, then the raw payload. It then marks
 * the message run as sent and posts the body to the XI sender channel servlet. After the post it
 * records the generated test message id as the run's external message id. The Content-Type for the
 * post is parsed back out of the built body. Any exception on the way, from the lookup, the
 * building or the post, is handed to logErrorAndUpdateMessageRun and not rethrown.
 */
package com.garravan.irt.testing.testmessagesending.application.pi;

import com.garravan.diff.core.enumeration.FileType;
import com.garravan.integration.common.entity.RequestContext;
import com.garravan.integration.directory.dto.CommunicationChannelID;
import com.garravan.integration.directory.dto.MessageHeaderID;
import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.BlobStoreEntry;
import com.garravan.irt.common.model.DynamicProperty;
import com.garravan.irt.common.model.Message;
import com.garravan.irt.common.model.MessageRun;
import com.garravan.irt.common.model.TestRun;
import com.garravan.irt.common.model.TestRunResult;
import com.garravan.irt.common.model.enumeration.ProcessingType;
import com.garravan.irt.common.model.util.CompoundPropertyParser;
import com.garravan.irt.dao.daowrapper.BlobStoreEntryDao;
import com.garravan.irt.dao.daowrapper.MessageRunDao;
import com.garravan.irt.pro.integration.client.PollingHttpClient;
import com.garravan.irt.testing.testmessagesending.application.AbstractTestMessageSender;
import com.garravan.irt.testing.testmessagesending.application.TestMessageSender;
import com.garravan.irt.testing.testmessagesending.infrastructure.adapters.utils.xi.MultipartRelatedContentTypeHeaderBuilder;
import com.garravan.irt.util.ConnectionPropertiesUtils;

import java.io.ByteArrayOutputStream;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

import static com.garravan.irt.pro.integration.client.PollingHttpClient.escapeXml;

/**
 * Sends one inbound test message of a PI/PO test run as an XI 3.0 message through the run's XI
 * sender channel into the adapter engine. The message carries the test message id of its message
 * run, so that polling finds it and the messages that followed it.
 */
@Slf4j
@Service
public class ProTestMessageSender extends AbstractTestMessageSender implements TestMessageSender {

    /**
     * Placeholders in order: processing mode, message id, send time, the already rendered
     * Sender/Receiver elements, interface namespace, interface name. The party block goes in
     * unescaped because party() escapes its values itself.
     */
    private static final String XI_MAIN = "<SAP:Main xmlns:SAP=\"http://sap.com/xi/XI/Message/30\" versionMajor=\"3\" versionMinor=\"1\">"
        + "<SAP:MessageClass>ApplicationMessage</SAP:MessageClass><SAP:ProcessingMode>%s</SAP:ProcessingMode><SAP:MessageId>%s</SAP:MessageId>"
        + "<SAP:TimeSent>%s</SAP:TimeSent>%s<SAP:Interface namespace=\"%s\">%s</SAP:Interface></SAP:Main>";

    private final PollingHttpClient pollingHttpClient;
    /**
     * The default path ends with "channel=" so that the URL-encoded channel address can be
     * appended directly.
     */
    private final String xiSenderChannelPath;

    public ProTestMessageSender(
        BlobStoreEntryDao blobStoreEntryDao,
        MessageRunDao messageRunDao,
        PollingHttpClient pollingHttpClient,
        @Value("${irt.pro.xi-sender-channel-path:/XISOAPAdapter/MessageServlet?channel=}") String xiSenderChannelPath
    ) {
        super(blobStoreEntryDao, messageRunDao);
        this.pollingHttpClient = pollingHttpClient;
        this.xiSenderChannelPath = xiSenderChannelPath;
    }

    @Override
    public void sendMessage(Message inboundMessage, TestRun testRun, Agent agent, RequestContext requestContext, boolean batchMode) {
        log.debug("#sendMessage: inboundMessage={}, testRun={}, agent={}", inboundMessage, testRun, agent);
        String testRunId = testRun.getId();
        String inboundMessageId = inboundMessage.getId();
        TestRun.AdditionalData testRunAdditionalData = testRun.getDeserializedAdditionalData();
        // The same id becomes the XI MessageId in the envelope and, after a successful post, the
        // message run's external message id.
        String testMessageId = TestRunResult.generateTestMessageIdFromTestRunIdAndInboundMessageId(testRunId, inboundMessageId, testRun.isHasConfidentialData());
        try {
            BlobStoreEntry inboundMessagePayload = blobStoreEntryDao.getByIdAndOrganizationId(inboundMessage.getPayloadId(), testRun.getOrganizationId(), batchMode);
            // A processing type recorded on the message wins over the one of the test case.
            ProcessingType processingType = inboundMessage.getProcessingType() != null ? inboundMessage.getProcessingType() : testRunAdditionalData.getTestCaseProcessingType();
            byte[] xiMessage = buildXiMessage(testMessageId, testRunAdditionalData.getTargetTestObjectHeader(), processingType,
                inboundMessage, inboundMessagePayload.getDecompressedPayload());
            CommunicationChannelID channel = testRunAdditionalData.getTargetXiSenderChannel();
            // The address is party:component:channel, with a missing party as empty text, e.g.
            // component BS_A and channel CC_X give ":BS_A:CC_X", sent URL-encoded as
            // "%3ABS_A%3ACC_X".
            String channelAddress = String.join(":", StringUtils.defaultString(channel.getPartyID()), channel.getComponentID(), channel.getChannelID());

            // The sent status and the cleared error message are written before the post, so a
            // failing post reaches the error handling with the run already marked as sent.
            messageRunDao.setSentStatusAndClearErrorMessageByTestRunIdAndInboundMessageId(testRunId, inboundMessageId, new Date(), batchMode);
            pollingHttpClient.post(
                ConnectionPropertiesUtils.extractConnectionPropertiesFromAgent(agent),
                xiSenderChannelPath + URLEncoder.encode(channelAddress, StandardCharsets.UTF_8),
                xiMessage,
                MultipartRelatedContentTypeHeaderBuilder.buildMultipartRelatedContentType(new String(xiMessage, StandardCharsets.UTF_8))
            );

            // The run is read again after the post and only then given the external message id; a
            // failed post skips this step.
            MessageRun messageRun = messageRunDao.selectByTestRunIdAndInboundMessageId(testRunId, inboundMessageId, batchMode);
            messageRun.setExternalMessageId(testMessageId);
            messageRunDao.update(messageRun, batchMode);
        } catch (Exception ex) {
            // Failures are not propagated to the caller; they are logged and stored on the message
            // run.
            logErrorAndUpdateMessageRun(inboundMessageId, testRunId, ex, null, batchMode);
        }
    }

    /**
     * The SOAP part names sender, interface and (when the scenario has one) receiver of the test
     * object, the quality of service and the recorded dynamic configuration; the recorded payload
     * follows as the main document.
     */
    private static byte[] buildXiMessage(String messageId, MessageHeaderID header, ProcessingType processingType, Message inboundMessage, byte[] payload) {
        // Sender is always written; Receiver only when the header names a receiver component.
        StringBuilder parties = new StringBuilder(party("Sender", header.getSenderPartyID(), header.getSenderComponentID()));
        if (StringUtils.isNotBlank(header.getReceiverComponentID())) {
            parties.append(party("Receiver", header.getReceiverPartyID(), header.getReceiverComponentID()));
        }
        // BEST_EFFORT and SYNC_ASYNC_BRIDGE give processing mode "synchronous" with QoS
        // BestEffort; EXACTLY_ONCE_IN_ORDER and ASYNC_SYNC_BRIDGE_EOIO give ExactlyOnceInOrder;
        // any other type, null included, gives ExactlyOnce. Every type outside the first pair is
        // sent "asynchronous".
        boolean bestEffort = ProcessingType.BEST_EFFORT.equals(processingType) || ProcessingType.SYNC_ASYNC_BRIDGE.equals(processingType);
        String qualityOfService = bestEffort ? "BestEffort"
            : ProcessingType.EXACTLY_ONCE_IN_ORDER.equals(processingType) || ProcessingType.ASYNC_SYNC_BRIDGE_EOIO.equals(processingType) ? "ExactlyOnceInOrder" : "ExactlyOnce";
        StringBuilder envelope = new StringBuilder("<SOAP:Envelope xmlns:SOAP=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:SAP=\"http://sap.com/xi/XI/Message/30\"")
            .append(" xmlns:xlink=\"http://www.w3.org/1999/xlink\"><SOAP:Header>")
            .append(String.format(XI_MAIN, bestEffort ? "synchronous" : "asynchronous", messageId, Instant.now(), parties,
                escapeXml(header.getInterfaceNamespace()), escapeXml(header.getInterfaceName())))
            .append("<SAP:ReliableMessaging><SAP:QualityOfService>").append(qualityOfService).append("</SAP:QualityOfService></SAP:ReliableMessaging>");
        // The DynamicConfiguration element is written only when the recorded message has at least
        // one property; each record's namespace, name and value are XML-escaped.
        List<DynamicProperty> dynamicProperties = CompoundPropertyParser.decompressDynamicProperties(inboundMessage.getDeserializedAdditionalData().getSerializedDynamicConfiguration());
        if (!dynamicProperties.isEmpty()) {
            envelope.append("<SAP:DynamicConfiguration>");
            for (DynamicProperty property : dynamicProperties) {
                envelope.append("<SAP:Record namespace=\"").append(escapeXml(property.getNamespace())).append("\" name=\"").append(escapeXml(property.getName()))
                    .append("\">").append(escapeXml(property.getValue())).append("</SAP:Record>");
            }
            envelope.append("</SAP:DynamicConfiguration>");
        }
        envelope.append("</SOAP:Header><SOAP:Body><SAP:Manifest><SAP:Payload xlink:type=\"simple\" xlink:href=\"cid:payload-1@sap.com\">")
            .append("<SAP:Name>MainDocument</SAP:Name><SAP:Type>Application</SAP:Type></SAP:Payload></SAP:Manifest></SOAP:Body></SOAP:Envelope>");

        // A fresh random boundary for each message, so it is unlikely to occur inside the payload
        // bytes.
        String boundary = "xi-" + UUID.randomUUID();
        ByteArrayOutputStream message = new ByteArrayOutputStream();
        // The first part is the envelope; its Content-ID soap-<id>@sap.com becomes the start
        // parameter of the Content-Type. The second part is typed application/xml when the message
        // type is unset or XML, and application/octet-stream for any other type.
        message.writeBytes(("--" + boundary + "\r\nContent-ID: <soap-" + messageId + "@sap.com>\r\nContent-Type: text/xml; charset=utf-8\r\n\r\n"
            + envelope + "\r\n--" + boundary + "\r\nContent-ID: <payload-1@sap.com>\r\nContent-Type: "
            + (inboundMessage.getMessageType() == null || FileType.XML.equals(inboundMessage.getMessageType()) ? "application/xml" : "application/octet-stream")
            + "\r\n\r\n").getBytes(StandardCharsets.UTF_8));
        // The payload bytes go in as recorded, neither escaped nor re-encoded.
        message.writeBytes(payload);
        message.writeBytes(("\r\n--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8));
        return message.toByteArray();
    }

    /**
     * %1$s fills both the opening and the closing tag, e.g. role Sender, party P1 and component
     * BS_A give <SAP:Sender><SAP:Party
     * ...>P1</SAP:Party><SAP:Service>BS_A</SAP:Service></SAP:Sender>.
     */
    private static String party(String role, String partyId, String componentId) {
        return String.format("<SAP:%1$s><SAP:Party agency=\"http://sap.com/xi/XI\" scheme=\"XIParty\">%2$s</SAP:Party><SAP:Service>%3$s</SAP:Service></SAP:%1$s>",
            role, escapeXml(partyId), escapeXml(componentId));
    }
}
