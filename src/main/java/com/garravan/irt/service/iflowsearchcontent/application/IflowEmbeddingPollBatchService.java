/*
 * Checks the status of in-flight OpenAI embedding batches and settles each one. It walks active
 * organizations and their enabled CPI agents in the same way as batch creation, and holds a
 * separate per-agent process lock while it polls. Each active batch of the agent is queried by its
 * OpenAI batch id. A completed batch has its output downloaded and finalized. A failed, cancelled
 * or expired batch is marked failed, except that a token_limit_exceeded error first reverts the
 * batch's entries to pending. Any other status leaves the batch for the next poll. Errors are
 * caught per batch, per agent and per organization, so processing continues.
 */
package com.garravan.irt.service.iflowsearchcontent.application;

import com.fasterxml.jackson.databind.JsonNode;
import com.garravan.irt.common.dto.criteria.AgentSearchCriteria;
import com.garravan.irt.common.exception.ApplicationException;
import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.embeddingsearch.IflowEmbeddingCreationBatch;
import com.garravan.irt.common.model.enumeration.Platform;
import com.garravan.irt.common.progress.ProcessLock;
import com.garravan.irt.dao.daowrapper.AgentDao;
import com.garravan.irt.dao.daowrapper.IflowEmbeddingCreationBatchDao;
import com.garravan.irt.dao.daowrapper.OrganizationDao;
import com.garravan.irt.service.iflowsearchcontent.infrastructure.persistence.IflowEmbeddingPersistenceService;
import com.garravan.irt.service.iflowsearchcontent.infrastructure.web.client.OpenAIEmbeddingClient;

import java.nio.file.Path;
import java.util.Collections;
import java.util.List;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.springframework.stereotype.Service;

@Slf4j
@Service
@RequiredArgsConstructor
public class IflowEmbeddingPollBatchService {

    private final IflowEmbeddingPersistenceService iflowEmbeddingPersistenceService;
    private final OrganizationDao organizationDao;
    private final AgentDao agentDao;
    private final OpenAIEmbeddingClient openAIEmbeddingClient;
    private final IflowEmbeddingCreationBatchDao iflowEmbeddingCreationBatchDao;

    public void pollIflowEmbeddingCreationBatches() {
        log.debug("#pollIflowEmbeddingCreationBatches");
        List<String> organizationIds = organizationDao.getActiveOrganizationIds();
        for (String organizationId : organizationIds) {
            try {
                log.debug("#pollIflowEmbeddingCreationBatches organizationId={}", organizationId);
                AgentSearchCriteria agentSearchCriteria = new AgentSearchCriteria(organizationId);
                agentSearchCriteria.setPlatforms(Collections.singletonList(Platform.CPI));
                List<Agent> agents = agentDao.searchByCriteria(agentSearchCriteria);
                for (Agent agent : agents) {
                    if (!agent.getDeserializedAdditionalData().isEnableIFlowSearchContent()) {
                        continue;
                    }
                    // The lock key uses its own prefix, different from the creation lock key, and
                    // the lock is always released in finally.
                    String lockKey = "iflow_poll_" + organizationId + "_" + agent.getId();

                    ProcessLock.lock(lockKey);
                    try {
                        // Any exception that escapes the per-batch handling is logged, and the
                        // next agent is processed.
                        pollBatchesForAgent(agent, organizationId);
                    } catch (Exception exception) {
                        log.error(
                                "#pollIflowEmbeddingCreationBatches permanentError organizationId={} agentId={}",
                                organizationId,
                                agent.getId(),
                                exception
                        );
                    } finally {
                        ProcessLock.unlock(lockKey);
                    }
                }
            } catch (Exception exception) {
                // Catches failures of the agent search itself, so the remaining organizations are
                // still polled.
                log.error("#pollIflowEmbeddingCreationBatches failedForOrganization organizationId={}", organizationId, exception);
            }
        }
    }

    private void pollBatchesForAgent(Agent agent, String organizationId) {
        log.debug("#pollBatchesForAgent organizationId={} agentId={}", organizationId, agent.getId());
        // Only the batches this DAO returns for the agent and organization are queried remotely;
        // an empty result ends the call with only a debug log.
        List<IflowEmbeddingCreationBatch> activeBatches = iflowEmbeddingCreationBatchDao.findActiveBatchesForAgent(
                agent.getId(), organizationId
        );

        if (activeBatches.isEmpty()) {
            log.debug("#noActiveBatches organizationId={} agentId={}", organizationId, agent.getId());
            return;
        }

        for (IflowEmbeddingCreationBatch embeddingCreationBatch : activeBatches) {
            try {
                JsonNode statusNode = openAIEmbeddingClient.getBatchJobStatus(embeddingCreationBatch.getOpenaiBatchId());
                // When the status field is missing, path().asText() gives an empty string, which
                // matches none of the branches below, so the batch is treated as still pending.
                String status = statusNode.path("status").asText();

                // Statuses are matched ignoring case. Completed goes to output handling, the three
                // terminal failure statuses go to failure handling, and anything else waits for
                // the next scheduled poll.
                if ("completed".equalsIgnoreCase(status)) {
                    handleCompletedBatch(embeddingCreationBatch, statusNode, agent, organizationId);
                } else if ("failed".equalsIgnoreCase(status)
                        || "cancelled".equalsIgnoreCase(status)
                        || "expired".equalsIgnoreCase(status)) {
                    handleBatchFailure(embeddingCreationBatch, statusNode, status);
                } else {
                    // batch will be re-polled in a scheduler
                    log.debug(
                            "#batchPending internalBatchId={} openAiBatch={} openAiStatus={} rawStatusNode={}",
                            embeddingCreationBatch.getId(),
                            embeddingCreationBatch.getOpenaiBatchId(),
                            status,
                            statusNode
                    );
                }
            } catch (ApplicationException exception) {
                // A retryable error leaves the batch active so the next poll tries again. A
                // non-retryable error marks the batch failed with the root cause message.
                boolean retryable = exception.isRetryable();
                if (retryable) {
                    log.warn(
                            "#pollBatch retryableError internalBatchId={} organizationId={} agentId={} message={}",
                            embeddingCreationBatch.getId(), organizationId, agent.getId(), exception.getMessage(), exception
                    );
                } else {
                    iflowEmbeddingPersistenceService.markBatchAsFailed(embeddingCreationBatch, ExceptionUtils.getRootCauseMessage(exception));
                    log.error(
                            "#pollBatch not recoverable error internalBatchId={} organizationId={} agentId={}",
                            embeddingCreationBatch.getId(), organizationId, agent.getId(), exception
                    );
                }
            } catch (Exception unexpectedException) {
                // Any other exception is only logged, so the batch keeps its state and the agent's
                // remaining batches are still polled.
                log.error(
                        "#pollBatch unexpectedError internalBatchId={} organizationId={} agentId={}",
                        embeddingCreationBatch.getId(), organizationId, agent.getId(), unexpectedException
                );
            }
        }
    }

