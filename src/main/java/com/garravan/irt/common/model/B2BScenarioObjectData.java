/*
 * Holds the flat data of one B2B scenario, covering agreement, partners, sender and receiver
 * sides, channels, iflows and mapping metadata, with Lombok generating getters, setters and
 * toString. Four derived getters build display strings from those fields: a type-version message
 * label per side, and partner labels from the name part of initiator and reactor plus the
 * identifiers that match the direction. They carry JsonIgnore so Jackson leaves them out of
 * serialized output.
 */
package com.garravan.irt.common.model;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.garravan.integration.tpm.entity.B2BScenarioMetadata;
import com.garravan.integration.tpm.entity.CommunicationChannelTemplateMetadata;
import com.garravan.integration.tpm.entity.MagMetadata;
import com.garravan.integration.tpm.entity.MigMetadata;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

import org.apache.commons.lang3.StringUtils;

import static org.apache.commons.lang3.StringUtils.defaultIfBlank;
import static org.apache.commons.lang3.StringUtils.isBlank;
import static org.apache.commons.lang3.StringUtils.substringBefore;

/**
 * <p>
 * Represents data of single B2B scenario object.
 */
@Getter
@Setter
@ToString
public class B2BScenarioObjectData {

    private String agreementTemplateId;
    private String agreementTemplateName;
    private String agreementId;
    private String agreementName;
    private String tradingPartnerId;
    private String tradingPartnerName;
    private String tradingPartnerCountry;
    private String communicationPartnerId;
    private String communicationPartnerName;
    private String communicationPartnerCountry;
    private String companyOrSubsidiaryId;
    private String companyOrSubsidiaryName;
    private String companyOrSubsidiaryCountry;
    private boolean relatedToSubsidiary;
    private String b2bScenarioName;
    private B2BScenarioMetadata.Direction direction;
    /**
     * Initiator and reactor may carry several segments split by "|"; the partner getters use only
     * the text before the first "|" as the name.
     */
    private String initiator;
    private String reactor;
    private CommunicationChannelTemplateMetadata senderCommunicationChannelMetadata;
    private String senderSystemPurpose;
    private String senderAdapterType;
    private String senderDocumentStandard;
    private String senderMessageType;
    private String senderMessageVersion;
    private String initiatorSenderId;
    private String initiatorSenderQualifier;
    private String initiatorReceiverId;
    private String initiatorReceiverQualifier;
    private String reactorSenderId;
    private String reactorSenderQualifier;
    private String reactorReceiverId;
    private String reactorReceiverQualifier;
    private CommunicationChannelTemplateMetadata receiverCommunicationChannelMetadata;
    private String receiverSystemPurpose;
    private String receiverAdapterType;
    private String receiverDocumentStandard;
    private String receiverMessageType;
    private String receiverMessageVersion;
    private String mainIflowTechnicalName;
    private String preIflowTechnicalName;
    private String postIflowTechnicalName;
    private MigMetadata senderMigMetadata;
    private MigMetadata receiverMigMetadata;
    private MagMetadata magMetadata;
    private boolean activated;
    private String updateStatus;
    private String pdPartner;

    /**
     * Jackson would otherwise treat this getter as a JSON property, so derived values stay out of
     * the JSON.
     */
    @JsonIgnore
    public String getMessageForInboundDirection() {
        // The empty label applies only when both parts are empty; if one is null, String.format
        // prints it as "null".
        if (StringUtils.isEmpty(senderMessageType) && StringUtils.isEmpty(senderMessageVersion)) {
            return "";
        }
        // For example, type ORDERS and version D96A give "ORDERS-D96A".
        return String.format("%s-%s", senderMessageType, senderMessageVersion);
    }

    @JsonIgnore
    public String getPartnerForInboundDirection() {
        // Blank initiator yields an empty label even when reactor and identifiers are set.
        if (isBlank(initiator)) {
            return "";
        }

        // substringBefore returns the whole string when no "|" is present, and null for a null
        // input, which defaultIfBlank turns into "".
        String initiatorName = defaultIfBlank(
            substringBefore(initiator, "|"),
            ""
        );

        String reactorName = defaultIfBlank(
            substringBefore(reactor, "|"),
            ""
        );

        String senderId = initiatorSenderId;
        String receiverId = initiatorReceiverId;

        // Outbound scenarios take the identifiers from the reactor side; every other direction,
        // including null, keeps the initiator side.
        if (direction == B2BScenarioMetadata.Direction.OUTBOUND) {
            senderId = reactorSenderId;
            receiverId = reactorReceiverId;
        }

        // With initiator "P1|x", reactor "P2|y", sender id S1 and receiver id R1 the result is
        // "P1|S1-P2|R1".
        return "%s|%s-%s|%s".formatted(
            initiatorName,
            defaultIfBlank(senderId, ""),
            reactorName,
            defaultIfBlank(receiverId, "")
        );
    }

    @JsonIgnore
    public String getMessageForOutboundDirection() {
        // Same rule as the inbound label, applied to the receiver side.
        if (StringUtils.isEmpty(receiverMessageType) && StringUtils.isEmpty(receiverMessageVersion)) {
            return "";
        }
        return String.format("%s-%s", receiverMessageType, receiverMessageVersion);
    }

    @JsonIgnore
    public String getPartnerForOutboundDirection() {
        // Unlike the inbound label, this uses only the reactor name, with no identifiers, and
        // gives "" for a null or blank reactor.
        return defaultIfBlank(
            substringBefore(reactor, "|"),
            ""
        );
    }
}
