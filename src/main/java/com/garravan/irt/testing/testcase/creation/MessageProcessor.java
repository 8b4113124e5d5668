/*
 * Turns uploaded test messages into Message entities for test case creation, then stores or
 * updates them in bulk. Each process call builds a Message, fills the fields shared by every
 * platform, and attaches a compressed payload BlobStoreEntry. It then adds fields for the PRO, B2B
 * scenario or CPI iFlow path, chosen by the agent's platform and the integration object's type.
 * Messages arrive later grouped by key, each group holding a Pair of an inbound list and a map of
 * outbound lists. persistPreparedMessages and updateMessageAndPartnerFieldsFromB2BScenarioObject
 * flatten those groups. Persisting relies on the payload entry that the process calls set on each
 * message, so those calls must come first.
 */
package com.garravan.irt.testing.testcase.creation;

import com.garravan.commons.DocumentHelper;
import com.garravan.diff.core.enumeration.FileType;
import com.garravan.integration.directory.dto.CommunicationComponentID;
import com.garravan.integration.directory.dto.DesignObjectID;
import com.garravan.irt.common.exception.ApplicationException;
import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.BlobStoreEntry;
import com.garravan.irt.common.model.IntegrationObject;
import com.garravan.irt.common.model.Message;
import com.garravan.irt.common.model.TrackedObject;
import com.garravan.irt.common.model.UserShortInfo;
import com.garravan.irt.common.model.enumeration.BlobStoreEntryType;
import com.garravan.irt.common.model.enumeration.Direction;
import com.garravan.irt.common.model.enumeration.IntegrationObjectType;
import com.garravan.irt.common.model.enumeration.MessageProcessingStage;
import com.garravan.irt.common.model.enumeration.Platform;
import com.garravan.irt.common.model.enumeration.ProcessingType;
import com.garravan.irt.common.util.IrtUtils;
import com.garravan.irt.dao.daowrapper.BlobStoreEntryDao;
import com.garravan.irt.dao.daowrapper.MessageDao;
import com.garravan.irt.testing.testcase.creation.dto.AbstractUploadedMessageDto;
import com.garravan.irt.testing.testcase.creation.dto.B2BScenarioUploadedMessageDto;
import com.garravan.irt.testing.testcase.creation.dto.CpiIFlowUploadedMessageDto;
import com.garravan.irt.testing.testcase.creation.dto.ProUploadedMessageDto;
import com.garravan.irt.testing.testcase.message.MessageDataService;
import com.garravan.irt.testing.utils.ByteArray;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.springframework.stereotype.Service;

/**
 * Spring service whose three final fields are injected by the constructor that Lombok generates;
 * the DAOs are used only when persisting.
 */
@Service
@RequiredArgsConstructor
@Slf4j
class MessageProcessor {

    private final MessageDao messageDao;
    private final BlobStoreEntryDao blobStoreEntryDao;
    private final MessageDataService messageDataService;

    /**
     * Builds an inbound message in group inboundGroupId and records its raw payload under the
     * message id. After the platform fields are filled, it extracts message and partner values
     * from the payload using the caller's expressions.
     */
    Message processInboundMessage(
        Agent agent,
        AbstractUploadedMessageDto uploadedMessageDto,
        String inboundGroupId,
        boolean testWithAggregator,
        IntegrationObject integrationObject,
        TrackedObject trackedObject,
        UserShortInfo currentUser,
        String messageExpression,
        String partnerExpression,
        Map<String, byte[]> messageIdToPayload
    ) throws IOException {
        Message message = new Message();
        message.setOrganizationId(currentUser.getOrganizationId());
        message.setGroupId(inboundGroupId);
        message.setDirection(Direction.INBOUND);

        byte[] messagePayload = uploadedMessageDto.getPayload().getBytes();
        if (messageIdToPayload != null) {
            // The id is read right after construction, before any field is filled, so it must
            // already be set when the Message is created or every payload would share one key.
            messageIdToPayload.put(message.getId(), messagePayload);
        }

        // For inbound messages, testWithAggregator is stored only on the PRO path; the B2B and CPI
        // paths leave it as the Message default.
        checkAndFillMessageFields(agent, uploadedMessageDto, testWithAggregator, integrationObject, trackedObject, currentUser, message);

        Message.AdditionalData messageAdditionalData = message.getDeserializedAdditionalData();
        // This must run after checkAndFillMessageFields, because the message type used to
        // interpret the expressions is detected from the payload there.
        messageAdditionalData.setMessage(DocumentHelper.extractMessageValueFromPayload(message.getMessageType(), messageExpression, messagePayload));
        messageAdditionalData.setPartner(DocumentHelper.extractPartnerValueFromPayload(message.getMessageType(), partnerExpression, messagePayload));
        // Writes the edited deserialized additional data back into the message's serialized form;
        // without it the message and partner values would not be kept.
        message.serializeAdditionalData();

        return message;
    }

