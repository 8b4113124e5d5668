/*
 * Turns adapter-framework data entries (AFDs) from the message monitor into message-polling
 * results for the four processing stages of a message group; concrete group strategies extend it.
 * When adapter payload recording is enabled, each stage loader first tries an adapter-specific
 * caption (REST adapter, then CSV conversion) and falls back to the standard caption once the
 * payload processor reports no payload. A load checks the AFD status against an allowed set and
 * the configured interface filter, builds a ProReceivedMessage DTO, optionally fills in the
 * operation mapping from audit log entries, and then hands the DTO to the payload polling
 * processor. A non-null message run means a regression test run, which skips recording-only stages
 * and marks outbound results as testing results. The stage captions chosen in the constructor feed
 * defineCaption.
 */
package com.garravan.irt.testing.polling.pi.strategy;

import com.garravan.integration.common.entity.ConnectionProperties;
import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.IntegrationObject;
import com.garravan.irt.common.model.MessageRun;
import com.garravan.irt.common.model.ProIntegrationObjectData;
import com.garravan.irt.common.model.RecordingRequest;
import com.garravan.irt.common.model.enumeration.Direction;
import com.garravan.irt.common.model.enumeration.MessageProcessingStage;
import com.garravan.irt.common.model.enumeration.ProcessingType;
import com.garravan.irt.common.progress.ProgressLogger;
import com.garravan.irt.pro.adaptermessagemonitor.AdapterMessageMonitorClient;
import com.garravan.irt.pro.adaptermessagemonitor.dto.AdapterFrameworkIrtData;
import com.garravan.irt.pro.adaptermessagemonitor.ws.adaptermessagemonitoringvi.GetLogEntriesResponse;
import com.garravan.irt.pro.adaptermessagemonitor.ws.data.AuditLogEntryData;
import com.garravan.irt.pro.adaptermessagemonitor.ws.defaultnamespace.MessageSearchReturnValue;
import com.garravan.irt.pro.integration.client.PollingHttpClient;
import com.garravan.irt.testing.messagehandler.dto.ProReceivedMessage;
import com.garravan.irt.testing.messagehandler.dto.ReceivedMessageType;
import com.garravan.irt.testing.polling.model.MessagePollingResult;
import com.garravan.irt.testing.polling.model.MessagePollingStatus;
import com.garravan.irt.testing.polling.pi.PiMessagePayloadPollingProcessor;
import com.garravan.irt.testing.polling.pi.exception.MessageIsNotDownloadedSuccessfullyException;
import com.garravan.irt.testing.polling.pi.utils.AdapterFrameworkDataUtils;
import com.garravan.irt.util.ConnectionPropertiesUtils;
import com.garravan.irt.util.ProMessagesRetrievingWayResolver;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.SetUtils;
import org.apache.commons.lang3.ObjectUtils;
import org.slf4j.Logger;

abstract class AbstractMessageGroupPollingStrategy implements MessageGroupPollingStrategy {

    /**
     * Matches audit log text such as `Executing Request Mapping "ns/a/MapX" (SWCV 2.0)`; group 1
     * is lazy but must be followed by a slash and a slash-free run up to the quote, so group 1
     * becomes "ns/a", group 2 "MapX" and group 3 "2.0".
     */
    private static final Pattern OPERATION_MAPPING_NAME_PATTERN = Pattern.compile("Executing\\s+(?:Request|Response)\\s+Mapping\\s+\"([^\"]+?)/([^/]+)\"\\s+\\(SWCV\\s+(\\S+)\\)");

    /**
     * Inbound statuses accepted when the agent does not allow wrong statuses; "systemError", for
     * example, is rejected in that mode.
     */
    private static final Set<String> ALLOWED_STATUSES_FOR_INBOUND_MESSAGE = SetUtils.hashSet(
        "success",
        "logVersion",
        "applicationError"
    );

    /**
     * Wider inbound set, used only when the agent's additional data allows AFDs with wrong
     * statuses for inbound messages.
     */
    private static final Set<String> ALLOWED_STATUSES_FOR_INBOUND_MESSAGE_WITH_WRONG_STATUSES = SetUtils.hashSet(
        "success",
        "logVersion",
        "applicationError",
        "systemError",
        "waiting",
        "canceled"
    );

    /**
     * Outbound messages are checked against this set alone, whatever the agent flag; any other
     * status, such as "delivering", yields a wrong-status result instead of a download.
     */
    private static final Set<String> ALLOWED_STATUSES_FOR_OUTBOUND_MESSAGE = SetUtils.hashSet(
        "success",
        "logVersion",
        "applicationError",
        "systemError",
        "waiting",
        "canceled"
    );

