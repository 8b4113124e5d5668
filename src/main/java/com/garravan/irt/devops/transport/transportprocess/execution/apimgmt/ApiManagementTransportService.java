/*
 * Runs the import and the rollback of key value maps and API proxies against the target API
 * Management system, one item at a time. Each item is wrapped so that a failure is recorded in its
 * context and traced without stopping the loop. The import walks the types in
 * TYPES_IN_IMPORT_ORDER, skips items handled before, and for the rest loads the source and
 * previous objects, builds the target name and collects target-specific parameter values. It
 * records an existing target object for rollback, then uploads the proxy archive or writes the map
 * entries. The rollback sorts the revertible items in reverse type order and restores each one's
 * earlier state or deletes it.
 */
package com.garravan.irt.devops.transport.transportprocess.execution.apimgmt;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.garravan.commons.Utils;
import com.garravan.integration.apimgmt.client.ApiProxyObjectClient;
import com.garravan.integration.apimgmt.client.KeyMapEntriesClient;
import com.garravan.integration.apimgmt.entity.KeyMapEntryValue;
import com.garravan.integration.common.entity.RequestContext;
import com.garravan.irt.common.exception.ApplicationException;
import com.garravan.irt.common.integration.RequestContextCreationService;
import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.LandscapeItem;
import com.garravan.irt.common.model.TrackedObject;
import com.garravan.irt.common.model.enumeration.TrackedObjectType;
import com.garravan.irt.common.model.enumeration.TransportConfigurationDataType;
import com.garravan.irt.common.model.enumeration.TransportItemStatus;
import com.garravan.irt.common.model.transport.ApiProxyTransportConfigurationData;
import com.garravan.irt.common.model.transport.TransportConfigurationParameterData;
import com.garravan.irt.common.model.transport.TransportItem;
import com.garravan.irt.dao.AgentMapper;
import com.garravan.irt.dao.BlobStoreEntryMapper;
import com.garravan.irt.dao.TicketMapper;
import com.garravan.irt.dao.TrackedObjectsMapper;
import com.garravan.irt.dao.TransportConfigurationMapper;
import com.garravan.irt.dao.daowrapper.AgentDao;
import com.garravan.irt.dao.daowrapper.BlobStoreEntryDao;
import com.garravan.irt.dao.daowrapper.TicketDao;
import com.garravan.irt.dao.daowrapper.TrackedObjectDao;
import com.garravan.irt.dao.daowrapper.TransportDao;
import com.garravan.irt.devops.landscape.LandscapeService;
import com.garravan.irt.devops.transport.AbstractTransportService;
import com.garravan.irt.devops.transport.apimgmt.ApiManagementTransportUtils;
import com.garravan.irt.devops.transport.exception.DefaultExceptionHandler;
import com.garravan.irt.devops.transport.transportconfiguration.TransportConfigurationSimpleService;
import com.garravan.irt.devops.transport.transportconfiguration.apimgmt.KeyValueMapTransportConfigurationService;
import com.garravan.irt.devops.transport.transportprocess.domain.ObjectTransportContext;
import com.garravan.irt.devops.transport.transportprocess.domain.StartTransportProcessRequest;
import com.garravan.irt.devops.transport.transportprocess.domain.TransportProcess;
import com.garravan.irt.devops.transport.transportprocess.domain.TransportProcessStatus;
import com.garravan.irt.devops.transport.transportprocess.domain.apimgmt.TransportedApiManagementObject;
import com.garravan.irt.devops.transport.transportprocess.execution.TargetTransportItemHandler;
import com.garravan.irt.devops.transport.transportprocess.execution.TransportProgressTracer;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

/**
 * Imports API proxies and key value maps into the target API Management system of a transport,
 * with the values of their transport configuration for the target system, and rolls them back to
 * the state the import replaced.
 */
@Slf4j
@Service
public class ApiManagementTransportService extends AbstractTransportService {

    // Key value maps go first, since the policies of the proxies read them.
    private static final List<TrackedObjectType> TYPES_IN_IMPORT_ORDER = List.of(TrackedObjectType.KEY_VALUE_MAP, TrackedObjectType.API_PROXY);

