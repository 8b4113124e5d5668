/*
 * Routes create, read and delete operations for business entities (trading partners, communication
 * partners, company profiles and subsidiaries) to one of three remote clients, chosen in each
 * method by a switch on the tracked object type; a type a method does not handle ends in an
 * ApplicationException. A creation flow starts with createBusinessEntity, whose returned
 * TpmObjectDetails is then passed to createSystem, createIdentifier, createCommunication and
 * createSignatureVerificationConfiguration. Those calls address the entity by its id, plus its
 * parent company id for subsidiaries, and createCommunication also needs the System returned by
 * createSystem. Progress messages go to the process context after each successful creation, and
 * deletion reports per item through a BusinessEntityProgressTracker.
 */
package com.garravan.irt.service.b2b.execution;

import com.garravan.integration.common.entity.RequestContext;
import com.garravan.integration.tpm.client.CommunicationPartnerPartnerClient;
import com.garravan.integration.tpm.client.CompanyProfileClient;
import com.garravan.integration.tpm.client.TradingPartnerClient;
import com.garravan.integration.tpm.entity.CreateAs2InboundDecryptionConfigurationRequest;
import com.garravan.integration.tpm.entity.CreateBusinessEntityRequest;
import com.garravan.integration.tpm.entity.TpmBusinessEntity;
import com.garravan.integration.tpm.entity.trading.AggregatedTpmObject;
import com.garravan.integration.tpm.entity.trading.CreateCommunicationRequest;
import com.garravan.integration.tpm.entity.trading.CreateIdentifierRequest;
import com.garravan.integration.tpm.entity.trading.CreateSignatureVerificationConfigurationRequest;
import com.garravan.integration.tpm.entity.trading.CreateSystemRequest;
import com.garravan.integration.tpm.entity.trading.verbose.TpmObjectDetails;
import com.garravan.irt.common.exception.ApplicationException;
import com.garravan.irt.common.model.TrackedObject;
import com.garravan.irt.common.model.enumeration.TrackedObjectType;
import com.garravan.irt.common.util.ErrorMessageCollector;
import com.garravan.irt.service.b2b.api.CreateBusinessEntityWithComponentsRequest;
import com.garravan.irt.service.b2b.api.CreateCommunicationsBusinessEntityRequest;
import com.garravan.irt.service.b2b.domain.AbstractCreateBusinessEntityProcessContext;
import com.garravan.irt.service.b2b.domain.BusinessEntityProcessContext;
import com.garravan.irt.service.b2b.domain.DeleteBusinessEntityProcessContext;
import com.garravan.irt.service.b2b.dto.GetBusinessEntitiesCommunicationsRequest;

import java.util.ArrayList;
import java.util.List;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Component;

@Component
@RequiredArgsConstructor
public class BusinessEntityClient {

    /**
     * Parent company id under which every subsidiary created by this class is placed; the incoming
     * request's parent company id is not used for creation.
     */
    private static final String DEFAULT_COMPANY_ID = "myCompany";

    private final TradingPartnerClient tradingPartnerClient;

    private final CommunicationPartnerPartnerClient communicationPartnerPartnerClient;

    private final CompanyProfileClient companyProfileClient;

    /**
     * Lists metadata for every entity of the request's tracked type. Subsidiaries have no list-all
     * call, so this lists all company profiles and then fetches each profile's subsidiaries, one
     * remote call per profile, and concatenates them in profile order. For example, two profiles
     * with 3 and 1 subsidiaries cost 3 remote calls and yield 4 entities. With no company profiles
     * the result is an empty list.
     */
    public List<TpmBusinessEntity> getAllBusinessEntities(BusinessEntityProcessContext businessEntityProcessContext) {
        RequestContext requestContext = businessEntityProcessContext.getRequestContext();
        return switch (businessEntityProcessContext.getRequest().getTrackedObjectType()) {
            case CLOUD_TRADING_PARTNER -> tradingPartnerClient.getAllMetadata(requestContext);
            case CLOUD_COMMUNICATION_PARTNER -> communicationPartnerPartnerClient.getAllMetadata(requestContext);
            case CLOUD_COMPANY_PROFILE -> companyProfileClient.getAllMetadata(requestContext);
            case CLOUD_SUBSIDIARY -> {
                List<TpmBusinessEntity> companyProfiles = companyProfileClient.getAllMetadata(requestContext);
                List<TpmBusinessEntity> allSubsidiaries = new ArrayList<>();
                for (TpmBusinessEntity companyProfile : companyProfiles) {
                    allSubsidiaries.addAll(companyProfileClient.getSubsidiaries(requestContext, companyProfile.getObjectId()));
                }
                yield allSubsidiaries;
            }
            // Any other tracked type is rejected instead of returning an empty list, so callers
            // can tell an unsupported type from an empty result.
            default -> throw new ApplicationException(
                "Tracked object type %s is not expected".formatted(businessEntityProcessContext.getRequest().getTrackedObjectType())
            );
        };
    }

