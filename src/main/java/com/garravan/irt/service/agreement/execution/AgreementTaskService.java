/*
 * Passes each of the four agreement tasks to the agreement tasks client with a request context
 * built for the agent. Every task loads the agent again by id and organization. When no agent is
 * found, it throws an ApplicationException before anything reaches the tenant.
 */
package com.garravan.irt.service.agreement.execution;

import com.garravan.integration.common.entity.RequestContext;
import com.garravan.integration.tpm.client.AgreementTasksClient;
import com.garravan.irt.common.exception.ApplicationException;
import com.garravan.irt.common.facade.AgreementTaskServiceFacade;
import com.garravan.irt.common.integration.RequestContextCreationService;
import com.garravan.irt.common.model.Agent;
import com.garravan.irt.dao.daowrapper.AgentDao;

import java.util.List;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Service;

/**
 * Runs the agreement tasks (activate, deactivate, update, delete) on the Trading Partner
 * Management of the agent's tenant.
 */
@Slf4j
@Service
@RequiredArgsConstructor
public class AgreementTaskService implements AgreementTaskServiceFacade {

    private final AgentDao agentDao;
    private final RequestContextCreationService requestContextCreationService;
    private final AgreementTasksClient agreementTasksClient;

    public void activateAgreement(String agentId, String agreementId, String organizationId) {
        log.debug("#activateAgreement: agentId={}, agreementId={}", agentId, agreementId);
        // The context is built as the argument, before the client is called, so a missing agent
        // fails first.
        agreementTasksClient.activateAgreement(createRequestContext(agentId, organizationId), agreementId);
    }

    public void deactivateAgreement(String agentId, String agreementId, String organizationId) {
        log.debug("#deactivateAgreement: agentId={}, agreementId={}", agentId, agreementId);
        agreementTasksClient.deactivateAgreement(createRequestContext(agentId, organizationId), agreementId);
    }

    /**
     * The transaction id list is passed to the client as given, with no check for null or empty.
     */
    public void updateAgreement(String agentId, String agreementId, List<String> b2bScenarioTransactionIds, String organizationId) {
        log.debug("#updateAgreement: agentId={}, agreementId={}, transactions={}", agentId, agreementId, b2bScenarioTransactionIds);
        agreementTasksClient.updateAgreement(createRequestContext(agentId, organizationId), agreementId, b2bScenarioTransactionIds);
    }

    public void deleteAgreement(String agentId, String agreementId, String organizationId) {
        log.debug("#deleteAgreement: agentId={}, agreementId={}", agentId, agreementId);
        agreementTasksClient.deleteAgreement(createRequestContext(agentId, organizationId), agreementId);
    }

    private RequestContext createRequestContext(String agentId, String organizationId) {
        Agent agent = agentDao.getByIdAndOrganizationId(agentId, organizationId);
        // The exception names only the agent id; the organization id is not part of the message.
        if (agent == null) {
            throw new ApplicationException(String.format("Can't find agent by id %s", agentId));
        }
        // The context comes from the agent record just loaded, so each task uses the data the
        // agent holds at that moment.
        return requestContextCreationService.createRequestContext(agent);
    }
}