    protected final Agent agent;
    protected final IntegrationObject integrationObject;
    /**
     * Read once in the constructor and reused for the interface filter, the scenario processing
     * type and the operation-mapping flag.
     */
    protected final ProIntegrationObjectData piObjectData;

    protected final PollingHttpClient pollingHttpClient;
    protected final AdapterMessageMonitorClient adapterMessageMonitorClient;
    protected final PiMessagePayloadPollingProcessor piMessagePayloadPollingProcessor;

    /**
     * Extracted from the agent once and passed to every message monitor call in this class.
     */
    protected final ConnectionProperties connectionProperties;

    /**
     * Non-null only for regression test runs; isRelatedToRegressionTestRun depends on this alone.
     */
    protected final MessageRun messageRun;
    /**
     * May be null; every accessor below checks it before reading the recording configuration.
     */
    protected final RecordingRequest recordingRequest;

    protected final ProgressLogger progressLogger;
    protected final boolean debugMode;

    /**
     * Assigned only in the constructor and read by defineCaption for STANDARD captions, and for
     * CSV_CONVERSION at stages 3 and 4.
     */
    protected String stage1Caption;
    protected String stage2Caption;
    protected String stage3Caption;
    protected String stage4Caption;

    protected AbstractMessageGroupPollingStrategy(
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
        this.messageRun = messageRun;
        this.recordingRequest = recordingRequest;
        this.agent = agent;
        this.integrationObject = integrationObject;
        this.piObjectData = integrationObject.getConcreteObjectData(ProIntegrationObjectData.class);
        this.pollingHttpClient = pollingHttpClient;
        this.adapterMessageMonitorClient = adapterMessageMonitorClient;
        this.piMessagePayloadPollingProcessor = piMessagePayloadPollingProcessor;
        this.progressLogger = progressLogger;
        this.debugMode = debugMode;

        // Must run before any monitor lookup, because all client calls take these properties.
        this.connectionProperties = ConnectionPropertiesUtils.extractConnectionPropertiesFromAgent(agent);

        // Runs after recordingRequest is assigned, because
        // isRecordBiCaptionForInboundMessagesForcibly reads it. In SAP log-module mode the
        // captions are "irtLogStage1".."irtLogStage4", and the configuration can force stage 1 to
        // "BI"; otherwise the captions alternate BI, AM, BI, AM.
        if (ProMessagesRetrievingWayResolver.resolve(agent, integrationObject).isSapLogModule()) {
            this.stage1Caption = isRecordBiCaptionForInboundMessagesForcibly() ? "BI" : "irtLogStage1";
            this.stage2Caption = "irtLogStage2";
            this.stage3Caption = "irtLogStage3";
            this.stage4Caption = "irtLogStage4";
        } else {
            this.stage1Caption = "BI";
            this.stage2Caption = "AM";
            this.stage3Caption = "BI";
            this.stage4Caption = "AM";
        }
    }

    /**
     * Returns null for regression runs, so callers must accept a missing stage-1 result. Otherwise
     * the root AFD is loaded as the inbound message, and a disallowed status or a failed standard
     * download throws MessageIsNotDownloadedSuccessfullyException.
     */
    protected MessagePollingResult load1stStageMessageFromAfdIfNecessary(
        AdapterFrameworkIrtData rootAfd
    ) {
        if (isRelatedToRegressionTestRun()) {
            return null;
        }

        // load message of 1st stage
        return loadInboundMessage(
            rootAfd,
            MessageProcessingStage.BEFORE_SENDER_MAPPING
        );
    }

    /**
     * Same null rule as stage 1, but because the stage is SYNC_SERVICE_RESPONSE, a disallowed
     * status comes back as a result instead of being thrown.
     */
    protected MessagePollingResult load3rdStageAsInboundMessageFromAfdIfNecessary(
        AdapterFrameworkIrtData rootAfd
    ) {
        if (isRelatedToRegressionTestRun()) {
            return null;
        }

        // load message of 3rd stage as inbound message
        return loadInboundMessage(
            rootAfd,
            MessageProcessingStage.SYNC_SERVICE_RESPONSE
        );
    }