    /**
     * Builds an outbound message that keeps the inbound group id and records its own outbound
     * group id. No message or partner values are extracted here.
     */
    Message processOutboundMessage(
        Agent agent,
        AbstractUploadedMessageDto uploadedMessageDto,
        String inboundGroupId,
        boolean testWithAggregator,
        String outboundGroupId,
        IntegrationObject integrationObject,
        TrackedObject trackedObject,
        UserShortInfo currentUser,
        Map<String, byte[]> messageIdToPayload
    ) throws IOException {
        Message message = new Message();
        message.setOrganizationId(currentUser.getOrganizationId());
        message.setGroupId(inboundGroupId);

        message.setOutboundGroupId(outboundGroupId);
        message.setDirection(Direction.OUTBOUND);

        // Set on every platform for outbound messages, unlike the inbound path; on PRO it is set
        // again to the same value inside checkAndFillMessageFields.
        message.setTestWithAggregator(testWithAggregator);

        byte[] messagePayload = uploadedMessageDto.getPayload().getBytes();
        // No null check here, so the outbound path requires a map, whereas the inbound path
        // accepts null.
        messageIdToPayload.put(message.getId(), messagePayload);

        checkAndFillMessageFields(agent, uploadedMessageDto, testWithAggregator, integrationObject, trackedObject, currentUser, message);

        message.serializeAdditionalData();

        return message;
    }

    /**
     * For each message in each group, inbound first and then outbound, it inserts the payload
     * blob, then the additional data, then the message. The blob goes in ahead of the message
     * whose payloadId points at it. Each message must have come from a process call, otherwise
     * getPayloadEntry has nothing to insert.
     */
    void persistPreparedMessages(Map<String, Pair<List<Message>, Map<String, List<Message>>>> filteredGroupedMessages) {
        extractFlatStreamOfMessages(filteredGroupedMessages)
            .forEach(message -> {
                blobStoreEntryDao.insert(message.getPayloadEntry());
                messageDataService.insertOrUpdateByMessageAdditionalDataBatchMode(message);
                messageDao.insert(message);
            });
    }

    /**
     * The PRO platform takes priority over the object type. A non-PRO agent goes to the B2B path
     * when the integration object is a B2B scenario, and to the CPI iFlow path otherwise. The DTO
     * must be the subtype for its branch or the cast throws ClassCastException. integrationObject
     * is dereferenced on every path except the non-PRO branch at 138, where trackedObject is
     * dereferenced only on the CPI path.
     */
    private void checkAndFillMessageFields(
        Agent agent,
        AbstractUploadedMessageDto uploadedMessageDto,
        boolean testWithAggregator,
        IntegrationObject integrationObject,
        TrackedObject trackedObject,
        UserShortInfo currentUser,
        Message message
    ) throws IOException {
        if (Platform.PRO.equals(agent.getPlatform())) {
            message.setTestWithAggregator(testWithAggregator);
            checkAndFillCommonProMessageFields(agent, message, (ProUploadedMessageDto) uploadedMessageDto, integrationObject, currentUser);
        } else if (integrationObject.getObjectType() == IntegrationObjectType.B2B_SCENARIO) {
            checkAndFillCommonB2BMessageFields(agent, message, (B2BScenarioUploadedMessageDto) uploadedMessageDto, currentUser);

        } else {
            checkAndFillCommonCpiMessageFields(agent, message, (CpiIFlowUploadedMessageDto) uploadedMessageDto, trackedObject, currentUser);
        }
    }

