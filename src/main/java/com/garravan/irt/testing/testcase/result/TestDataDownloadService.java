/*
 * Builds an in-memory ZIP export for one test run, holding the run's report plus the inbound,
 * expected and actual payloads of its results. createTestRunResultsExport loads the results, the
 * run and its decompressed report. aggregateMessageData turns the results and their messages into
 * a deduplicated set of MessageData. buildTestRunResultsZip writes the report first, then loads
 * payloads five ids at a time through fetchAndApply and applyBatch, which attach blob entries to
 * the MessageData objects and name each file. Before each entry is written, a running byte total
 * is checked against an organization property and, in cloud deployments, a fixed 10 MB cap. Going
 * over either limit aborts the export with an IOException.
 */
package com.garravan.irt.testing.testcase.result;

import com.garravan.diff.core.enumeration.FileType;
import com.garravan.irt.common.dto.criteria.BlobStoreEntrySearchCriteria;
import com.garravan.irt.common.dto.criteria.MessageSearchCriteria;
import com.garravan.irt.common.dto.criteria.TestRunResultSearchCriteria;
import com.garravan.irt.common.model.AbstractEntity;
import com.garravan.irt.common.model.BlobStoreEntry;
import com.garravan.irt.common.model.Message;
import com.garravan.irt.common.model.Property;
import com.garravan.irt.common.model.TestRun;
import com.garravan.irt.common.model.TestRunResult;
import com.garravan.irt.common.model.enumeration.DeploymentType;
import com.garravan.irt.common.model.enumeration.TestingReportType;
import com.garravan.irt.dao.daowrapper.BlobStoreEntryDao;
import com.garravan.irt.dao.daowrapper.MessageDao;
import com.garravan.irt.dao.daowrapper.TestRunDao;
import com.garravan.irt.dao.daowrapper.TestRunResultDao;
import com.garravan.irt.service.PropertyService;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

@Slf4j
@Service
public class TestDataDownloadService {

    /**
     * The number of payload ids sent to the blob store in one query. Twelve payloads, for example,
     * are fetched as batches of 5, 5 and 2.
     */
    private static final int BLOB_STORE_BATCH_THRESHOLD = 5;
    /**
     * 10 * 1024 * 1024 = 10,485,760 bytes. This applies on top of the organization limit, and only
     * when deploymentType equals the CLOUD title.
     */
    private static final long MAX_BYTES_FOR_CLOUD = 10 * 1024 * 1024; // 10 MB

    private final TestRunResultDao testRunResultDao;
    private final TestRunDao testRunDao;
    private final BlobStoreEntryDao blobStoreEntryDao;
    private final PropertyService propertyService;
    private final MessageDao messageDao;
    /**
     * Injected from irt.deployment-type. It is only compared against DeploymentType.CLOUD's title
     * to decide whether the cloud cap applies.
     */
    private final String deploymentType;

    public TestDataDownloadService(
        TestRunResultDao testRunResultDao,
        TestRunDao testRunDao,
        BlobStoreEntryDao blobStoreEntryDao,
        PropertyService propertyService,
        MessageDao messageDao,
        @Value("${irt.deployment-type}") String deploymentType
    ) {
        this.testRunResultDao = testRunResultDao;
        this.testRunDao = testRunDao;
        this.blobStoreEntryDao = blobStoreEntryDao;
        this.propertyService = propertyService;
        this.messageDao = messageDao;
        this.deploymentType = deploymentType;
    }

    /**
     * Results are searched for this single run id within the organization. The batchMode flag is
     * passed unchanged to both the result query and the message query.
     */
    public byte[] createTestRunResultsExport(String testRunId, String organizationId, boolean batchMode) throws IOException {
        log.debug("#createTestRunResultsExport: testRunId={}", testRunId);

        TestRunResultSearchCriteria testRunResultSearchCriteria = new TestRunResultSearchCriteria(organizationId);
        testRunResultSearchCriteria.setTestRunIds(List.of(testRunId));
        List<TestRunResult> testRunResults = testRunResultDao.searchByCriteria(testRunResultSearchCriteria, batchMode);

        TestRun testRun = testRunDao.getById(testRunId);

        BlobStoreEntry reportEntry = blobStoreEntryDao.getDecompressedEntry(testRun.getExcelReportId(), organizationId);
        // An Excel report is always named with xlsx. Any other report type takes the extension
        // stored in the report entry's additional data, so that data must be present for non-Excel
        // reports.
        String ext = testRun.getReportType() == TestingReportType.EXCEL_REPORT ? "xlsx" : reportEntry.getDeserializedAdditionalData().getExtension();

        Set<MessageData> messageDatas = aggregateMessageData(testRunResults, organizationId, batchMode);

        return buildTestRunResultsZip(messageDatas, reportEntry, ext, organizationId);
    }