    /**
     * Reads the code and message from the first element of errors.data. When that element is
     * absent both stay null, and equalsIgnoreCase with null returns false, so the token-limit
     * branch is skipped.
     */
    private void handleBatchFailure(IflowEmbeddingCreationBatch embeddingCreationBatch, JsonNode statusNode, String status) {
        JsonNode errorsNode = statusNode.get("errors");
        JsonNode firstErrorNode = null;
        if (errorsNode != null && errorsNode.isObject()) {
            JsonNode dataNode = errorsNode.get("data");
            if (dataNode != null && dataNode.isArray() && !dataNode.isEmpty()) {
                firstErrorNode = dataNode.get(0);
            }
        }
        String errorCode = null;
        String errorMessage = null;
        if (firstErrorNode != null) {
            errorCode = firstErrorNode.path("code").asText();
            errorMessage = firstErrorNode.path("message").asText();
        }
        if ("token_limit_exceeded".equalsIgnoreCase(errorCode)) {
            // On a token limit error, the entries are reverted to pending before the batch is
            // marked failed. The batch keeps only the raw error message, which may be null.
            iflowEmbeddingPersistenceService.revertEntriesToPendingByBatchId(
                    embeddingCreationBatch.getId(),
                    embeddingCreationBatch.getAgentId(),
                    embeddingCreationBatch.getOrganizationId()
            );
            log.warn(
                    "#tokenLimitExceeded all entries off batch reverted to pending internalBatchId={} openAiBatchId={} statusNode={}",
                    embeddingCreationBatch.getId(),
                    embeddingCreationBatch.getOpenaiBatchId(),
                    statusNode
            );
            iflowEmbeddingPersistenceService.markBatchAsFailed(embeddingCreationBatch, errorMessage);
            return;
        }

        // Builds the failure text. With message "x" and status failed it becomes "message=x |
        // status=failed"; with a blank or missing message it becomes "Batch ended with status:
        // failed".
        StringBuilder failureMessageBuilder = new StringBuilder();
        if (StringUtils.isNotBlank(errorMessage)) {
            failureMessageBuilder.append("message=").append(errorMessage);
        }
        if (failureMessageBuilder.isEmpty()) {
            failureMessageBuilder.append("Batch ended with status: ").append(status);
        } else {
            failureMessageBuilder.append(" | status=").append(status);
        }

        iflowEmbeddingPersistenceService.markBatchAsFailed(embeddingCreationBatch, failureMessageBuilder.toString());
        log.error(
                "#batchFailed internalBatchId={} openAiBatchId={} status={} failureMessage={}",
                embeddingCreationBatch.getId(),
                embeddingCreationBatch.getOpenaiBatchId(),
                status,
                failureMessageBuilder
        );
    }

    /**
     * A completed batch without output_file_id is marked failed, because path().asText() returns
     * an empty string when the field is missing. Otherwise the output JSONL is first downloaded to
     * a local file, and that path is passed to finalizeBatchOutput together with the output file
     * id.
     */
    private void handleCompletedBatch(IflowEmbeddingCreationBatch embeddingCreationBatch, JsonNode statusNode, Agent agent, String organizationId) {
        String outputFileId = statusNode.path("output_file_id").asText();
        if (StringUtils.isBlank(outputFileId)) {
            iflowEmbeddingPersistenceService.markBatchAsFailed(embeddingCreationBatch, "Missing output_file_id in completed batch");
            return;
        }

        Path jsonlFilePath = openAIEmbeddingClient.downloadBatchOutputToFile(outputFileId);
        iflowEmbeddingPersistenceService.finalizeBatchOutput(
                embeddingCreationBatch,
                jsonlFilePath,
                agent.getId(),
                organizationId,
                outputFileId
        );

        log.debug("#batchCompleted internalBatchId={} organizationId={} agentId={}",
                embeddingCreationBatch.getId(),
                organizationId,
                agent.getId()
        );
    }

}
