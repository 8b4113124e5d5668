package com.garravan.irt.service.b2b.dto;

import com.garravan.irt.common.model.enumeration.TrackedObjectType;
import com.garravan.irt.common.util.Validator;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

import org.apache.commons.lang3.StringUtils;

/**
 * Sender and receiver communications to create for the systems of a business entity in Trading
 * Partner Management. AS2 senders need the ids under which the partner or the own company is
 * known; which ones depends on the kind of business entity.
 */
@Getter
@Setter
@ToString
public class CommunicationsParametersDto {

    /**
     * Adapter types are compared case-sensitively with these exact strings, so "as2" does not
     * trigger the AS2 rules.
     */
    private static final String AS2 = "AS2";
    private static final String PROCESS_DIRECT = "Process_Direct";

    private String senderAdapterType;
    private String senderCommunicationName;
    private String senderCommunicationAliasPrefix;
    private String senderAs2PartnerId;
    private String senderAs2UserNameForSecurityCorrelation;
    private String senderAs2UserNameForBtpAuthentication;

    private String receiverAdapterType;
    private String receiverCommunicationName;
    private String receiverCommunicationAliasPrefix;
    private String receiverProcessDirectUrl;

    private String as2FunctionalAcknowledgementsSenderName;
    private String as2FunctionalAcknowledgementsSenderAlias;

    /**
     * Registers errors in the caller's validator instead of throwing. The partner id is needed
     * only for an AS2 sender of a partner profile. The security-correlation user name is needed
     * for any company or subsidiary sender, whatever its adapter type.
     */
    public void validateSenderSide(Validator<IllegalArgumentException> validator, TrackedObjectType trackedObjectType) {
        validator.requireStringIsNotBlank(senderAdapterType, "senderAdapterType must be defined");
        validator.requireStringIsNotBlank(senderCommunicationName, "senderCommunicationName must be defined");
        validator.requireStringIsNotBlank(senderCommunicationAliasPrefix, "senderCommunicationAliasPrefix must be defined");
        if (AS2.equals(senderAdapterType) && TrackedObjectType.isTpmPartnerProfileType(trackedObjectType)) {
            validator.requireStringIsNotBlank(senderAs2PartnerId, "senderAs2PartnerId must be defined for AS2 sender of a partner profile");
        }
        if (TrackedObjectType.isTpmCompanyOrSubsidiary(trackedObjectType)) {
            validator.requireStringIsNotBlank(
                senderAs2UserNameForSecurityCorrelation,
                "senderAs2UserNameForSecurityCorrelation must be defined for a company or subsidiary"
            );
        }
    }

    /**
     * Receiver checks do not depend on the tracked type. Only a Process_Direct receiver also needs
     * its URL.
     */
    public void validateReceiverSide(Validator<IllegalArgumentException> validator) {
        validator.requireStringIsNotBlank(receiverAdapterType, "receiverAdapterType must be defined");
        validator.requireStringIsNotBlank(receiverCommunicationName, "receiverCommunicationName must be defined");
        validator.requireStringIsNotBlank(receiverCommunicationAliasPrefix, "receiverCommunicationAliasPrefix must be defined");
        if (PROCESS_DIRECT.equals(receiverAdapterType)) {
            validator.requireStringIsNotBlank(receiverProcessDirectUrl, "receiverProcessDirectUrl must be defined for Process Direct receiver");
        }
    }

    /**
     * The BTP user of an AS2 sender is needed only where the sender authenticates on its own
     * channel: for a company or subsidiary.
     */
    public void validateSenderAs2UserNameParameters(Validator<IllegalArgumentException> validator, TrackedObjectType trackedObjectType) {
        if (AS2.equals(senderAdapterType) && TrackedObjectType.isTpmCompanyOrSubsidiary(trackedObjectType)) {
            validator.requireStringIsNotBlank(
                senderAs2UserNameForBtpAuthentication,
                "senderAs2UserNameForBtpAuthentication must be defined for AS2 sender of a company or subsidiary"
            );
        }
    }

    /**
     * For a company or subsidiary the acknowledgement fields are all or nothing. Setting either
     * the name or the alias makes both required, along with senderAs2UserNameForBtpAuthentication.
     * For other types these fields are ignored.
     */
    public void validateAs2FunctionalAcknowledgementsParameters(Validator<IllegalArgumentException> validator, TrackedObjectType trackedObjectType) {
        if (TrackedObjectType.isTpmCompanyOrSubsidiary(trackedObjectType)
            && (StringUtils.isNotBlank(as2FunctionalAcknowledgementsSenderName) || StringUtils.isNotBlank(as2FunctionalAcknowledgementsSenderAlias))) {
            validator.requireStringIsNotBlank(as2FunctionalAcknowledgementsSenderName, "as2FunctionalAcknowledgementsSenderName must be defined");
            validator.requireStringIsNotBlank(as2FunctionalAcknowledgementsSenderAlias, "as2FunctionalAcknowledgementsSenderAlias must be defined");
            validator.requireStringIsNotBlank(
                senderAs2UserNameForBtpAuthentication,
                "senderAs2UserNameForBtpAuthentication must be defined for AS2 functional acknowledgements"
            );
        }
    }
}