    private final ApiProxyObjectClient apiProxyObjectClient;
    private final KeyMapEntriesClient keyMapEntriesClient;
    private final RequestContextCreationService requestContextCreationService;
    private final TargetTransportItemHandler targetTransportItemHandler;
    private final TransportProgressTracer transportProgressTracer;
    private final KeyValueMapTransportConfigurationService keyValueMapTransportConfigurationService;

    /**
     * The shared mappers, DAOs and services go to the base class, whose
     * transportConfigurationSimpleService, trackedObjectDao, transportDao and getPayloadById the
     * methods below use.
     */
    @SuppressWarnings("java:S107")
    public ApiManagementTransportService(
        TicketMapper ticketMapper,
        TrackedObjectsMapper trackedObjectsMapper,
        BlobStoreEntryMapper blobStoreEntryMapper,
        TransportConfigurationMapper transportConfigurationMapper,
        AgentMapper agentMapper,
        LandscapeService landscapeService,
        @Qualifier("jsonObjectMapper") ObjectMapper jsonObjectMapper,
        TrackedObjectDao trackedObjectDao,
        TransportDao transportDao,
        TicketDao ticketDao,
        BlobStoreEntryDao blobStoreEntryDao,
        TransportConfigurationSimpleService transportConfigurationSimpleService,
        AgentDao agentDao,
        ApiProxyObjectClient apiProxyObjectClient,
        KeyMapEntriesClient keyMapEntriesClient,
        RequestContextCreationService requestContextCreationService,
        TargetTransportItemHandler targetTransportItemHandler,
        TransportProgressTracer transportProgressTracer,
        KeyValueMapTransportConfigurationService keyValueMapTransportConfigurationService
    ) {
        super(ticketMapper, trackedObjectsMapper, blobStoreEntryMapper, transportConfigurationMapper, agentMapper, landscapeService, jsonObjectMapper,
            trackedObjectDao, transportDao, ticketDao, blobStoreEntryDao, transportConfigurationSimpleService, agentDao);
        this.apiProxyObjectClient = apiProxyObjectClient;
        this.keyMapEntriesClient = keyMapEntriesClient;
        this.requestContextCreationService = requestContextCreationService;
        this.targetTransportItemHandler = targetTransportItemHandler;
        this.transportProgressTracer = transportProgressTracer;
        this.keyValueMapTransportConfigurationService = keyValueMapTransportConfigurationService;
    }

    public void transport(TransportProcess transportProcess) {
        // The import always runs with batch mode off, unlike the rollback, which takes the flag
        // from the request.
        boolean batchMode = false;
        StartTransportProcessRequest request = transportProcess.getStartTransportProcessRequest();
        // Covers every item of the transport, source and target alike, so that source and previous
        // items can be looked up by id.
        Map<String, TransportItem> idToTransportItem = Utils.buildIdToObjectMap(request.getTransport().getTransportItems(), TransportItem::getId);
        // Target items are the ones that belong to the request's target landscape item.
        List<TransportItem> targetTransportItems = request.getTransport().getTransportItems().stream()
            .filter(transportItem -> Objects.equals(transportItem.getLandscapeItemId(), request.getTargetLandscapeItem().getId()))
            .toList();
        for (TrackedObjectType objectType : TYPES_IN_IMPORT_ORDER) {
            // Target items get their object only with the synchronization after the import, so the
            // type is the one of their source item.
            List<TransportItem> transportItems = targetTransportItems.stream()
                .filter(transportItem -> objectType.equals(idToTransportItem.get(transportItem.getSourceTransportItemId()).getTrackedObjectType()))
                .toList();
            if (transportItems.isEmpty()) {
                continue;
            }
            transportProcess.logProgress(String.format("Processing transport of %d %s objects", transportItems.size(), objectType.getTitle()));
            // Positions restart per type, so 3 key value maps are traced as 1/3, 2/3 and 3/3, and
            // the proxies then start again at 1.
            for (int index = 0; index < transportItems.size(); index++) {
                long startTime = System.currentTimeMillis();
                TransportItem targetTransportItem = transportItems.get(index);
                ObjectTransportContext objectTransportContext = transportProcess.getResultItemByTargetTransportItemId(targetTransportItem.getId());
                try {
                    // Items already imported or handled by another transport keep the status the
                    // handler put into their context and are only traced.
                    if (!targetTransportItemHandler.checkIfImportWasAlreadyProcessedBeforeOrObjectAlreadyExists(objectTransportContext, targetTransportItem)) {
                        importObject(request, idToTransportItem, targetTransportItem, objectType, objectTransportContext, batchMode);
                    }
                } catch (Exception ex) {
                    // The handler records the failure in the context, and the loop goes on with
                    // the next item.
                    new DefaultExceptionHandler().handleException(ex, objectTransportContext);
                } finally {
                    // The finally block traces every item, whether it was imported, skipped or
                    // failed.
                    transportProgressTracer.traceTransportProgressForItem(transportProcess, objectTransportContext, index + 1, transportItems.size(), startTime);
                }
            }
        }
    }

