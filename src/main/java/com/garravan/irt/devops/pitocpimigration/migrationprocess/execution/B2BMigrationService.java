/*
 * Supports migrating an operation mapping into a B2B agreement and scenario: read methods list the
 * company profiles, subsidiaries, agreement templates and partner profiles stored as tracked
 * objects, then load the systems, channels, identifiers and scenarios of a chosen template or
 * partner profile from the tenant. The write side runs in order: createOrUpdateAgreement upserts
 * an agreement by display name and returns its id, and createB2BScenario needs that id to rewrite
 * the agreement's scenario JSON. Each remote call first builds a RequestContext from an agent. The
 * only shared state is the injected, final collaborators.
 */
package com.garravan.irt.devops.pitocpimigration.migrationprocess.execution;

import com.garravan.integration.common.entity.RequestContext;
import com.garravan.integration.tpm.client.AgreementClient;
import com.garravan.integration.tpm.client.AgreementTemplateClient;
import com.garravan.integration.tpm.client.B2BScenarioClient;
import com.garravan.integration.tpm.client.CompanyProfileClient;
import com.garravan.integration.tpm.client.TradingPartnerClient;
import com.garravan.integration.tpm.entity.B2BScenarioInAgreementTemplate;
import com.garravan.integration.tpm.entity.TpmObjectMetadata;
import com.garravan.integration.tpm.entity.agreement.AgreementCreationRequest;
import com.garravan.integration.tpm.entity.agreement.AgreementRequestMapper;
import com.garravan.integration.tpm.entity.agreement.AgreementUpdateRequest;
import com.garravan.integration.tpm.entity.agreement.AliasWrapper;
import com.garravan.integration.tpm.entity.agreement.CompanyData;
import com.garravan.integration.tpm.entity.agreement.IdWrapper;
import com.garravan.integration.tpm.entity.agreement.TradingPartnerData;
import com.garravan.integration.tpm.entity.agreement.TradingPartnerDetails;
import com.garravan.integration.tpm.entity.agreement.TransactionOption;
import com.garravan.integration.tpm.entity.trading.Channel;
import com.garravan.integration.tpm.entity.trading.Identifier;
import com.garravan.integration.tpm.entity.trading.System;
import com.garravan.irt.common.dto.criteria.TrackedObjectSearchCriteria;
import com.garravan.irt.common.exception.ApplicationException;
import com.garravan.irt.common.integration.RequestContextCreationService;
import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.GeneralShortInfo;
import com.garravan.irt.common.model.TrackedObject;
import com.garravan.irt.common.model.ctt.TrackedObjectShortInfo;
import com.garravan.irt.common.model.devops.pitocpimigration.B2BMigrationItem;
import com.garravan.irt.common.model.devops.pitocpimigration.B2BMigrationRequestData;
import com.garravan.irt.dao.daowrapper.AgentDao;
import com.garravan.irt.dao.daowrapper.B2BMigrationItemDao;
import com.garravan.irt.dao.daowrapper.TrackedObjectDao;
import com.garravan.irt.dao.service.AgentSearchService;
import com.garravan.irt.dao.service.TrackedObjectSearchService;
import com.garravan.irt.devops.pitocpimigration.dto.response.AgreementTemplateData;
import com.garravan.irt.devops.pitocpimigration.dto.response.B2BMigrationData;
import com.garravan.irt.devops.pitocpimigration.dto.response.PartnerProfileData;
import com.garravan.irt.devops.pitocpimigration.migrationprocess.api.OperationMappingMigrationCheckRequest;
import com.garravan.irt.devops.pitocpimigration.migrationprocess.api.OperationMappingMigrationRequest;
import com.garravan.irt.devops.pitocpimigration.migrationprocess.domain.OperationMappingMigrationProcessContext;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lombok.AccessLevel;
import lombok.RequiredArgsConstructor;
import lombok.experimental.FieldDefaults;
import lombok.extern.slf4j.Slf4j;

import org.json.JSONArray;
import org.json.JSONObject;
import org.springframework.stereotype.Service;

import static com.garravan.commons.Utils.getValuesList;
import static com.garravan.irt.common.model.enumeration.TrackedObjectType.CLOUD_AGREEMENT_TEMPLATE;
import static com.garravan.irt.common.model.enumeration.TrackedObjectType.CLOUD_COMPANY_PROFILE;
import static com.garravan.irt.common.model.enumeration.TrackedObjectType.CLOUD_SUBSIDIARY;
import static com.garravan.irt.common.model.enumeration.TrackedObjectType.CLOUD_TRADING_PARTNER;
import static java.util.Collections.emptyList;
import static java.util.Collections.singletonList;