    /**
     * Loads the aggregated view of one entity named by a communications lookup request. Partners
     * are looked up by business entity id alone. A company profile ignores the id, because
     * getAggregatedCompany takes only the request context. A subsidiary needs both the parent
     * company id and its own id from the request.
     */
    public AggregatedTpmObject getAggregatedTpmObject(
        RequestContext requestContext,
        GetBusinessEntitiesCommunicationsRequest request
    ) {
        AggregatedTpmObject aggregatedTpmObject = switch (request.getTrackedObjectType()) {
            case CLOUD_TRADING_PARTNER -> tradingPartnerClient
                .getAggregatedPartnerProfile(requestContext, request.getBusinessEntityId());
            case CLOUD_COMMUNICATION_PARTNER -> communicationPartnerPartnerClient
                .getAggregatedPartnerProfile(requestContext, request.getBusinessEntityId());
            case CLOUD_COMPANY_PROFILE -> companyProfileClient
                .getAggregatedCompany(requestContext);
            case CLOUD_SUBSIDIARY -> companyProfileClient
                .getAggregatedSubsidiary(requestContext, request.getParentCompanyId(), request.getBusinessEntityId());
            default -> throw new ApplicationException(
                "Tracked object type %s is not expected".formatted(request.getTrackedObjectType())
            );
        };
        // A null result is treated as not found and turned into an ApplicationException naming the
        // type and id, so this overload never returns null to its caller.
        if (aggregatedTpmObject == null) {
            throw new ApplicationException(
                "Can't find %s by id %s".formatted(request.getTrackedObjectType(), request.getBusinessEntityId())
            );
        }
        return aggregatedTpmObject;
    }

    /**
     * Same dispatch as the overload above, but for a communications creation request and without
     * the not-found check: the client's result is returned as is, null included, so callers must
     * check it themselves.
     */
    public AggregatedTpmObject getAggregatedTpmObject(
        RequestContext requestContext,
        CreateCommunicationsBusinessEntityRequest request
    ) {
        AggregatedTpmObject aggregatedTpmObject = switch (request.getTrackedObjectType()) {
            case CLOUD_TRADING_PARTNER -> tradingPartnerClient
                .getAggregatedPartnerProfile(requestContext, request.getBusinessEntityId());
            case CLOUD_COMMUNICATION_PARTNER -> communicationPartnerPartnerClient
                .getAggregatedPartnerProfile(requestContext, request.getBusinessEntityId());
            case CLOUD_COMPANY_PROFILE -> companyProfileClient
                .getAggregatedCompany(requestContext);
            case CLOUD_SUBSIDIARY -> companyProfileClient
                .getAggregatedSubsidiary(requestContext, request.getParentCompanyId(), request.getBusinessEntityId());
            default -> throw new ApplicationException(
                "Tracked object type %s is not expected".formatted(request.getTrackedObjectType())
            );
        };
        return aggregatedTpmObject;
    }