    /**
     * CPI iFlow messages get fixed values: no MPL attachment, stage NONE and processing type
     * UNDEFINED. The step, branch, split and multicast data is copied from the upload.
     */
    private void checkAndFillCommonCpiMessageFields(Agent agent, Message message, CpiIFlowUploadedMessageDto uploadedMessageDto, TrackedObject trackedObject, UserShortInfo currentUser)
        throws IOException {
        checkAndFillCommonMessageFields(agent, message, uploadedMessageDto, currentUser);

        message.setMplAttachment(false);
        message.setObjectType(IntegrationObjectType.IFLOW);
        message.setStage(MessageProcessingStage.NONE);
        message.setProcessingType(ProcessingType.UNDEFINED);

        Message.AdditionalData messageAdditionalData = message.getDeserializedAdditionalData();
        messageAdditionalData.setModelStepId(uploadedMessageDto.getModelStepId());
        // The step name is not uploaded; it is looked up in the tracked object's additional data
        // by the uploaded model step id.
        messageAdditionalData.setStepName(trackedObject.getDeserializedAdditionalData().getStepNameByModelStepId(uploadedMessageDto.getModelStepId()));
        messageAdditionalData.setChildCount(uploadedMessageDto.getChildCount());
        messageAdditionalData.setBranchId(uploadedMessageDto.getBranchId());
        messageAdditionalData.setActivity(uploadedMessageDto.getActivity());
        messageAdditionalData.setSplitIndex(uploadedMessageDto.getSplitIndex());
        messageAdditionalData.setMulticastIndex(uploadedMessageDto.getMulticastIndex());
        messageAdditionalData.setGarravanSplitIndex(uploadedMessageDto.getGarravanSplitIndex());
        messageAdditionalData.setGarravanMulticastIndex(uploadedMessageDto.getGarravanMulticastIndex());
        messageAdditionalData.setIflowTechnicalName(trackedObject.getName());
        messageAdditionalData.setRelatesToFirstMpl(false);
        messageAdditionalData.setGroupCanHaveMplAttachments(false);

        if (uploadedMessageDto.getDynamicConfiguration() != null) {
            // The uploaded dynamic configuration text is parsed and reserialized through the
            // Message helpers, so the stored string has the helpers' own format and unreadable
            // input fails here. A missing configuration clears the value.
            messageAdditionalData.setSerializedTraceMessageProperties(
                Message.AdditionalData.serializeTraceMessageProperties(
                    Message.AdditionalData.deserializeTraceMessageProperties(uploadedMessageDto.getDynamicConfiguration().getString())
                )
            );
        } else {
            messageAdditionalData.setSerializedTraceMessageProperties(null);
        }

        messageAdditionalData.setSourceSystemPlatform(agent.getPlatform());

        // Persists the additional data edits made above; the inbound caller deserializes again
        // afterwards to add its extracted values.
        message.serializeAdditionalData();
    }

    /**
     * B2B scenario messages get only the common fields, a fixed object type, stage NONE,
     * processing type UNDEFINED and the source platform. Message and partner values come later
     * from updateMessageAndPartnerFieldsFromB2BScenarioObject.
     */
    private void checkAndFillCommonB2BMessageFields(Agent agent, Message message, B2BScenarioUploadedMessageDto uploadedMessageDto, UserShortInfo currentUser) throws IOException {
        checkAndFillCommonMessageFields(agent, message, uploadedMessageDto, currentUser);

        message.setObjectType(IntegrationObjectType.B2B_SCENARIO);
        message.setStage(MessageProcessingStage.NONE);
        message.setProcessingType(ProcessingType.UNDEFINED);

        Message.AdditionalData messageAdditionalData = message.getDeserializedAdditionalData();
        messageAdditionalData.setSourceSystemPlatform(agent.getPlatform());

        message.serializeAdditionalData();
    }