    /**
     * Tries the REST adapter caption, then CSV conversion, then the standard caption. A result
     * counts as found unless its status is CANT_GET_PAYLOAD or PAYLOAD_NOT_FOUND, so a
     * wrong-status or interface-filtered result is returned at once under the REST caption. This
     * behaves like the three-argument overload with splitting disabled.
     */
    protected MessagePollingResult load2ndStageMessageFromAfd(
        AdapterFrameworkIrtData afd,
        AdapterFrameworkIrtData rootAfd
    ) {
        if (isRecordAdapterPayloadsIfPossible()) {
            MessagePollingResult messagePollingResult = loadOutboundMessageFromAfd(
                afd,
                rootAfd,
                MessageProcessingStage.AFTER_SENDER_MAPPING,
                CaptionType.REST_ADAPTER
            );
            if (isAdapterPayloadExist(messagePollingResult)) {
                return messagePollingResult;
            }

            messagePollingResult = loadOutboundMessageFromAfd(
                afd,
                rootAfd,
                MessageProcessingStage.AFTER_SENDER_MAPPING,
                CaptionType.CSV_CONVERSION
            );
            if (isAdapterPayloadExist(messagePollingResult)) {
                return messagePollingResult;
            }
        }

        return loadOutboundMessageFromAfd(
            afd,
            rootAfd,
            MessageProcessingStage.AFTER_SENDER_MAPPING,
            CaptionType.STANDARD
        );
    }

    /**
     * Same fallback chain as the two-argument overload, with splitMultiMessageEnabled passed
     * through to the payload processor on each attempt.
     */
    protected MessagePollingResult load2ndStageMessageFromAfd(
        AdapterFrameworkIrtData afd,
        AdapterFrameworkIrtData rootAfd,
        boolean splitMultiMessageEnabled
    ) {
        if (isRecordAdapterPayloadsIfPossible()) {
            MessagePollingResult messagePollingResult = loadOutboundMessageFromAfd(
                afd,
                rootAfd,
                MessageProcessingStage.AFTER_SENDER_MAPPING,
                CaptionType.REST_ADAPTER,
                splitMultiMessageEnabled
            );
            if (isAdapterPayloadExist(messagePollingResult)) {
                return messagePollingResult;
            }

            messagePollingResult = loadOutboundMessageFromAfd(
                afd,
                rootAfd,
                MessageProcessingStage.AFTER_SENDER_MAPPING,
                CaptionType.CSV_CONVERSION,
                splitMultiMessageEnabled
            );
            if (isAdapterPayloadExist(messagePollingResult)) {
                return messagePollingResult;
            }
        }

        return loadOutboundMessageFromAfd(
            afd,
            rootAfd,
            MessageProcessingStage.AFTER_SENDER_MAPPING,
            CaptionType.STANDARD,
            splitMultiMessageEnabled
        );
    }

    protected MessagePollingResult load3rdStageMessageFromAfdIfNecessary(
        AdapterFrameworkIrtData afd,
        AdapterFrameworkIrtData rootAfd
    ) {
        // The null check on recordingRequest comes before the dereference, and short-circuit
        // evaluation keeps the configuration read from failing when no recording request exists.
        if (isRelatedToRegressionTestRun() ||
            recordingRequest == null ||
            !recordingRequest.getDeserializedAdditionalData().getUsedRecordingConfiguration().isRecord3rdStageMessage()
        ) {
            return null;
        }

        return load3rdStageMessageFromAfd(afd, rootAfd);
    }

    /**
     * Unlike stage 2 there is no CSV conversion attempt, since CSV_CONVERSION and STANDARD give
     * the same caption at this stage.
     */
    protected MessagePollingResult load3rdStageMessageFromAfd(
        AdapterFrameworkIrtData afd,
        AdapterFrameworkIrtData rootAfd
    ) {
        if (isRecordAdapterPayloadsIfPossible()) {
            MessagePollingResult messagePollingResult = loadOutboundMessageFromAfd(
                afd,
                rootAfd,
                MessageProcessingStage.SYNC_SERVICE_RESPONSE,
                CaptionType.REST_ADAPTER
            );
            if (isAdapterPayloadExist(messagePollingResult)) {
                return messagePollingResult;
            }
        }

        return loadOutboundMessageFromAfd(
            afd,
            rootAfd,
            MessageProcessingStage.SYNC_SERVICE_RESPONSE,
            CaptionType.STANDARD
        );
    }

