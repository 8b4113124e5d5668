/*
 * Moves embedding entries and their creation batch through their states using three DAOs. Entries
 * are linked to a newly inserted batch as IN_BATCH, or marked FAILED with the batch link cleared.
 * After a batch finishes, finalizeBatchOutput reads its JSONL output line by line. It writes each
 * vector or per-id failure keyed by custom_id, sets the batch to COMPLETED, PARTIAL_COMPLETED or
 * FAILED, and then deletes the file. A separate read loads a search content entry by group id
 * together with its embeddings.
 */
package com.garravan.irt.service.iflowsearchcontent.infrastructure.persistence;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.garravan.irt.common.model.embeddingsearch.IflowEmbeddingCreationBatch;
import com.garravan.irt.common.model.embeddingsearch.IflowEmbeddingCreationBatchStatus;
import com.garravan.irt.common.model.embeddingsearch.IflowEmbeddingStatus;
import com.garravan.irt.common.model.embeddingsearch.IflowSearchContentEmbedding;
import com.garravan.irt.common.model.embeddingsearch.IflowSearchContentEntry;
import com.garravan.irt.dao.daowrapper.IflowEmbeddingCreationBatchDao;
import com.garravan.irt.dao.daowrapper.IflowSearchContentDao;
import com.garravan.irt.dao.daowrapper.IflowSearchContentEmbeddingDao;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Transactional seam for the service side of batch embeddings:
 * persist batches and entry links, apply batch output, update entry and batch states.
*/
@Slf4j
@Service
@RequiredArgsConstructor
public class IflowEmbeddingPersistenceService {

    /**
     * Unknown JSON properties are ignored, but no typed binding happens here because lines are
     * only read as trees.
     */
    private static final ObjectMapper OBJECT_MAPPER = new ObjectMapper()
            .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

    private final IflowSearchContentEmbeddingDao iflowSearchContentEmbeddingDao;
    private final IflowEmbeddingCreationBatchDao iflowEmbeddingCreationBatchDao;
    private final IflowSearchContentDao iflowSearchContentDao;

    @Transactional
    public void saveEmbeddingBatchAndLinkEntriesWithBatch(IflowEmbeddingCreationBatch embeddingBatch,
                                                          List<IflowSearchContentEmbedding> entries) {
        iflowEmbeddingCreationBatchDao.insert(embeddingBatch);
        for (IflowSearchContentEmbedding entry : entries) {
            entry.setStatus(IflowEmbeddingStatus.IN_BATCH);
            entry.setBatchId(embeddingBatch.getId());
            iflowSearchContentEmbeddingDao.update(entry);
        }
    }

    @Transactional
    public void markEntriesAsFailed(List<IflowSearchContentEmbedding> entries, String errorMessage) {
        for (IflowSearchContentEmbedding entry : entries) {
            entry.setStatus(IflowEmbeddingStatus.FAILED);
            entry.setBatchId(null);
            entry.setErrorMessage(errorMessage);
            iflowSearchContentEmbeddingDao.update(entry);
        }
    }