    /**
     * Builds a CreateBusinessEntityRequest from the incoming request and passes it to the overload
     * below, which does the remote call. The artifact type string comes from the tracked type.
     * Company profiles have no mapping and throw here, before any remote call. Name, short name,
     * URL and every address field are copied one to one, and the address is written into the
     * profile object held by the newly constructed request.
     */
    public TpmObjectDetails createBusinessEntity(BusinessEntityProcessContext businessEntityProcessContext) {
        CreateBusinessEntityWithComponentsRequest request = businessEntityProcessContext.getRequest();

        String artifactType = switch (request.getTrackedObjectType()) {
            case CLOUD_TRADING_PARTNER -> "TRADING_PARTNER";
            case CLOUD_COMMUNICATION_PARTNER -> "COMMUNICATION_PARTNER";
            case CLOUD_SUBSIDIARY -> "SUBSIDIARY";
            default -> throw new ApplicationException(
                "Tracked object type %s is not expected".formatted(request.getTrackedObjectType())
            );
        };

        CreateBusinessEntityRequest createBusinessEntityRequest = new CreateBusinessEntityRequest(artifactType);
        createBusinessEntityRequest.setName(request.getName());
        createBusinessEntityRequest.setShortName(request.getShortName());
        createBusinessEntityRequest.setWebURL(request.getUrl());
        createBusinessEntityRequest.getProfile().getAddress().setCountryCode(request.getCountryCode());
        createBusinessEntityRequest.getProfile().getAddress().setCityName(request.getCityName());
        createBusinessEntityRequest.getProfile().getAddress().setPoBox(request.getPoBox());
        createBusinessEntityRequest.getProfile().getAddress().setPoBoxPostalCode(request.getPoBoxPostalCode());
        createBusinessEntityRequest.getProfile().getAddress().setStreetName(request.getStreetName());
        createBusinessEntityRequest.getProfile().getAddress().setHouseNumber(request.getHouseNumber());
        createBusinessEntityRequest.getProfile().getAddress().setStreetPostalCode(request.getStreetPostalCode());

        // Only communication partners carry a partner type, and it reuses the artifact type, so it
        // becomes "COMMUNICATION_PARTNER"; the other types leave it unset.
        if (request.getTrackedObjectType() == TrackedObjectType.CLOUD_COMMUNICATION_PARTNER) {
            createBusinessEntityRequest.getProfile().setPartnerType(artifactType);
        }

        return createBusinessEntity(businessEntityProcessContext, createBusinessEntityRequest);
    }

    /**
     * Sends a prepared creation request to the client that matches the tracked type and returns
     * the created entity. Callers that build their own request can call this directly.
     * Subsidiaries are created under DEFAULT_COMPANY_ID. Company profiles fall through to the
     * default branch and throw.
     */
    public TpmObjectDetails createBusinessEntity(
        BusinessEntityProcessContext businessEntityProcessContext,
        CreateBusinessEntityRequest createBusinessEntityRequest
    ) {
        CreateBusinessEntityWithComponentsRequest request = businessEntityProcessContext.getRequest();
        TpmObjectDetails businessEntity = switch (request.getTrackedObjectType()) {
            case CLOUD_TRADING_PARTNER -> tradingPartnerClient
                .createPartnerProfile(
                    businessEntityProcessContext.getRequestContext(),
                    createBusinessEntityRequest
                );
            case CLOUD_COMMUNICATION_PARTNER -> communicationPartnerPartnerClient
                .createPartnerProfile(
                    businessEntityProcessContext.getRequestContext(),
                    createBusinessEntityRequest
                );
            case CLOUD_SUBSIDIARY -> companyProfileClient
                .createSubsidiary(
                    businessEntityProcessContext.getRequestContext(),
                    DEFAULT_COMPANY_ID,
                    createBusinessEntityRequest
                );
            default -> throw new ApplicationException(
                "Tracked object type %s is not expected".formatted(request.getTrackedObjectType())
            );
        };
        // Logged only after the remote call returns, using the name the service sent back rather
        // than the requested one; if creation throws, nothing is logged here and the exception
        // reaches the caller.
        businessEntityProcessContext.logProgress(String.format(
            "%s '%s' is created",
            request.getTrackedObjectType().getTitle(),
            businessEntity.getName()
        ));
        return businessEntity;
    }