    /**
     * The whole archive is built in a ByteArrayOutputStream, so peak memory grows with the export
     * size. The size limits below are what bound it.
     */
    private byte[] buildTestRunResultsZip(
            Set<MessageData> messageDatas,
            BlobStoreEntry reportEntry,
            String ext,
            String organizationId
    ) throws IOException {
        long totalBytes = 0L;

        Property property = propertyService.getByOrganizationIdAndName(organizationId, "maxTestDataSizeToDownload");
        // The property holds megabytes. For example, "50" becomes 50 * 1024 * 1024 = 52,428,800
        // bytes. A missing property or a non-numeric value fails here, before any entry is
        // written.
        long maxBytes = Long.parseLong(property.getValue()) * 1024L * 1024L;
        try (ByteArrayOutputStream baos = new ByteArrayOutputStream();
             ZipOutputStream zos = new ZipOutputStream(baos)) {

            // The report counts toward the limit first, so a large report can cancel the export
            // before any message payload is fetched.
            totalBytes = accumulateAndValidate(totalBytes, reportEntry, maxBytes);
            addEntry(zos, String.format("report.%s", ext), reportEntry);

            // The set is copied into a list so that subList can cut fixed-size batches. The list
            // keeps the set's insertion order.
            List<MessageData> uniqueMessageData = new ArrayList<>(messageDatas);

            // Each pass loads and writes at most five payloads. This keeps the blob query small
            // rather than loading every payload at once.
            for (int start = 0; start < uniqueMessageData.size(); start += BLOB_STORE_BATCH_THRESHOLD) {
                int end = Math.min(start + BLOB_STORE_BATCH_THRESHOLD, uniqueMessageData.size());

                List<MessageData> batch = uniqueMessageData.subList(start, end);
                TestRunResultsExport batchExport = fetchAndApply(batch, organizationId);

                for (Map.Entry<String, BlobStoreEntry> inboundFileToBlob : batchExport.getInboundFileNameToPayload().entrySet()) {
                    BlobStoreEntry blob = inboundFileToBlob.getValue();
                    // The size check runs before the entry is written. On overflow the IOException
                    // leaves the loop, try-with-resources closes both streams, and no partial
                    // archive is returned.
                    totalBytes = accumulateAndValidate(totalBytes, blob, maxBytes);
                    addEntry(zos, "inbound/" + inboundFileToBlob.getKey(), blob);
                }

                for (Map.Entry<String, BlobStoreEntry> expectedFileToBlob : batchExport.getExpectedFileNameToPayload().entrySet()) {
                    BlobStoreEntry blob = expectedFileToBlob.getValue();
                    totalBytes = accumulateAndValidate(totalBytes, blob, maxBytes);
                    addEntry(zos, "expected/" + expectedFileToBlob.getKey(), blob);
                }

                for (Map.Entry<String, BlobStoreEntry> actualFileToBlob : batchExport.getActualFileNameToPayload().entrySet()) {
                    BlobStoreEntry blob = actualFileToBlob.getValue();
                    totalBytes = accumulateAndValidate(totalBytes, blob, maxBytes);
                    addEntry(zos, "actual/" + actualFileToBlob.getKey(), blob);
                }
            }
            // finish() writes the ZIP central directory. Without it, toByteArray would return
            // bytes that do not form a complete archive.
            zos.finish();
            return baos.toByteArray();
        }
    }

    private long accumulateAndValidate(
            long totalBytes,
            BlobStoreEntry blob,
            long maxBytes
    ) throws IOException {
        long size = blob.getPayloadSize();
        totalBytes += size;

        // With the limit and the running total passed in, accumulateAndValidate returns the new
        // total so the caller can keep accumulating.
        if (shouldCancelReport(totalBytes, maxBytes)) {
            // The limit is shown in whole megabytes using integer division.
            throw new IOException("Total payload size exceeds limit of " + (maxBytes / (1024 * 1024)) + " MB");
        }
        return totalBytes;
    }

    private boolean shouldCancelReport(long totalBytes, long maxBytes) {
        // Since && binds tighter than ||, this reads as: over the organization limit, or (cloud
        // deployment and over 10 MB). For example, with a 50 MB limit, a total of 11 MB cancels
        // the export in cloud but not elsewhere.
        return totalBytes > maxBytes ||
                DeploymentType.CLOUD.getTitle().equals(deploymentType) &&
                        totalBytes > MAX_BYTES_FOR_CLOUD;
    }

