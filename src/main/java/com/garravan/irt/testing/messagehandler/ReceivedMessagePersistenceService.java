/*
 * Stores payloads as compressed blob store entries and links them to recorded messages or test run
 * results. storeRecordedMessage assigns a missing id, stores the payload, passes the message to
 * MessageDataService and inserts it. storeTestRunResult picks a waiting result by inbound message
 * id, receiver hash and order number, then either updates and compares it or inserts a new one.
 * After either branch it asks the comparison service to finish the run.
 */
package com.garravan.irt.testing.messagehandler;

import com.garravan.commons.DocumentHelper;
import com.garravan.irt.common.dto.criteria.TestRunResultSearchCriteria;
import com.garravan.irt.common.model.BlobStoreEntry;
import com.garravan.irt.common.model.Message;
import com.garravan.irt.common.model.TestRunResult;
import com.garravan.irt.common.model.enumeration.BlobStoreEntryType;
import com.garravan.irt.common.model.enumeration.TestRunResultStatus;
import com.garravan.irt.dao.daowrapper.BlobStoreEntryDao;
import com.garravan.irt.dao.daowrapper.MessageDao;
import com.garravan.irt.dao.daowrapper.TestRunResultDao;
import com.garravan.irt.testing.testcase.message.MessageDataService;
import com.garravan.irt.testing.testcase.result.comparison.TestRunResultComparisonService;

import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Service;

/**
 * Stores what the message handlers receive: a recorded message with its payload, or the result of
 * a test run. A test run result fills the NOT_RECEIVED result that was created for it when the test
 * messages were sent (same inbound message and same place in the scenario, by receiver hash); a
 * result nobody expected is stored as a new result without an expected message. An expected result
 * is compared with its expected message, and the run finishes once no result waits.
 */
@Slf4j
@Service
@RequiredArgsConstructor
public class ReceivedMessagePersistenceService {

    private static final String SYSTEM_USER = "SYSTEM";

    private final MessageDao messageDao;
    private final BlobStoreEntryDao blobStoreEntryDao;
    private final TestRunResultDao testRunResultDao;
    private final MessageDataService messageDataService;
    private final TestRunResultComparisonService testRunResultComparisonService;

    public Message storeRecordedMessage(Message message, byte[] payload, boolean payloadIsCompressed) {
        // An id set by the caller is kept; otherwise a random UUID is assigned.
        if (message.getId() == null) {
            message.setId(UUID.randomUUID().toString());
        }
        message.setCreationDate(new Date());
        message.setCreatedBy(SYSTEM_USER);
        BlobStoreEntry payloadEntry = storePayload(message.getOrganizationId(), payload, payloadIsCompressed);
        if (payloadEntry != null) {
            message.setPayloadId(payloadEntry.getId());
            // A message type that is already set wins. For a compressed payload the raw bytes are
            // not inspected, so the type stays unset.
            if (message.getMessageType() == null && !payloadIsCompressed) {
                message.setMessageType(DocumentHelper.identifyFileType(payload));
            }
        }
        // Serialized again right before the message is handed on, so the stored string reflects
        // the additional data object as it is now.
        message.serializeAdditionalData();
        messageDataService.insertOrUpdateByMessageAdditionalData(message);
        messageDao.insert(message);
        log.debug("Recorded message {} is stored for recording request {}", message.getId(), message.getRecordingRequestId());
        return message;
    }