/**
 * Lombok makes every field below private and final and generates a constructor that takes all of
 * them, so Spring injects them through it.
 */
@Service
@RequiredArgsConstructor
@FieldDefaults(makeFinal = true, level = AccessLevel.PRIVATE)
@Slf4j
public class B2BMigrationService {

    AgentDao agentDao;

    TrackedObjectDao trackedObjectDao;

    B2BMigrationItemDao b2BMigrationItemDao;

    TrackedObjectSearchService trackedObjectSearchService;

    RequestContextCreationService requestContextCreationService;

    AgentSearchService agentSearchService;

    /**
     * Reads systems, channels and identifiers of a company profile, or of a subsidiary under its
     * parent company.
     */
    CompanyProfileClient companyProfileClient;

    /**
     * Reads systems, channels and identifiers of a trading partner profile, which is addressed by
     * its tracked-object name.
     */
    TradingPartnerClient tradingPartnerClient;

    AgreementClient agreementClient;

    AgreementTemplateClient agreementTemplateClient;

    /**
     * Reads an agreement's B2B scenarios as raw JSON and writes the edited JSON back.
     */
    B2BScenarioClient b2bScenarioClient;

    /**
     * Collects the latest non-deleted company profiles and subsidiaries for the agent, maps each
     * one's group id to the agreement templates linked to it, and adds the agent's partner
     * profiles.
     */
    public B2BMigrationData getB2BMigrationData(String agentId, String organizationId) {
        log.debug("#getB2BMigrationData: agentId = {}, organizationId = {}", agentId, organizationId);

        List<TrackedObjectShortInfo> companiesAndSubsidiaries = getCompaniesAndSubsidiaries(agentId, organizationId);
        // The map returned here is looked up by company or subsidiary id, so each template list is
        // tied to one specific version id.
        Map<String, List<TrackedObjectShortInfo>> companyOrSubsidiaryIdToAgreementTemplates = trackedObjectSearchService.getChildIdToParentsMap(
            getValuesList(companiesAndSubsidiaries, GeneralShortInfo::getId), singletonList(CLOUD_AGREEMENT_TEMPLATE), true
        );
        // Rekeys the template lists from version id to group id. A company with no templates gets
        // an empty list rather than no entry, and if two entries shared a group id, the later one
        // in list order would overwrite the earlier one.
        Map<String, List<TrackedObjectShortInfo>> companyOrSubsidiaryGroupIdToAgreementTemplates = new HashMap<>();
        for (TrackedObjectShortInfo companiesAndSubsidiary : companiesAndSubsidiaries) {
            List<TrackedObjectShortInfo> agreementTemplates = companyOrSubsidiaryIdToAgreementTemplates.getOrDefault(companiesAndSubsidiary.getId(), emptyList());
            companyOrSubsidiaryGroupIdToAgreementTemplates.put(companiesAndSubsidiary.getGroupId(), agreementTemplates);
        }
        List<TrackedObjectShortInfo> partnerProfiles = getPartnerProfiles(agentId, organizationId);

        return new B2BMigrationData(companiesAndSubsidiaries, companyOrSubsidiaryGroupIdToAgreementTemplates, partnerProfiles);
    }

    /**
     * Migration items are stored against the operation mapping's group id, so the given version id
     * is first resolved to its group id within the organization.
     */
    public List<B2BMigrationItem> getB2BMigrationItemsByOperationMappingIdAndCpiAgentId(String operationMappingId, String cpiAgentId, String organizationId) {
        TrackedObject operationMappingTrackedObject = trackedObjectDao.getByIdAndOrganizationId(
            operationMappingId, organizationId
        );
        // An unknown id and an id from another organization both end up here, with the same error.
        if (operationMappingTrackedObject == null) {
            throw new ApplicationException(
                String.format("Can't find operation mapping by id '%s'", operationMappingId)
            );
        }
        return b2BMigrationItemDao.selectByOperationMappingGroupIdAndCpiAgentId(
            operationMappingTrackedObject.getGroupId(), cpiAgentId
        );
    }

