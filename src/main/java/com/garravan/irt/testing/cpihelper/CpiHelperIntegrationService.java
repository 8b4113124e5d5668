/*
 * Answers a CPI helper request by finding the agent for a system id or tenant host, loading the
 * named package and artifact from that tenant, and checking whether the locally tracked copy is
 * missing or older than the tenant artifact. getDataForCpiHelperIntegration drives the flow.
 * findAgent runs first because the agent supplies both the request context for the package client
 * and the agent id that scopes every later lookup. getObjectType then maps the caller's type
 * labels, and findTrackedObject locates the tracked copy. For "record-messages" on iflows, the
 * method also resolves the iflow integration object and a test run id. Every lookup passes
 * batchMode false, and the findings are packed into a CpiHelperIntegrationResponse.
 */
package com.garravan.irt.testing.cpihelper;

import com.garravan.integration.cpi.client.IntegrationPackageClient;
import com.garravan.integration.cpi.entity.designtime_artifacts.IntegrationPackage;
import com.garravan.irt.common.dto.criteria.AgentSearchCriteria;
import com.garravan.irt.common.dto.criteria.IntegrationObjectSearchCriteria;
import com.garravan.irt.common.dto.criteria.MessageRunSearchCriteria;
import com.garravan.irt.common.dto.criteria.TrackedObjectSearchCriteria;
import com.garravan.irt.common.dto.response.CpiHelperIntegrationResponse;
import com.garravan.irt.common.exception.ApplicationException;
import com.garravan.irt.common.integration.RequestContextCreationService;
import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.CpiIntegrationObjectData;
import com.garravan.irt.common.model.IntegrationObject;
import com.garravan.irt.common.model.MessageRun;
import com.garravan.irt.common.model.TrackedObject;
import com.garravan.irt.common.model.enumeration.IntegrationObjectType;
import com.garravan.irt.common.model.enumeration.TrackedObjectType;
import com.garravan.irt.cpi.integration.CpiIntegrationObjectDataRuntimeLoader;
import com.garravan.irt.dao.daowrapper.AgentDao;
import com.garravan.irt.dao.daowrapper.MessageRunDao;
import com.garravan.irt.dao.daowrapper.TrackedObjectDao;
import com.garravan.irt.dao.service.IntegrationObjectSearchService;
import com.garravan.irt.testing.cpihelper.dto.CpiHelperIntegrationRequest;

import java.util.Collections;
import java.util.Date;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Service;

@Slf4j
@Service
@AllArgsConstructor
public class CpiHelperIntegrationService {

    private final IntegrationObjectSearchService integrationObjectSearchService;
    private final AgentDao agentDao;
    private final TrackedObjectDao trackedObjectDao;
    private final MessageRunDao messageRunDao;
    private final IntegrationPackageClient integrationPackageClient;
    private final RequestContextCreationService requestContextCreationService;
    private final CpiIntegrationObjectDataRuntimeLoader cpiIntegrationObjectDataRuntimeLoader;