    protected MessagePollingResult load4thStageMessageFromAfd(
        AdapterFrameworkIrtData afd,
        AdapterFrameworkIrtData rootAfd
    ) {
        // The standard result is always loaded first, even when a REST result later replaces it,
        // because its routing data is copied onto that REST result.
        MessagePollingResult messagePollingResult4thStage = loadOutboundMessageFromAfd(
            afd,
            rootAfd,
            MessageProcessingStage.AFTER_RESULT_MAPPING,
            CaptionType.STANDARD
        );

        if (isRecordAdapterPayloadsIfPossible()) {
            // Uses the root AFD for both arguments, since the sender JSON response is tied to the
            // root message; runDuration then becomes the root's end time minus its own start time.
            MessagePollingResult senderJsonResponseMessagePollingResult = loadOutboundMessageFromAfd(
                rootAfd,
                rootAfd,
                MessageProcessingStage.AFTER_RESULT_MAPPING,
                CaptionType.REST_ADAPTER
            );

            if (isAdapterPayloadExist(senderJsonResponseMessagePollingResult) &&
                messagePollingResult4thStage.getProReceivedMessage() != null
            ) {
                // Wrong-status and interface-filtered standard results are built without a
                // ProReceivedMessage, so they are returned as they are.
                senderJsonResponseMessagePollingResult.getProReceivedMessage().setFrom(messagePollingResult4thStage.getProReceivedMessage().getFrom());
                senderJsonResponseMessagePollingResult.getProReceivedMessage().setInterfaceInfo(messagePollingResult4thStage.getProReceivedMessage().getInterfaceInfo());
                senderJsonResponseMessagePollingResult.getProReceivedMessage().setTo(messagePollingResult4thStage.getProReceivedMessage().getTo());
                senderJsonResponseMessagePollingResult.setMessageInterface(messagePollingResult4thStage.getMessageInterface());

                // The returned result keeps the REST payload and the "Sender JSON Response"
                // caption, but carries the sender, receiver, interface info and message interface
                // of the child's standard result.
                return senderJsonResponseMessagePollingResult;
            }
        }

        return messagePollingResult4thStage;
    }

    /**
     * With a null caption type defineCaption returns null, so a wrong-status result gets an
     * externalId such as "abc|null", and the DTO caption stays null.
     */
    protected MessagePollingResult load4thStageMessageFromAfdWithoutCaption(
        AdapterFrameworkIrtData afd,
        AdapterFrameworkIrtData rootAfd
    ) {
        return loadOutboundMessageFromAfd(
            afd,
            rootAfd,
            MessageProcessingStage.AFTER_RESULT_MAPPING,
            null
        );
    }

    /**
     * Always a RECORDED_MESSAGE with orderNum "1". A missing outbound group ID is replaced by a
     * fresh random UUID, so two calls on the same AFD without one give different group IDs.
     */
    protected ProReceivedMessage createInboundMessageDto(
        AdapterFrameworkIrtData afd,
        MessageProcessingStage messageProcessingStage,
        String caption
    ) {
        return convertAfdToPolledMessageDtoBuilder(afd)
            .type(ReceivedMessageType.RECORDED_MESSAGE)
            .direction(Direction.INBOUND)
            .stage(messageProcessingStage)
            .objectType(integrationObject.getObjectType())
            .groupId(afd.getGroupId())
            .outboundGroupId(ObjectUtils.defaultIfNull(afd.getOutboundGroupId(), UUID.randomUUID().toString()))
            .orderNum("1")
            .caption(caption)
            .status(afd.getStatus())
            .build();
    }

    /**
     * Only a regression run sets the TESTING_RESULT type and copies the inbound message ID and
     * test run ID from the message run. runDuration is the AFD end minus the root start in
     * milliseconds (root start 1000, AFD end 3500 gives 2500), and both times must be non-null.
     */
    protected ProReceivedMessage createOutboundMessageDto(
        AdapterFrameworkIrtData afd,
        AdapterFrameworkIrtData rootAfd,
        MessageProcessingStage stage,
        String caption
    ) {
        boolean relateToTestRun = isRelatedToRegressionTestRun();
        return convertAfdToPolledMessageDtoBuilder(afd)
            .type(relateToTestRun ? ReceivedMessageType.TESTING_RESULT : ReceivedMessageType.RECORDED_MESSAGE)
            .direction(Direction.OUTBOUND)
            .stage(stage)
            .objectType(integrationObject.getObjectType())
            .groupId(afd.getGroupId())
            .outboundGroupId(ObjectUtils.defaultIfNull(afd.getOutboundGroupId(), UUID.randomUUID().toString()))
            .orderNum("1")
            .caption(caption)
            .inboundMessageId(relateToTestRun ? messageRun.getInboundMessageId() : null)
            .testRunId(relateToTestRun ? messageRun.getTestRunId() : null)
            .runDuration(
                afd.getEndTime().getTime() -
                    rootAfd.getStartTime().getTime()
            )
            .status(afd.getStatus())
            .build();
    }