    /**
     * Loads the item scoped to the organization, then attaches the latest version of its operation
     * mapping and its CPI agent as returned with a stubbed password.
     */
    public B2BMigrationItem getB2BMigrationItemByIdAndOrganizationId(String id, String organizationId) {
        B2BMigrationItem b2BMigrationItem = b2BMigrationItemDao.selectByIdAndOrganizationId(id, organizationId);
        if (b2BMigrationItem == null) {
            throw new ApplicationException(
                String.format("Can't find B2B migration item by id '%s'", id)
            );
        }
        b2BMigrationItem.setOperationMapping(
            trackedObjectSearchService.getLastVersionOfObjectByGroupId(
                b2BMigrationItem.getOperationMappingGroupId(), organizationId
            )
        );
        b2BMigrationItem.setCpiAgent(
            agentSearchService.getByIdWithStubbedPassword(
                b2BMigrationItem.getCpiAgentId(), organizationId
            )
        );
        return b2BMigrationItem;
    }

    /**
     * Reads CompanyData and B2BScenarioDetailsId from the template payload, then calls the tenant
     * of the template's agent. Each system costs one extra channel call. For example, three
     * systems take one systems call, three channel calls, one identifiers call and one scenarios
     * call.
     */
    public AgreementTemplateData getAgreementTemplateData(String agreementTemplateGroupId, String organizationId) {
        log.debug("#getAgreementTemplateData: agreementTemplateGroupId = {}, organizationId = {}", agreementTemplateGroupId, organizationId);

        // The payload must be loaded here because getAgreementTemplateAsJsonObject parses it.
        TrackedObject agreementTemplate = trackedObjectSearchService.getLastVersionOfObjectByGroupIdAndInitializePayload(
            agreementTemplateGroupId, organizationId
        );
        JSONObject agreementTemplateJsonObject = getAgreementTemplateAsJsonObject(agreementTemplate);

        JSONObject companyDataJsonObject = agreementTemplateJsonObject.getJSONObject("CompanyData");
        // org.json getString throws if Id is missing, while optString returns an empty string. A
        // template without SelectedProfileType therefore takes the company branch, and ParentId is
        // only read on the subsidiary branch.
        String id = companyDataJsonObject.getString("Id");
        String companyProfileType = companyDataJsonObject.optString("SelectedProfileType");
        String parentId = companyDataJsonObject.optString("ParentId");

        String b2BScenarioDetailsId = agreementTemplateJsonObject.getString("B2BScenarioDetailsId");

        // The request context comes from the agent that owns the template, so every call below
        // goes to that agent's tenant.
        Agent agent = agentDao.getByIdAndOrganizationId(agreementTemplate.getAgentId(), organizationId);
        RequestContext requestContext = requestContextCreationService.createRequestContext(agent);

        List<System> systems;
        List<Identifier> identifiers;
        Map<String, List<Channel>> systemIdToChannelsMap = new HashMap<>();
        // Subsidiary endpoints need both the parent company id and the subsidiary id; company
        // endpoints take the company id alone.
        if ("SUBSIDIARY".equals(companyProfileType)) {
            systems = companyProfileClient.getSubsidiarySystems(requestContext, parentId, id);
            for (System system : systems) {
                List<Channel> subsidiaryChannels = companyProfileClient.getSubsidiaryChannels(
                    requestContext, parentId, id, system.getId()
                );
                systemIdToChannelsMap.put(system.getId(), subsidiaryChannels);
            }
            identifiers = companyProfileClient.getSubsidiaryIdentifiers(requestContext, parentId, id);
        } else {
            systems = companyProfileClient.getCompanySystems(requestContext, id);
            for (System system : systems) {
                List<Channel> subsidiaryChannels = companyProfileClient.getCompanyChannels(requestContext, id, system.getId());
                systemIdToChannelsMap.put(system.getId(), subsidiaryChannels);
            }
            identifiers = companyProfileClient.getCompanyIdentifiers(requestContext, id);
        }

        // Scenarios are fetched by the template's tracked-object name together with the details id
        // read from its payload.
        List<B2BScenarioInAgreementTemplate> b2bScenarios = agreementTemplateClient.getB2BScenariosForAgreementTemplate(
            requestContext, agreementTemplate.getName(), b2BScenarioDetailsId
        );

        return new AgreementTemplateData(
            systems, identifiers, b2bScenarios, systemIdToChannelsMap
        );
    }