    private void checkAndFillCommonProMessageFields(Agent agent, Message message, ProUploadedMessageDto uploadedMessageDto, IntegrationObject integrationObject, UserShortInfo currentUser)
        throws IOException {
        checkAndFillCommonMessageFields(agent, message, uploadedMessageDto, currentUser);

        message.setObjectType(integrationObject.getObjectType());
        // The stage is looked up by its number as text, so a null stage on the DTO fails here with
        // a NullPointerException.
        message.setStage(MessageProcessingStage.fromStageNumber(uploadedMessageDto.getStage().toString()));
        message.setProcessingType(uploadedMessageDto.getProcessingType());

        Message.AdditionalData messageAdditionalData = message.getDeserializedAdditionalData();
        // Sender and receiver are each built from a party and a service, and the interface from a
        // name and a namespace, all taken from the PRO upload.
        messageAdditionalData.setFrom(
            CommunicationComponentID.builder()
                .partyID(uploadedMessageDto.getSenderParty())
                .componentID(uploadedMessageDto.getSenderService())
                .build()
        );
        messageAdditionalData.setInterfaceInfo(
            DesignObjectID.builder()
                .name(uploadedMessageDto.getInterfaceName())
                .namespace(uploadedMessageDto.getInterfaceNamespace())
                .build()
        );
        messageAdditionalData.setTo(
            CommunicationComponentID.builder()
                .partyID(uploadedMessageDto.getReceiverParty())
                .componentID(uploadedMessageDto.getReceiverService())
                .build()
        );
        // A malformed dynamic configuration file aborts the whole message with an
        // ApplicationException; an absent one stores null.
        messageAdditionalData.setSerializedDynamicConfiguration(
            validateAndParseDynamicConfiguration(uploadedMessageDto.getDynamicConfiguration())
        );
        messageAdditionalData.setSourceSystemPlatform(agent.getPlatform());

        message.serializeAdditionalData();
    }

    /**
     * Detects the file type from the payload bytes rather than the filename and stamps creation
     * data and the agent's confidentiality flag. It then wraps the payload in a new BlobStoreEntry
     * that the message references by id and by object.
     */
    private void checkAndFillCommonMessageFields(Agent agent, Message message, AbstractUploadedMessageDto uploadedMessageDto, UserShortInfo currentUser) throws IOException {
        byte[] messagePayload = uploadedMessageDto.getPayload().getBytes();

        FileType fileType = DocumentHelper.identifyFileType(messagePayload);

        message.setMessageType(fileType);
        message.setOrderNumber(uploadedMessageDto.getOrderNumber());
        message.setRemoteProcessingDate(uploadedMessageDto.getProcessingDateAsDate());
        message.setCreationDate(new Date());
        message.setCreatedBy(currentUser.getName());
        message.setHasConfidentialData(agent.isHasConfidentialData());

        BlobStoreEntry payloadEntry = new BlobStoreEntry();
        payloadEntry.setOrganizationId(currentUser.getOrganizationId());
        payloadEntry.setEntryType(BlobStoreEntryType.MESSAGE_PAYLOAD);
        payloadEntry.setPayload(messagePayload);
        payloadEntry.setCreationDate(new Date());

        // The hash is taken from the raw bytes before compress() runs, so it describes the
        // uncompressed payload.
        payloadEntry.getDeserializedAdditionalData().setPayloadHash(
            messagePayload != null
                ? IrtUtils.getHashFromPayload(messagePayload)
                : null
        );
        // Copied from the message field set from the agent just above, so the blob and the message
        // agree on confidentiality.
        payloadEntry.getDeserializedAdditionalData().setHasConfidentialData(message.isHasConfidentialData());
        payloadEntry.getDeserializedAdditionalData().setFileType(fileType);
        payloadEntry.getDeserializedAdditionalData().setName(uploadedMessageDto.getPayloadFilename());
        payloadEntry.compress();
        payloadEntry.serializeAdditionalData();

        message.setPayloadId(payloadEntry.getId());
        message.setPayloadEntry(payloadEntry);
    }