    /**
     * Sends the parent message ID as the only entry of the third argument, leaves the other
     * filters null, and lets AdapterFrameworkDataUtils convert the response.
     */
    protected List<AdapterFrameworkIrtData> lookupChildAfdsByRefToMessageId(String parentMessageId) {
        MessageSearchReturnValue messagesLookupResult = adapterMessageMonitorClient.getMessagesByIDs(
            connectionProperties,
            null,
            Collections.singletonList(parentMessageId),
            null
        );

        return AdapterFrameworkDataUtils.getAfdListFromLookupResult(messagesLookupResult);
    }

    /**
     * Same as the lookup above, but the ID goes in the fourth argument, the correlation-ID filter.
     */
    protected List<AdapterFrameworkIrtData> lookupChildAfdsByCorrelationId(String correlationId) {
        MessageSearchReturnValue messagesLookupResult = adapterMessageMonitorClient.getMessagesByIDs(
            connectionProperties,
            null,
            null,
            Collections.singletonList(correlationId)
        );

        return AdapterFrameworkDataUtils.getAfdListFromLookupResult(messagesLookupResult);
    }

    /**
     * A null response at any level of the nested list, or an empty data list, returns a new empty
     * mutable list instead of calling the converter.
     */
    protected List<AdapterFrameworkIrtData> lookupChildAfdsBySuccessorsCriteria(String parentMessageId) {
        MessageSearchReturnValue messagesLookupResult = adapterMessageMonitorClient.getMessagesWithSuccessors(
            connectionProperties,
            Collections.singletonList(parentMessageId)
        );
        if (messagesLookupResult == null ||
            messagesLookupResult.getList() == null ||
            messagesLookupResult.getList().getValue() == null ||
            CollectionUtils.isEmpty(messagesLookupResult.getList().getValue().getAdapterFrameworkData())
        ) {
            return new ArrayList<>();
        }

        // Drops any entry whose message ID equals the parent's, so only other messages are
        // returned; every entry must have a non-null message ID.
        return AdapterFrameworkDataUtils.getAfdListFromLookupResult(messagesLookupResult).stream()
            .filter(afd -> !afd.getMessageId().equals(parentMessageId))
            .collect(Collectors.toList());
    }

    /**
     * Same REST, CSV, standard fallback as stage 2. The status check runs before the caption type
     * matters, so at BEFORE_SENDER_MAPPING a disallowed status already throws on the REST attempt.
     */
    protected MessagePollingResult loadInboundMessage(
        AdapterFrameworkIrtData afd,
        MessageProcessingStage messageProcessingStage
    ) {
        if (isRecordAdapterPayloadsIfPossible()) {
            MessagePollingResult messagePollingResult = loadInboundMessage(
                afd,
                messageProcessingStage,
                CaptionType.REST_ADAPTER
            );
            if (isAdapterPayloadExist(messagePollingResult)) {
                return messagePollingResult;
            }

            messagePollingResult = loadInboundMessage(
                afd,
                messageProcessingStage,
                CaptionType.CSV_CONVERSION
            );
            if (isAdapterPayloadExist(messagePollingResult)) {
                return messagePollingResult;
            }
        }

        return loadInboundMessage(
            afd,
            messageProcessingStage,
            CaptionType.STANDARD
        );
    }