    @Transactional
    public void finalizeBatchOutput(IflowEmbeddingCreationBatch iflowEmbeddingCreationBatch, Path jsonlFilePath,
                                    String agentId, String organizationId, String outputFileId) {
        try {
            BatchProcessingResult batchProcessingResult = processBatchOutput(jsonlFilePath, agentId, organizationId);
            if (batchProcessingResult.success()) {
                iflowEmbeddingCreationBatch.setStatus(IflowEmbeddingCreationBatchStatus.COMPLETED);
                iflowEmbeddingCreationBatch.setOpenaiOutputFileId(outputFileId);
                iflowEmbeddingCreationBatch.setUpdatedAt(new Date());
                iflowEmbeddingCreationBatchDao.update(iflowEmbeddingCreationBatch);
                log.debug("#finalizeBatchOutputSuccess internalBatchId={} organizationId={} agentId={} outputFileId={}", iflowEmbeddingCreationBatch.getId(), organizationId, agentId, outputFileId);
            } else if (batchProcessingResult.partialSuccess()) {
                // Builds one string of "id=... message=...; " pairs. For example, failures {e7:
                // "Missing embedding data"} give "id=e7 message=Missing embedding data; ".
                String failedIdsDescription = batchProcessingResult.failedIds().entrySet()
                        .stream()
                        .map(entry -> "id=" + entry.getKey() + " message=" + entry.getValue() + "; ")
                        .collect(Collectors.joining());
                iflowEmbeddingCreationBatch.setStatus(IflowEmbeddingCreationBatchStatus.PARTIAL_COMPLETED);
                iflowEmbeddingCreationBatch.setErrorMessage("Partial success: some embeddings failed | " + failedIdsDescription);
                iflowEmbeddingCreationBatch.setUpdatedAt(new Date());
                iflowEmbeddingCreationBatch.setOpenaiOutputFileId(outputFileId);
                iflowEmbeddingCreationBatchDao.update(iflowEmbeddingCreationBatch);
                log.warn("#finalizeBatchOutputPartial internalBatchId={} organizationId={} agentId={} failures={}", iflowEmbeddingCreationBatch.getId(), organizationId, agentId, failedIdsDescription);
            } else {
                // An empty or all-blank file gets here with no failed ids and no exception
                // message. The batch is then failed with a null message.
                String failureMessage = batchProcessingResult.exceptionMsg();
                if (failureMessage == null && !batchProcessingResult.failedIds().isEmpty()) {
                    String failedIdsDescription = batchProcessingResult.failedIds().entrySet()
                            .stream()
                            .map(failedIdEntry -> "id=" + failedIdEntry.getKey() + " message=" + failedIdEntry.getValue() + "; ")
                            .collect(Collectors.joining());
                    failureMessage = "All embeddings failed | " + failedIdsDescription;
                }
                markBatchAsFailed(iflowEmbeddingCreationBatch, failureMessage);
                log.error("#finalizeBatchOutputFailed internalBatchId={} organizationId={} agentId={} failureMessage={}", iflowEmbeddingCreationBatch.getId(), organizationId, agentId, failureMessage);
            }
        } finally {
            // Runs even when processing or the status update throws. A delete error is only
            // logged, so it never hides the original outcome.
            try {
                Files.deleteIfExists(jsonlFilePath);
            } catch (Exception exception) {
                log.error("failedToDeleteTempFile path={}", jsonlFilePath, exception);
            }
        }
    }

    @Transactional
    public void revertEntriesToPendingByBatchId(String batchId, String agentId, String organizationId) {
        iflowSearchContentEmbeddingDao.revertEntriesToPendingByBatchId(batchId, agentId, organizationId);
    }

    @Transactional
    public void markBatchAsFailed(IflowEmbeddingCreationBatch iflowEmbeddingCreationBatch, String failureMessage) {
        iflowEmbeddingCreationBatch.setStatus(IflowEmbeddingCreationBatchStatus.FAILED);
        iflowEmbeddingCreationBatch.setErrorMessage(failureMessage);
        iflowEmbeddingCreationBatch.setUpdatedAt(new Date());
        iflowSearchContentEmbeddingDao.updateStatusAndErrorMessageByBatchId(iflowEmbeddingCreationBatch.getId(), failureMessage, IflowEmbeddingStatus.FAILED, iflowEmbeddingCreationBatch.getAgentId(), iflowEmbeddingCreationBatch.getOrganizationId());
        iflowEmbeddingCreationBatchDao.update(iflowEmbeddingCreationBatch);
    }

    /**
     * Not transactional. Returns null when no entry matches the group. Otherwise the embeddings
     * are looked up with the entry's own agent and organization ids, not the arguments.
     */
    public IflowSearchContentEntry getExistingIflowSearchContentEntryWithEmbeddingLinks(String groupId, String agentId, String organizationId) {
        IflowSearchContentEntry persistedIflowSearchContentEntry = iflowSearchContentDao.findByGroupId(groupId, agentId, organizationId);
        if (persistedIflowSearchContentEntry == null) {
            return null;
        }
        List<IflowSearchContentEmbedding> existingEmbeddings = iflowSearchContentEmbeddingDao.findByIflowSearchContentId(
                persistedIflowSearchContentEntry.getId(),
                persistedIflowSearchContentEntry.getAgentId(),
                persistedIflowSearchContentEntry.getOrganizationId()
        );
        persistedIflowSearchContentEntry.setEmbeddings(existingEmbeddings);
        return persistedIflowSearchContentEntry;
    }

