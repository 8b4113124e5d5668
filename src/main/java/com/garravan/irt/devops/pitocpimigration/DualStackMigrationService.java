/*
 * Gathers the objects that belong to one receiver determination and builds an integrated
 * configuration from them. collectDualStackData loads the receiver determination and picks the
 * sender agreement whose sender and interface equal its header. It keeps as receiver agreements
 * those with the same sender and either the same interface or a receiver named by a matching
 * interface determination. Interface determinations are found by name prefix among the agent's
 * latest non-deleted tracked objects. prepareIntegratedConfiguration maps the sender agreement's
 * channel to inbound processing and each receiver agreement to one outbound processing entry.
 */
package com.garravan.irt.devops.pitocpimigration;

import com.garravan.integration.directory.dto.CommunicationChannelID;
import com.garravan.integration.directory.dto.CommunicationComponentID;
import com.garravan.integration.directory.dto.DesignObjectID;
import com.garravan.integration.directory.dto.InboundProcessing;
import com.garravan.integration.directory.dto.IntegratedConfiguration750;
import com.garravan.integration.directory.dto.MessageHeaderID;
import com.garravan.integration.directory.dto.OutboundProcessing;
import com.garravan.irt.common.dto.criteria.IntegrationObjectSearchCriteria;
import com.garravan.irt.common.dto.criteria.TrackedObjectSearchCriteria;
import com.garravan.irt.common.exception.ApplicationException;
import com.garravan.irt.common.model.ChannelInfo;
import com.garravan.irt.common.model.IntegrationObject;
import com.garravan.irt.common.model.ProIntegrationObjectData;
import com.garravan.irt.common.model.TrackedObject;
import com.garravan.irt.common.model.enumeration.IntegrationObjectType;
import com.garravan.irt.common.model.enumeration.TrackedObjectType;
import com.garravan.irt.dao.daowrapper.TrackedObjectDao;
import com.garravan.irt.dao.service.IntegrationObjectSearchService;
import com.garravan.irt.devops.pitocpimigration.dto.DualStackData;

import java.util.List;
import java.util.Objects;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Service;

/**
 * Migration of dual stack configurations: a receiver determination with the sender agreement,
 * receiver agreements and interface determinations of its sender and interface is turned into
 * one integrated configuration.
 */
@Slf4j
@Service
@RequiredArgsConstructor
public class DualStackMigrationService {

    private final IntegrationObjectSearchService integrationObjectSearchService;
    private final TrackedObjectDao trackedObjectDao;

    /**
     * All searches are scoped to the organization and to the receiver determination's agent, and
     * batchMode is passed through to each of them.
     */
    public DualStackData collectDualStackData(String receiverDeterminationId, String organizationId, boolean batchMode) {
        IntegrationObject receiverDetermination = integrationObjectSearchService.getIntegrationObjectById(receiverDeterminationId, organizationId, batchMode);
        MessageHeaderID header = receiverDetermination.getProIntegrationObjectData().getHeader();
        DualStackData dualStackData = new DualStackData();
        // If several sender agreements match, the last one in the search result is kept, because
        // each match overwrites the previous one.
        for (IntegrationObject agreement : searchIntegrationObjects(receiverDetermination.getAgentId(), IntegrationObjectType.SENDER_AGREEMENT, organizationId, batchMode)) {
            MessageHeaderID agreementHeader = agreement.getProIntegrationObjectData().getHeader();
            // sameSender is evaluated first and rejects a null agreement header, so the interface
            // comparisons never dereference null.
            if (sameSender(header, agreementHeader) && Objects.equals(header.getInterfaceName(), agreementHeader.getInterfaceName())
                && Objects.equals(header.getInterfaceNamespace(), agreementHeader.getInterfaceNamespace())) {
                dualStackData.setSenderAgreement(agreement);
            }
        }
        // Searched once before the receiver agreement loop and reused for every agreement.
        List<TrackedObject> interfaceDeterminations = searchInterfaceDeterminationTrackedObjects(dualStackData, receiverDetermination, organizationId, batchMode);
        for (IntegrationObject agreement : searchIntegrationObjects(receiverDetermination.getAgentId(), IntegrationObjectType.RECEIVER_AGREEMENT, organizationId, batchMode)) {
            MessageHeaderID agreementHeader = agreement.getProIntegrationObjectData().getHeader();
            // && binds tighter than ||, so the test reads: same sender and (same interface name
            // and namespace, or an interface determination ending with this agreement's receiver).
            if (sameSender(header, agreementHeader) && (Objects.equals(header.getInterfaceName(), agreementHeader.getInterfaceName())
                && Objects.equals(header.getInterfaceNamespace(), agreementHeader.getInterfaceNamespace())
                || hasInterfaceDetermination(interfaceDeterminations, agreementHeader))) {
                dualStackData.getReceiverAgreements().add(agreement);
            }
        }
        // Logs only whether a sender agreement was found, plus the number of receiver agreements.
        log.debug("Dual stack data of {}: sender agreement {}, {} receiver agreements", header, dualStackData.getSenderAgreement() != null,
            dualStackData.getReceiverAgreements().size());
        return dualStackData;
    }