    protected MessagePollingResult loadInboundMessage(
        AdapterFrameworkIrtData afd,
        MessageProcessingStage messageProcessingStage,
        CaptionType captionType
    ) {
        String caption = defineCaption(messageProcessingStage, captionType);
        // With the agent flag off the status must be in the narrow set; with it on, the wider set
        // applies. "delivering" fails in both modes, while "systemError" fails only when the flag
        // is off.
        if (
            (
                !ALLOWED_STATUSES_FOR_INBOUND_MESSAGE.contains(afd.getStatus()) &&
                    !agent.getDeserializedAdditionalData().isAllowAfdWithWrongStatusesForInboundMessages()
            ) ||
                (
                    !ALLOWED_STATUSES_FOR_INBOUND_MESSAGE_WITH_WRONG_STATUSES.contains(afd.getStatus()) &&
                        agent.getDeserializedAdditionalData().isAllowAfdWithWrongStatusesForInboundMessages()
                )
        ) {
            MessagePollingResult resultForAfdWithWrongStatus = createResultForAfdWithWrongStatus(afd, messageProcessingStage, caption);
            // For stage 1 a bad status aborts the group by throwing with the wrong-status result
            // attached; every other stage returns that result normally.
            if (MessageProcessingStage.BEFORE_SENDER_MAPPING.equals(messageProcessingStage)) {
                throw new MessageIsNotDownloadedSuccessfullyException(
                    String.format("Inbound message can't be downloaded because it has status '%s'", afd.getStatus()),
                    resultForAfdWithWrongStatus
                );
            } else {
                return resultForAfdWithWrongStatus;
            }
        }
        ProReceivedMessage inboundMessageDto = createInboundMessageDto(afd, messageProcessingStage, caption);
        // Runs before the payload load because the processor receives this DTO, including the
        // operation mapping.
        initOperationMappingNameIfNecessary(afd, inboundMessageDto);
        MessagePollingResult messagePollingResult = piMessagePayloadPollingProcessor.loadMessagePayload(
            agent,
            inboundMessageDto,
            piObjectData.getDeserializedAdditionalData().getScenarioProcessingType(),
            pollingHttpClient
        );
        // Only the standard-caption attempt throws. SUCCESSFUL and DOWNLOADED both count as
        // success, and REST or CSV failures fall through to the next attempt.
        if (!MessagePollingStatus.SUCCESSFUL.equals(messagePollingResult.getStatus()) &&
            !MessagePollingStatus.DOWNLOADED.equals(messagePollingResult.getStatus()) &&
            CaptionType.STANDARD.equals(captionType)
        ) {
            throw new MessageIsNotDownloadedSuccessfullyException("Inbound message is not downloaded successfully", messagePollingResult);
        }
        // Set after the download so the interface and start time come from the AFD, whatever the
        // processor put on the result.
        messagePollingResult.setMessageInterface(afd.getCompressedMessageInterface());
        messagePollingResult.setStartTime(afd.getStartTime());
        return messagePollingResult;
    }

    /**
     * Delegates with splitting disabled, which is what all two- and four-argument stage loaders
     * use.
     */
    private MessagePollingResult loadOutboundMessageFromAfd(
        AdapterFrameworkIrtData afd,
        AdapterFrameworkIrtData rootAfd,
        MessageProcessingStage stage,
        CaptionType captionType
    ) {
        return loadOutboundMessageFromAfd(
            afd,
            rootAfd,
            stage,
            captionType,
            false
        );
    }

    private MessagePollingResult loadOutboundMessageFromAfd(
        AdapterFrameworkIrtData afd,
        AdapterFrameworkIrtData rootAfd,
        MessageProcessingStage stage,
        CaptionType captionType,
        boolean splitMultiMessageEnabled
    ) {
        String caption = defineCaption(stage, captionType);
        // Outbound loading never throws on status; a disallowed status becomes a wrong-status
        // result for the caller to inspect.
        if (!ALLOWED_STATUSES_FOR_OUTBOUND_MESSAGE.contains(afd.getStatus())) {
            return createResultForAfdWithWrongStatus(afd, stage, caption);
        }

        Set<String> messageInterfacesWhichShouldBePolled = piObjectData.getDeserializedAdditionalData().getMessageInterfacesWhichShouldBePolled();
        // A null or empty interface set means every interface is polled; otherwise the AFD's
        // compressed interface must be a member. A skipped message with caption "AM" gets the
        // externalId "abc|AM".
        if (CollectionUtils.isNotEmpty(messageInterfacesWhichShouldBePolled) &&
            !messageInterfacesWhichShouldBePolled.contains(afd.getCompressedMessageInterface())
        ) {
            return MessagePollingResult.builder()
                .externalId(
                    String.format(
                        "%s|%s",
                        afd.getMessageId(),
                        caption
                    )
                )
                .messageProcessingStage(stage)
                .status(MessagePollingStatus.NO_NEED_TO_DOWNLOAD)
                .messageInterface(afd.getCompressedMessageInterface())
                .additionalMessage("Message interface doesn't match configured list of interfaces to poll")
                .startTime(afd.getStartTime())
                .build();
        }

        // The DTO is built only after both checks pass, so filtered messages cause no monitor or
        // payload calls.
        ProReceivedMessage testingResultDto = createOutboundMessageDto(afd, rootAfd, stage, caption);
        initOperationMappingNameIfNecessary(afd, testingResultDto);
        MessagePollingResult messagePollingResult = piMessagePayloadPollingProcessor.loadMessagePayload(
            agent,
            testingResultDto,
            piObjectData.getDeserializedAdditionalData().getScenarioProcessingType(),
            pollingHttpClient,
            splitMultiMessageEnabled
        );
        messagePollingResult.setMessageInterface(afd.getCompressedMessageInterface());
        messagePollingResult.setStartTime(afd.getStartTime());

        return messagePollingResult;
    }