    /**
     * Looks up blob entries for the batch's payload ids and stores each one on its MessageData
     * through the setter, which changes the shared objects. A MessageData whose payload id returns
     * no entry is dropped without error and never reaches the archive.
     */
    private TestRunResultsExport fetchAndApply(List<MessageData> messageDatas, String organizationId) {
        List<String> payloadIds = messageDatas.stream().map(MessageData::getPayloadId).toList();
        BlobStoreEntrySearchCriteria blobStoreEntrySearchCriteria = new BlobStoreEntrySearchCriteria(organizationId);
        blobStoreEntrySearchCriteria.setBlobStoreEntryIds(payloadIds);
        List<BlobStoreEntry> entries = blobStoreEntryDao.searchWithPayloadsByCriteria(blobStoreEntrySearchCriteria);
        Map<String, BlobStoreEntry> idToEntry = entries.stream()
                .collect(Collectors.toMap(AbstractEntity::getId, Function.identity()));
        messageDatas.forEach(md -> md.setBlobStoreEntry(idToEntry.get(md.getPayloadId())));

        return applyBatch(messageDatas.stream().filter(md -> md.getBlobStoreEntry() != null).toList());
    }

    /**
     * Groups the batch by type and builds three name-to-blob maps, one for each ZIP folder. They
     * are HashMaps, so the order of entries inside a folder for a batch is not insertion order. A
     * repeated name within a map keeps only the last blob.
     */
    private TestRunResultsExport applyBatch(List<MessageData> messageDatas) {

        Map<String, BlobStoreEntry> inbound = new HashMap<>();
        Map<String, BlobStoreEntry> expected = new HashMap<>();
        Map<String, BlobStoreEntry> actual = new HashMap<>();

        Map<MessageData.Type, List<MessageData>> typeToMessageData = messageDatas.stream().collect(Collectors.groupingBy(MessageData::getType));

        List<MessageData> inboundMessageDatas = typeToMessageData.getOrDefault(MessageData.Type.INBOUND, Collections.emptyList());
        for (MessageData messageData : inboundMessageDatas) {
            BlobStoreEntry blobStoreEntry = messageData.getBlobStoreEntry();
            String fileExt = extensionFor(blobStoreEntry.getDeserializedAdditionalData().getFileType());
            // An inbound file is named after its message id. For example, message "m1" with XML
            // content becomes "m1.xml".
            inbound.put(String.format("%s.%s", messageData.getMessageId(), fileExt), blobStoreEntry);
        }

        List<MessageData> expectedMessageDatas = typeToMessageData.getOrDefault(MessageData.Type.EXPECTED, Collections.emptyList());
        for (MessageData messageData : expectedMessageDatas) {
            BlobStoreEntry blobStoreEntry = messageData.getBlobStoreEntry();
            String fileExt = extensionFor(blobStoreEntry.getDeserializedAdditionalData().getFileType());
            expected.put(String.format("%s_%s.%s", messageData.getMessageId(), messageData.getMessageId(), fileExt), blobStoreEntry);
        }
        List<MessageData> actualMessageDatas = typeToMessageData.getOrDefault(MessageData.Type.ACTUAL, Collections.emptyList());
        for (MessageData messageData : actualMessageDatas) {
            BlobStoreEntry blobStoreEntry = messageData.getBlobStoreEntry();
            String fileExt = extensionFor(blobStoreEntry.getDeserializedAdditionalData().getFileType());
            // For ACTUAL entries, messageId holds the test run result id. The name pairs that id
            // with the expected message id, for example "r7_m2.json".
            actual.put(String.format("%s_%s.%s", messageData.getMessageId(), messageData.getExpectedMessageId(), fileExt), blobStoreEntry);
        }

        return new TestRunResultsExport(inbound, expected, actual);
    }

    /**
     * Maps the payload's stored file type to a file suffix. This switch expression has no default,
     * so adding a FileType constant needs a case here before the code compiles. A null file type
     * throws NullPointerException.
     */
    private static String extensionFor(FileType fileType) {
        return switch (fileType) {
            case XML -> "xml";
            case JSON -> "json";
            case TEXT -> "txt";
            case BINARY -> "bin";
            case EDIFACT -> "edifact";
            case X12 -> "x12";
            case TRADACOMS -> "tradacoms";
        };
    }

