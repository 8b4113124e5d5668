/*
 * Loads the agent and the tracked objects named in a deployment request and stores them on the
 * process. It rejects the request with IllegalArgumentException when the agent is missing or any
 * requested group cannot be matched. initAndValidateProcessData is the entry point, and it
 * resolves the agent first, so a bad agent id fails before any tracked object search runs.
 */
package com.garravan.irt.devops.operations.deployment.deploymentprocess.domain;

import com.garravan.irt.common.dto.criteria.TrackedObjectSearchCriteria;
import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.TrackedObject;
import com.garravan.irt.dao.daowrapper.AgentDao;
import com.garravan.irt.dao.daowrapper.TrackedObjectDao;
import com.garravan.irt.devops.operations.deployment.deploymentprocess.api.dto.DeploymentRequestDto;
import com.garravan.irt.devops.operations.deployment.deploymentprocess.execution.DeploymentService;

import java.util.List;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.collections4.ListUtils;
import org.springframework.stereotype.Service;

@Service
@RequiredArgsConstructor
@Slf4j
public class DeploymentProcessInitializer {

    private final TrackedObjectDao trackedObjectDao;
    private final AgentDao agentDao;

    /**
     * Both steps write into the given process, so if the tracked object step throws, the agent has
     * already been set but no tracked objects are added.
     */
    public void initAndValidateProcessData(DeploymentProcess process) {
        initAgent(process);
        initTrackedObjects(process);
    }

    private void initAgent(DeploymentProcess process) {
        // The lookup passes both the agent id and the process's organization id, and a null result
        // is reported as an unknown agent.
        Agent agent = agentDao.getByIdAndOrganizationId(
            process.getRequest().getBusinessData().getAgentId(),
            process.getOrganizationId()
        );
        if (agent == null) {
            throw new IllegalArgumentException(
                String.format(
                    "Couldn't find agent by id %s",
                    process.getRequest().getBusinessData().getAgentId()
                )
            );
        }
        process.setAgent(agent);
    }

    private void initTrackedObjects(DeploymentProcess process) {
        final DeploymentRequestDto requestBusinessData = process.getRequest().getBusinessData();
        // Searches only the latest, non-deleted versions of the deployable object types for the
        // request's agent and groups. The request's flag chooses whether the batch SQL session is
        // used.
        List<TrackedObject> foundTrackedObjects = trackedObjectDao.searchByCriteria(
            TrackedObjectSearchCriteria
                .builder(process.getOrganizationId())
                .agentId(requestBusinessData.getAgentId())
                .objectTypes(DeploymentService.DEPENDENT_OBJECT_TO_DEPLOY_ORDERED)
                .groupIds(requestBusinessData.getTrackedObjectGroupIds())
                .isLastObjects(true)
                .isDeleted(false)
                .build(),
            process.getRequest().isUseBatchSqlSession()
        );
        if (foundTrackedObjects.isEmpty()) {
            throw new IllegalArgumentException(
                String.format(
                    "Couldn't find tracked object versions by agent id %s and group ids [%s]",
                    requestBusinessData.getAgentId(),
                    requestBusinessData.getTrackedObjectGroupIds()
                )
            );
        }
        // Expects one found object per requested group id, comparing counts only. Example: groups
        // [g1, g2, g3] with objects found for g1 and g3 gives 2 versus 3, the subtraction leaves
        // [g2] for the trace log, and the message reports 1 missing object.
        if (foundTrackedObjects.size() != requestBusinessData.getTrackedObjectGroupIds().size()) {
            List<String> notFoundTrackedObjectGroupIds = ListUtils.subtract(
                requestBusinessData.getTrackedObjectGroupIds(),
                foundTrackedObjects
                    .stream()
                    .map(TrackedObject::getGroupId)
                    .toList()
            );
            log.trace("Agent id: {}, group ids used in search: {}", requestBusinessData.getAgentId(), requestBusinessData.getTrackedObjectGroupIds());
            log.trace("Not found group ids: {}", notFoundTrackedObjectGroupIds);
            throw new IllegalArgumentException(
                String.format(
                    "%d tracked objects were not found by group ids from request. Verify that deleted objects were not selected and try again",
                    requestBusinessData.getTrackedObjectGroupIds().size() - foundTrackedObjects.size()
                )
            );
        }
        // Appends to the process's existing list rather than replacing it.
        process.getTrackedObjects().addAll(foundTrackedObjects);
    }
}
