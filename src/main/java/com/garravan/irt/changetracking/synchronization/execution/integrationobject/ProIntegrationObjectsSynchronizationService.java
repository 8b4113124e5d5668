/*
 * Maintains the PI integration objects of one agent from its latest, not deleted tracked objects.
 * The sync method matches ICOs and sender agreements to stored integration objects by a hash of
 * the name, then creates, restores or flags objects as deleted as needed. The fill method points
 * each integration object's data at the latest version of its group and, for ICOs, at the channels
 * read from the stored payload. The linking method connects sender agreements to receiver
 * agreements. Each public method runs in its own transaction, and all searches go through one
 * helper that asks for latest, not deleted versions of the given types.
 */
package com.garravan.irt.changetracking.synchronization.execution.integrationobject;

import com.garravan.commons.Utils;
import com.garravan.integration.directory.dto.CommunicationChannelID;
import com.garravan.integration.directory.dto.InboundProcessing;
import com.garravan.integration.directory.dto.IntegratedConfiguration750;
import com.garravan.integration.directory.dto.MessageHeaderID;
import com.garravan.integration.directory.dto.OutboundProcessing;
import com.garravan.irt.changetracking.TrackedObjectsUtilsService;
import com.garravan.irt.common.dto.criteria.IntegrationObjectSearchCriteria;
import com.garravan.irt.common.dto.criteria.TrackedObjectSearchCriteria;
import com.garravan.irt.common.dto.synchronization.CttSynchronizationResult;
import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.ChannelInfo;
import com.garravan.irt.common.model.CpiIntegrationObjectData;
import com.garravan.irt.common.model.IntegrationObject;
import com.garravan.irt.common.model.ProIntegrationObjectData;
import com.garravan.irt.common.model.TrackedObject;
import com.garravan.irt.common.model.enumeration.ChannelDirection;
import com.garravan.irt.common.model.enumeration.IntegrationObjectType;
import com.garravan.irt.common.model.enumeration.TrackedObjectType;
import com.garravan.irt.dao.daowrapper.BlobStoreEntryDao;
import com.garravan.irt.dao.daowrapper.IntegrationObjectDao;
import com.garravan.irt.dao.daowrapper.ProIntegrationObjectDataDao;
import com.garravan.irt.dao.daowrapper.TrackedObjectDao;
import com.garravan.irt.dao.service.IntegrationObjectSearchService;
import com.garravan.irt.pro.integration.util.IntegrationDirectoryUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Stream;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * The message flows of a PI system, integrated configurations and sender agreements, become its
 * integration objects; each is keyed by a hash of its name and follows the latest version of its
 * tracked object.
 */
@Slf4j
@Service
@RequiredArgsConstructor
public class ProIntegrationObjectsSynchronizationService {

    /**
     * An ICO name part equal to this string marks that side of the message as a wildcard.
     */
    private static final String WILDCARD = "*";

    private final TrackedObjectDao trackedObjectDao;
    private final IntegrationObjectDao integrationObjectDao;
    private final ProIntegrationObjectDataDao proIntegrationObjectDataDao;
    private final TrackedObjectsUtilsService trackedObjectsUtilsService;
    private final BlobStoreEntryDao blobStoreEntryDao;
    private final IntegrationObjectSearchService integrationObjectSearchService;