    /**
     * A success is one line whose first data element holds an embedding array. For example, three
     * stored vectors and one error line give anySuccess true with one failed id, so the result is
     * partial. If reading the file fails, all flags are false and only the root-cause message is
     * returned, even though updates already written stay in place.
     */
    private BatchProcessingResult processBatchOutput(Path jsonlFilePath, String agentId, String organizationId) {
        Map<String, String> failedIds = new HashMap<>();
        boolean anySuccess = false;
        try (Stream<String> lineStream = Files.lines(jsonlFilePath, StandardCharsets.UTF_8)) {
            for (String line : (Iterable<String>) lineStream::iterator) {
                try {
                    if (line.isBlank()) {
                        continue;
                    }
                    JsonNode parsedNode = parse(line);
                    // Malformed JSON lines are logged in parse and skipped. They are neither
                    // successes nor failures.
                    if (parsedNode == null) {
                        continue;
                    }
                    // A missing custom_id yields an empty string, and that empty string is then
                    // used as the key for database updates and the failure map.
                    String embeddingId = parsedNode.path("custom_id").asText();
                    JsonNode errorNode = parsedNode.get("error");
                    if (errorNode != null && !errorNode.isNull()) {
                        String failureMessage = errorNode.path("message").asText();
                        // An error object with a blank message does not count as a failure here.
                        // The line falls through to the data check and fails there if no data is
                        // present.
                        if (StringUtils.isNotBlank(failureMessage)) {
                            markIdsAsFailed(failedIds, embeddingId, failureMessage, agentId, organizationId);
                            continue;
                        }
                    }
                    JsonNode embeddingNode = parsedNode.path("response").path("body").path("data");
                    if (embeddingNode.isArray() && !embeddingNode.isEmpty()) {
                        // Only the first element of data is used. For
                        // {"data":[{"embedding":[0.5,1.25]}]} the vector becomes {0.5f, 1.25f}.
                        JsonNode embeddingArray = embeddingNode.get(0).path("embedding");
                        if (!embeddingArray.isArray()) {
                            markIdsAsFailed(failedIds, embeddingId, "Invalid embedding format", agentId, organizationId);
                            continue;
                        }
                        int vectorSize = embeddingArray.size();
                        float[] vectorValues = new float[vectorSize];
                        for (int index = 0; index < vectorSize; index++) {
                            JsonNode valueNode = embeddingArray.get(index);
                            // Values are narrowed from double to float. Non-numeric nodes give
                            // 0.0.
                            vectorValues[index] = (float) valueNode.asDouble();
                        }
                        iflowSearchContentEmbeddingDao.updateVectorValuesById(vectorValues, embeddingId, agentId, organizationId, IflowEmbeddingStatus.COMPLETED);
                        anySuccess = true;
                    } else {
                        markIdsAsFailed(failedIds, embeddingId, "Missing embedding data", agentId, organizationId);
                    }
                } catch (Exception perEmbeddingException) {
                    String id = "unknown";
                    // The line is parsed again only to recover its custom_id for the failure
                    // record. If parsing fails, the id stays "unknown".
                    JsonNode failedNode = parse(line);
                    if (failedNode != null) {
                        id = failedNode.path("custom_id").asText();
                    }
                    markIdsAsFailed(failedIds, id, ExceptionUtils.getRootCauseMessage(perEmbeddingException), agentId, organizationId);
                    log.error("errorProcessingBatchOutputRecord id={} path={} errorMessage={}", id, jsonlFilePath, ExceptionUtils.getRootCauseMessage(perEmbeddingException), perEmbeddingException);
                }
            }
            // Both flags require at least one stored vector, so at most one of them is true.
            // Repeated failing ids overwrite earlier ones in the map, keeping only the last
            // message.
            boolean fullSuccess = anySuccess && failedIds.isEmpty();
            boolean partialSuccess = anySuccess && !failedIds.isEmpty();
            return new BatchProcessingResult(fullSuccess, partialSuccess, failedIds, null);
        } catch (Exception exception) {
            // A read error, or a DAO error thrown from inside the per-line catch, ends the whole
            // pass here.
            return new BatchProcessingResult(false, false, Map.of(), ExceptionUtils.getRootCauseMessage(exception));
        }
    }

    private void markIdsAsFailed(Map<String, String> failedIds, String id, String failureMessage, String agentId, String organizationId) {
        // The failure is recorded both in the returned map and in the database row for that id.
        failedIds.put(id, failureMessage);
        iflowSearchContentEmbeddingDao.updateFailedStatusById(id, failureMessage, agentId, organizationId);
    }

    private JsonNode parse(String jsonLine) {
        try {
            // Returns null instead of throwing, so callers must check for null.
            return OBJECT_MAPPER.readTree(jsonLine);
        } catch (Exception ex) {
            log.error("error msg ={}", ex.getMessage(), ex);
            return null;
        }
    }

    /**
     * success and partialSuccess are never both true. When both are false, exceptionMsg is
     * non-null only if the file pass itself failed.
     */
    public record BatchProcessingResult(boolean success, boolean partialSuccess,
                                        Map<String, String> failedIds, String exceptionMsg) {
    }
}
