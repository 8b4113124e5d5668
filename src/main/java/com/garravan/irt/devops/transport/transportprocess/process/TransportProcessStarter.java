/*
 * Validates that a transport can be imported into, or rolled back from, the given landscape item,
 * then checks the licence and loads the tracked objects of its items. It builds a
 * StartTransportProcessRequest with the source, previous and target systems and their agents. It
 * registers a TransportProcess with one result item per target transport item. Execution then
 * continues on the pipeline routes, either at once or after the initial synchronization requested
 * here. If starting throws after registration, the process is finished as failed before the
 * exception is rethrown. The returned request id is the key that getTransportProcess also checks
 * against the organization.
 */
package com.garravan.irt.devops.transport.transportprocess.process;

import com.garravan.irt.common.exception.ApplicationException;
import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.Landscape;
import com.garravan.irt.common.model.LandscapeItem;
import com.garravan.irt.common.model.enumeration.TicketType;
import com.garravan.irt.common.model.transport.Transport;
import com.garravan.irt.common.model.transport.TransportItem;
import com.garravan.irt.dao.daowrapper.AgentDao;
import com.garravan.irt.devops.transport.TransportModelInitializationService;
import com.garravan.irt.devops.transport.TransportSearchService;
import com.garravan.irt.devops.transport.transportprocess.domain.ObjectTransportContext;
import com.garravan.irt.devops.transport.transportprocess.domain.StartTransportProcessRequest;
import com.garravan.irt.devops.transport.transportprocess.domain.TransportProcess;
import com.garravan.irt.devops.transport.validation.TransportValidationService;
import com.garravan.irt.service.LicenseService;

import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Function;
import java.util.stream.Collectors;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.camel.ProducerTemplate;
import org.springframework.stereotype.Service;

/**
 * Starts the import of a transport into one target landscape item, or its rollback there: the
 * systems of the step are resolved, the process is registered and the initial synchronization is
 * requested; the process continues on the transport process routes.
 */
@Slf4j
@Service
@RequiredArgsConstructor
public class TransportProcessStarter {

    private final TransportSearchService transportSearchService;
    private final TransportModelInitializationService transportModelInitializationService;
    private final TransportValidationService transportValidationService;
    private final AgentDao agentDao;
    private final TransportProcessManager transportProcessManager;
    private final TransportProcessSynchronizationService transportProcessSynchronizationService;
    private final TransportProcessFinalizer transportProcessFinalizer;
    private final ProducerTemplate producerTemplate;
    private final LicenseService licenseService;

