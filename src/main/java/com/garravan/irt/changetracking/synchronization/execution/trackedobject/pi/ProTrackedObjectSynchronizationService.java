/*
 * Stores one new version of a PI object and records what its payload implies. syncProObject hands
 * PayloadObjectVersionSynchronizer a supplier that yields the payload, taken from an attached
 * payload entry or read through the Simple Query client. For integrated configurations and
 * channels, the same supplier also fills receiver interfaces or channel info into the new
 * version's additional data. The payload the supplier returned is kept aside, and only when it was
 * loaded may the SAP objects that a Repository object refers to be queried and added, under a
 * lock, to the run's synchronization result.
 */
package com.garravan.irt.changetracking.synchronization.execution.trackedobject.pi;

import com.garravan.integration.common.entity.ConnectionProperties;
import com.garravan.integration.directory.dto.CommunicationChannel;
import com.garravan.integration.directory.dto.OutboundProcessing;
import com.garravan.integration.directory.dto.ReceiverInterfaces;
import com.garravan.irt.changetracking.synchronization.execution.trackedobject.PayloadObjectVersionSynchronizer;
import com.garravan.irt.changetracking.synchronization.execution.trackedobject.dto.ObjectTypeSynchronizationContext;
import com.garravan.irt.changetracking.synchronization.process.TrackedObjectsSynchronizationProcessManager;
import com.garravan.irt.common.dto.synchronization.CttObjectSynchronizationResult;
import com.garravan.irt.common.dto.synchronization.CttSynchronizationResult;
import com.garravan.irt.common.dto.synchronization.ObjectVersionsPair;
import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.ChannelInfo;
import com.garravan.irt.common.model.TrackedObject;
import com.garravan.irt.common.model.enumeration.AdapterType;
import com.garravan.irt.common.model.enumeration.ChannelDirection;
import com.garravan.irt.common.model.enumeration.RegistryType;
import com.garravan.irt.common.model.enumeration.TrackedObjectType;
import com.garravan.irt.dao.daowrapper.AgentDao;
import com.garravan.irt.dao.daowrapper.TrackedObjectDao;
import com.garravan.irt.license.ProductLicense;
import com.garravan.irt.pro.integration.util.IntegrationDirectoryUtils;
import com.garravan.irt.pro.simplequery.ProSimpleQueryClient;
import com.garravan.irt.pro.simplequery.dto.ESRepositoryObject;
import com.garravan.irt.pro.simplequery.dto.ProObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Service;

/**
 * Stores a version of a PI object; the payload is read from the PI system unless the prepared
 * object already carries it (the software component mapping, a transport). On agents that synchronize used SAP
 * objects on demand, the SAP objects a stored Repository object refers to are noted for the run.
 */
@Slf4j
@Service
@RequiredArgsConstructor
public class ProTrackedObjectSynchronizationService {

    private final ProSimpleQueryClient proSimpleQueryClient;
    private final PayloadObjectVersionSynchronizer payloadObjectVersionSynchronizer;
    private final AgentDao agentDao;
    private final TrackedObjectDao trackedObjectDao;
    private final TrackedObjectsSynchronizationProcessManager trackedObjectsSynchronizationProcessManager;

