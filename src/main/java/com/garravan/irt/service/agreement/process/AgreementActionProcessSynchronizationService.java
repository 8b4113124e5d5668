/*
 * Drives the two synchronization hops around an agreement action. Before the action, it queues a
 * synchronization request for the agent whose finish event carries a destination route and the
 * process id. When that event returns, the process id is read from it, and the cached context is
 * fetched and moved to the stage for the requested action. After the action, it fetches the
 * context by id, marks it as in post synchronization and builds a second request pointing at the
 * post-synchronization route, so both callbacks can find the cached context again through the
 * process id.
 */
package com.garravan.irt.service.agreement.process;

import com.garravan.irt.common.dto.synchronization.CttSynchronizationRequest;
import com.garravan.irt.common.dto.synchronization.SynchronizationFinishedEvent;
import com.garravan.irt.common.jobs.Constants;
import com.garravan.irt.service.agreement.api.dto.AgreementAction;
import com.garravan.irt.service.agreement.domain.AgreementActionProcessContext;
import com.garravan.irt.service.agreement.domain.AgreementActionProcessStage;

import java.util.HashMap;
import java.util.Map;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.experimental.FieldDefaults;
import lombok.extern.slf4j.Slf4j;

import org.apache.camel.Body;
import org.apache.camel.Header;
import org.apache.camel.ProducerTemplate;
import org.springframework.stereotype.Service;

@FieldDefaults(level = AccessLevel.PRIVATE, makeFinal = true)
@AllArgsConstructor
@Slf4j
@Service
public class AgreementActionProcessSynchronizationService {

    /**
     * Written into the finish-event headers under DESTINATION; having one route per hop keeps the
     * initial and post synchronization callbacks apart.
     */
    public static final String DESTINATION_ROUTE_AFTER_INITIAL_SYNCHRONIZATION = "seda:startAgreementActionManagementAfterInitialSynchronization";
    public static final String DESTINATION_ROUTE_AFTER_POST_SYNCHRONIZATION = "seda:finishAgreementActionManagementAfterPostSynchronization";

    ProducerTemplate producerTemplate;
    AgreementActionProcessManager agreementActionProcessManager;

    public void startInitialSynchronization(AgreementActionProcessContext agreementActionProcessContext) {
        log.debug("#startInitialSynchronization: agreementActionProcessContext = {}", agreementActionProcessContext);

        // Only the agent id is set on the factory-made request; the two finish-event headers are
        // what tie the synchronization back to this process.
        CttSynchronizationRequest synchronizationRequest = CttSynchronizationRequest.createRequestForTpmObject();
        synchronizationRequest.setAgentId(agreementActionProcessContext.getRequest().getAgentId());
        synchronizationRequest.getSynchronizationFinishedEventHeaders().put(
            SynchronizationFinishedEvent.EventHeader.DESTINATION.name(),
            DESTINATION_ROUTE_AFTER_INITIAL_SYNCHRONIZATION
        );
        synchronizationRequest.getSynchronizationFinishedEventHeaders().put(
            SynchronizationFinishedEvent.EventHeader.AGREEMENT_ACTION_MANAGEMENT_PROCESS_ID.name(),
            agreementActionProcessContext.getRequestId()
        );

        Map<String, Object> headers = new HashMap<>();
        headers.put("agentId", synchronizationRequest.getAgentId());
        headers.put("organizationId", agreementActionProcessContext.getOrganizationId());
        headers.put("synchronizationRequest", synchronizationRequest);

        // The body is null: the synchronization request travels in the synchronizationRequest
        // header alongside agentId and organizationId.
        producerTemplate.sendBodyAndHeaders(
            Constants.CoreRoutes.CTT_SYNCHRONIZATION_FILTERING_ROUTE.sourceChannel,
            null,
            headers
        );
    }

