/*
 * Turns an agreement action request into a background process and hands back its id at once. The
 * request is validated, the agent is loaded for the request's organization, a request context is
 * built for that agent, and a new context is created under a random UUID. The context is then
 * registered with the process manager and sent either to an initial synchronization or straight to
 * an in-memory queue. If registering or dispatching fails, the failure is logged, the finalizer is
 * asked to close the process if it got registered, and the original exception reaches the caller.
 */
package com.garravan.irt.service.agreement.process;

import com.garravan.integration.common.entity.RequestContext;
import com.garravan.irt.common.integration.RequestContextCreationService;
import com.garravan.irt.common.model.Agent;
import com.garravan.irt.dao.daowrapper.AgentDao;
import com.garravan.irt.service.agreement.api.AgreementActionManagementProcessApi;
import com.garravan.irt.service.agreement.api.dto.AgreementActionProcessRequest;
import com.garravan.irt.service.agreement.domain.AgreementActionProcessContext;
import com.garravan.irt.service.agreement.domain.AgreementActionProcessStage;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.experimental.FieldDefaults;
import lombok.extern.slf4j.Slf4j;

import org.apache.camel.ProducerTemplate;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.springframework.stereotype.Service;

@AllArgsConstructor
@FieldDefaults(level = AccessLevel.PRIVATE, makeFinal = true)
@Slf4j
@Service
public class AgreementActionProcessStarter implements AgreementActionManagementProcessApi {

    AgentDao agentDao;
    ProducerTemplate producerTemplate;
    RequestContextCreationService requestContextCreationService;
    AgreementActionProcessManager agreementActionProcessManager;
    AgreementActionProcessSynchronizationService agreementActionProcessSynchronizationService;
    AgreementActionProcessFinalizer agreementActionProcessFinalizer;

    @Override
    public String runAgreementActionProcess(AgreementActionProcessRequest agreementActionProcessRequest) {
        log.debug("#runAgreementActionProcess, agreementActionProcessRequest = {}", agreementActionProcessRequest);
        // Validation runs before any lookup, so an invalid request fails without touching the
        // agent DAO or creating a process.
        agreementActionProcessRequest.validate();

        Agent agent = agentDao.getByIdAndOrganizationId(agreementActionProcessRequest.getAgentId(), agreementActionProcessRequest.getOrganizationId());
        RequestContext requestContext = requestContextCreationService.createRequestContext(agent);

        boolean skipInitialSynchronization = agreementActionProcessRequest.isSkipInitialSynchronization();

        // Mirrors the mapping in the manager's registration, which sets the stage again from the
        // same request, so the value chosen here is only what the context holds until it is
        // registered.
        AgreementActionProcessStage agreementActionProcessStage = switch (agreementActionProcessRequest.getAgreementAction()) {
            case ACTIVATE -> skipInitialSynchronization ?
                AgreementActionProcessStage.ACTIVATE_AGREEMENT :
                AgreementActionProcessStage.INITIAL_SYNCHRONIZATION;
            case DEACTIVATE -> skipInitialSynchronization ?
                AgreementActionProcessStage.DEACTIVATE_AGREEMENT :
                AgreementActionProcessStage.INITIAL_SYNCHRONIZATION;
            case UPDATE -> skipInitialSynchronization ?
                AgreementActionProcessStage.UPDATE_AGREEMENT :
                AgreementActionProcessStage.INITIAL_SYNCHRONIZATION;
            case DELETE -> skipInitialSynchronization ?
                AgreementActionProcessStage.DELETE_AGREEMENT :
                AgreementActionProcessStage.INITIAL_SYNCHRONIZATION;
        };

        // A fresh random UUID on every call, so two identical requests start two separate
        // processes with distinct ids.
        String processId = UUID.randomUUID().toString();
        AgreementActionProcessContext agreementActionProcessContext = new AgreementActionProcessContext(
            processId,
            agreementActionProcessRequest.getOrganizationId(),
            agreementActionProcessStage,
            requestContext,
            agreementActionProcessRequest
        );

        return createAndStartAgreementActionProcess(agreementActionProcessContext);
    }