    /**
     * Imported objects go back to the version the import replaced; objects the import created are
     * deleted.
     */
    public void rollback(TransportProcess transportProcess) {
        StartTransportProcessRequest request = transportProcess.getStartTransportProcessRequest();
        // Batch mode comes from the request here, while the import fixes it to false.
        boolean batchMode = request.isUseBatchSqlSession();
        // Filled by the filter call below with each restorable item's state before the import,
        // keyed by item id.
        Map<String, TrackedObject> previousVersionsOfTrackedObjectsMap = new HashMap<>();
        List<TransportItem> targetTransportItems = targetTransportItemHandler.filterTargetTransportItemsThatHaveTrackedObjectsAndCanBeRolledBack(
            request.getTargetTransportItems(), request.getTargetAgent(), previousVersionsOfTrackedObjectsMap, batchMode);
        // Returns at once, after a log line, when no item can be rolled back.
        if (!targetTransportItemHandler.validateTargetTransportItemsBeforeRollback(targetTransportItems, transportProcess, previousVersionsOfTrackedObjectsMap)) {
            return;
        }
        // Proxies go back before the key value maps that their policies read.
        targetTransportItems.sort(Comparator.comparingInt(transportItem -> -TYPES_IN_IMPORT_ORDER.indexOf(transportItem.getTrackedObject().getObjectType())));
        // One request context serves all items of the rollback, whereas importObject creates one
        // per item.
        RequestContext requestContext = requestContextCreationService.createRequestContext(request.getTargetAgent());
        for (int index = 0; index < targetTransportItems.size(); index++) {
            long startTime = System.currentTimeMillis();
            TransportItem targetTransportItem = targetTransportItems.get(index);
            ObjectTransportContext objectTransportContext = transportProcess.getResultItemByTargetTransportItemId(targetTransportItem.getId());
            try {
                targetTransportItemHandler.validateTargetTransportItemBeforeRollback(objectTransportContext, targetTransportItem, previousVersionsOfTrackedObjectsMap);
                // The check marked the item REVERT_FAILED because the object changed after the
                // import; only that item status is stored, and the target system is not touched.
                if (TransportProcessStatus.SKIPPED.equals(objectTransportContext.getStatus())) {
                    transportDao.updateTransportItem(targetTransportItem, batchMode);
                } else if (!List.of(TransportItemStatus.SKIPPED_BECAUSE_ALREADY_EXIST, TransportItemStatus.HANDLED_BY_ANOTHER_TRANSPORT).contains(targetTransportItem.getStatus())) {
                    rollbackObject(requestContext, targetTransportItem, objectTransportContext, batchMode);
                }
            } catch (Exception ex) {
                new DefaultExceptionHandler().handleException(ex, objectTransportContext);
            } finally {
                transportProgressTracer.traceRollbackProgressForItem(transportProcess, objectTransportContext, index + 1, targetTransportItems.size(), startTime);
            }
        }
    }