    /**
     * Mirrors the company branch of getAgreementTemplateData, but only needs the partner profile's
     * name and agent id, so its payload is not loaded. For n systems it makes n + 2 calls.
     */
    public PartnerProfileData getPartnerProfileData(String partnerProfileGroupId, String organizationId) {
        log.debug("#getPartnerProfileData: partnerProfileGroupId = {}, organizationId = {}", partnerProfileGroupId, organizationId);
        TrackedObject partnerProfile = trackedObjectSearchService.getLastVersionOfObjectByGroupId(partnerProfileGroupId, organizationId);
        Agent agent = agentDao.getByIdAndOrganizationId(partnerProfile.getAgentId(), organizationId);
        RequestContext requestContext = requestContextCreationService.createRequestContext(agent);
        List<System> systems = tradingPartnerClient.getPartnerProfileSystems(requestContext, partnerProfile.getName());
        Map<String, List<Channel>> systemIdToChannelsMap = new HashMap<>();
        for (System system : systems) {
            List<Channel> partnerProfileChannels = tradingPartnerClient.getPartnerProfileChannels(
                requestContext,
                partnerProfile.getName(),
                system.getId()
            );
            systemIdToChannelsMap.put(system.getId(), partnerProfileChannels);
        }
        List<Identifier> identifiers = tradingPartnerClient.getPartnerProfileIdentifiers(requestContext, partnerProfile.getName());
        return new PartnerProfileData(systems, identifiers, systemIdToChannelsMap);
    }

    /**
     * Builds one creation request from the selected template, company data and partner profile. If
     * an agreement with the requested display name already exists in the target tenant it is
     * updated, otherwise it is created. Either way it returns the agreement id that
     * createB2BScenario expects.
     */
    public String createOrUpdateAgreement(OperationMappingMigrationProcessContext operationMappingMigrationProcessContext) {
        log.debug("#createOrUpdateAgreement");
        RequestContext requestContext = requestContextCreationService.createRequestContext(operationMappingMigrationProcessContext.getTargetAgent());

        // The existing agreement is looked up before anything is built, and its metadata later
        // supplies the ids kept on update.
        TpmObjectMetadata existingAgreement = getExistingAgreement(operationMappingMigrationProcessContext);
        String agreementId;

        OperationMappingMigrationRequest operationMappingMigrationRequest = operationMappingMigrationProcessContext.getOperationMappingMigrationRequest();
        String organizationId = operationMappingMigrationRequest.getOrganizationId();

        OperationMappingMigrationCheckRequest operationMappingMigrationCheckRequest = operationMappingMigrationProcessContext.getOperationMappingMigrationCheckRequest();
        B2BMigrationRequestData b2bMigrationRequestData = operationMappingMigrationCheckRequest.getB2bMigrationRequestData();
        TrackedObject agreementTemplate = trackedObjectSearchService.getLastVersionOfObjectByGroupIdAndInitializePayload(
            b2bMigrationRequestData.getSelectedAgreementTemplateGroupId(), organizationId
        );
        JSONObject jsonObject = getAgreementTemplateAsJsonObject(agreementTemplate);
        // Only the company id and profile type are taken from the template payload. The rest of
        // the company side comes from the user's selections in the request data.
        JSONObject companyDataJsonObject = jsonObject.getJSONObject("CompanyData");
        String id = companyDataJsonObject.getString("Id");
        String companyProfileType = companyDataJsonObject.optString("SelectedProfileType");

        TrackedObject partnerProfile = trackedObjectSearchService.getLastVersionOfObjectByGroupId(
            b2bMigrationRequestData.getSelectedPartnerProfileGroupId(), organizationId
        );
        AgreementCreationRequest agreementCreationRequest = buildAgreementCreationRequest(
            b2bMigrationRequestData,
            agreementTemplate,
            partnerProfile,
            companyProfileType,
            id,
            operationMappingMigrationRequest.getAgreementName()
        );

        // Both branches start from the same creation request, so a field added to
        // buildAgreementCreationRequest reaches both create and update.
        if (existingAgreement != null) {
            agreementId = existingAgreement.getObjectId();

            // After mapping, the existing agreement's scenario details id, administrative data, id
            // and display name overwrite the mapped values. The update then targets the existing
            // record under its current name and keeps its scenario details.
            AgreementUpdateRequest agreementUpdateRequest = AgreementRequestMapper.INSTANCE.toUpdateRequest(
                agreementCreationRequest
            );
            agreementUpdateRequest.setB2bScenarioDetailsId(existingAgreement.getB2bScenarioDetailsId());
            agreementUpdateRequest.setAdministrativeData(existingAgreement.getAdministrativeData());
            agreementUpdateRequest.setUniqueId(agreementId);
            agreementUpdateRequest.setId(agreementId);
            agreementUpdateRequest.setDisplayName(existingAgreement.getDisplayedName());

            agreementClient.updateAgreement(requestContext, agreementId, agreementUpdateRequest);
            operationMappingMigrationProcessContext.logProgress(
                String.format("Agreement '%s' is updated", operationMappingMigrationRequest.getAgreementName())
            );
        } else {
            // On create, the new id is read from the metadata the client returns.
            TpmObjectMetadata agreement = agreementClient.createAgreement(requestContext, agreementCreationRequest);
            agreementId = agreement.getObjectId();
            operationMappingMigrationProcessContext.logProgress(
                String.format("Agreement '%s' is created", operationMappingMigrationRequest.getAgreementName())
            );
        }
        return agreementId;
    }

