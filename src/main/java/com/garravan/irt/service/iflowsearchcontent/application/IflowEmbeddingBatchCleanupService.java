/*
 * Deletes embedding-creation batches marked COMPLETED that are older than one day. It walks every
 * active organization and, within each, the CPI agents that have iFlow search content enabled. The
 * cutoff is computed once, so all organizations share it, and a failure in one organization is
 * logged without stopping the rest.
 */
package com.garravan.irt.service.iflowsearchcontent.application;

import com.garravan.irt.common.dto.criteria.AgentSearchCriteria;
import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.embeddingsearch.IflowEmbeddingCreationBatchStatus;
import com.garravan.irt.common.model.enumeration.Platform;
import com.garravan.irt.dao.daowrapper.AgentDao;
import com.garravan.irt.dao.daowrapper.IflowEmbeddingCreationBatchDao;
import com.garravan.irt.dao.daowrapper.OrganizationDao;

import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Service;

@Slf4j
@Service
@RequiredArgsConstructor
public class IflowEmbeddingBatchCleanupService {

    private final IflowEmbeddingCreationBatchDao iflowEmbeddingCreationBatchDao;
    private final OrganizationDao organizationDao;
    private final AgentDao agentDao;

    public void deleteCompletedBatchesOlderThanOneDay() {
        // A 24-hour window back from now, not a calendar day: a run at 12:00 passes a cutoff of
        // 12:00 on the previous day.
        Instant deletionThresholdInstant = Instant.now().minus(1, ChronoUnit.DAYS);
        Date deletionThresholdDate = Date.from(deletionThresholdInstant);

        log.debug("Starting cleanup of completed embedding batches older than {}", deletionThresholdDate);

        List<String> organizationIds = organizationDao.getActiveOrganizationIds();

        for (String organizationId : organizationIds) {
            try {
                log.debug("#deleteCompletedBatchesOlderThanOneDay organizationId={}", organizationId);

                AgentSearchCriteria agentSearchCriteria = new AgentSearchCriteria(organizationId);
                agentSearchCriteria.setPlatforms(Collections.singletonList(Platform.CPI));
                List<Agent> agents = agentDao.searchByCriteria(agentSearchCriteria);

                for (Agent agent : agents) {
                    // Agents without the feature are skipped, so their batches stay untouched
                    // whatever their age.
                    if (!agent.getDeserializedAdditionalData().isEnableIFlowSearchContent()) {
                        continue;
                    }

                    String agentId = agent.getId();
                    int deletedRows = iflowEmbeddingCreationBatchDao.deleteCompletedBatchesOlderThan(
                        deletionThresholdDate,
                        IflowEmbeddingCreationBatchStatus.COMPLETED,
                        agentId,
                        organizationId
                    );

                    // A pass that deletes nothing writes no info line.
                    if (deletedRows > 0) {
                        log.info("Deleted {} completed embedding batches older than {} for organizationId={}, agentId={}",
                            deletedRows, deletionThresholdDate, organizationId, agentId);
                    }
                }
            } catch (Exception exception) {
                // Only the message is logged, without the stack trace. An exception from any agent
                // ends that organization's pass, so its remaining agents are skipped.
                log.error("Failed to cleanup embedding batches for organizationId={}: {}", organizationId, exception.getMessage());
            }
        }
    }
}