    /**
     * Example: stored hashes [h1, h2], deleted [h3], and flows hashing to h1, h3 and h4. h1 is
     * removed from the list and kept, h3 is restored, h4 is created, and h2, still left in the
     * list, is flagged deleted.
     */
    @Transactional
    public void syncWithAgent(Agent agent, CttSynchronizationResult synchronizationResult) {
        boolean batchMode = true;
        // Copied into a new list because matched hashes are removed from it in the loop; whatever
        // remains afterwards is what gets flagged deleted.
        List<String> hashesOfExistedIntegrationObjects = new ArrayList<>(integrationObjectDao.selectIntegrationObjectHashesByAgentId(agent.getId(), batchMode));
        List<String> hashesOfDeletedIntegrationObjects = integrationObjectDao.selectDeletedIntegrationObjectHashesByAgentId(agent.getId(), batchMode);
        List<String> restoredHashes = new ArrayList<>();
        for (TrackedObject trackedObject : findLatestMessageFlows(agent, Arrays.asList(TrackedObjectType.ICO, TrackedObjectType.SENDER_AGREEMENT), batchMode)) {
            String hash = CpiIntegrationObjectData.buildHash(trackedObject.getName());
            // remove returns true only when the hash was present, so one call both detects the
            // match and consumes it.
            if (hashesOfExistedIntegrationObjects.remove(hash)) {
                continue;
            }
            // A previously deleted object is revived rather than inserted again, so its stored row
            // is reused.
            if (hashesOfDeletedIntegrationObjects.contains(hash)) {
                restoredHashes.add(hash);
                continue;
            }
            createIntegrationObject(agent, trackedObject, hash, batchMode);
        }
        // All restored objects are updated in a single call with one shared date.
        if (!restoredHashes.isEmpty()) {
            integrationObjectDao.setDeletedFlagFalseAndUpdateLastSyncDateByAgentIdAndByHashes(agent.getId(), restoredHashes, new Date(), batchMode);
        }
        // What is left has no message flow on the system anymore.
        if (!hashesOfExistedIntegrationObjects.isEmpty()) {
            integrationObjectDao.setDeletedFlagTrueAndUpdateLastSyncDateByAgentIdAndByHashes(agent.getId(), hashesOfExistedIntegrationObjects, new Date(), batchMode);
        }
    }

    /**
     * Points the object data of every integration object of the agent to the latest version of
     * its tracked object and, for an ICO, to the latest versions of its channels.
     */
    @Transactional
    public void fillIntegrationObjectsAdditionalParameters(Agent agent, CttSynchronizationResult synchronizationResult) {
        boolean batchMode = true;
        IntegrationObjectSearchCriteria searchCriteria = new IntegrationObjectSearchCriteria(agent.getOrganizationId());
        searchCriteria.setAgentId(agent.getId());
        searchCriteria.setInitObjectData(true);
        // Object data is loaded together with each integration object because its additional data
        // is rewritten below.
        List<IntegrationObject> integrationObjects = integrationObjectSearchService.searchByCriteria(searchCriteria, batchMode);
        // Keyed by group id, the same key each integration object stores, so a new version of a
        // flow is found under its old key.
        Map<String, TrackedObject> groupIdToLatestVersion = Utils.buildIdToObjectMap(
            findLatestMessageFlows(agent, Arrays.asList(TrackedObjectType.ICO, TrackedObjectType.SENDER_AGREEMENT), batchMode),
            TrackedObject::getGroupId
        );
        // Channels are keyed by name, because an ICO payload refers to them through the string
        // form of the channel id.
        Map<String, TrackedObject> nameToLatestChannel = Utils.buildIdToObjectMap(
            findLatestMessageFlows(agent, Collections.singletonList(TrackedObjectType.CHANNEL), batchMode),
            TrackedObject::getName
        );
        for (IntegrationObject integrationObject : integrationObjects) {
            TrackedObject latestVersion = groupIdToLatestVersion.get(integrationObject.getTrackedObjectGroupId());
            ProIntegrationObjectData objectData = integrationObject.getProIntegrationObjectData();
            // Skipped when the group has no latest, not deleted version, or when the object has no
            // data.
            if (latestVersion == null || objectData == null) {
                continue;
            }
            // The serialized form from before the change is kept for comparison; equal strings
            // mean nothing changed, so no update and no date change is written.
            String storedAdditionalData = objectData.getAdditionalData();
            objectData.getDeserializedAdditionalData().setTrackedObjectId(latestVersion.getId());
            if (latestVersion.getObjectType() == TrackedObjectType.ICO) {
                fillChannelsAndWildcard(objectData.getDeserializedAdditionalData(), latestVersion, nameToLatestChannel, batchMode);
            }
            objectData.serializeAdditionalData();
            if (objectData.getAdditionalData().equals(storedAdditionalData)) {
                continue;
            }
            proIntegrationObjectDataDao.update(objectData, batchMode);
            // The last synchronization date moves only when the data actually changed.
            integrationObject.setLastSynchronizationDate(new Date());
            integrationObjectDao.update(integrationObject, batchMode);
        }
    }