    /**
     * Applies the same B2B scenario data to every inbound and outbound message in all groups. It
     * then reserializes each message so the change is kept in its additional data.
     */
    void updateMessageAndPartnerFieldsFromB2BScenarioObject(
        Map<String, Pair<List<Message>, Map<String, List<Message>>>> filteredGroupedMessages,
        IntegrationObject b2bScenarioIntegrationObject
    ) {
        extractFlatStreamOfMessages(filteredGroupedMessages)
            .forEach(message -> {
                Message.initMessageAndPartnerByB2BScenarioObjectData(
                    message,
                    b2bScenarioIntegrationObject.getCpiIntegrationObjectData().getDeserializedAdditionalData().getB2BScenarioObjectData()
                );
                message.serializeAdditionalData();
            });
    }

    /**
     * Concatenates each group's inbound list, then its outbound lists in the map's iteration
     * order; a null side counts as empty. For example, inbound [A, B] with outbound {x: [C], y:
     * [D, E]} yields A, B, C, D, E when x iterates before y.
     */
    private Stream<Message> extractFlatStreamOfMessages(Map<String, Pair<List<Message>, Map<String, List<Message>>>> filteredGroupedMessages) {
        return filteredGroupedMessages.values()
            .stream()
            .flatMap(
                pair -> {
                    Stream<Message> inboundMessagesStream = pair.getLeft() != null ? pair.getLeft().stream() : Stream.empty();

                    Stream<Message> outboundMessagesStream = pair.getRight() != null ?
                        pair.getRight().values()
                            .stream()
                            .flatMap(Collection::stream) : Stream.empty();

                    return Stream.concat(inboundMessagesStream, outboundMessagesStream);
                }
            );
    }

    /**
     * Reads the file as lines in its declared encoding and checks each line against the pattern.
     * It returns the lines joined with ';', or null when no file is given. For example, the lines
     * p1#endKN#ns#endK#v1 and p2#endKN#ns#endK#v2 become p1#endKN#ns#endK#v1;p2#endKN#ns#endK#v2.
     */
    private String validateAndParseDynamicConfiguration(ByteArray dcPayload) {
        if (dcPayload != null) {
            // One-based counter for the error message, advanced only after a line matches.
            int lineNum = 1;

            try (ByteArrayInputStream bais = new ByteArrayInputStream(dcPayload.getBytes())) {
                List<String> lines = IOUtils.readLines(
                    bais,
                    dcPayload.getEncoding()
                );

                // each line: <property name>#endKN#<property namespace>#endK#<property value>
                String dcRegex = "([\\w\\d\\W\\D]+)" + "#endKN#" + "([\\w\\d\\W\\D]+)" + "#endK#" + "([\\w\\d\\W\\D]*)";
                // Each class union such as \w with \W matches any character. The name and
                // namespace need at least one character, while the value may be empty, so
                // a#endKN#b#endK# is accepted. The greedy groups split at the last occurrence of
                // each marker.
                Pattern dcPattern = Pattern.compile(dcRegex);

                for (String line : lines) {
                    Matcher matcher = dcPattern.matcher(line);
                    if (!matcher.matches()) {
                        String errorMsg = String.format(
                            "Error occurred while checking line %s (%s) of dynamic properties file '%s'. Line must match pattern <property name>%s<property namespace>%s<property value>.",
                            lineNum,
                            line,
                            dcPayload.getTitle(),
                            "#endKN#",
                            "#endK#"
                        );

                        log.error(errorMsg);
                        // This exception is thrown inside the try, so the catch below logs it
                        // again and rethrows it wrapped in an ApplicationException; callers see
                        // only that type, with this message in its cause.
                        throw new RuntimeException(errorMsg);
                    }

                    lineNum++;
                }

                return StringUtils.join(lines, ";");
            } catch (Exception ex) {
                String errorMsg = String.format(
                    "Error occurred while reading attached dynamic configuration file '%s':",
                    dcPayload.getTitle()
                );
                log.error(errorMsg, ex);

                throw new ApplicationException(
                    errorMsg,
                    ex
                );
            }
        } else {
            return null;
        }
    }
}
