/*
 * Creates sender and receiver communications on business entities through the business entity
 * client, plus signature verification configurations for AS2 senders. createCommunications is the
 * entry point: it loads the aggregated entity once, then passes its details, its systems and the
 * request's communication parameters down to the per-system helpers. The tracked object type
 * decides each branch: partner profiles use PROFILE security mode keyed by an AS2 partner id,
 * while companies and subsidiaries use CHANNEL mode keyed by a user account. Every AS2 identifier
 * is derived from a configured base value plus the system purpose, lowercased.
 */
package com.garravan.irt.service.b2b.execution;

import com.garravan.commons.Utils;
import com.garravan.integration.common.entity.RequestContext;
import com.garravan.integration.tpm.entity.trading.AggregatedTpmObject;
import com.garravan.integration.tpm.entity.trading.CreateCommunicationRequest;
import com.garravan.integration.tpm.entity.trading.System;
import com.garravan.integration.tpm.entity.trading.verbose.TpmObjectDetails;
import com.garravan.irt.common.exception.ApplicationException;
import com.garravan.irt.common.model.enumeration.TrackedObjectType;
import com.garravan.irt.service.b2b.api.CreateCommunicationsBusinessEntityRequest;
import com.garravan.irt.service.b2b.domain.AbstractCreateBusinessEntityProcessContext;
import com.garravan.irt.service.b2b.domain.CreateCommunicationsProcessContext;
import com.garravan.irt.service.b2b.dto.CommunicationsParametersDto;

import java.util.List;
import java.util.Map;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.camel.Body;
import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Service for creating communications
 */
@Slf4j
@Service
@RequiredArgsConstructor
public class CommunicationsCreationService {

    private final BusinessEntityClient businessEntityClient;

    @Transactional
    public void createCommunications(@Body CreateCommunicationsProcessContext createCommunicationsProcessContext) {
        // The whole process context is logged at debug level, so its string form ends up in the
        // debug log.
        log.debug("#createCommunications: createCommunicationsProcessContext = {}", createCommunicationsProcessContext);
        RequestContext requestContext = createCommunicationsProcessContext.getRequestContext();
        CreateCommunicationsBusinessEntityRequest createCommunicationsRequest = createCommunicationsProcessContext.getRequest();
        // The aggregated entity is fetched once and supplies both the entity details and the
        // systems list that every later step reads.
        AggregatedTpmObject aggregatedBusinessEntity = businessEntityClient.getAggregatedTpmObject(requestContext, createCommunicationsRequest);
        // Only partner profiles get signature verification configurations from this entry point,
        // even though the called method also accepts companies and subsidiaries.
        if (TrackedObjectType.isTpmPartnerProfileType(createCommunicationsProcessContext.getRequest().getTrackedObjectType())) {
            // Signature verification configurations are created before any communication, and for
            // all systems of the aggregated entity, not only the requested system ids.
            createSignatureVerificationConfigurationsForAs2Senders(
                    createCommunicationsProcessContext,
                    aggregatedBusinessEntity.getTpmObjectDetails(),
                    aggregatedBusinessEntity.getSystems(),
                    createCommunicationsRequest.getCommunicationsParameters()
            );
        }
        // Indexing systems by id lets each requested id be resolved in one lookup; the loop
        // follows the order of the request's system ids.
        Map<String, System> systemsMap = Utils.buildIdToObjectMap(aggregatedBusinessEntity.getSystems(), System::getId);
        for (String systemId : createCommunicationsRequest.getSystemIds()) {
            System system = systemsMap.get(systemId);
            createCommunicationsForSystem(
                    createCommunicationsProcessContext,
                    aggregatedBusinessEntity.getTpmObjectDetails(),
                    system,
                    createCommunicationsRequest.getCommunicationsParameters(),
                    requestContext
            );
        }
    }

    /**
     * Creates one signature verification configuration per distinct AS2 id across the given
     * systems. For a partner profile it runs only when the sender adapter is AS2; for a company or
     * subsidiary it runs for any adapter type. Any other tracked type creates nothing.
     */
    public void createSignatureVerificationConfigurationsForAs2Senders(AbstractCreateBusinessEntityProcessContext processContext,
                                                                        TpmObjectDetails businessEntity,
                                                                        List<System> systems,
                                                                        CommunicationsParametersDto communicationsParametersDto) {
        TrackedObjectType trackedObjectType = processContext.getRequest().getTrackedObjectType();
        if (
                (TrackedObjectType.isTpmPartnerProfileType(trackedObjectType) && "AS2".equals(communicationsParametersDto.getSenderAdapterType()))
                        || TrackedObjectType.isTpmCompanyOrSubsidiary(trackedObjectType)
        ) {
            // distinct() collapses systems that map to the same id, e.g. two systems both with
            // purpose "Prod" give the same bare id, so only one configuration is created for them.
            systems.stream()
                    .map(system -> defineAs2IdForSecurityConfiguration(trackedObjectType, system, communicationsParametersDto))
                    .distinct()
                    .forEach(as2SecurityConfigurationId -> businessEntityClient.createSignatureVerificationConfiguration(
                            processContext,
                            businessEntity,
                            as2SecurityConfigurationId
                    ));
        }
    }