    /**
     * Precondition: agreementId belongs to an agreement created from a template that contained the
     * selected scenario, normally the id returned by createOrUpdateAgreement. Fetches that
     * agreement's scenario document, finds the matching business transaction, sets its name,
     * channels and custom mapping in place, then sends the whole document back.
     */
    public void createB2BScenario(
        OperationMappingMigrationProcessContext operationMappingMigrationProcessContext,
        String agreementId
    ) {
        log.debug("#createB2BScenario: agreementId = {}", agreementId);

        RequestContext requestContext = requestContextCreationService.createRequestContext(
            operationMappingMigrationProcessContext.getTargetAgent()
        );
        B2BMigrationRequestData b2BMigrationRequestData = operationMappingMigrationProcessContext
            .getOperationMappingMigrationCheckRequest()
            .getB2bMigrationRequestData();

        B2BScenarioInAgreementTemplate selectedB2BScenario = b2BMigrationRequestData.getSelectedB2BScenario();

        // The nested JSONObjects read below are the instances held inside this document, so
        // editing them changes what jsonObject.toString() sends later.
        JSONObject jsonObject = b2bScenarioClient.getB2BScenariosForAgreementAsJsonObject(
            requestContext, agreementId
        );
        // The top-level key is lowercase "id" while transaction entries use "Id"; org.json keys
        // are case-sensitive.
        String b2BScenarioDetailsId = jsonObject.getString("id");

        JSONArray businessTransactions = jsonObject.getJSONArray("BusinessTransactions");
        JSONObject businessTransaction = null;
        // A linear scan where the first transaction whose Id equals the selected scenario's object
        // id wins.
        for (int i = 0; i < businessTransactions.length(); i++) {
            JSONObject currentBusinessTransaction = businessTransactions.getJSONObject(i);
            String id = currentBusinessTransaction.getString("Id");
            if (id.equals(selectedB2BScenario.getObjectId())) {
                businessTransaction = currentBusinessTransaction;
                break;
            }
        }

        JSONObject transactionPropertiesObject = businessTransaction
            .getJSONObject("TransactionProperties")
            .getJSONObject("Properties");
        transactionPropertiesObject.put("Name", operationMappingMigrationProcessContext.getOperationMappingMigrationRequest().getB2bScenarioName());

        // Only the first activity of the transaction is edited; any other activities are sent back
        // unchanged.
        JSONObject businessTransactionActivity = businessTransaction.getJSONArray("BusinessTransactionActivities")
            .getJSONObject(0);
        JSONObject choreographyPropertiesMap = businessTransactionActivity.getJSONObject("ChoreographyProperties").getJSONObject("Properties");

        Channel senderAdapterChannel;
        Channel receiverAdapterChannel;
        // Direction decides which side sends. For INBOUND the partner profile channel goes to
        // SENDER_ADAPTER and the company channel to RECEIVER_ADAPTER; any other direction swaps
        // them.
        if (selectedB2BScenario.getDirection() == B2BScenarioInAgreementTemplate.Direction.INBOUND) {
            senderAdapterChannel = b2BMigrationRequestData.getSelectedPartnerProfileChannel();
            receiverAdapterChannel = b2BMigrationRequestData.getSelectedCompanyChannel();
        } else {
            senderAdapterChannel = b2BMigrationRequestData.getSelectedCompanyChannel();
            receiverAdapterChannel = b2BMigrationRequestData.getSelectedPartnerProfileChannel();
        }
        // A null channel leaves that adapter's properties exactly as fetched. The channel id is
        // written both as the template id and as Id.
        if (senderAdapterChannel != null) {
            JSONObject senderAdapterProperties = choreographyPropertiesMap.getJSONObject("SENDER_ADAPTER").getJSONObject("Properties");
            senderAdapterProperties.put("CommunicationChannelTemplateId", senderAdapterChannel.getId());
            senderAdapterProperties.put("CommunicationChannelTemplateAlias", senderAdapterChannel.getAlias());
            senderAdapterProperties.put("Id", senderAdapterChannel.getId());
        }
        if (receiverAdapterChannel != null) {
            JSONObject receiverAdapterProperties = choreographyPropertiesMap.getJSONObject("RECEIVER_ADAPTER").getJSONObject("Properties");
            receiverAdapterProperties.put("CommunicationChannelTemplateId", receiverAdapterChannel.getId());
            receiverAdapterProperties.put("CommunicationChannelTemplateAlias", receiverAdapterChannel.getAlias());
            receiverAdapterProperties.put("Id", receiverAdapterChannel.getId());
        }

        // replace the MAG-based mapping with a custom mapping pointing to the migrated iflow
        JSONObject mappingProperties = choreographyPropertiesMap.getJSONObject("MAPPING").getJSONObject("Properties");
        // Display fields are kept as empty strings, while the identifier keys are removed.
        // org.json remove on an absent key just returns null, so these steps also work when a key
        // was never present.
        mappingProperties.put("Label_MAGName", "");
        mappingProperties.put("CUSTOM_MAPPING", operationMappingMigrationProcessContext.getOperationMappingMigrationRequest().getIflowProcessDirectUrl());
        mappingProperties.put("MAGLink", "");
        mappingProperties.put("Label_MAGStatus", "");
        mappingProperties.remove("MAGVersionId");
        mappingProperties.remove("ImportCorrelationObjectId");
        mappingProperties.remove("MAGGUID");
        mappingProperties.remove("ImportCorrelationGroupId");
        mappingProperties.remove("ObjectGUID");

        // The scenario details id read from the fetched document addresses the update, and the
        // full document, including untouched transactions, is sent back.
        b2bScenarioClient.updateB2BScenario(requestContext, agreementId, b2BScenarioDetailsId, jsonObject.toString());
        operationMappingMigrationProcessContext.logProgress(
            String.format("B2B Scenario '%s' is created", operationMappingMigrationProcessContext.getOperationMappingMigrationRequest().getB2bScenarioName())
        );
    }