    /**
     * Links each sender agreement with the receiver agreements of the same message: same sender
     * party and component, interface and namespace.
     */
    @Transactional
    public void agreementsLinking(Agent agent) {
        boolean batchMode = true;
        // Receiver agreements are loaded once and checked against every sender agreement.
        List<TrackedObject> receiverAgreements = findLatestMessageFlows(agent, Collections.singletonList(TrackedObjectType.RECEIVER_AGREEMENT), batchMode);
        for (TrackedObject senderAgreement : findLatestMessageFlows(agent, Collections.singletonList(TrackedObjectType.SENDER_AGREEMENT), batchMode)) {
            // Preserving empty tokens keeps field positions, so 'P||I|N' gives four parts with an
            // empty component.
            List<String> senderKey = Arrays.asList(StringUtils.splitPreserveAllTokens(senderAgreement.getName(), '|'));
            // A name with fewer than four parts cannot form the sender key and is skipped.
            if (senderKey.size() < 4) {
                continue;
            }
            List<String> messageKey = senderKey.subList(0, 4);
            for (TrackedObject receiverAgreement : receiverAgreements) {
                List<String> receiverKey = Arrays.asList(StringUtils.splitPreserveAllTokens(receiverAgreement.getName(), '|'));
                // containsAll ignores position and order: sender 'P|C|I|N' links to receiver
                // 'P|C|I|N|RP|RC', and to any receiver whose parts include those four values
                // anywhere.
                if (receiverKey.containsAll(messageKey)) {
                    // The sender agreement becomes the parent of the link and the receiver
                    // agreement its child.
                    trackedObjectsUtilsService.addLinkBetweenParentObjectAndChildObject(senderAgreement.getId(), receiverAgreement.getId(), batchMode);
                }
            }
        }
    }

    /**
     * The object data is inserted before the integration object, which stores the data's id as its
     * reference.
     */
    private void createIntegrationObject(Agent agent, TrackedObject trackedObject, String hash, boolean batchMode) {
        ProIntegrationObjectData objectData = new ProIntegrationObjectData();
        objectData.setTitle(trackedObject.getName());
        objectData.setHeader(toMessageHeader(trackedObject.getName()));
        objectData.getDeserializedAdditionalData().setTrackedObjectId(trackedObject.getId());
        objectData.serializeAdditionalData();
        proIntegrationObjectDataDao.insert(objectData, batchMode);

        IntegrationObject integrationObject = new IntegrationObject();
        integrationObject.setOrganizationId(agent.getOrganizationId());
        integrationObject.setAgentId(agent.getId());
        integrationObject.setHash(hash);
        integrationObject.setTitle(trackedObject.getName());
        // Callers pass only ICOs and sender agreements, so every type other than ICO maps to
        // sender agreement.
        integrationObject.setObjectType(trackedObject.getObjectType() == TrackedObjectType.ICO ? IntegrationObjectType.ICO : IntegrationObjectType.SENDER_AGREEMENT);
        integrationObject.setTrackedObjectGroupId(trackedObject.getGroupId());
        integrationObject.setLastSynchronizationDate(new Date());
        integrationObject.setObjectData(objectData);
        integrationObject.setProObjectDataId(objectData.getId());
        integrationObjectDao.insert(integrationObject, batchMode);
    }