    /**
     * Creates at most two communications for one system: a sender when a sender adapter type is
     * set and a receiver when a receiver adapter type is set. If both types are blank, nothing is
     * created.
     */
    public void createCommunicationsForSystem(AbstractCreateBusinessEntityProcessContext processContext,
                                               TpmObjectDetails businessEntity,
                                               System system,
                                               CommunicationsParametersDto communicationsParametersDto,
                                               RequestContext requestContext) {
        TrackedObjectType trackedObjectType = processContext.getRequest().getTrackedObjectType();
        if (StringUtils.isNotBlank(communicationsParametersDto.getSenderAdapterType())) {
            CreateCommunicationRequest createSenderCommunicationRequest = new CreateCommunicationRequest();
            createSenderCommunicationRequest.setDirection("Sender");
            createSenderCommunicationRequest.setAdapterType(communicationsParametersDto.getSenderAdapterType());
            createSenderCommunicationRequest.setName(communicationsParametersDto.getSenderCommunicationName());
            // The alias joins prefix, adapter type and direction, e.g. prefix "P1" with type "AS2"
            // gives "P1 AS2 Sender".
            createSenderCommunicationRequest.setAlias(String.format("%s %s Sender", communicationsParametersDto.getSenderCommunicationAliasPrefix(), communicationsParametersDto.getSenderAdapterType()));
            // Only AS2 senders get security settings; for any other tracked type the exception is
            // thrown before the sender is created.
            if ("AS2".equals(communicationsParametersDto.getSenderAdapterType())) {
                if (TrackedObjectType.isTpmPartnerProfileType(trackedObjectType)) {
                    enrichAs2CommunicationCreationRequestForPartnerProfile(createSenderCommunicationRequest, system, communicationsParametersDto);
                } else if (TrackedObjectType.isTpmCompanyOrSubsidiary(trackedObjectType)) {
                    enrichAs2CommunicationCreationRequestForCompanyOrSubsidiary(createSenderCommunicationRequest, system, communicationsParametersDto);
                } else {
                    throw new ApplicationException("Unexpected object type %s".formatted(trackedObjectType));
                }
            }
            // The sender is created before the receiver is built, so a receiver failure leaves the
            // sender call already made.
            businessEntityClient.createCommunication(
                    requestContext,
                    businessEntity,
                    trackedObjectType,
                    system,
                    createSenderCommunicationRequest
            );
            processContext.logProgress(String.format("Communication '%s' is created for '%s'", createSenderCommunicationRequest.getName(), system.getName()));
        }
        if (StringUtils.isNotBlank(communicationsParametersDto.getReceiverAdapterType())) {
            CreateCommunicationRequest createReceiverCommunicationRequest = new CreateCommunicationRequest();
            createReceiverCommunicationRequest.setDirection("Receiver");
            createReceiverCommunicationRequest.setAdapterType(communicationsParametersDto.getReceiverAdapterType());
            createReceiverCommunicationRequest.setName(communicationsParametersDto.getReceiverCommunicationName());
            createReceiverCommunicationRequest.setAlias(String.format("%s %s Receiver", communicationsParametersDto.getReceiverCommunicationAliasPrefix(), communicationsParametersDto.getReceiverAdapterType()));
            // The match on "Process_Direct" is exact and case sensitive; any other receiver
            // adapter gets a placeholder address.
            if ("Process_Direct".equals(communicationsParametersDto.getReceiverAdapterType())) {
                createReceiverCommunicationRequest.getConfigurationProperties().getAllAttributes()
                        .put("address", new CreateCommunicationRequest.Attribute("", communicationsParametersDto.getReceiverProcessDirectUrl(), true));
            } else {
                createReceiverCommunicationRequest.getConfigurationProperties().getAllAttributes()
                        .put("address", new CreateCommunicationRequest.Attribute("", String.format("http://%s.dummy", businessEntity.getShortName().toLowerCase()), true));
            }
            businessEntityClient.createCommunication(
                    requestContext,
                    businessEntity,
                    trackedObjectType,
                    system,
                    createReceiverCommunicationRequest
            );
            processContext.logProgress(String.format("Communication '%s' is created for '%s'", createReceiverCommunicationRequest.getName(), system.getName()));
        }
    }