    /**
     * Deletes each tracked object in list order and passes the tracked object's name, not its id,
     * to the partner client. Each item is wrapped in its own try, so one failing deletion is
     * logged as a failed item and the loop moves on. Per-item errors therefore never leave this
     * method. Only trading and communication partners can be deleted; other types throw inside the
     * try and are reported as failed items.
     */
    public void deleteBusinessEntity(
        DeleteBusinessEntityProcessContext deleteBusinessEntityProcessContext,
        List<TrackedObject> businessEntityTrackedObjects
    ) {
        // The tracker gets the total item count so per-item progress can be reported against it;
        // the action and item labels are fixed, so every type is reported as a "Partner Profile".
        BusinessEntityProgressTracker businessEntityProgressTracker = BusinessEntityProgressTracker.create(
            deleteBusinessEntityProcessContext,
            businessEntityTrackedObjects.size(),
            "delete",
            "Partner Profile"
        );
        for (TrackedObject businessEntityTrackedObject : businessEntityTrackedObjects) {
            TrackedObjectType businessEntityTrackedObjectType = businessEntityTrackedObject.getObjectType();
            String businessEntityTrackedObjectDisplayedName = businessEntityTrackedObject.getDisplayedName();
            // Logged before the remote call, so an item that then fails still has a processing
            // entry before its failure entry.
            businessEntityProgressTracker.logItemProcessing(
                businessEntityTrackedObjectDisplayedName,
                businessEntityTrackedObjectType.getTitle(),
                "deleting " + businessEntityTrackedObjectType.getTitle()
            );
            try {
                // Timing covers only the remote delete of this item; the elapsed milliseconds go
                // to logItemSuccess.
                long startTime = System.currentTimeMillis();
                switch (businessEntityTrackedObjectType) {
                    case CLOUD_TRADING_PARTNER -> tradingPartnerClient.deletePartnerProfile(
                        deleteBusinessEntityProcessContext.getRequestContext(),
                        businessEntityTrackedObject.getName()
                    );
                    case CLOUD_COMMUNICATION_PARTNER -> communicationPartnerPartnerClient.deletePartnerProfile(
                        deleteBusinessEntityProcessContext.getRequestContext(),
                        businessEntityTrackedObject.getName()
                    );
                    // Thrown inside the try, so the catch below records an unsupported type as a
                    // failed item instead of ending the whole run.
                    default -> throw new ApplicationException(
                        "Tracked object type %s is not expected".formatted(businessEntityTrackedObjectType)
                    );
                }
                businessEntityProgressTracker.logItemSuccess(
                    businessEntityTrackedObjectDisplayedName,
                    businessEntityTrackedObjectType.getTitle(),
                    System.currentTimeMillis() - startTime
                );
            } catch (Exception e) {
                // All chained causes of the exception are merged into one message so the failure
                // entry carries the underlying remote error, not just the outermost wrapper.
                businessEntityProgressTracker.logItemFailed(
                    businessEntityTrackedObjectDisplayedName,
                    businessEntityTrackedObjectType.getTitle(),
                    ErrorMessageCollector.collectAndConsolidateErrorMessages(e)
                );
            }
        }
        // Written once after the loop, including when the list is empty and no item was processed.
        businessEntityProgressTracker.logSummary();
    }

    /**
     * Creates a system under an already created entity and returns it, so the caller can later
     * attach communications through createCommunication. The type is passed explicitly instead of
     * being read from a process context, and all four types are supported. Subsidiary systems are
     * addressed through the entity's parent company id plus its own id.
     */
    public com.garravan.integration.tpm.entity.trading.System createSystem(
        RequestContext requestContext,
        TpmObjectDetails businessEntity,
        TrackedObjectType trackedObjectType,
        CreateSystemRequest createSystemRequest
    ) {
        com.garravan.integration.tpm.entity.trading.System system = switch (trackedObjectType) {
            case CLOUD_TRADING_PARTNER -> tradingPartnerClient
                .createSystem(
                    requestContext,
                    businessEntity.getId(),
                    createSystemRequest
                );
            case CLOUD_COMMUNICATION_PARTNER -> communicationPartnerPartnerClient
                .createSystem(
                    requestContext,
                    businessEntity.getId(),
                    createSystemRequest
                );
            case CLOUD_COMPANY_PROFILE -> companyProfileClient
                .createCompanySystem(
                    requestContext,
                    businessEntity.getId(),
                    createSystemRequest
                );
            case CLOUD_SUBSIDIARY -> companyProfileClient
                .createSubsidiarySystem(
                    requestContext,
                    businessEntity.getParentCompanyId(),
                    businessEntity.getId(),
                    createSystemRequest
                );
            default -> throw new ApplicationException(
                "Tracked object type %s is not expected".formatted(trackedObjectType)
            );
        };
        return system;
    }