    protected String defineCaption(
        MessageProcessingStage stage,
        CaptionType captionType
    ) {
        // A null caption type returns null before the switch, which is how
        // load4thStageMessageFromAfdWithoutCaption gets a message without a caption.
        if (captionType == null) {
            return null;
        }
        // This local variable shadows the field of the same name, so the field is read through
        // this.stage1Caption below.
        String stage1Caption;
        switch (stage) {
            case BEFORE_SENDER_MAPPING:
                switch (captionType) {
                    case STANDARD:
                        stage1Caption = this.stage1Caption;
                        break;
                    case REST_ADAPTER:
                        stage1Caption = "Sender JSON Request";
                        break;
                    case CSV_CONVERSION:
                        stage1Caption = "CSV Version";
                        break;
                    default:
                        throw new IncompatibleClassChangeError();
                }
                break;
            // EDI XML inbound always gets "BI", whatever the caption type or log-module mode.
            case INBOUND_EDI_XML:
                stage1Caption = "BI";
                break;
            case AFTER_SENDER_MAPPING:
                switch (captionType) {
                    case STANDARD:
                        stage1Caption = this.stage2Caption;
                        break;
                    case REST_ADAPTER:
                        stage1Caption = "Receiver JSON Request";
                        break;
                    case CSV_CONVERSION:
                        stage1Caption = "FCC Version";
                        break;
                    default:
                        throw new IncompatibleClassChangeError();
                }
                break;
            // STANDARD and CSV_CONVERSION share the stage caption here; outside SAP log-module
            // mode, CSV_CONVERSION at this stage yields "BI".
            case SYNC_SERVICE_RESPONSE:
                switch (captionType) {
                    case STANDARD:
                    case CSV_CONVERSION:
                        stage1Caption = this.stage3Caption;
                        break;
                    case REST_ADAPTER:
                        stage1Caption = "Receiver JSON Response";
                        break;
                    default:
                        throw new IncompatibleClassChangeError();
                }
                break;
            // Outside SAP log-module mode, STANDARD here yields "AM"; REST_ADAPTER always yields
            // "Sender JSON Response".
            case AFTER_RESULT_MAPPING:
                switch (captionType) {
                    case STANDARD:
                    case CSV_CONVERSION:
                        stage1Caption = this.stage4Caption;
                        break;
                    case REST_ADAPTER:
                        stage1Caption = "Sender JSON Response";
                        break;
                    default:
                        throw new IncompatibleClassChangeError();
                }
                break;
            // Any other stage gets a null caption.
            default:
                stage1Caption = null;
                break;
        }
        return stage1Caption;
    }

    /**
     * Progress goes to the progress logger only when the strategy was built in debug mode.
     */
    protected void logProgressIfTraceEnabled(String message) {
        if (debugMode) {
            progressLogger.logProgress(message);
        }
    }

    /**
     * Shared base for inbound and outbound DTOs; processingType stays null when the AFD has no
     * quality of service, and the remote processing date is the AFD end time.
     */
    private ProReceivedMessage.ProReceivedMessageBuilder convertAfdToPolledMessageDtoBuilder(AdapterFrameworkIrtData afd) {
        return ProReceivedMessage.builder()
            .messageId(afd.getMessageId())
            .refToMessageId(afd.getReferenceId())
            .processingType(afd.getQualityOfService() != null ? ProcessingType.fromShortName(afd.getQualityOfService()) : null)
            .remoteProcessingDate(afd.getEndTime())
            .messageKey(afd.getMessageKey());
    }