    public Map<TrackedObjectType, List<CttObjectSynchronizationResult>> syncProObject(
        ObjectVersionsPair objectVersionsPair,
        CttSynchronizationResult synchronizationResult,
        ObjectTypeSynchronizationContext objectTypeSynchronizationContext,
        ProductLicense productLicense
    ) {
        // Passed both to the version synchronizer and to the DAO update below, so every write of
        // this call uses the same batch mode.
        boolean batchMode = true;
        Agent agent = agentDao.getById(synchronizationResult.getAgentId());
        TrackedObject newVersion = objectVersionsPair.getNewVersionObject();
        // One-slot holder, because the supplier lambda cannot assign a local variable. It stays
        // null when the synchronizer never calls the supplier, and that skips the used-SAP-object
        // step below.
        byte[][] loadedPayload = new byte[1][];
        CttObjectSynchronizationResult result = payloadObjectVersionSynchronizer.syncObjectVersion(
            objectVersionsPair,
            () -> {
                // A payload entry already attached by the preparing step is decompressed rather
                // than read again from the PI system.
                byte[] payload = newVersion.getPayloadEntry() != null
                    ? newVersion.getPayloadEntry().getDecompressedPayload()
                    : proSimpleQueryClient.readObjectPayload(IntegrationDirectoryUtils.extractConnectionPropertiesFromAgent(agent), newVersion.getObjectType(),
                        newVersion.getExternalId(), newVersion.getExternalVersionId(), newVersion.getSwcId());
                // The additional data is filled inside the supplier, so receiver interfaces and
                // channel info come from the same payload bytes that get stored.
                if (newVersion.getObjectType() == TrackedObjectType.ICO) {
                    newVersion.getDeserializedAdditionalData().setReceiverInterfaces(receiverInterfaces(payload));
                } else if (newVersion.getObjectType() == TrackedObjectType.CHANNEL) {
                    newVersion.getDeserializedAdditionalData().setChannelInfo(channelInfo(payload));
                }
                return loadedPayload[0] = payload;
            },
            newVersion != null && newVersion.getPayloadEntry() != null ? newVersion.getPayloadEntry().getDeserializedAdditionalData().getExtension() : "xml",
            productLicense,
            batchMode
        );
        // The migration reads a function library's functions from its internal payload, which is
        // the Repository's XML of the library.
        if (newVersion != null && newVersion.getObjectType() == TrackedObjectType.FUNCTION_LIBRARY && newVersion.getPayloadId() != null) {
            newVersion.setInternalPayloadId(newVersion.getPayloadId());
            trackedObjectDao.update(newVersion, batchMode);
        }
        // Every condition must hold: a payload was loaded, both the run and the agent ask for used
        // SAP objects, and the object is a Repository object that is not a transport. It must also
        // be a customer object, unless the run follows SAP objects recursively. For example, an
        // object of 'SAP_BASIS 7.50 of sap.com' is followed only with the recursive flag.
        if (loadedPayload[0] != null && synchronizationResult.isSynchronizeUsedSapRepositoryObjects()
            && agent.getDeserializedAdditionalData().isSynchronizeUsedSapRepositoryObjectsOnDemand()
            && RegistryType.REPOSITORY.equals(newVersion.getRegistryType())
            && !TrackedObjectType.getTransportObjectTypes().contains(newVersion.getObjectType())
            && (!isSapObject(newVersion.getSwcName()) || synchronizationResult.isSynchronizeAllDependentSapObjectsRecursively())) {
            addUsedSapObjectsToSynchronize(agent, synchronizationResult.getSynchronizationResultId(), loadedPayload[0]);
        }
        // The map holds exactly one entry: the result's object type mapped to a one-element list.
        Map<TrackedObjectType, List<CttObjectSynchronizationResult>> results = new HashMap<>();
        results.computeIfAbsent(result.getObjectType(), key -> new ArrayList<>()).add(result);
        return results;
    }

    /**
     * Reduces a channel payload to the fields kept in the tracked object. String.valueOf turns a
     * missing channel ID into the text "null". The direction is mapped by constant name, so
     * ChannelDirection needs a constant of the same name. An empty engine name is stored as null.
     */
    private static ChannelInfo channelInfo(byte[] channelPayload) {
        CommunicationChannel communicationChannel = IntegrationDirectoryUtils.deserializeCommunicationChannel(channelPayload);
        ChannelInfo channelInfo = new ChannelInfo();
        channelInfo.setName(String.valueOf(communicationChannel.getCommunicationChannelID()));
        channelInfo.setDirection(communicationChannel.getDirection() != null ? ChannelDirection.valueOf(communicationChannel.getDirection().name()) : null);
        channelInfo.setAdapterType(toAdapterType(communicationChannel.getAdapterType()));
        channelInfo.setAdapterEngineName(StringUtils.defaultIfEmpty(communicationChannel.getAdapterEngineName(), null));
        return channelInfo;
    }

    // A PI adapter type is named by its title ("File", "IDoc") or begins with it ("SOAP_AXIS"); others count as any.
    private static AdapterType toAdapterType(String piAdapterType) {
        // Constants are tried in declaration order, and the first one whose title is a
        // case-insensitive prefix wins. A null adapter type matches no title and so gives ANY.
        for (AdapterType adapterType : AdapterType.values()) {
            if (StringUtils.startsWithIgnoreCase(piAdapterType, adapterType.getTitle())) {
                return adapterType;
            }
        }
        return AdapterType.ANY;
    }