    @SuppressWarnings("java:S107")
    public String startTransportProcess(
        String transportId,
        String targetLandscapeItemId,
        boolean rollback,
        boolean suppressValidationWhenPossible,
        boolean skipInitialSynchronization,
        String organizationId,
        String currentUserName,
        String currentUserTechnicalId
    ) {
        // Stays false on this path and is passed unchanged to the licence checks and the tracked
        // object initialization.
        boolean batchMode = false;
        Transport transport = transportSearchService.getTransportByIdWithLinks(transportId, organizationId);
        // An imported transport can still be rolled back; which system is next for either operation
        // the transport works out from the state of its items.
        if (!rollback) {
            // Only imports go through this general operation check; a rollback relies on
            // isPossibleToRollback below.
            transportValidationService.validateIfItIsPossibleToPerformOperation(transport, "'Import'");
        }
        boolean possible = rollback ? transport.isPossibleToRollback() : transport.isPossibleToImport();
        String nextLandscapeItemId = rollback ? transport.getLandscapeItemIdToRollback() : transport.getLandscapeItemIdToImportTo();
        // All three conditions must hold. Example: importing into item B while the transport's
        // next import item is C throws, even though an import is possible.
        if (!transport.isActive() || !possible || !targetLandscapeItemId.equals(nextLandscapeItemId)) {
            throw new ApplicationException(String.format("%s of transport %s is not possible on landscape item %s",
                rollback ? "Rollback" : "Import", transport.getTechnicalTransportId(), targetLandscapeItemId));
        }
        // Transports of migration tickets are covered by the migration licence, all others by DevOps.
        if (transport.getTickets().stream().anyMatch(ticket -> TicketType.MIGRATION.equals(ticket.getTicketType()))) {
            licenseService.validateMigrationLicenseEndDate(organizationId, batchMode);
        } else {
            licenseService.validateDevOpsLicenseEndDate(organizationId, batchMode);
        }
        // Runs before initResultItems, which reads getTrackedObject from these items.
        transportModelInitializationService.initTrackedObjectsForTransportItems(transport.getTransportItems(), organizationId, batchMode);
        Landscape landscape = transport.getLandscape();
        LandscapeItem targetLandscapeItem = landscape.getLandscapeItemById(targetLandscapeItemId);
        LandscapeItem prevLandscapeItem = landscape.getPrevLandscapeItem(targetLandscapeItemId);
        LandscapeItem sourceLandscapeItem = landscape.getSourceLandscapeItem();

        StartTransportProcessRequest request = new StartTransportProcessRequest();
        // A random UUID gives each process its own key in the manager's cache and in the route
        // headers.
        request.setRequestId(UUID.randomUUID().toString());
        request.setOrganizationId(organizationId);
        request.setCurrentUserName(currentUserName);
        request.setCurrentUserTechnicalId(currentUserTechnicalId);
        request.setCreatorUserTechnicalId(currentUserTechnicalId);
        request.setSkipInitialSynchronization(skipInitialSynchronization);
        request.setTransport(transport);
        request.setRollback(rollback);
        request.setSuppressValidationWhenPossible(suppressValidationWhenPossible);
        request.setSourceLandscapeItem(sourceLandscapeItem);
        request.setPrevLandscapeItem(prevLandscapeItem);
        request.setTargetLandscapeItem(targetLandscapeItem);
        // loadAgent throws when an agent is missing, so the start fails here before anything is
        // registered.
        request.setSourceAgent(loadAgent(sourceLandscapeItem, organizationId));
        request.setPrevAgent(loadAgent(prevLandscapeItem, organizationId));
        request.setTargetAgent(loadAgent(targetLandscapeItem, organizationId));
        // Only items for the target landscape item are transported in this process; an empty
        // selection throws before registration.
        request.setTargetTransportItems(transport.getTransportItems().stream()
            .filter(item -> targetLandscapeItemId.equals(item.getLandscapeItemId()))
            .collect(Collectors.toList()));
        if (request.getTargetTransportItems().isEmpty()) {
            throw new ApplicationException(String.format(
                "Transport %s has no objects for %s", transport.getTechnicalTransportId(), targetLandscapeItem.getSystemDescription()));
        }

        TransportProcess transportProcess = new TransportProcess(request);
        // Result items are filled before registration, so every later lookup already sees one
        // entry per target item.
        initResultItems(transportProcess);
        transportProcess.logProgress(String.format(
            "%s of transport %s to %s (%s) started by %s",
            rollback ? "Rollback" : "Import",
            transport.getTechnicalTransportId(),
            targetLandscapeItem.getSystemDescription(),
            targetLandscapeItem.getAgentSystemId(),
            currentUserName
        ));
        // Registered before synchronization or execution starts, because the finalizer looks the
        // process up by request id when a later step fails.
        transportProcessManager.registerTransportProcess(transportProcess);
        try {
            if (skipInitialSynchronization) {
                // Without initial synchronization the process goes straight to the SEDA execute
                // route, and this method returns without waiting.
                producerTemplate.sendBody(TransportProcessPipeline.EXECUTE_TRANSPORT_PROCESS_ROUTE, transportProcess);
            } else {
                List<?> synchronizationRequests = transportProcessSynchronizationService.startInitialSynchronization(List.of(transportProcess), request);
                if (synchronizationRequests.isEmpty()) {
                    // With requests, execution starts later from the route that handles the end of
                    // the initial synchronization. An empty list sends the process straight to
                    // execution, as when the synchronization is skipped.
                    producerTemplate.sendBody(TransportProcessPipeline.EXECUTE_TRANSPORT_PROCESS_ROUTE, transportProcess);
                }
            }
        } catch (RuntimeException ex) {
            // The registered process is finished as failed so that it records the error, and the
            // exception is rethrown to the caller. Only RuntimeExceptions are handled this way.
            transportProcessFinalizer.finishTransportProcessWithFailure(transportProcess.getRequestId(), ex.getMessage());
            throw ex;
        }
        return transportProcess.getRequestId();
    }

    public TransportProcess getTransportProcess(String requestId, String organizationId) {
        TransportProcess transportProcess = transportProcessManager.getTransportProcess(requestId);
        // A process of another organization gets the same message as an unknown id.
        if (!transportProcess.getOrganizationId().equals(organizationId)) {
            throw new ApplicationException(String.format("Transport process %s is not found", requestId));
        }
        // Synced before returning, so the caller sees the current result of the process.
        transportProcess.syncResult();
        return transportProcess;
    }

    /**
     * One result entry for each target item, with the source and previous versions it is made
     * from; the executors fill in the outcome.
     */
    private void initResultItems(TransportProcess transportProcess) {
        StartTransportProcessRequest request = transportProcess.getStartTransportProcessRequest();
        // Collectors.toMap throws IllegalStateException if two items share an id.
        Map<String, TransportItem> idToItem = request.getTransport().getTransportItems().stream()
            .collect(Collectors.toMap(TransportItem::getId, Function.identity()));
        for (TransportItem targetTransportItem : request.getTargetTransportItems()) {
            // Each context is keyed by the target item id and carries the source agent id of the
            // request.
            ObjectTransportContext objectTransportContext = new ObjectTransportContext(targetTransportItem.getId(), request.getSourceAgent().getId());
            TransportItem sourceTransportItem = idToItem.get(targetTransportItem.getSourceTransportItemId());
            TransportItem prevTransportItem = idToItem.get(targetTransportItem.getPrevTransportItemId());
            objectTransportContext.setSourceTrackedObject(sourceTransportItem != null ? sourceTransportItem.getTrackedObject() : null);
            // Without a previous item the source object is used as the previous one, as for the
            // first system after the source.
            objectTransportContext.setPrevTrackedObject(prevTransportItem != null ? prevTransportItem.getTrackedObject() : objectTransportContext.getSourceTrackedObject());
            transportProcess.getResultItems().add(objectTransportContext);
        }
    }

    private Agent loadAgent(LandscapeItem landscapeItem, String organizationId) {
        // The agent is looked up within the organization, so an agent id of another organization
        // counts as not found.
        Agent agent = agentDao.getByIdAndOrganizationId(landscapeItem.getAgentId(), organizationId);
        if (agent == null) {
            throw new ApplicationException(String.format("Cannot find agent of system %s", landscapeItem.getAgentSystemId()));
        }
        return agent;
    }
}
