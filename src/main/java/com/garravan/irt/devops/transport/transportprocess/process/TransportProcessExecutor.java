/*
 * Camel bean step that executes a registered transport process. It marks the process as executing,
 * loads the transport's tickets and dispatches on the landscape platform. API management goes to
 * its import or rollback service, CPI to rollback or to three import steps in a fixed order, and
 * any other platform throws. TransportProcessPipeline catches that exception and finishes the
 * process as failed. Afterwards the result is synced and post-synchronization requests are built;
 * the process goes to the synchronization filtering route or straight to the finish route when
 * there are none.
 */
package com.garravan.irt.devops.transport.transportprocess.process;

import com.garravan.irt.common.dto.synchronization.CttSynchronizationRequest;
import com.garravan.irt.common.exception.ApplicationException;
import com.garravan.irt.common.jobs.Constants;
import com.garravan.irt.common.model.enumeration.Platform;
import com.garravan.irt.common.model.enumeration.TrackedObjectType;
import com.garravan.irt.devops.transport.TransportModelInitializationService;
import com.garravan.irt.devops.transport.transportprocess.domain.ObjectTransportContext;
import com.garravan.irt.devops.transport.transportprocess.domain.StartTransportProcessRequest;
import com.garravan.irt.devops.transport.transportprocess.domain.TransportProcess;
import com.garravan.irt.devops.transport.transportprocess.domain.TransportProcessStage;
import com.garravan.irt.devops.transport.transportprocess.execution.apimgmt.ApiManagementTransportService;
import com.garravan.irt.devops.transport.transportprocess.execution.cpi.CpiRollbackService;
import com.garravan.irt.devops.transport.transportprocess.execution.cpi.CpiTransportService;
import com.garravan.irt.devops.transport.transportprocess.execution.cpi.b2b.B2BTransportService;
import com.garravan.irt.devops.transport.transportprocess.execution.cpi.b2b.IntegrationAdvisoryTransportService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.camel.Body;
import org.apache.camel.ProducerTemplate;
import org.springframework.stereotype.Service;

/**
 * Runs the import or rollback of a transport process and then asks for the post synchronization
 * of the objects it changed; without changes the process goes straight to its finish.
 */
@Slf4j
@Service
@RequiredArgsConstructor
public class TransportProcessExecutor {

    private final IntegrationAdvisoryTransportService integrationAdvisoryTransportService;
    private final CpiTransportService cpiTransportService;
    private final B2BTransportService b2bTransportService;
    private final CpiRollbackService cpiRollbackService;
    private final ApiManagementTransportService apiManagementTransportService;
    private final TransportModelInitializationService transportModelInitializationService;
    private final TransportProcessSynchronizationService transportProcessSynchronizationService;
    private final ProducerTemplate producerTemplate;

    public void execute(@Body TransportProcess transportProcess) {
        StartTransportProcessRequest request = transportProcess.getStartTransportProcessRequest();
        // Set before any work, so a lookup of a running process shows EXECUTION even while the
        // platform services are still working.
        transportProcess.setStage(TransportProcessStage.EXECUTION);
        transportModelInitializationService.initTickets(request.getTransport());
        Platform platform = request.getTransport().getLandscape().getPlatform();
        if (Platform.API_MANAGEMENT.equals(platform)) {
            if (request.isRollback()) {
                apiManagementTransportService.rollback(transportProcess);
            } else {
                apiManagementTransportService.transport(transportProcess);
            }
        } else if (!Platform.CPI.equals(platform)) {
            // The process is not finished here; the executing route catches this exception and
            // sends it to the failure route with its message.
            throw new ApplicationException(String.format("Import of %s transports is done by the transport management of the systems", platform));
        } else if (request.isRollback()) {
            cpiRollbackService.rollback(transportProcess);
        } else {
            // Integration advisory objects go first, since the TPM objects of the B2B step refer
            // to them, and the TPM objects go last, since they refer to the iflows.
            integrationAdvisoryTransportService.transport(transportProcess);
            // A fresh map for each execution, handed only to the CPI step, so nothing carries over
            // between processes.
            Map<TrackedObjectType, Map<String, ObjectTransportContext>> processed = new HashMap<>();
            cpiTransportService.transport(transportProcess, processed);
            b2bTransportService.transport(transportProcess);
        }
        // Runs after all platform work and before the post-synchronization requests are prepared
        // from the process.
        transportProcess.syncResult();
        requestPostSynchronization(transportProcess);
    }

    private void requestPostSynchronization(TransportProcess transportProcess) {
        // The prepared requests are copied into a new list, which the aggregation call receives
        // and which is read afterwards. Whatever the list holds then decides the next step.
        List<CttSynchronizationRequest> postSynchronizationRequests = new ArrayList<>(
            transportProcessSynchronizationService.preparePostSynchronizationRequests(transportProcess));
        transportProcessSynchronizationService.aggregatePostSynchronizationRequests(List.of(transportProcess), postSynchronizationRequests);
        if (postSynchronizationRequests.isEmpty()) {
            // Without requests the finish route is entered directly. Otherwise it is reached from
            // the post-synchronization route in TransportProcessPipeline once those
            // synchronizations complete.
            producerTemplate.sendBody(TransportProcessPipeline.FINISH_TRANSPORT_PROCESS_ROUTE, transportProcess);
            return;
        }
        // The stage changes before any request is sent, so a process seen while waiting shows
        // POST_SYNCHRONIZATION.
        transportProcess.setStage(TransportProcessStage.POST_SYNCHRONIZATION);
        // One message for each request. The headers give the agent, organization and batch-mode
        // flag of the process, and the request itself travels both as body and as a header.
        for (CttSynchronizationRequest synchronizationRequest : postSynchronizationRequests) {
            Map<String, Object> headers = new HashMap<>();
            headers.put("agentId", synchronizationRequest.getAgentId());
            headers.put("organizationId", transportProcess.getOrganizationId());
            headers.put("synchronizationRequest", synchronizationRequest);
            headers.put("batchMode", transportProcess.getStartTransportProcessRequest().isUseBatchSqlSession());
            producerTemplate.sendBodyAndHeaders(Constants.CoreRoutes.CTT_SYNCHRONIZATION_FILTERING_ROUTE.sourceChannel, synchronizationRequest, headers);
        }
    }
}