    /**
     * Attaches an identifier to the created entity, with the type taken from the context's
     * request. Communication partners are not handled and reach the default branch, so callers
     * must not request identifiers for them. The alias is logged only after the remote call
     * succeeds.
     */
    public void createIdentifier(
        BusinessEntityProcessContext businessEntityProcessContext,
        TpmObjectDetails businessEntity,
        CreateIdentifierRequest createIdentifierRequest
    ) {
        RequestContext requestContext = businessEntityProcessContext.getRequestContext();
        switch (businessEntityProcessContext.getRequest().getTrackedObjectType()) {
            case CLOUD_TRADING_PARTNER -> tradingPartnerClient.createIdentifier(
                requestContext,
                businessEntity.getId(),
                createIdentifierRequest
            );
            // Company profiles are handled here even though createBusinessEntity cannot create
            // one, so the entity passed in may come from elsewhere, such as an existing company
            // profile.
            case CLOUD_COMPANY_PROFILE -> companyProfileClient.createCompanyIdentifier(
                requestContext,
                businessEntity.getId(),
                createIdentifierRequest
            );
            case CLOUD_SUBSIDIARY -> companyProfileClient.createSubsidiaryIdentifier(
                requestContext,
                businessEntity.getParentCompanyId(),
                businessEntity.getId(),
                createIdentifierRequest
            );
            default -> throw new ApplicationException(
                "Tracked object type %s is not expected".formatted(businessEntityProcessContext.getRequest().getTrackedObjectType())
            );
        }
        businessEntityProcessContext.logProgress(String.format(
            "Identifier '%s' is created",
            createIdentifierRequest.getAlias()
        ));
    }

    /**
     * Creates a communication under the given system of the entity. The system must belong to that
     * entity, since only system.getId() is passed alongside the entity id. Subsidiaries also pass
     * the parent company id. Unlike the other create methods, no progress message is logged.
     */
    public void createCommunication(
        RequestContext requestContext,
        TpmObjectDetails businessEntity,
        TrackedObjectType trackedObjectType,
        com.garravan.integration.tpm.entity.trading.System system,
        CreateCommunicationRequest createSenderCommunicationRequest
    ) {
        switch (trackedObjectType) {
            case CLOUD_TRADING_PARTNER -> tradingPartnerClient.createCommunication(
                requestContext,
                businessEntity.getId(),
                system.getId(),
                createSenderCommunicationRequest
            );
            case CLOUD_COMMUNICATION_PARTNER -> communicationPartnerPartnerClient.createCommunication(
                requestContext,
                businessEntity.getId(),
                system.getId(),
                createSenderCommunicationRequest
            );
            case CLOUD_COMPANY_PROFILE -> companyProfileClient.createCompanyCommunication(
                requestContext,
                businessEntity.getId(),
                system.getId(),
                createSenderCommunicationRequest
            );
            case CLOUD_SUBSIDIARY -> companyProfileClient.createSubsidiaryCommunication(
                requestContext,
                businessEntity.getParentCompanyId(),
                businessEntity.getId(),
                system.getId(),
                createSenderCommunicationRequest
            );
            default -> throw new ApplicationException(
                "Tracked object type %s is not expected".formatted(trackedObjectType)
            );
        }
    }