    /**
     * Lists all agreement metadata in the target tenant and returns the first whose displayed name
     * exactly equals the requested agreement name, case-sensitively. It returns null when none
     * matches.
     */
    private TpmObjectMetadata getExistingAgreement(
        OperationMappingMigrationProcessContext operationMappingMigrationProcessContext
    ) {
        OperationMappingMigrationRequest operationMappingMigrationRequest = operationMappingMigrationProcessContext.getOperationMappingMigrationRequest();
        RequestContext requestContext = requestContextCreationService.createRequestContext(operationMappingMigrationProcessContext.getTargetAgent());
        List<TpmObjectMetadata> agreements = agreementClient.getAllMetadata(requestContext);
        for (TpmObjectMetadata agreement : agreements) {
            if (operationMappingMigrationRequest.getAgreementName().equals(agreement.getDisplayedName())) {
                return agreement;
            }
        }
        return null;
    }

    /**
     * Assembles the agreement from the four built parts. The parent is the template's
     * tracked-object name, and the version, owner id, empty description and unshared flag are
     * fixed values.
     */
    private AgreementCreationRequest buildAgreementCreationRequest(
        B2BMigrationRequestData b2BMigrationRequestData,
        TrackedObject agreementTemplate,
        TrackedObject partnerProfile,
        String selectedProfileType,
        String companyId,
        String agreementName
    ) {
        TransactionOption transactionOption = buildTransactionOptions(b2BMigrationRequestData);
        CompanyData companyData = buildCompanyData(b2BMigrationRequestData, selectedProfileType, companyId);
        TradingPartnerData tradingPartnerData = buildTradingPartnerData(b2BMigrationRequestData);
        TradingPartnerDetails tradingPartnerDetails = buildTradingPartnerDetails(b2BMigrationRequestData, partnerProfile);

        AgreementCreationRequest agreementCreationRequest = new AgreementCreationRequest();
        agreementCreationRequest.setName(agreementName);
        agreementCreationRequest.setDescription("");
        agreementCreationRequest.setVersion("1.0");
        agreementCreationRequest.setOwnerId("myCompany");
        agreementCreationRequest.setShared(false);
        agreementCreationRequest.setTransactionOption(transactionOption);
        agreementCreationRequest.setCompanyData(companyData);
        agreementCreationRequest.setTradingPartnerData(tradingPartnerData);
        agreementCreationRequest.setTradingPartnerDetails(tradingPartnerDetails);
        agreementCreationRequest.setParentId(agreementTemplate.getName());

        return agreementCreationRequest;
    }