    /**
     * When called as a Camel bean method, the event is bound from the synchronizationFinishedEvent
     * header; the method below calls it directly with its body instead.
     */
    public String fetchRequestId(@Header("synchronizationFinishedEvent") SynchronizationFinishedEvent synchronizationFinishedEvent) {
        log.debug("#fetchRequestId, synchronizationFinishedEvent = {}", synchronizationFinishedEvent);
        return (String) synchronizationFinishedEvent.getEventHeaders().get(SynchronizationFinishedEvent.EventHeader.AGREEMENT_ACTION_MANAGEMENT_PROCESS_ID.name());
    }

    public AgreementActionProcessContext retrieveAgreementActionProcessAfterInitialSynchronization(@Body SynchronizationFinishedEvent synchronizationFinishedEvent) {
        log.debug("#retrieveAgreementActionProcessAfterInitialSynchronization synchronizationFinishedEvent  = {}", synchronizationFinishedEvent);
        String requestId = fetchRequestId(synchronizationFinishedEvent);
        // Throws ApplicationException if the process expired from the manager's cache or was never
        // registered, so a late callback fails here.
        AgreementActionProcessContext agreementActionProcessContext = agreementActionProcessManager.getAgreementActionProcessContext(requestId);

        AgreementAction actionName = agreementActionProcessContext.getRequest().getAgreementAction();
        // Unlike registration, this ignores the skip flag: arriving here means synchronization
        // ran, so each action maps straight to its work stage, for example UPDATE to
        // UPDATE_AGREEMENT.
        AgreementActionProcessStage stage = switch (actionName) {
            case ACTIVATE -> AgreementActionProcessStage.ACTIVATE_AGREEMENT;
            case DEACTIVATE -> AgreementActionProcessStage.DEACTIVATE_AGREEMENT;
            case UPDATE -> AgreementActionProcessStage.UPDATE_AGREEMENT;
            case DELETE -> AgreementActionProcessStage.DELETE_AGREEMENT;
        };

        // Logged before the stage change; for DEACTIVATE the trace reads "proceed to the
        // deactivate agreement action."
        agreementActionProcessContext.logProgress("Initial synchronization completed, proceed to the " + actionName.name().toLowerCase() + " agreement action.");
        agreementActionProcessContext.setStage(stage);
        return agreementActionProcessContext;
    }

    /**
     * requestId is bound from a Camel header, so the route must set it before invoking this
     * method.
     */
    public CttSynchronizationRequest preparePostSynchronizationRequest(@Header("requestId") String requestId) {
        log.debug("#preparePostSynchronizationRequest: requestId = {}", requestId);
        AgreementActionProcessContext agreementActionProcessContext = agreementActionProcessManager.getAgreementActionProcessContext(requestId);
        // The stage is set before the request is built, so the context already reads
        // POST_SYNCHRONIZATION even if the returned request is never sent.
        agreementActionProcessContext.setStage(AgreementActionProcessStage.POST_SYNCHRONIZATION);

        CttSynchronizationRequest synchronizationRequest = CttSynchronizationRequest.createRequestForTpmObject();
        synchronizationRequest.setAgentId(agreementActionProcessContext.getRequest().getAgentId());
        synchronizationRequest.getSynchronizationFinishedEventHeaders().put(
            SynchronizationFinishedEvent.EventHeader.DESTINATION.name(),
            DESTINATION_ROUTE_AFTER_POST_SYNCHRONIZATION
        );
        synchronizationRequest.getSynchronizationFinishedEventHeaders().put(
            SynchronizationFinishedEvent.EventHeader.AGREEMENT_ACTION_MANAGEMENT_PROCESS_ID.name(),
            agreementActionProcessContext.getRequestId()
        );

        // Unlike the initial hop, this returns the request without sending it, leaving dispatch to
        // the caller; for DELETE the trace reads "Agreement delete is completed, doing post
        // synchronization."
        String actionName = agreementActionProcessContext.getRequest().getAgreementAction().name();
        agreementActionProcessContext.logProgress("Agreement " + actionName.toLowerCase() + " is completed, doing post synchronization.");
        return synchronizationRequest;
    }

}
