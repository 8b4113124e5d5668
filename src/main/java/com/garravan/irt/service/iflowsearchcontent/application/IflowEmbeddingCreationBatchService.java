/*
 * Turns pending iflow search-content embeddings into OpenAI batch jobs, with at most one job per
 * enabled CPI agent per run. For each active organization it lists the CPI agents and skips those
 * without iflow search content enabled. For each remaining agent it holds a per-agent process
 * lock, fetches up to 800 pending entries, renders them as JSONL, uploads the file, creates the
 * batch job, and saves a batch record linked to those entries. Failures are contained per agent
 * and per organization, so one failing agent does not stop the run. Only non-retryable
 * ApplicationExceptions mark entries as failed.
 */
package com.garravan.irt.service.iflowsearchcontent.application;

import com.garravan.irt.common.dto.criteria.AgentSearchCriteria;
import com.garravan.irt.common.exception.ApplicationException;
import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.embeddingsearch.IflowEmbeddingCreationBatch;
import com.garravan.irt.common.model.embeddingsearch.IflowSearchContentEmbedding;
import com.garravan.irt.common.model.enumeration.Platform;
import com.garravan.irt.common.progress.ProcessLock;
import com.garravan.irt.dao.daowrapper.AgentDao;
import com.garravan.irt.dao.daowrapper.IflowSearchContentEmbeddingDao;
import com.garravan.irt.dao.daowrapper.OrganizationDao;
import com.garravan.irt.service.iflowsearchcontent.application.batchprocessing.parser.IflowEmbeddingCreationBatchJsonlGenerator;
import com.garravan.irt.service.iflowsearchcontent.infrastructure.persistence.IflowEmbeddingPersistenceService;
import com.garravan.irt.service.iflowsearchcontent.infrastructure.web.client.OpenAIEmbeddingClient;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.exception.ExceptionUtils;
import org.springframework.stereotype.Service;

@Slf4j
@Service
@RequiredArgsConstructor
public class IflowEmbeddingCreationBatchService {

    /**
     * Caps how many pending entries one agent's batch takes in a single run; for example, with
     * 2000 pending, one run sends at most 800.
     */
    private static final int FETCH_PENDING_LIMIT = 800;

    private final IflowEmbeddingPersistenceService iflowEmbeddingPersistenceService;
    private final OrganizationDao organizationDao;
    private final AgentDao agentDao;
    private final OpenAIEmbeddingClient openAIEmbeddingClient;
    private final IflowSearchContentEmbeddingDao iflowSearchContentEmbeddingDao;
    /**
     * Built directly with new rather than injected through the constructor.
     */
    private final IflowEmbeddingCreationBatchJsonlGenerator iflowEmbeddingCreationBatchJsonlGenerator = new IflowEmbeddingCreationBatchJsonlGenerator();

    public void createIflowEmbeddingCreationBatches() {
        log.debug("#createIflowEmbeddingCreationBatches");
        List<String> organizationIds = organizationDao.getActiveOrganizationIds();
        for (String organizationId : organizationIds) {
            try {
                log.debug("#processingOrganization organizationId={}", organizationId);
                AgentSearchCriteria searchCriteria = new AgentSearchCriteria(organizationId);
                searchCriteria.setPlatforms(Collections.singletonList(Platform.CPI));
                List<Agent> agents = agentDao.searchByCriteria(searchCriteria);
                for (Agent agent : agents) {
                    if (!agent.getDeserializedAdditionalData().isEnableIFlowSearchContent()) {
                        continue;
                    }
                    String agentId = agent.getId();
                    // The key is scoped to organization and agent. The lock is taken before the
                    // fetch and released in finally, whatever the outcome.
                    String lockKey = "iflow-create_" + organizationId + "_" + agentId;

                    ProcessLock.lock(lockKey);
                    // Starts as an empty list so the catch block can still pass a list to
                    // markEntriesAsFailed when the fetch itself threw; in that case nothing is
                    // marked.
                    List<IflowSearchContentEmbedding> pendingEntries = new ArrayList<>();
                    try {
                        pendingEntries = iflowSearchContentEmbeddingDao.findPendingEmbeddings(
                                agentId, organizationId, FETCH_PENDING_LIMIT
                        );

                        createBatchesForAgent(pendingEntries, agentId, organizationId);
                    } catch (ApplicationException applicationException) {
                        String rootCauseMessage = ExceptionUtils.getRootCauseMessage(applicationException);
                        if (applicationException.isRetryable()) {
                            log.warn("#createIflowEmbeddingCreationBatches retryableError organizationId={} agentId={} errorMsg={}",
                                    organizationId,
                                    agentId,
                                    applicationException.getMessage(),
                                    applicationException
                            );
                        } else {
                            iflowEmbeddingPersistenceService.markEntriesAsFailed(pendingEntries, rootCauseMessage);
                            log.error("#createIflowEmbeddingCreationBatches nonRetryableOpenAiError organizationId={} agentId={} errorMsg={}",
                                    organizationId,
                                    agentId,
                                    applicationException.getMessage(),
                                    applicationException
                            );
                        }
                    } catch (Exception exception) {
                        String rootCauseMessage = ExceptionUtils.getRootCauseMessage(exception);
                        log.error("#createIflowEmbeddingCreationBatches internalError organizationId={} agentId={} rootCauseMsg={}",
                                organizationId,
                                agentId,
                                rootCauseMessage,
                                exception
                        );
                    } finally {
                        ProcessLock.unlock(lockKey);
                    }
                }
            } catch (Exception exception) {
                log.error("#createIflowEmbeddingCreationBatches failedForOrganization organizationId={}", organizationId, exception);
            }
        }
    }

    /**
     * Returns without any remote call when the list is empty. Otherwise the steps must run in this
     * order: the JSONL upload returns the input file id that the batch job needs, and the local
     * batch is saved with both ids and linked to the entries only after the job exists, so the
     * poller can later query it by its batch id.
     */
    private void createBatchesForAgent(List<IflowSearchContentEmbedding> pendingEntries, String agentId,
                                       String organizationId) {
        log.debug("#createBatchesForAgent organizationId={} agentId={}", organizationId, agentId);
        if (pendingEntries.isEmpty()) {
            return;
        }

        byte[] jsonlBytes = iflowEmbeddingCreationBatchJsonlGenerator.generateJsonlBytes(pendingEntries);

        String inputFileId = openAIEmbeddingClient.uploadBatchBytes(jsonlBytes);
        String batchApiId = openAIEmbeddingClient.createBatchJob(inputFileId);

        IflowEmbeddingCreationBatch iflowEmbeddingCreationBatch = IflowEmbeddingCreationBatch.newIflowEmbeddingCreationBatch(
                batchApiId,
                inputFileId,
                agentId,
                organizationId
        );

        iflowEmbeddingPersistenceService.saveEmbeddingBatchAndLinkEntriesWithBatch(
                iflowEmbeddingCreationBatch,
                pendingEntries
        );
    }

}