    /**
     * The company side acts as INITIATOR. Its sender id is the company's identifier on the company
     * side, and its receiver id is the partner profile's identifier on the company side.
     */
    private CompanyData buildCompanyData(
        B2BMigrationRequestData b2BMigrationRequestData,
        String selectedProfileType,
        String companyId
    ) {
        CompanyData companyData = new CompanyData();
        companyData.setRole("INITIATOR");
        companyData.setSystemInstance(
            new IdWrapper(b2BMigrationRequestData.getSelectedCompanySystemId())
        );
        companyData.setTypeSystem(
            new IdWrapper(b2BMigrationRequestData.getSelectedCompanyTypeSystemId())
        );
        companyData.setTypeSystemVersion(b2BMigrationRequestData.getSelectedCompanyTypeSystemVersionId());
        companyData.setIdAsSender(
            new IdWrapper(b2BMigrationRequestData.getCompanyTypeSystemIdentifierOnCompanySide())
        );
        companyData.setIdAsReceiver(
            new IdWrapper(b2BMigrationRequestData.getPartnerProfileTypeSystemIdentifierOnCompanySide())
        );
        companyData.setContactPerson(new IdWrapper(""));
        // Only subsidiaries get a profile type and the fixed parent id; for a company both stay
        // unset. Any other profile type value, including an empty one, is treated as a company.
        if ("SUBSIDIARY".equals(selectedProfileType)) {
            companyData.setSelectedProfileType(selectedProfileType);
            companyData.setParentId("myCompany");
        }
        companyData.setId(companyId);
        return companyData;
    }

    /**
     * The partner side acts as REACTOR. Its system instance is named through an alias rather than
     * an id.
     */
    private TradingPartnerData buildTradingPartnerData(B2BMigrationRequestData b2BMigrationRequestData) {
        TradingPartnerData tradingPartnerData = new TradingPartnerData();
        tradingPartnerData.setRole("REACTOR");
        tradingPartnerData.setAliasForSystemInstance(
            buildAliasForSystemInstance(b2BMigrationRequestData)
        );
        tradingPartnerData.setTypeSystem(
            new IdWrapper(b2BMigrationRequestData.getSelectedPartnerProfileTypeSystemId())
        );
        tradingPartnerData.setTypeSystemVersion(
            b2BMigrationRequestData.getSelectedPartnerProfileTypeSystemVersionId()
        );
        tradingPartnerData.setAliasForContactPersonRole(buildAliasForContactPersonRole());
        return tradingPartnerData;
    }

    /**
     * Precondition: a partner profile system must be selected, since its display name is read
     * directly.
     */
    private AliasWrapper buildAliasForSystemInstance(B2BMigrationRequestData b2BMigrationRequestData) {
        AliasWrapper alias = new AliasWrapper();
        AliasWrapper.AliasProperties ap = new AliasWrapper.AliasProperties();
        ap.setAlias(b2BMigrationRequestData.getSelectedPartnerProfileSystem().getDisplayName());
        alias.setProperties(ap);
        return alias;
    }

    /**
     * The contact person alias is always an empty string.
     */
    private AliasWrapper buildAliasForContactPersonRole() {
        AliasWrapper alias = new AliasWrapper();
        AliasWrapper.AliasProperties ap = new AliasWrapper.AliasProperties();
        ap.setAlias("");
        alias.setProperties(ap);
        return alias;
    }