    /**
     * Always creates an AS2 sender with CHANNEL security, whatever the tracked object type, using
     * the functional acknowledgements name and alias from the parameters. Unlike
     * createCommunicationsForSystem, it takes the alias as given, with no prefix formatting.
     */
    public void createAs2FunctionalAcknowledgementsCommunication(AbstractCreateBusinessEntityProcessContext processContext,
                                               TpmObjectDetails businessEntity,
                                               System system,
                                               CommunicationsParametersDto communicationsParametersDto,
                                               RequestContext requestContext) {
        CreateCommunicationRequest createSenderCommunicationRequest = new CreateCommunicationRequest();
        createSenderCommunicationRequest.setDirection("Sender");
        createSenderCommunicationRequest.setAdapterType("AS2");
        createSenderCommunicationRequest.setName(communicationsParametersDto.getAs2FunctionalAcknowledgementsSenderName());
        createSenderCommunicationRequest.setAlias(communicationsParametersDto.getAs2FunctionalAcknowledgementsSenderAlias());
        enrichAs2FunctionalAcknowledgementsCommunicationCreationRequestForCompanyOrSubsidiary(createSenderCommunicationRequest, system, communicationsParametersDto);
        businessEntityClient.createCommunication(
                requestContext,
                businessEntity,
                processContext.getRequest().getTrackedObjectType(),
                system,
                createSenderCommunicationRequest
        );
        processContext.logProgress(String.format("Communication '%s' is created for '%s'", createSenderCommunicationRequest.getName(), system.getName()));
    }

    /**
     * Partner profiles carry the AS2 id in two places: the request's partner id field and the
     * "AS2PartnerId" configuration attribute.
     */
    private void enrichAs2CommunicationCreationRequestForPartnerProfile(CreateCommunicationRequest createSenderCommunicationRequest,
                                                                        System system,
                                                                        CommunicationsParametersDto communicationsParametersDto) {
        String as2Id = defineAs2PartnerId(system, communicationsParametersDto);
        createSenderCommunicationRequest.setSecurityConfigurationMode("PROFILE");
        createSenderCommunicationRequest.setAs2PartnerId(as2Id);
        Map<String, CreateCommunicationRequest.Attribute> allAttributes = createSenderCommunicationRequest.getConfigurationProperties().getAllAttributes();
        allAttributes.put("AS2PartnerId", new CreateCommunicationRequest.Attribute("", as2Id, true));
        // The common attributes are added last and also set "Alias" to the same AS2 id.
        addCommonAttributesForCommunicationCreationRequest(allAttributes, as2Id);
    }

    /**
     * Companies and subsidiaries put the derived id in the user account instead of a partner id,
     * and get no "AS2PartnerId" attribute.
     */
    private void enrichAs2CommunicationCreationRequestForCompanyOrSubsidiary(CreateCommunicationRequest createSenderCommunicationRequest,
                                                                             System system,
                                                                             CommunicationsParametersDto communicationsParametersDto) {
        String as2Id = defineAs2UserNameForBtpAuthentication(system, communicationsParametersDto);
        createSenderCommunicationRequest.setSecurityConfigurationMode("CHANNEL");
        createSenderCommunicationRequest.setUserAccount(as2Id);
        Map<String, CreateCommunicationRequest.Attribute> allAttributes = createSenderCommunicationRequest.getConfigurationProperties().getAllAttributes();
        addCommonAttributesForCommunicationCreationRequest(allAttributes, as2Id);
    }

    /**
     * Same as the company or subsidiary enrichment except for the id, which comes from the
     * functional acknowledgements rule and has no "_user" suffix.
     */
    private void enrichAs2FunctionalAcknowledgementsCommunicationCreationRequestForCompanyOrSubsidiary(CreateCommunicationRequest createSenderCommunicationRequest,
                                                                             System system,
                                                                             CommunicationsParametersDto communicationsParametersDto) {
        String as2Id = defineAs2FunctionalAcknowledgementsUserNameForBtpAuthentication(system, communicationsParametersDto);
        createSenderCommunicationRequest.setSecurityConfigurationMode("CHANNEL");
        createSenderCommunicationRequest.setUserAccount(as2Id);
        Map<String, CreateCommunicationRequest.Attribute> allAttributes = createSenderCommunicationRequest.getConfigurationProperties().getAllAttributes();
        addCommonAttributesForCommunicationCreationRequest(allAttributes, as2Id);
    }