    /**
     * Throws ApplicationException when the agent, the tenant artifact or a required parent object
     * cannot be found, or when a lookup returns several matches. A missing tracked object is not
     * an error: it sets needToSynchronize and a warning instead.
     */
    public CpiHelperIntegrationResponse getDataForCpiHelperIntegration(CpiHelperIntegrationRequest request, String organizationId) {
        log.debug("#getDataForCpiHelperIntegration(CpiHelperIntegrationRequest request, String organizationId): {}, {}", request, organizationId);
        boolean batchMode = false;
        Agent agent = findAgent(request.getSystemId(), request.getTenantHost(), organizationId, batchMode);
        IntegrationPackage integrationPackage = integrationPackageClient.getIntegrationPackageByTechnicalName(requestContextCreationService.createRequestContext(agent), request.getPackageTechnicalName());

        TrackedObjectType objectType = getObjectType(request.getObjectType());
        // The resource type is optional. When it is given, the full name is searched as that
        // resource type. The artifact itself keeps objectType for the tenant lookup and for the
        // parent check.
        TrackedObjectType resourceObjectType = StringUtils.isNotEmpty(request.getResourceObjectType()) ? getObjectType(request.getResourceObjectType()) : null;

        CpiIntegrationObjectData cpiArtifact = cpiIntegrationObjectDataRuntimeLoader.getCpiArtifact(
            agent,
            integrationPackage.getTechnicalName(),
            integrationPackage.getDisplayedName(),
            integrationPackage.getExternalId(),
            request.getArtifactTechnicalName(),
            objectType
        );

        // The loader's null result means the artifact does not exist on the tenant, and nothing
        // useful can be returned without it.
        if (cpiArtifact == null) {
            throw new ApplicationException(String.format("Can't find %s '%s'", objectType, request.getArtifactTechnicalName()));
        }

        String fullName = request.getFullName();
        // The full name, not the artifact technical name, identifies the tracked object. The type
        // is the resource type when one was given, otherwise the artifact type.
        TrackedObject trackedObject =
            findTrackedObject(fullName, resourceObjectType != null ? resourceObjectType : objectType, agent.getId(), organizationId, batchMode);

        boolean needToSynchronize = false;
        String warningMessage = null;

        if (trackedObject != null) {
            Date trackedObjectLastChangeDate;
            // A resource's freshness is judged by its parent artifact's last change date, because
            // the tenant modification date compared below belongs to the artifact. A resource with
            // no tracked parent is treated as an error rather than as needing synchronization.
            if (resourceObjectType != null) {
                TrackedObject parentTrackedObject = findTrackedObject(request.getArtifactTechnicalName(), objectType, agent.getId(), organizationId, batchMode);
                if (parentTrackedObject != null) {
                    trackedObjectLastChangeDate = parentTrackedObject.getLastChangeDate();
                } else {
                    throw new ApplicationException(String.format("Can't find parent object (%s) by name %s", objectType, request.getArtifactTechnicalName()));
                }
            } else {
                trackedObjectLastChangeDate = trackedObject.getLastChangeDate();
            }

            // The check is strictly after. For example, a tenant artifact modified at 10:05
            // against a tracked date of 10:00 asks for synchronization, while equal timestamps do
            // not.
            if (cpiArtifact.getModificationDate().after(trackedObjectLastChangeDate)) {
                needToSynchronize = true;
                warningMessage = String.format("%s was updated. Please synchronize tracked objects.", fullName);
            }
        } else {
            needToSynchronize = true;
            warningMessage = String.format("%s is not found. Please synchronize tracked objects.", fullName);
        }

        IntegrationObject integrationObject = null;
        String testRunId = null;
        // The literal comes first so that a null operation simply fails the check instead of
        // throwing. Both the integration object and the test run id stay null for other operations
        // and other object types.
        if ("record-messages".equals(request.getOperation()) && TrackedObjectType.CPI_IFLOW.equals(objectType)) {
            integrationObject = findIFlowIntegrationObject(request.getArtifactTechnicalName(), agent.getId(), organizationId, batchMode);
            // A missing iflow integration object is only logged, and the response carries null for
            // it.
            if (integrationObject == null) {
                log.debug("Can't find iflow integration object by agentId {} and name {}", agent.getId(), request.getArtifactTechnicalName());
            }

            // The test run id is looked up even when no integration object was found.
            testRunId = getTestRunIdByMessageGuid(request.getMessageGuid(), organizationId, batchMode);
        }

        return CpiHelperIntegrationResponse.builder()
            .agent(agent)
            .trackedObject(trackedObject)
            .integrationObject(integrationObject)
            .artifactObjectType(objectType)
            .testRunId(testRunId)
            .needToSynchronize(needToSynchronize)
            .warningMessage(warningMessage)
            .build();
    }

    /**
     * Labels are matched exactly and are case-sensitive; for example, "XSLT" becomes MAPPING. A
     * null label makes the string switch throw NullPointerException, and any unlisted label throws
     * IllegalArgumentException.
     */
    private TrackedObjectType getObjectType(String cpiHelperObjectType) {
        switch (cpiHelperObjectType) {
            case "IFlow":
                return TrackedObjectType.CPI_IFLOW;
            case "Value Mapping":
                return TrackedObjectType.VALUE_MAPPING;
            case "Script Collection":
                return TrackedObjectType.SCRIPT_COLLECTION;
            case "Message Mapping":
                return TrackedObjectType.CPI_MESSAGE_MAPPING;
            case "Script":
                return TrackedObjectType.SCRIPT;
            case "XSLT":
                return TrackedObjectType.MAPPING;
            case "Package":
                return TrackedObjectType.PACKAGE;
            default:
                throw new IllegalArgumentException(String.format("Object type %s is not supported in Garravan", cpiHelperObjectType));
        }
    }