    private Set<MessageData> aggregateMessageData(List<TestRunResult> testRunResults, String organizationId, boolean batchMode) {

        // Inbound and expected ids from every result are gathered into one set, with nulls
        // removed, so all messages load in a single query.
        Set<String> messageIds = testRunResults.stream()
                .flatMap(trr -> Stream.of(trr.getInboundMessageId(), trr.getExpectedMessageId()))
                .filter(Objects::nonNull)
                .collect(Collectors.toSet());

        MessageSearchCriteria messageSearchCriteria = new MessageSearchCriteria(organizationId);
        messageSearchCriteria.setMessageIds(new ArrayList<>(messageIds));
        List<Message> messages = messageDao.searchByCriteria(messageSearchCriteria, batchMode);

        Map<String, Message> byMessageId = messages.stream()
                .collect(Collectors.toMap(AbstractEntity::getId, Function.identity()));

        // Each result adds up to three items: INBOUND and EXPECTED only when their message was
        // found, and ACTUAL only when the result has its own payload id. The outer LinkedHashSet
        // keeps the first occurrence of each message id. An inbound message shared by several
        // results is therefore listed once.
        return testRunResults.stream()
                .flatMap(trr -> {
                    Set<MessageData> messageData = new LinkedHashSet<>();
                    if (trr.getInboundMessageId() != null && byMessageId.containsKey(trr.getInboundMessageId())) {
                        Message inboundMsg = byMessageId.get(trr.getInboundMessageId());
                        messageData.add(new MessageData(MessageData.Type.INBOUND,
                                trr.getInboundMessageId(),
                                inboundMsg.getPayloadId()
                        ));
                    }
                    if (trr.getExpectedMessageId() != null && byMessageId.containsKey(trr.getExpectedMessageId())) {
                        Message expectedMsg = byMessageId.get(trr.getExpectedMessageId());
                        // The four-argument constructor records the inbound message id alongside
                        // the expected message.
                        messageData.add(new MessageData(MessageData.Type.EXPECTED,
                                trr.getExpectedMessageId(),
                                trr.getInboundMessageId(),
                                expectedMsg.getPayloadId()
                        ));
                    }
                    if (trr.getPayloadId() != null) {
                        // For the ACTUAL item, the result's own id becomes messageId, so it is
                        // unique per result. It also carries both related message ids, which are
                        // used for the file name.
                        messageData.add(new MessageData(MessageData.Type.ACTUAL,
                                trr.getId(),
                                trr.getInboundMessageId(),
                                trr.getExpectedMessageId(),
                                trr.getPayloadId()
                        ));
                    }
                    return messageData.stream();
                })
                .collect(Collectors.toCollection(LinkedHashSet::new));
    }

    private void addEntry(ZipOutputStream zos,
                          String entryName,
                          BlobStoreEntry blob) throws IOException {
        // The full decompressed payload is held in memory while it is written. ZipOutputStream
        // rejects a second entry with an entry name already used with a ZipException.
        byte[] data = blob.getDecompressedPayload();

        zos.putNextEntry(new ZipEntry(entryName));
        zos.write(data);
        zos.closeEntry();
    }

    // Equality is based on the message id only, so the same message is exported once
    @Getter
    @Setter
    @AllArgsConstructor
    @EqualsAndHashCode(onlyExplicitlyIncluded = true)
    public static class MessageData {
        /**
         * Type is final and set by every constructor. It is the grouping key in applyBatch but
         * plays no part in equality.
         */
        private final Type type;
        @EqualsAndHashCode.Include
        private String messageId;
        private String inboundMessageId;
        private String expectedMessageId;
        private String payloadId;
        /**
         * This stays null until fetchAndApply fills it in. It also stays null when the blob store
         * returned no entry for payloadId.
         */
        private BlobStoreEntry blobStoreEntry;

        /**
         * Used for INBOUND items, which have no related message ids.
         */
        public MessageData(
                Type type,
                String messageId,
                String payloadId
        ) {
            this.type = type;
            this.messageId = messageId;
            this.payloadId = payloadId;
        }

        public MessageData(
                Type type,
                String messageId,
                String inboundMessageId,
                String payloadId
        ) {
            this.type = type;
            this.messageId = messageId;
            this.payloadId = payloadId;
            this.inboundMessageId = inboundMessageId;
        }

        /**
         * Used for ACTUAL items, which link both the inbound and the expected message.
         */
        public MessageData(
                Type type,
                String messageId,
                String inboundMessageId,
                String expectedMessageId,
                String payloadId
        ) {
            this.type = type;
            this.messageId = messageId;
            this.payloadId = payloadId;
            this.inboundMessageId = inboundMessageId;
            this.expectedMessageId = expectedMessageId;
        }

        public enum Type {INBOUND, EXPECTED, ACTUAL}
    }
}