    private void importObject(
        StartTransportProcessRequest request,
        Map<String, TransportItem> idToTransportItem,
        TransportItem targetTransportItem,
        TrackedObjectType objectType,
        ObjectTransportContext objectTransportContext,
        boolean batchMode
    ) {
        Agent targetAgent = request.getTargetAgent();
        LandscapeItem targetLandscapeItem = request.getTargetLandscapeItem();
        // The source item is found through the target item's source id in the map of all transport
        // items.
        TransportItem sourceTransportItem = idToTransportItem.get(targetTransportItem.getSourceTransportItemId());
        TrackedObject sourceTrackedObject = getTrackedObject(sourceTransportItem, targetAgent.getOrganizationId());
        // A chain of systems hands on what the previous system got, with the values of this one.
        TrackedObject prevTrackedObject = getTrackedObject(idToTransportItem.get(targetTransportItem.getPrevTransportItemId()), targetAgent.getOrganizationId());
        objectTransportContext.setSourceTrackedObject(sourceTrackedObject);
        objectTransportContext.setPrevTrackedObject(prevTrackedObject);
        // The target name is built from the source name, the target landscape item, the type and
        // the landscape, with version data when the source object is versioned.
        String targetObjectName = ApiManagementTransportUtils.createNewApiManagementObjectId(sourceTrackedObject.getName(), targetLandscapeItem, objectType,
            request.getTransport().getLandscape(), sourceTrackedObject.getDeserializedAdditionalData().isVersioned(), sourceTrackedObject.getVersion());

        Map<String, String> targetValues = new HashMap<>();
        // The stored configuration of the source item, or the current one, is cast to the API
        // proxy type for key value maps as well as proxies.
        ApiProxyTransportConfigurationData transportConfigurationData = (ApiProxyTransportConfigurationData) transportConfigurationSimpleService.getStoredOrCurrentTransportConfiguration(
            sourceTrackedObject, request.getSourceLandscapeItem(), targetLandscapeItem, sourceTransportItem, TransportConfigurationDataType.API_PROXY_TRANSPORT_CONFIGURATION_DATA
        ).getTransportConfigurationData();
        for (TransportConfigurationParameterData parameter : transportConfigurationData.getTargetEndPointProperties()) {
            // Only parameters that have a value for this target landscape item go into
            // targetValues; the others keep the value found in the archive or the map entries.
            String value = parameter.getLandscapeItemIdToValue().get(targetLandscapeItem.getId());
            if (value != null) {
                targetValues.put(parameter.getTransportConfigurationParameterMetadata().getParameterName(), value);
            }
        }

        RequestContext requestContext = requestContextCreationService.createRequestContext(targetAgent);
        Date modificationDate;
        if (TrackedObjectType.API_PROXY.equals(objectType)) {
            // When a proxy of that name already exists, it is recorded for the rollback before the
            // upload overwrites it; if none exists, nothing is recorded and the rollback deletes
            // the proxy.
            if (apiProxyObjectClient.getApiProxyNames(requestContext).contains(targetObjectName)) {
                saveTargetObjectIdThatWillBeUsedDuringRollingBack(targetTransportItem, targetAgent, targetObjectName, objectType, batchMode);
            }
            // The uploaded archive is the previous object's archive, with its target endpoint
            // properties replaced by targetValues.
            modificationDate = apiProxyObjectClient.uploadApiProxy(requestContext, targetObjectName,
                ApiManagementTransportUtils.replaceTargetEndPointProperties(getArchive(prevTrackedObject, batchMode), targetValues));
        } else {
            if (keyMapEntriesClient.getKeyMapEntries(requestContext).contains(targetObjectName)) {
                saveTargetObjectIdThatWillBeUsedDuringRollingBack(targetTransportItem, targetAgent, targetObjectName, objectType, batchMode);
            }
            Map<String, String> entries = keyValueMapTransportConfigurationService.getObjectWhichContainsParameters(prevTrackedObject, batchMode);
            // replaceAll keeps the keys of the map, so only existing entries take target values
            // and values for other names are dropped. For example, entries {url=a, timeout=5} with
            // targetValues {url=b, user=x} become {url=b, timeout=5}.
            entries.replaceAll((name, value) -> targetValues.getOrDefault(name, value));
            modificationDate = keyMapEntriesClient.updateKeyMapEntries(targetObjectName, toKeyMapEntryValues(entries), requestContext);
        }
        // The handler marks the item SYNCHRONIZATION_REQUIRED, stores it and sets
        // OBJECT_CREATED_ON_THE_TARGET_SYSTEM on the context.
        targetTransportItemHandler.updateTransportItemAndResultItem(targetTransportItem, objectTransportContext, modificationDate, targetObjectName,
            () -> new TransportedApiManagementObject(targetObjectName, objectType), false, batchMode);
    }