    /**
     * The received message carries the data of the result (additional data, stage, order number,
     * external id); it is not stored as a message itself.
     */
    public TestRunResult storeTestRunResult(
        String testRunId,
        String inboundMessageId,
        Message receivedMessage,
        String receiverHash,
        byte[] payload,
        boolean payloadIsCompressed,
        Long duration
    ) {
        TestRunResultSearchCriteria searchCriteria = new TestRunResultSearchCriteria(receivedMessage.getOrganizationId());
        searchCriteria.setTestRunIds(Collections.singletonList(testRunId));
        searchCriteria.setResultStatus(TestRunResultStatus.NOT_RECEIVED);
        // Only results of this run and organization that are still NOT_RECEIVED are candidates. A
        // filled result drops out because its status is reset below.
        List<TestRunResult> notReceivedResults = testRunResultDao.searchByCriteria(searchCriteria, false);

        // Candidates must share the inbound message id and receiver hash. Among them, min prefers
        // an equal order number, because a mismatch counts as true and false sorts first. For
        // example, order numbers 1, 2 and 3 against a received 2 give true, false, true, so 2 is
        // chosen. With a received 5 all flags are true and one candidate is still taken.
        Optional<TestRunResult> expectedResult = notReceivedResults.stream()
            .filter(result -> Objects.equals(result.getInboundMessageId(), inboundMessageId))
            .filter(result -> Objects.equals(result.getReceiverHash(), receiverHash))
            .min((first, second) -> Boolean.compare(
                !Objects.equals(first.getOrderNumber(), receivedMessage.getOrderNumber()),
                !Objects.equals(second.getOrderNumber(), receivedMessage.getOrderNumber())
            ));

        // The payload is stored before branching, so both expected and unexpected results get a
        // payload id.
        BlobStoreEntry payloadEntry = storePayload(receivedMessage.getOrganizationId(), payload, payloadIsCompressed);
        TestRunResult testRunResult = expectedResult.orElseGet(TestRunResult::new);
        // Clearing NOT_RECEIVED takes the result out of later searches, so another received
        // message cannot fill it again.
        testRunResult.setResultStatus(null);
        testRunResult.setExternalMessageId(receivedMessage.getExternalId());
        testRunResult.setDuration(duration);
        if (payloadEntry != null) {
            testRunResult.setPayloadId(payloadEntry.getId());
            if (!payloadIsCompressed) {
                testRunResult.setMessageType(DocumentHelper.identifyFileType(payload));
            }
        }
        Message.AdditionalData receivedData = receivedMessage.getDeserializedAdditionalData();
        if (expectedResult.isPresent()) {
            // Only these four runtime fields are copied onto the expected result; the rest of its
            // additional data stays as created.
            Message.AdditionalData resultData = testRunResult.getDeserializedAdditionalData();
            resultData.setMessageProcessingLogId(receivedData.getMessageProcessingLogId());
            resultData.setRunId(receivedData.getRunId());
            resultData.setSerializedTraceMessageProperties(receivedData.getSerializedTraceMessageProperties());
            resultData.setSerializedDynamicConfiguration(receivedData.getSerializedDynamicConfiguration());
            testRunResult.serializeAdditionalData();
            // Compared before the update, with a payload entry that is null when no payload
            // arrived.
            testRunResultComparisonService.compare(testRunResult, payloadEntry);
            testRunResultDao.update(testRunResult, false);
            log.debug("Test run result {} of test run {} is received", testRunResult.getId(), testRunId);
        } else {
            // An unexpected result takes its place in the scenario from the received message and
            // gets no expected message.
            testRunResult.setId(UUID.randomUUID().toString());
            testRunResult.setOrganizationId(receivedMessage.getOrganizationId());
            testRunResult.setTestRunId(testRunId);
            testRunResult.setInboundMessageId(inboundMessageId);
            testRunResult.setGroupId(receivedMessage.getGroupId());
            testRunResult.setOrderNumber(receivedMessage.getOrderNumber());
            testRunResult.setStage(receivedMessage.getStage());
            testRunResult.setProcessingType(receivedMessage.getProcessingType());
            testRunResult.setMplAttachment(receivedMessage.isMplAttachment());
            testRunResult.setReceiverHash(receiverHash);
            // Serialized first, so getAdditionalData returns the current additional data as a
            // string.
            receivedMessage.serializeAdditionalData();
            testRunResult.setAdditionalData(receivedMessage.getAdditionalData());
            testRunResultDao.insert(testRunResult);
            log.debug("Unexpected test run result {} of test run {} is stored", testRunResult.getId(), testRunId);
        }
        // Runs after the write in both branches, so the result just stored already counts as
        // received.
        testRunResultComparisonService.finishIfNoResultWaits(testRunId, receivedMessage.getOrganizationId());
        return testRunResult;
    }

    private BlobStoreEntry storePayload(String organizationId, byte[] payload, boolean payloadIsCompressed) {
        // No payload means no blob entry and a null return, and callers then leave the payload id
        // unset. An empty array is still stored.
        if (payload == null) {
            return null;
        }
        BlobStoreEntry payloadEntry = new BlobStoreEntry();
        payloadEntry.setId(UUID.randomUUID().toString());
        payloadEntry.setOrganizationId(organizationId);
        payloadEntry.setEntryType(BlobStoreEntryType.MESSAGE_PAYLOAD);
        payloadEntry.setPayload(payload);
        payloadEntry.setCreationDate(new Date());
        payloadEntry.setCreatedBy(SYSTEM_USER);
        payloadEntry.setCompressed(payloadIsCompressed);
        // the test data of a run names each payload's file by its type
        payloadEntry.getDeserializedAdditionalData().setFileType(DocumentHelper.identifyFileType(payloadEntry.getDecompressedPayload()));
        payloadEntry.serializeAdditionalData();
        // The recorded size is the uncompressed length in both cases: a compressed payload is
        // measured after decompressing, and a plain one before it is compressed in place.
        if (payloadIsCompressed) {
            payloadEntry.setPayloadSize(payloadEntry.getDecompressedPayload().length);
        } else {
            payloadEntry.setPayloadSize(payload.length);
            payloadEntry.compressSuppressingIOException();
        }
        blobStoreEntryDao.insert(payloadEntry);
        return payloadEntry;
    }
}