    /**
     * Public so a caller with a ready-built context can start it directly; the returned id is the
     * key under which the manager caches the context.
     */
    public String createAndStartAgreementActionProcess(AgreementActionProcessContext agreementActionProcessContext) {
        log.debug("#createAndStartAgreementActionProcess, agreementActionProcessContext = {}", agreementActionProcessContext);

        try {
            agreementActionProcessManager.registerAgreementActionProcessContextNewProcess(agreementActionProcessContext);
            startAgreementActionProcessAsynchronously(agreementActionProcessContext);
            return agreementActionProcessContext.getRequestId();
        } catch (Exception ex) {
            handleExceptionAndDeleteRegisteredAgreementActivationProcess(ex, agreementActionProcessContext);
            throw ex;
        }
    }

    private void startAgreementActionProcessAsynchronously(AgreementActionProcessContext agreementActionProcessContext) {
        // Uses the same skip flag that chose the start stage, so a context starting at
        // INITIAL_SYNCHRONIZATION always goes to synchronization and one starting at an action
        // stage always goes to the queue.
        if (!agreementActionProcessContext.getRequest().isSkipInitialSynchronization()) {
            // callback with registered synchronization request will be sent to
            // AgreementActionProcessSynchronizationService.DESTINATION_ROUTE_AFTER_INITIAL_SYNCHRONIZATION route
            log.debug("start initial synchronization, requestId = {}", agreementActionProcessContext.getRequestId());
            agreementActionProcessSynchronizationService.startInitialSynchronization(agreementActionProcessContext);
        } else {
            // A seda endpoint is an in-memory asynchronous queue, so this call returns once the
            // message is queued; purgeWhenStopping discards messages still waiting when the
            // endpoint stops.
            producerTemplate.sendBodyAndHeaders(
                "seda:agreementActionProcess?purgeWhenStopping=true",
                agreementActionProcessContext,
                prepareHeaders(agreementActionProcessContext)
            );
        }
    }

    private void handleExceptionAndDeleteRegisteredAgreementActivationProcess(
        Exception ex,
        AgreementActionProcessContext agreementActionProcessContext
    ) {
        String errorMessage = String.format(
            "Processing of AgreementActionProcessContext %s failed. Cause: %s",
            agreementActionProcessContext,
            ex.getMessage()
        );
        log.error(errorMessage, ex);
        // the error may happen before the context is registered,
        // so the finalizer only finishes the process if it exists
        try {
            // Wrapped in its own try so a failure while finishing is only logged and never
            // replaces the exception the caller rethrows.
            agreementActionProcessFinalizer.finishAgreementActionProcessIfRegistered(agreementActionProcessContext.getRequestId(), errorMessage);
        } catch (Exception finishProcessEx) {
            // With two placeholders and a trailing throwable, SLF4J fills the placeholders from
            // the first two arguments and logs the last one as the exception with its stack trace.
            log.error(
                "Error occurred during agreement actions management process {}: {}",
                agreementActionProcessContext.getRequestId(),
                ExceptionUtils.getMessage(finishProcessEx),
                finishProcessEx
            );
        }
    }

    /**
     * Copies the routing data the queue's consumer reads from headers, so it need not dig into the
     * body; batchMode comes from the request's batch SQL session flag.
     */
    private Map<String, Object> prepareHeaders(AgreementActionProcessContext context) {
        Map<String, Object> headers = new HashMap<>();
        headers.put("processId", context.getRequestId());
        headers.put("organizationId", context.getOrganizationId());
        headers.put("batchMode", context.getRequest().isUseBatchSqlSession());
        headers.put("processTitle", context.getProcessTitle());
        headers.put("agreementAction", context.getRequest().getAgreementAction());
        return headers;
    }

}
