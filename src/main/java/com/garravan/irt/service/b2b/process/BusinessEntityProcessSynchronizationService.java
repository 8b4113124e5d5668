/*
 * Links a business entity process to Ctt synchronization. It builds the synchronization request
 * that routes the finished event back to the pipeline with the process id attached, and later
 * reads that id back out of the finished event.
 */
package com.garravan.irt.service.b2b.process;

import com.garravan.irt.common.dto.synchronization.CttSynchronizationRequest;
import com.garravan.irt.common.dto.synchronization.SynchronizationFinishedEvent;
import com.garravan.irt.service.b2b.domain.AbstractBusinessEntityProcessContext;
import com.garravan.irt.service.b2b.domain.BusinessEntityProcessStage;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.camel.Header;
import org.springframework.stereotype.Service;

@Slf4j
@Service
@RequiredArgsConstructor
public class BusinessEntityProcessSynchronizationService {

    private final BusinessEntityProcessManager businessEntityProcessManager;

    public CttSynchronizationRequest preparePostSynchronizationRequest(@Header("processId") String processId) {
        log.debug("#preparePostSynchronizationRequest: processId = {}", processId);
        // Throws the manager's exception if the process is not registered; otherwise the stage
        // moves to POST_SYNCHRONIZATION before the request leaves the route.
        AbstractBusinessEntityProcessContext processContext = businessEntityProcessManager.getBusinessEntityProcessContext(processId);
        processContext.setStage(BusinessEntityProcessStage.POST_SYNCHRONIZATION);
        CttSynchronizationRequest synchronizationRequest = CttSynchronizationRequest.createRequestForTpmObject();
        synchronizationRequest.setAgentId(processContext.getRequest().getAgentId());
        // These two finished-event headers act as the return address: DESTINATION names the
        // post-synchronization route, and BUSINESS_ENTITY_PROCESS_ID carries the request id that
        // fetchProcessId reads later.
        synchronizationRequest.getSynchronizationFinishedEventHeaders().put(SynchronizationFinishedEvent.EventHeader.DESTINATION.name(), BusinessEntityProcessPipeline.DESTINATION_ROUTE_AFTER_POST_SYNCHRONIZATION);
        synchronizationRequest.getSynchronizationFinishedEventHeaders().put(SynchronizationFinishedEvent.EventHeader.BUSINESS_ENTITY_PROCESS_ID.name(), processContext.getRequestId());
        return synchronizationRequest;
    }

    public String fetchProcessId(@Header("synchronizationFinishedEvent") SynchronizationFinishedEvent synchronizationFinishedEvent) {
        log.debug("#fetchProcessId: synchronizationFinishedEvent = {}", synchronizationFinishedEvent);
        // Reads the id stored by preparePostSynchronizationRequest; the pipeline puts the result
        // into the "processId" header for the later steps.
        return (String) synchronizationFinishedEvent.getEventHeaders().get(SynchronizationFinishedEvent.EventHeader.BUSINESS_ENTITY_PROCESS_ID.name());
    }

}