    /**
     * The imported object's name is the one used on the target system, so the restore or delete
     * uses it directly.
     */
    private void rollbackObject(RequestContext requestContext, TransportItem targetTransportItem, ObjectTransportContext objectTransportContext, boolean batchMode) {
        TrackedObject importedState = targetTransportItem.getTrackedObject();
        TrackedObject stateBeforeImport = targetTransportItem.getTrackedObjectForReverting();
        objectTransportContext.setSourceTrackedObject(importedState);
        TrackedObjectType objectType = importedState.getObjectType();
        // Stays null when the object is deleted, which tells the handler to report
        // OBJECT_DELETED_FROM_THE_TARGET_SYSTEM.
        Date modificationDate = null;
        if (TrackedObjectType.API_PROXY.equals(objectType)) {
            // A null state before the import means the import created the object, so it is deleted
            // rather than restored.
            if (stateBeforeImport == null) {
                apiProxyObjectClient.deleteApiProxy(requestContext, importedState.getName());
            } else {
                modificationDate = apiProxyObjectClient.uploadApiProxy(requestContext, importedState.getName(), getArchive(stateBeforeImport, batchMode));
            }
        } else if (stateBeforeImport == null) {
            keyMapEntriesClient.deleteKeyMap(importedState.getName(), requestContext);
        } else {
            modificationDate = keyMapEntriesClient.updateKeyMapEntries(importedState.getName(),
                toKeyMapEntryValues(keyValueMapTransportConfigurationService.getObjectWhichContainsParameters(stateBeforeImport, batchMode)), requestContext);
        }
        targetTransportItemHandler.updateTransportItemAndResultItem(targetTransportItem, objectTransportContext, modificationDate, importedState.getName(),
            () -> new TransportedApiManagementObject(importedState.getName(), objectType), true, batchMode);
    }

    /**
     * Throws for a null item as well as a missing object, so the caller's catch block records the
     * failure on the item; the lookup always passes false for batch mode.
     */
    private TrackedObject getTrackedObject(TransportItem transportItem, String organizationId) {
        TrackedObject trackedObject = transportItem != null
            ? trackedObjectDao.getByIdAndOrganizationId(transportItem.getTrackedObjectId(), organizationId, false)
            : null;
        if (trackedObject == null) {
            throw new ApplicationException("Unexpected state: tracked object of the transport item wasn't found!");
        }
        return trackedObject;
    }

    /**
     * An IOException from reading the payload is rethrown as an ApplicationException that names
     * the proxy.
     */
    private byte[] getArchive(TrackedObject apiProxy, boolean batchMode) {
        try {
            return getPayloadById(apiProxy.getOrganizationId(), apiProxy.getDeserializedAdditionalData().getApiProxyArchiveId(), batchMode);
        } catch (IOException ex) {
            throw new ApplicationException(String.format("Archive of API proxy %s cannot be read", apiProxy.getName()), ex);
        }
    }

    /**
     * The entries are copied in the map's iteration order, one KeyMapEntryValue per name and
     * value.
     */
    private static List<KeyMapEntryValue> toKeyMapEntryValues(Map<String, String> entries) {
        List<KeyMapEntryValue> keyMapEntryValues = new ArrayList<>();
        entries.forEach((name, value) -> keyMapEntryValues.add(new KeyMapEntryValue(name, value)));
        return keyMapEntryValues;
    }
}
