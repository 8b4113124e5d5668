/*
 * Fetches trading partner management metadata from the cloud for one agent, chosen by tracked
 * object type. Each public method first turns the agent into a request context, then switches on
 * the object type to call the matching client, and throws for any type it does not handle. The
 * list method widens typed client results into List<TpmObjectMetadata>. Some types take two levels
 * of calls: subsidiaries are fetched per company profile, B2B scenarios per agreement, and
 * agreement templates get their integration advisory links merged into their references. Nothing
 * is kept between calls except the injected clients.
 */
package com.garravan.irt.changetracking.synchronization.execution.trackedobject.integrationsuite.cloudtpm.retriever;

import com.garravan.integration.common.entity.RequestContext;
import com.garravan.integration.tpm.client.AgreementClient;
import com.garravan.integration.tpm.client.AgreementTemplateClient;
import com.garravan.integration.tpm.client.B2BScenarioClient;
import com.garravan.integration.tpm.client.CommunicationPartnerPartnerClient;
import com.garravan.integration.tpm.client.CompanyProfileClient;
import com.garravan.integration.tpm.client.MagClient;
import com.garravan.integration.tpm.client.MigClient;
import com.garravan.integration.tpm.client.TradingPartnerClient;
import com.garravan.integration.tpm.entity.AgreementTemplateMetadata;
import com.garravan.integration.tpm.entity.B2BScenarioMetadata;
import com.garravan.integration.tpm.entity.TpmBusinessEntity;
import com.garravan.integration.tpm.entity.TpmObjectMetadata;
import com.garravan.integration.tpm.entity.TpmObjectReference;
import com.garravan.integration.tpm.entity.integrationadvisory.IntegrationAdvisoryObject;
import com.garravan.integration.tpm.entity.trading.AggregatedTpmObject;
import com.garravan.irt.changetracking.synchronization.retriever.CloudTpmRetrieverFacade;
import com.garravan.irt.common.integration.RequestContextCreationService;
import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.TrackedObject;
import com.garravan.irt.common.model.enumeration.TrackedObjectType;

import java.util.ArrayList;
import java.util.List;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Service;

@Slf4j
@Service
@RequiredArgsConstructor
public class CloudTpmRetriever implements CloudTpmRetrieverFacade {

    private final CompanyProfileClient companyProfileClient;
    private final TradingPartnerClient tradingPartnerClient;
    private final CommunicationPartnerPartnerClient communicationPartnerPartnerClient;
    private final AgreementTemplateClient agreementTemplateClient;
    private final AgreementClient agreementClient;
    private final MigClient migClient;
    private final MagClient magClient;
    private final B2BScenarioClient b2BScenarioClient;
    /**
     * Builds the request context that every client call takes; each public method builds a new one
     * from the agent it receives.
     */
    private final RequestContextCreationService requestContextCreationService;

    /**
     * Returns every object of one type for the agent. Copying typed lists such as
     * List<TpmBusinessEntity> into a new ArrayList is what lets them be returned as
     * List<TpmObjectMetadata>, because Java generic lists are invariant.
     */
    @Override
    public List<TpmObjectMetadata> retrieveTpmObjectsPerType(TrackedObjectType trackedObjectType, Agent agent) {
        log.debug("#retrieveTpmObjectsPerType: trackedObjectType = {}, agent = {}", trackedObjectType, agent);
        RequestContext requestContext = requestContextCreationService.createRequestContext(agent);
        switch (trackedObjectType) {
            case CLOUD_COMPANY_PROFILE -> {
                List<TpmBusinessEntity> companies = companyProfileClient.getAllMetadata(requestContext);
                return new ArrayList<>(companies);
            }
            // Subsidiaries are gathered through their parents: one getSubsidiaries call per
            // company profile, with the results concatenated. N profiles cost 1 + N calls, and no
            // profiles give an empty list.
            case CLOUD_SUBSIDIARY -> {
                List<TpmBusinessEntity> companyProfiles = companyProfileClient.getAllMetadata(requestContext);
                List<TpmObjectMetadata> allSubsidiaries = new ArrayList<>();
                for (TpmObjectMetadata companyProfile : companyProfiles) {
                    allSubsidiaries.addAll(companyProfileClient.getSubsidiaries(requestContext, companyProfile.getObjectId()));
                }
                return allSubsidiaries;
            }
            case CLOUD_TRADING_PARTNER -> {
                List<TpmBusinessEntity> tpmBusinessEntities = tradingPartnerClient.getAllMetadata(requestContext);
                return new ArrayList<>(tpmBusinessEntities);
            }
            case CLOUD_COMMUNICATION_PARTNER -> {
                List<TpmBusinessEntity> tpmBusinessEntities = communicationPartnerPartnerClient.getAllMetadata(requestContext);
                return new ArrayList<>(tpmBusinessEntities);
            }
            // Each template gets a new reference list: its existing references followed by its
            // advisory links, which are looked up by template id and B2B scenario details id. For
            // example, 2 references and 3 links give 5, in that order. The template objects are
            // changed in place through the setter before they are returned.
            case CLOUD_AGREEMENT_TEMPLATE -> {
                List<AgreementTemplateMetadata> agreementTemplateMetadataList = agreementTemplateClient.getAllMetadata(requestContext);
                for (AgreementTemplateMetadata agreementTemplateMetadata : agreementTemplateMetadataList) {
                    List<TpmObjectReference> tpmObjectReferences = new ArrayList<>(agreementTemplateMetadata.getTpmObjectReferences());
                    List<TpmObjectReference> agreementTemplateIntegrationAdvisoryLinks = agreementTemplateClient.getAgreementTemplateIntegrationAdvisoryLinks(
                        requestContext, agreementTemplateMetadata.getObjectId(), agreementTemplateMetadata.getB2bScenarioDetailsId()
                    );
                    tpmObjectReferences.addAll(agreementTemplateIntegrationAdvisoryLinks);
                    agreementTemplateMetadata.setTpmObjectReferences(tpmObjectReferences);
                }
                return new ArrayList<>(agreementTemplateMetadataList);
            }
            case CLOUD_AGREEMENT -> {
                // Unlike the other cases, the client's list is returned as is rather than copied,
                // since it already has the required element type.
                return agreementClient.getAllMetadata(requestContext);
            }
            case CLOUD_MIG -> {
                List<IntegrationAdvisoryObject> integrationAdvisoryObjects = migClient.getAllLatestMetadata(requestContext);
                return new ArrayList<>(integrationAdvisoryObjects);
            }
            case CLOUD_MAG -> {
                List<IntegrationAdvisoryObject> integrationAdvisoryObjects = magClient.getAllLatestMetadata(requestContext);
                return new ArrayList<>(integrationAdvisoryObjects);
            }
            // B2B scenarios are found through agreements: all agreements are fetched, then one
            // scenario call is made per agreement, all with the same request context.
            case CLOUD_B2B_SCENARIO -> {
                List<TpmObjectMetadata> b2bScenarios = new ArrayList<>();
                List<TpmObjectMetadata> agreements = agreementClient.getAllMetadata(requestContext);
                for (TpmObjectMetadata agreement : agreements) {
                    b2bScenarios.addAll(b2BScenarioClient.getB2BScenariosForAgreement(requestContext, agreement));
                }
                return b2bScenarios;
            }
            // Any type not listed above, for example a CPI type, ends here with
            // IllegalArgumentException.
            default -> throw new IllegalArgumentException("Unsupported trackedObjectType: " + trackedObjectType);
        }
    }