    /**
     * The sender channel is that of the inbound processing, the receiver channels those of the
     * outbound processing; an ICO whose sender or receiver is "*" is a wildcard on that side.
     */
    private void fillChannelsAndWildcard(
        ProIntegrationObjectData.AdditionalData additionalData,
        TrackedObject ico,
        Map<String, TrackedObject> nameToLatestChannel,
        boolean batchMode
    ) {
        // The ICO's payload is fetched from the blob store by payload id, decompressed and
        // deserialized into the integrated configuration.
        IntegratedConfiguration750 integratedConfiguration = IntegrationDirectoryUtils.deserializeIntegratedConfiguration(
            blobStoreEntryDao.getById(ico.getPayloadId(), batchMode).getDecompressedPayload()
        );
        InboundProcessing inboundProcessing = integratedConfiguration.getInboundProcessing();
        // The sender channel stays null when there is no inbound processing or no channel in it.
        additionalData.setSenderChannel(inboundProcessing != null && inboundProcessing.getCommunicationChannel() != null
            ? toChannelInfo(inboundProcessing.getCommunicationChannel(), ChannelDirection.SENDER, nameToLatestChannel)
            : null);
        // Keeps insertion order and drops duplicates as ChannelInfo's equality defines them.
        Set<ChannelInfo> receiverChannels = new LinkedHashSet<>();
        for (OutboundProcessing outboundProcessing : integratedConfiguration.getOutboundProcessing()) {
            if (outboundProcessing.getCommunicationChannel() != null) {
                receiverChannels.add(toChannelInfo(outboundProcessing.getCommunicationChannel(), ChannelDirection.RECEIVER, nameToLatestChannel));
            }
        }
        additionalData.setReceiverChannels(receiverChannels);
        MessageHeaderID header = toMessageHeader(ico.getName());
        // Example: '*|C|I|N|RP|RC' is a sender wildcard, and 'P|C|I|N|*|RC' is a receiver
        // wildcard.
        boolean senderWildcard = Stream.of(header.getSenderPartyID(), header.getSenderComponentID(), header.getInterfaceName(), header.getInterfaceNamespace())
            .anyMatch(WILDCARD::equals);
        boolean receiverWildcard = Stream.of(header.getReceiverPartyID(), header.getReceiverComponentID()).anyMatch(WILDCARD::equals);
        additionalData.setWildcard(senderWildcard || receiverWildcard);
        // When both sides hold a wildcard, SENDER is reported as the side; when neither does, the
        // side is null.
        additionalData.setWildcardSide(senderWildcard ? ChannelDirection.SENDER : receiverWildcard ? ChannelDirection.RECEIVER : null);
    }

    /**
     * The channel as its latest synchronized version describes it, in the direction the ICO uses it.
     */
    private static ChannelInfo toChannelInfo(CommunicationChannelID channelId, ChannelDirection direction, Map<String, TrackedObject> nameToLatestChannel) {
        // A channel that is not among the latest tracked channels still gets its name and
        // direction, but no adapter data and no tracked object id.
        TrackedObject channel = nameToLatestChannel.get(channelId.toString());
        ChannelInfo channelInfo = new ChannelInfo();
        if (channel != null) {
            // Adapter data is copied only when the synchronized channel carries channel info.
            ChannelInfo synchronizedChannelInfo = channel.getDeserializedAdditionalData().getChannelInfo();
            if (synchronizedChannelInfo != null) {
                channelInfo.setAdapterType(synchronizedChannelInfo.getAdapterType());
                channelInfo.setAdapterEngineName(synchronizedChannelInfo.getAdapterEngineName());
            }
            channelInfo.setTrackedObjectId(channel.getId());
        }
        channelInfo.setName(channelId.toString());
        channelInfo.setDirection(direction);
        return channelInfo;
    }

    // Message flows are named "senderParty|senderComponent|interface|namespace|receiverParty|receiverComponent".
    private static MessageHeaderID toMessageHeader(String name) {
        // Preserving empty tokens keeps each value in its slot: 'P||I|N|RP|RC' leaves the
        // component empty instead of shifting the interface into it.
        String[] parts = StringUtils.splitPreserveAllTokens(name, '|');
        MessageHeaderID header = new MessageHeaderID();
        header.setSenderPartyID(part(parts, 0));
        header.setSenderComponentID(part(parts, 1));
        header.setInterfaceName(part(parts, 2));
        header.setInterfaceNamespace(part(parts, 3));
        header.setReceiverPartyID(part(parts, 4));
        header.setReceiverComponentID(part(parts, 5));
        return header;
    }

    /**
     * Returns null both for a missing position and for an empty one; for 'P|C|I', the namespace
     * and both receiver fields are null.
     */
    private static String part(String[] parts, int index) {
        return index < parts.length ? StringUtils.defaultIfEmpty(parts[index], null) : null;
    }

    /**
     * Returns the latest, not deleted versions of the given types for this agent; it serves
     * channels and receiver agreements as well as message flows.
     */
    private List<TrackedObject> findLatestMessageFlows(Agent agent, List<TrackedObjectType> objectTypes, boolean batchMode) {
        TrackedObjectSearchCriteria searchCriteria = new TrackedObjectSearchCriteria(agent.getOrganizationId());
        searchCriteria.setAgentId(agent.getId());
        searchCriteria.setObjectTypes(objectTypes);
        searchCriteria.setIsLastObjects(true);
        searchCriteria.setIsDeleted(false);
        return trackedObjectDao.searchByCriteria(searchCriteria, batchMode);
    }
}