    private MessagePollingResult createResultForAfdWithWrongStatus(
        AdapterFrameworkIrtData childAfd,
        MessageProcessingStage messageProcessingStage,
        String caption
    ) {
        // "delivering" and "toBeDelivered" give NOT_READY_FOR_DOWNLOAD; any other rejected status
        // gives NO_NEED_TO_DOWNLOAD, for example with the message "Status 'systemError' is not
        // allowed for polling".
        boolean afdIsNotProcessedYet = Arrays.asList("delivering", "toBeDelivered").contains(childAfd.getStatus());
        return MessagePollingResult.builder()
            .externalId(
                String.format(
                    "%s|%s",
                    childAfd.getMessageId(),
                    caption
                )
            )
            .messageProcessingStage(messageProcessingStage)
            .status(afdIsNotProcessedYet ? MessagePollingStatus.NOT_READY_FOR_DOWNLOAD : MessagePollingStatus.NO_NEED_TO_DOWNLOAD)
            .messageInterface(childAfd.getCompressedMessageInterface())
            .additionalMessage(afdIsNotProcessedYet ? "Message is not processed yet on PI system" : String.format("Status '%s' is not allowed for polling", childAfd.getStatus()))
            .startTime(childAfd.getStartTime())
            .build();
    }

    protected boolean isRelatedToRegressionTestRun() {
        return messageRun != null;
    }

    /**
     * True only when a recording request exists and carries a test run ID; unlike the regression
     * check, it does not look at messageRun.
     */
    protected boolean isRelatedToBaselineTestRun() {
        return (recordingRequest != null && recordingRequest.getTestRunId() != null);
    }

    /**
     * False without a recording request, which limits every stage loader to the standard caption.
     */
    protected boolean isRecordAdapterPayloadsIfPossible() {
        return recordingRequest != null &&
            recordingRequest.getDeserializedAdditionalData().getUsedRecordingConfiguration().isRecordAdapterPayloadsIfPossible();
    }

    protected boolean isRecordBiCaptionForInboundMessagesForcibly() {
        return recordingRequest != null &&
            recordingRequest.getDeserializedAdditionalData().getUsedRecordingConfiguration().isRecordBiCaptionForInboundMessagesForcibly();
    }

    /**
     * Only these two statuses mean no adapter payload; NO_NEED_TO_DOWNLOAD and
     * NOT_READY_FOR_DOWNLOAD count as existing.
     */
    protected boolean isAdapterPayloadExist(MessagePollingResult messagePollingResult) {
        return !MessagePollingStatus.CANT_GET_PAYLOAD.equals(messagePollingResult.getStatus()) &&
            !MessagePollingStatus.PAYLOAD_NOT_FOUND.equals(messagePollingResult.getStatus());
    }

    private void initOperationMappingNameIfNecessary(
        AdapterFrameworkIrtData afd,
        ProReceivedMessage testingResultDto
    ) {
        // Fetching the mapping costs one getLogEntries call per message, so it happens only when
        // receiver rules share an interface across different operation mappings.
        if (!piObjectData.getDeserializedAdditionalData().isHasReceiverInterfaceRulesWithTheSameInterfaceButDifferentOperationMappings()) {
            return;
        }

        testingResultDto.setOperationMapping(fetchOperationMappingName(afd));
    }

    /**
     * Scans the audit log entries in order and returns the first match as
     * "mapping|prefix|version", e.g. "MapX|ns/a|2.0". It returns null when the response is empty
     * or nothing matches, and each entry's localized text must be non-null.
     */
    private String fetchOperationMappingName(AdapterFrameworkIrtData afd) {
        GetLogEntriesResponse getLogEntriesResponse = adapterMessageMonitorClient.getLogEntries(
            connectionProperties,
            afd.getMessageKey()
        );

        if (getLogEntriesResponse != null && getLogEntriesResponse.getResponse() != null &&
            CollectionUtils.isNotEmpty(getLogEntriesResponse.getResponse().getAuditLogEntryData())
        ) {
            for (AuditLogEntryData auditLogEntryData : getLogEntriesResponse.getResponse().getAuditLogEntryData()) {
                Matcher matcher = OPERATION_MAPPING_NAME_PATTERN.matcher(auditLogEntryData.getLocalizedText().getValue());
                if (matcher.find()) {
                    //mapping name is group2, software component version is group3
                    return String.format(
                        "%s|%s|%s",
                        matcher.group(2),
                        matcher.group(1),
                        matcher.group(3)
                    );
                }
            }
        }

        return null;
    }

    protected abstract Logger getLogger();

    /**
     * Chooses which caption family defineCaption returns for a stage; a null caption type is also
     * accepted and yields no caption.
     */
    protected enum CaptionType {

        STANDARD,
        REST_ADAPTER,
        CSV_CONVERSION
    }
}