    /**
     * Creates the AS2 security object that fits the entity type, using the same id for every
     * field. Trading and communication partners get a signature verification configuration with
     * both AS2 partner id and alias set to the id. Company profiles and subsidiaries instead get
     * an AS2 inbound decryption configuration with both alias and user account set to the id. The
     * abstract context type lets any create-process context call this. Each branch logs its own
     * message after the remote call succeeds.
     */
    public void createSignatureVerificationConfiguration(
        AbstractCreateBusinessEntityProcessContext processContext,
        TpmObjectDetails businessEntity,
        String as2SecurityConfigurationId
    ) {
        switch (processContext.getRequest().getTrackedObjectType()) {
            case CLOUD_TRADING_PARTNER -> {
                CreateSignatureVerificationConfigurationRequest createSignatureVerificationConfigurationsRequest = new CreateSignatureVerificationConfigurationRequest();
                createSignatureVerificationConfigurationsRequest.setAs2PartnerId(as2SecurityConfigurationId);
                createSignatureVerificationConfigurationsRequest.setAlias(as2SecurityConfigurationId);
                tradingPartnerClient.createSignatureVerificationConfiguration(
                    processContext.getRequestContext(),
                    businessEntity.getId(),
                    createSignatureVerificationConfigurationsRequest
                );
                processContext.logProgress(String.format(
                    "Signature Verification Configuration '%s' is created",
                    createSignatureVerificationConfigurationsRequest.getAs2PartnerId()
                ));
            }
            case CLOUD_COMMUNICATION_PARTNER -> {
                CreateSignatureVerificationConfigurationRequest createSignatureVerificationConfigurationsRequest = new CreateSignatureVerificationConfigurationRequest();
                createSignatureVerificationConfigurationsRequest.setAs2PartnerId(as2SecurityConfigurationId);
                createSignatureVerificationConfigurationsRequest.setAlias(as2SecurityConfigurationId);
                communicationPartnerPartnerClient.createSignatureVerificationConfiguration(
                    processContext.getRequestContext(),
                    businessEntity.getId(),
                    createSignatureVerificationConfigurationsRequest
                );
                processContext.logProgress(String.format(
                    "Signature Verification Configuration '%s' is created",
                    createSignatureVerificationConfigurationsRequest.getAs2PartnerId()
                ));
            }
            // The local variable keeps the signature-verification name, but from here on it holds
            // an inbound decryption request, and the log text says so.
            case CLOUD_COMPANY_PROFILE -> {
                CreateAs2InboundDecryptionConfigurationRequest createSignatureVerificationConfigurationsRequest = new CreateAs2InboundDecryptionConfigurationRequest();
                createSignatureVerificationConfigurationsRequest.setAlias(as2SecurityConfigurationId);
                createSignatureVerificationConfigurationsRequest.setUserAccount(as2SecurityConfigurationId);
                companyProfileClient.createCompanyAs2InboundDecryptionConfiguration(
                    processContext.getRequestContext(),
                    businessEntity.getId(),
                    createSignatureVerificationConfigurationsRequest
                );
                processContext.logProgress(String.format(
                    "AS2 Inbound Decryption Configuration '%s' is created",
                    createSignatureVerificationConfigurationsRequest.getAlias()
                ));
            }
            // Same as the company branch, but the configuration is addressed through the
            // subsidiary's parent company id as well as its own id.
            case CLOUD_SUBSIDIARY -> {
                CreateAs2InboundDecryptionConfigurationRequest createSignatureVerificationConfigurationsRequest = new CreateAs2InboundDecryptionConfigurationRequest();
                createSignatureVerificationConfigurationsRequest.setAlias(as2SecurityConfigurationId);
                createSignatureVerificationConfigurationsRequest.setUserAccount(as2SecurityConfigurationId);
                companyProfileClient.createSubsidiaryAs2InboundDecryptionConfiguration(
                    processContext.getRequestContext(),
                    businessEntity.getParentCompanyId(),
                    businessEntity.getId(),
                    createSignatureVerificationConfigurationsRequest
                );
                processContext.logProgress(String.format(
                    "AS2 Inbound Decryption Configuration '%s' is created",
                    createSignatureVerificationConfigurationsRequest.getAlias()
                ));
            }
            default -> throw new ApplicationException(
                "Tracked object type %s is not expected".formatted(processContext.getRequest().getTrackedObjectType())
            );
        }
    }

}