    /**
     * A system id wins when it is non-empty and not the literal "undefined". Otherwise the agent
     * is searched by tenant host and must match exactly one agent: zero or several matches both
     * throw.
     */
    private Agent findAgent(String systemId, String tenantHost, String organizationId, boolean batchMode) {
        if (StringUtils.isNotEmpty(systemId) && !"undefined".equals(systemId)) {
            Agent agent = agentDao.getBySystemIdAndOrganizationId(systemId, organizationId, batchMode);
            if (agent == null) {
                throw new ApplicationException(String.format("Can't find agent by systemId %s", systemId));
            }
            return agent;
        } else {
            AgentSearchCriteria agentSearchCriteria = new AgentSearchCriteria(organizationId);
            agentSearchCriteria.setHost(tenantHost);
            List<Agent> agents = agentDao.searchByCriteria(agentSearchCriteria, batchMode);
            if (CollectionUtils.isEmpty(agents)) {
                throw new ApplicationException(String.format("Can't find agent by host %s", tenantHost));
            }
            if (CollectionUtils.size(agents) > 1) {
                throw new ApplicationException(String.format("Found %d agents with host %s", CollectionUtils.size(agents), tenantHost));
            }
            return agents.get(0);
        }
    }

    /**
     * Restricts the search to the latest non-deleted version for this agent, name and type.
     * Returns null when nothing matches, which callers treat as "not tracked", and throws when
     * more than one object matches.
     */
    private TrackedObject findTrackedObject(String technicalName, TrackedObjectType objectType, String agentId, String organizationId, boolean batchMode) {
        TrackedObjectSearchCriteria trackedObjectSearchCriteria = new TrackedObjectSearchCriteria(organizationId);
        trackedObjectSearchCriteria.setAgentId(agentId);
        trackedObjectSearchCriteria.setObjectNames(Collections.singletonList(technicalName));
        trackedObjectSearchCriteria.setObjectTypes(Collections.singletonList(objectType));
        trackedObjectSearchCriteria.setIsLastObjects(true);
        trackedObjectSearchCriteria.setIsDeleted(false);

        List<TrackedObject> trackedObjects = trackedObjectDao.searchByCriteria(trackedObjectSearchCriteria, batchMode);
        if (CollectionUtils.isEmpty(trackedObjects)) {
            return null;
        }
        if (CollectionUtils.size(trackedObjects) > 1) {
            throw new ApplicationException(String.format("Found %d %s tracked objects by agentId %s and name %s", CollectionUtils.size(trackedObjects), objectType, agentId, technicalName));
        }

        return trackedObjects.get(0);
    }

    /**
     * Loads the object data and recording configuration along with the match. Returns null for no
     * match and throws for several matches, the same as findTrackedObject.
     */
    private IntegrationObject findIFlowIntegrationObject(String iflowName, String agentId, String organizationId, boolean batchMode) {
        IntegrationObjectSearchCriteria integrationObjectSearchCriteria = new IntegrationObjectSearchCriteria(organizationId);
        integrationObjectSearchCriteria.setAgentId(agentId);
        integrationObjectSearchCriteria.setTechnicalName(iflowName);
        integrationObjectSearchCriteria.setObjectType(IntegrationObjectType.IFLOW);
        integrationObjectSearchCriteria.setInitObjectData(true);
        integrationObjectSearchCriteria.setInitRecordingConfiguration(true);
        integrationObjectSearchCriteria.setDeleted(false);

        List<IntegrationObject> integrationObjects = integrationObjectSearchService.searchByCriteria(integrationObjectSearchCriteria, batchMode);
        if (CollectionUtils.isEmpty(integrationObjects)) {
            return null;
        }
        if (CollectionUtils.size(integrationObjects) > 1) {
            throw new ApplicationException(String.format("Found %d iflow integration objects by agentId %s and name %s", CollectionUtils.size(integrationObjects), agentId, iflowName));
        }

        return integrationObjects.get(0);
    }

    /**
     * An empty or null GUID skips the query. When several message runs share the external id, the
     * first one returned supplies the test run id. A run without a test run id yields null.
     */
    private String getTestRunIdByMessageGuid(String messageGuid, String organizationId, boolean batchMode) {
        if (StringUtils.isEmpty(messageGuid)) {
            return null;
        }

        String testRunId = null;

        MessageRunSearchCriteria messageRunSearchCriteria = new MessageRunSearchCriteria(organizationId);
        messageRunSearchCriteria.setExternalMessageIds(Collections.singletonList(messageGuid));

        List<MessageRun> messageRuns = messageRunDao.searchByCriteria(messageRunSearchCriteria, batchMode);
        if (CollectionUtils.isNotEmpty(messageRuns)) {
            testRunId = messageRuns.get(0).getTestRunId();
        }

        return testRunId;
    }
}