    /**
     * The trading partner is identified by the partner profile's tracked-object name. The
     * identifiers mirror buildCompanyData, seen from the partner profile side.
     */
    private TradingPartnerDetails buildTradingPartnerDetails(
        B2BMigrationRequestData b2BMigrationRequestData,
        TrackedObject partnerProfile
    ) {
        TradingPartnerDetails tradingPartnerDetails = new TradingPartnerDetails();
        tradingPartnerDetails.setIdForTradingPartner(
            new IdWrapper(partnerProfile.getName())
        );
        tradingPartnerDetails.setIdForSystemInstance(
            new IdWrapper(b2BMigrationRequestData.getSelectedPartnerProfileSystemId())
        );
        tradingPartnerDetails.setIdForSenderIdentifier(
            new IdWrapper(b2BMigrationRequestData.getPartnerProfileTypeSystemIdentifierOnPartnerProfileSide())
        );
        tradingPartnerDetails.setIdForReceiverIdentifier(
            new IdWrapper(b2BMigrationRequestData.getCompanyTypeSystemIdentifierOnPartnerProfileSide())
        );
        tradingPartnerDetails.setIdForContactPerson(new IdWrapper(""));
        return tradingPartnerDetails;
    }

    /**
     * Copies exactly the selected scenario. With no selected scenario the id list is empty, not
     * null, so the request always carries a list.
     */
    private TransactionOption buildTransactionOptions(B2BMigrationRequestData b2BMigrationRequestData) {
        TransactionOption transactionOption = new TransactionOption();
        transactionOption.setOption("Copy");
        if (b2BMigrationRequestData.getSelectedB2BScenario() != null) {
            transactionOption.setTransactionIds(
                singletonList(
                    b2BMigrationRequestData.getSelectedB2BScenario().getObjectId()
                )
            );
        } else {
            transactionOption.setTransactionIds(emptyList());
        }
        return transactionOption;
    }

    /**
     * Filters to the agent's latest, non-deleted company profiles and subsidiaries. Stream toList
     * returns an unmodifiable list.
     */
    private List<TrackedObjectShortInfo> getCompaniesAndSubsidiaries(
        String agentId,
        String organizationId
    ) {
        TrackedObjectSearchCriteria trackedObjectSearchCriteria = new TrackedObjectSearchCriteria(organizationId);
        trackedObjectSearchCriteria.setAgentId(agentId);
        trackedObjectSearchCriteria.setObjectTypes(
            Arrays.asList(CLOUD_COMPANY_PROFILE, CLOUD_SUBSIDIARY)
        );
        trackedObjectSearchCriteria.setIsLastObjects(true);
        trackedObjectSearchCriteria.setIsDeleted(false);
        return trackedObjectDao.searchByCriteria(trackedObjectSearchCriteria)
            .stream()
            .map(TrackedObject::toTrackedObjectShortInfo)
            .toList();
    }

    /**
     * Same filters as getCompaniesAndSubsidiaries, limited to trading partner profiles.
     */
    private List<TrackedObjectShortInfo> getPartnerProfiles(
        String agentId,
        String organizationId
    ) {
        TrackedObjectSearchCriteria trackedObjectSearchCriteria = new TrackedObjectSearchCriteria(organizationId);
        trackedObjectSearchCriteria.setAgentId(agentId);
        trackedObjectSearchCriteria.setObjectTypes(
            singletonList(CLOUD_TRADING_PARTNER)
        );
        trackedObjectSearchCriteria.setIsLastObjects(true);
        trackedObjectSearchCriteria.setIsDeleted(false);
        return trackedObjectDao.searchByCriteria(trackedObjectSearchCriteria)
            .stream()
            .map(TrackedObject::toTrackedObjectShortInfo)
            .toList();
    }

    /**
     * stringifyPayload must run before getStringifiedPayload. The payload has to be loaded
     * already, which is why both callers fetch the template with the payload-initializing lookup.
     * org.json throws if the text is not a JSON object.
     */
    private JSONObject getAgreementTemplateAsJsonObject(TrackedObject agreementTemplate) {
        agreementTemplate.getPayloadEntry().stringifyPayload();
        return new JSONObject(agreementTemplate.getPayloadEntry().getStringifiedPayload());
    }

}