    /**
     * The configuration takes the receiver determination's header, the sender channel of the
     * sender agreement and one outbound processing per receiver agreement.
     */
    public IntegratedConfiguration750 prepareIntegratedConfiguration(
        ProIntegrationObjectData receiverDeterminationData,
        DualStackData dualStackData,
        IntegrationObject senderAgreement,
        String organizationId,
        boolean batchMode
    ) {
        // The configuration id is the receiver determination's header, taken as is.
        IntegratedConfiguration750 integratedConfiguration = new IntegratedConfiguration750();
        integratedConfiguration.setIntegratedConfigurationID(receiverDeterminationData.getHeader());
        // senderAgreement is a separate argument rather than dualStackData's field, so the caller
        // chooses the inbound agreement; when it is null, inbound processing is left unset.
        if (senderAgreement != null) {
            InboundProcessing inboundProcessing = new InboundProcessing();
            inboundProcessing.setCommunicationChannel(toChannelId(
                senderAgreement.getProIntegrationObjectData().getDeserializedAdditionalData().getSenderChannel()
            ));
            integratedConfiguration.setInboundProcessing(inboundProcessing);
        }
        for (IntegrationObject receiverAgreement : dualStackData.getReceiverAgreements()) {
            ProIntegrationObjectData receiverAgreementData = receiverAgreement.getProIntegrationObjectData();
            MessageHeaderID header = receiverAgreementData.getHeader();
            // An agreement without receiver channels fails the whole preparation rather than being
            // skipped.
            if (CollectionUtils.isEmpty(receiverAgreementData.getDeserializedAdditionalData().getReceiverChannels())) {
                throw new ApplicationException(String.format("Receiver agreement %s has no channel", receiverAgreementData.getTitle()));
            }
            OutboundProcessing outboundProcessing = new OutboundProcessing();
            // Receiver and interface come from the agreement's own header, so each outbound entry
            // targets the interface named in that agreement.
            outboundProcessing.setReceiver(new CommunicationComponentID(header.getReceiverPartyID(), header.getReceiverComponentID()));
            outboundProcessing.setReceiverInterface(new DesignObjectID(header.getInterfaceName(), header.getInterfaceNamespace(), ""));
            // Only the first channel in the collection's iteration order is used; any others are
            // ignored.
            outboundProcessing.setCommunicationChannel(toChannelId(receiverAgreementData.getDeserializedAdditionalData().getReceiverChannels().iterator().next()));
            integratedConfiguration.getOutboundProcessing().add(outboundProcessing);
        }
        return integratedConfiguration;
    }

    /**
     * Interface determinations are named by their header; those of the receiver determination's
     * sender and interface belong to it.
     */
    public List<TrackedObject> searchInterfaceDeterminationTrackedObjects(
        DualStackData dualStackData,
        IntegrationObject receiverDetermination,
        String organizationId,
        boolean batchMode
    ) {
        MessageHeaderID header = receiverDetermination.getProIntegrationObjectData().getHeader();
        String namePrefix = String.join("|", StringUtils.defaultString(header.getSenderPartyID()), StringUtils.defaultString(header.getSenderComponentID()),
            StringUtils.defaultString(header.getInterfaceName()), StringUtils.defaultString(header.getInterfaceNamespace())) + "|";
        TrackedObjectSearchCriteria criteria = new TrackedObjectSearchCriteria(organizationId);
        criteria.setAgentId(receiverDetermination.getAgentId());
        criteria.setObjectTypes(List.of(TrackedObjectType.INTERFACE_DETERMINATION));
        // Only latest, non-deleted versions are searched, so older versions of a determination
        // never match.
        criteria.setIsLastObjects(true);
        criteria.setIsDeleted(false);
        // The name prefix is applied in memory after the search returns all of the agent's
        // interface determinations.
        return trackedObjectDao.searchByCriteria(criteria, batchMode).stream()
            .filter(trackedObject -> trackedObject.getName().startsWith(namePrefix))
            .toList();
    }

    private List<IntegrationObject> searchIntegrationObjects(String agentId, IntegrationObjectType objectType, String organizationId, boolean batchMode) {
        IntegrationObjectSearchCriteria criteria = new IntegrationObjectSearchCriteria(organizationId);
        criteria.setAgentId(agentId);
        criteria.setObjectType(objectType);
        // Object data is requested because both callers read each result's header from it.
        criteria.setInitObjectData(true);
        criteria.setDeleted(false);
        return integrationObjectSearchService.searchByCriteria(criteria, batchMode);
    }

    private static boolean sameSender(MessageHeaderID header, MessageHeaderID other) {
        // Sender party is compared with null treated as empty, but the sender component is
        // compared exactly, so a null component and an empty one differ.
        return other != null
            && Objects.equals(StringUtils.defaultString(header.getSenderPartyID()), StringUtils.defaultString(other.getSenderPartyID()))
            && Objects.equals(header.getSenderComponentID(), other.getSenderComponentID());
    }

    /**
     * A receiver agreement names the receiver interface; where an interface determination maps the
     * sender's interface to another one, the agreement belongs to the determination's receiver,
     * with which its name ends ("party|component").
     */
    private static boolean hasInterfaceDetermination(List<TrackedObject> interfaceDeterminations, MessageHeaderID agreementHeader) {
        // Example: receiver party P2 and component C2 give "|P2|C2", which the name
        // "P|C|I|N|P2|C2" ends with, so that determination matches.
        String receiver = "|" + StringUtils.defaultString(agreementHeader.getReceiverPartyID()) + "|" + StringUtils.defaultString(agreementHeader.getReceiverComponentID());
        return interfaceDeterminations.stream().anyMatch(interfaceDetermination -> interfaceDetermination.getName().endsWith(receiver));
    }

    /**
     * Channels are named "party|component|channel".
     */
    private static CommunicationChannelID toChannelId(ChannelInfo channelInfo) {
        // A limit of -1 keeps trailing empty parts, so "P|C|" yields three parts with an empty
        // channel instead of two.
        String[] parts = channelInfo.getName().split("\\|", -1);
        // Names with fewer than two bars are rejected; parts after the third are ignored, so
        // "P|C|CH|X" gives channel CH.
        if (parts.length < 3) {
            throw new ApplicationException(String.format("Unexpected channel name %s", channelInfo.getName()));
        }
        return new CommunicationChannelID(parts[0], parts[1], parts[2]);
    }
}