    /**
     * Writes the fixed AS2 attribute set into the map; put replaces any earlier value stored under
     * the same key.
     */
    private void addCommonAttributesForCommunicationCreationRequest(Map<String, CreateCommunicationRequest.Attribute> allAttributes, String as2Id) {
        allAttributes.put("Alias", new CreateCommunicationRequest.Attribute("", as2Id, true));
        allAttributes.put("Signature", new CreateCommunicationRequest.Attribute("", "NotRequired", true));
        allAttributes.put("publicKeyAlias", new CreateCommunicationRequest.Attribute("", null, true));
        allAttributes.put("ExtraSection", new CreateCommunicationRequest.Attribute("", "", null));
        allAttributes.put("signatureEncoding", new CreateCommunicationRequest.Attribute("", "binary", true));
        allAttributes.put("mdnProxyType", new CreateCommunicationRequest.Attribute("", "default", true));
        allAttributes.put("mdnLocationID", new CreateCommunicationRequest.Attribute("", null, null));
        allAttributes.put("mdnAuthenticationType", new CreateCommunicationRequest.Attribute("", "None", true));
        allAttributes.put("mdnUserCredentialAlias", new CreateCommunicationRequest.Attribute("", null, true));
    }

    /**
     * Picks the id rule by tracked type; the result must match the id used when the sender
     * communication is enriched for a partner profile, since both call defineAs2PartnerId.
     */
    private String defineAs2IdForSecurityConfiguration(TrackedObjectType trackedObjectType,
                                                       System system,
                                                       CommunicationsParametersDto communicationsParametersDto) {
        if (TrackedObjectType.isTpmPartnerProfileType(trackedObjectType)) {
            return defineAs2PartnerId(system, communicationsParametersDto);
        } else if (TrackedObjectType.isTpmCompanyOrSubsidiary(trackedObjectType)) {
            return defineAs2UserNameForSecurityCorrelation(system, communicationsParametersDto);
        } else {
            throw new ApplicationException("Unexpected object type %s".formatted(trackedObjectType));
        }
    }

    private String defineAs2PartnerId(System system, CommunicationsParametersDto communicationsParametersDto) {
        // The purpose match is exact, so only "Prod" gives the bare id; "prod" falls through and
        // gets a suffix.
        if ("Prod".equals(system.getPurpose())) {
            return communicationsParametersDto.getSenderAs2PartnerId().toLowerCase();
        }
        // Non-production systems get the purpose appended, e.g. id "PartnerX" with purpose "Test"
        // gives "partnerx_test". A null purpose is formatted as "null".
        return String.format("%s_%s", communicationsParametersDto.getSenderAs2PartnerId(), system.getPurpose()).toLowerCase();
    }

    /**
     * Same rule as defineAs2PartnerId, applied to the security correlation user name.
     */
    private String defineAs2UserNameForSecurityCorrelation(System system, CommunicationsParametersDto communicationsParametersDto) {
        if ("Prod".equals(system.getPurpose())) {
            return communicationsParametersDto.getSenderAs2UserNameForSecurityCorrelation().toLowerCase();
        }
        return String.format("%s_%s", communicationsParametersDto.getSenderAs2UserNameForSecurityCorrelation(), system.getPurpose()).toLowerCase();
    }

    /**
     * Unlike the other rules, production gets no special case and "_user" is always appended, e.g.
     * "U1" with purpose "Prod" gives "u1_prod_user".
     */
    private String defineAs2UserNameForBtpAuthentication(System system, CommunicationsParametersDto communicationsParametersDto) {
        return String.format("%s_%s_user", communicationsParametersDto.getSenderAs2UserNameForBtpAuthentication(), system.getPurpose()).toLowerCase();
    }

    /**
     * Shares its base value with defineAs2UserNameForBtpAuthentication but keeps the Prod special
     * case and adds no "_user", e.g. "U1" with purpose "Test" gives "u1_test".
     */
    private String defineAs2FunctionalAcknowledgementsUserNameForBtpAuthentication(System system, CommunicationsParametersDto communicationsParametersDto) {
        if ("Prod".equals(system.getPurpose())) {
            return communicationsParametersDto.getSenderAs2UserNameForBtpAuthentication().toLowerCase();
        }
        return String.format("%s_%s", communicationsParametersDto.getSenderAs2UserNameForBtpAuthentication(), system.getPurpose()).toLowerCase();
    }

}