    /**
     * The interfaces of an integrated configuration per receiver, in the order of its outbound
     * processing.
     */
    private static List<ReceiverInterfaces> receiverInterfaces(byte[] icoPayload) {
        // Insertion order keeps receivers in the order they first appear in the outbound
        // processing.
        Map<String, ReceiverInterfaces> receiverToInterfaces = new LinkedHashMap<>();
        for (OutboundProcessing outboundProcessing : IntegrationDirectoryUtils.deserializeIntegratedConfiguration(icoPayload).getOutboundProcessing()) {
            // Keyed by the receiver's string form, so outbound processings with an equal receiver
            // share one entry.
            ReceiverInterfaces receiverInterfaces = receiverToInterfaces.computeIfAbsent(String.valueOf(outboundProcessing.getReceiver()), key -> {
                ReceiverInterfaces newReceiverInterfaces = new ReceiverInterfaces();
                newReceiverInterfaces.setReceiver(outboundProcessing.getReceiver());
                return newReceiverInterfaces;
            });
            // Null interfaces and repeats are skipped. For example, processings A→I1, B→I2, A→I1,
            // A→I3 give [A: I1, I3] and [B: I2].
            if (outboundProcessing.getReceiverInterface() != null && !receiverInterfaces.getReceiverInterface().contains(outboundProcessing.getReceiverInterface())) {
                receiverInterfaces.getReceiverInterface().add(outboundProcessing.getReceiverInterface());
            }
        }
        return new ArrayList<>(receiverToInterfaces.values());
    }

    /**
     * The SAP objects that the payload refers to are handed to the on-demand route, which
     * synchronizes them after the customer's own objects.
     */
    private void addUsedSapObjectsToSynchronize(Agent agent, String synchronizationId, byte[] payload) {
        ConnectionProperties connectionProperties = IntegrationDirectoryUtils.extractConnectionPropertiesFromAgent(agent);
        // Caches the full object list per type, queried without a change date, so each type is
        // queried at most once however many references share it.
        Map<TrackedObjectType, List<ProObject>> objectsByType = new HashMap<>();
        Set<ESRepositoryObject> usedSapObjects = new HashSet<>();
        for (ESRepositoryObject reference : proSimpleQueryClient.readReferencedObjects(payload)) {
            // A reference matches SAP objects of its type that have the same name, namespace and
            // software component version id. Each candidate is cast to ESRepositoryObject, so a
            // query result of another class would fail here.
            objectsByType.computeIfAbsent(reference.getObjectType(), type -> proSimpleQueryClient.queryObjects(connectionProperties, type, null)).stream()
                .map(ESRepositoryObject.class::cast)
                .filter(object -> isSapObject(object.getSWCName()) && Objects.equals(object.getName(), reference.getName())
                    && Objects.equals(object.getNameSpace(), reference.getNameSpace()) && Objects.equals(object.getSWCVersionId(), reference.getSWCVersionId()))
                .forEach(usedSapObjects::add);
        }
        // When nothing matched, no lock is taken and the result is left unchanged.
        if (!usedSapObjects.isEmpty()) {
            // The result is changed only inside processSynchronizationResult, which waits up to 5
            // minutes for that result's lock. The two messages cover a timeout and an
            // interruption.
            trackedObjectsSynchronizationProcessManager.processSynchronizationResult(
                synchronizationId,
                synchronizationResult -> synchronizationResult.getLinkedObjectsToSynchronize().addAll(usedSapObjects),
                5,
                TimeUnit.MINUTES,
                String.format("Couldn't acquire a lock for synchronization result %s while adding used SAP objects. Time elapsed.", synchronizationId),
                String.format("Interrupted exception occurred while adding used SAP objects to synchronization result %s", synchronizationId)
            );
        }
    }

    /**
     * Package-private and static. The rule is shared by the condition in syncProObject and by the
     * reference filter: the trimmed name ends with 'of sap.com' in any case, so ' SAP_BASIS 7.50
     * of SAP.com ' is true. A null name is false.
     */
    static boolean isSapObject(String swcName) {
        return StringUtils.endsWithIgnoreCase(StringUtils.trim(swcName), "of sap.com");
    }
}