    /**
     * Builds the aggregated view for only four types: company profile, subsidiary, trading partner
     * and communication partner. The company profile call takes no id, so the request context
     * alone selects it. A subsidiary needs its parent company id, read from the tracked object's
     * deserialized additional data, together with its own external id.
     */
    @Override
    public AggregatedTpmObject retrieveAggregatedTpmObject(TrackedObject trackedObject, Agent agent) {
        RequestContext requestContext = requestContextCreationService.createRequestContext(agent);
        return switch (trackedObject.getObjectType()) {
            case CLOUD_COMPANY_PROFILE -> companyProfileClient.getAggregatedCompany(requestContext);
            case CLOUD_SUBSIDIARY -> companyProfileClient.getAggregatedSubsidiary(
                requestContext,
                trackedObject.getDeserializedAdditionalData().getParentCompanyId(),
                trackedObject.getExternalId()
            );
            case CLOUD_TRADING_PARTNER -> tradingPartnerClient.getAggregatedPartnerProfile(requestContext, trackedObject.getExternalId());
            case CLOUD_COMMUNICATION_PARTNER -> communicationPartnerPartnerClient.getAggregatedPartnerProfile(
                requestContext, trackedObject.getExternalId()
            );
            // Other types throw IllegalStateException here, not the IllegalArgumentException used
            // by the two sibling switch methods.
            default -> throw new IllegalStateException("Object type %s is not expected for retrieving AggregatedTpmObject".formatted(trackedObject.getObjectType()));
        };
    }

    /**
     * Looks up a single object by the tracked object's name, not by its external id, and only for
     * agreement templates, agreements and B2B scenarios.
     */
    @Override
    public TpmObjectMetadata retrieveTpmObjectPerType(TrackedObject trackedObject, Agent agent) {
        log.debug("#retrieveTpmObjectPerType: trackedObject = {}, agent = {}", trackedObject, agent);
        RequestContext requestContext = requestContextCreationService.createRequestContext(agent);
        TrackedObjectType trackedObjectObjectType = trackedObject.getObjectType();
        return switch (trackedObjectObjectType) {
            case CLOUD_AGREEMENT_TEMPLATE -> agreementTemplateClient.getSingleMetadata(requestContext, trackedObject.getName());
            case CLOUD_AGREEMENT -> agreementClient.getSingleMetadata(requestContext, trackedObject.getName());
            // A B2B scenario is found inside its agreement, so the cloud agreement id must be
            // present in the tracked object's additional data.
            case CLOUD_B2B_SCENARIO -> b2BScenarioClient.getSingleMetadata(requestContext,
                    trackedObject.getDeserializedAdditionalData().getCloudAgreementId(),
                    trackedObject.getName());
            default -> throw new IllegalArgumentException("Unsupported trackedObjectObjectType: " + trackedObjectObjectType);
        };
    }

    /**
     * Builds a new request context on every call, so calling this once for each of N agreements
     * creates N contexts, while the bulk B2B scenario case above shares one.
     */
    @Override
    public List<B2BScenarioMetadata> retrieveB2BScenariosForAgreement(TpmObjectMetadata agreementMetadata, Agent agent) {
        log.debug("#retrieveB2BScenariosForAgreement: agreementMetadata = {}, agent = {}", agreementMetadata, agent);
        RequestContext requestContext = requestContextCreationService.createRequestContext(agent);
        return b2BScenarioClient.getB2BScenariosForAgreement(requestContext, agreementMetadata);
    }

}
