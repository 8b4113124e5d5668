/*
 * Serves business entity data for an agent in two ways. Lists are built from the stored tracked
 * objects of that agent. Live Trading Partner Management data is fetched through a request context
 * for the agent. Every public method loads the agent by id and organization before any search or
 * remote call, and throws an ApplicationException when none exists. The list path maps each
 * tracked object to a BusinessEntity and falls back to other fields when the displayed name or the
 * last modifier is blank.
 */
package com.garravan.irt.service.b2b;

import com.garravan.integration.common.entity.RequestContext;
import com.garravan.integration.tpm.client.TpmInfrastructureClient;
import com.garravan.integration.tpm.entity.trading.AggregatedTpmObject;
import com.garravan.integration.tpm.entity.trading.SystemType;
import com.garravan.integration.tpm.entity.trading.TypeSystemVersion;
import com.garravan.irt.common.dto.criteria.TrackedObjectSearchCriteria;
import com.garravan.irt.common.exception.ApplicationException;
import com.garravan.irt.common.integration.RequestContextCreationService;
import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.TrackedObject;
import com.garravan.irt.common.model.enumeration.TrackedObjectType;
import com.garravan.irt.dao.daowrapper.AgentDao;
import com.garravan.irt.dao.service.TrackedObjectSearchService;
import com.garravan.irt.service.b2b.dto.BusinessEntitiesData;
import com.garravan.irt.service.b2b.dto.BusinessEntity;
import com.garravan.irt.service.b2b.dto.BusinessEntitySystemWithCommunications;
import com.garravan.irt.service.b2b.dto.CreateSystemTypeRequest;
import com.garravan.irt.service.b2b.dto.GetBusinessEntitiesCommunicationsRequest;
import com.garravan.irt.service.b2b.execution.BusinessEntityClient;

import java.util.Collections;
import java.util.List;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Service;

/**
 * Reads the business entities of Trading Partner Management: lists from the synchronized tracked
 * objects, details (systems, communications, system types) live from the agent's tenant.
 */
@Slf4j
@Service
@RequiredArgsConstructor
public class BusinessEntityService {

    private final AgentDao agentDao;
    private final TrackedObjectSearchService trackedObjectSearchService;
    private final RequestContextCreationService requestContextCreationService;
    private final BusinessEntityClient businessEntityClient;
    private final TpmInfrastructureClient tpmInfrastructureClient;

    /**
     * Wraps the list together with the agent id it was built for; an unknown agent fails in the
     * call below.
     */
    public BusinessEntitiesData getBusinessEntitiesData(String agentId, List<TrackedObjectType> objectTypes, String organizationId) {
        return new BusinessEntitiesData(agentId, getBusinessEntities(agentId, objectTypes, organizationId));
    }

    public List<BusinessEntity> getBusinessEntities(String agentId, List<TrackedObjectType> objectTypes, String organizationId) {
        log.debug("#getBusinessEntities: agentId={}, objectTypes={}, organizationId={}", agentId, objectTypes, organizationId);
        // The loaded agent is not used further. The lookup only makes an unknown agent id fail
        // instead of yielding an empty list.
        retrieveAgent(agentId, organizationId);
        // The search is restricted to the agent, the given object types, last objects and objects
        // not marked deleted.
        TrackedObjectSearchCriteria searchCriteria = TrackedObjectSearchCriteria.builder(organizationId)
            .agentId(agentId)
            .objectTypes(objectTypes)
            .isLastObjects(true)
            .isDeleted(false)
            .build();
        return trackedObjectSearchService.searchByCriteria(searchCriteria, false, false).stream()
            .map(BusinessEntityService::toBusinessEntity)
            .toList();
    }

    public List<SystemType> getSystemTypes(String agentId, String organizationId) {
        return tpmInfrastructureClient.getSystemTypes(createRequestContext(agentId, organizationId));
    }

    public List<TypeSystemVersion> getTypeSystemVersions(String agentId, String typeSystem, String organizationId) {
        return tpmInfrastructureClient.getTypeSystemVersions(createRequestContext(agentId, organizationId), typeSystem);
    }

    public String createSystemType(CreateSystemTypeRequest createSystemTypeRequest, String organizationId) {
        log.debug("#createSystemType: {}", createSystemTypeRequest);
        // The name is checked before the agent lookup, so a blank name such as "  " is rejected
        // without reaching the tenant.
        if (StringUtils.isBlank(createSystemTypeRequest.getName())) {
            throw new ApplicationException("System type name must be defined");
        }
        // The description is passed as given and may be null. The string the client returns is
        // handed straight back.
        return tpmInfrastructureClient.createSystemType(
            createRequestContext(createSystemTypeRequest.getAgentId(), organizationId),
            createSystemTypeRequest.getName(),
            createSystemTypeRequest.getDescription()
        );
    }

    public List<BusinessEntitySystemWithCommunications> getBusinessEntityCommunications(GetBusinessEntitiesCommunicationsRequest request, String organizationId) {
        log.debug("#getBusinessEntityCommunications: {}", request);
        AggregatedTpmObject aggregatedTpmObject = businessEntityClient.getAggregatedTpmObject(
            createRequestContext(request.getAgentId(), organizationId),
            request
        );
        // Gives one result per system of the aggregated object. A system missing from the channel
        // map, or a null map, gets an empty list. For example, systems S1 and S2 with channels
        // only for S1 give S2 an empty list.
        return aggregatedTpmObject.getSystems().stream()
            .map(system -> new BusinessEntitySystemWithCommunications(
                system.getId(),
                system.getName(),
                system.getPurpose(),
                aggregatedTpmObject.getSystemIdToChannels() != null
                    ? aggregatedTpmObject.getSystemIdToChannels().getOrDefault(system.getId(), Collections.emptyList())
                    : Collections.emptyList()
            ))
            .toList();
    }

    /**
     * Built from a freshly loaded agent on every call.
     */
    private RequestContext createRequestContext(String agentId, String organizationId) {
        return requestContextCreationService.createRequestContext(retrieveAgent(agentId, organizationId));
    }

    private Agent retrieveAgent(String agentId, String organizationId) {
        Agent agent = agentDao.getByIdAndOrganizationId(agentId, organizationId);
        if (agent == null) {
            throw new ApplicationException(String.format("Can't find agent by id %s", agentId));
        }
        return agent;
    }

    private static BusinessEntity toBusinessEntity(TrackedObject trackedObject) {
        TrackedObject.AdditionalData additionalData = trackedObject.getDeserializedAdditionalData();
        BusinessEntity businessEntity = new BusinessEntity();
        // The business entity id is the tracked object's name, while the tracked object's own id
        // goes into trackedObjectId.
        businessEntity.setId(trackedObject.getName());
        businessEntity.setTrackedObjectId(trackedObject.getId());
        businessEntity.setTrackedObjectType(trackedObject.getObjectType());
        // Needs a non-null object type, since its title is read directly.
        businessEntity.setTrackedObjectTypeTitle(trackedObject.getObjectType().getTitle());
        // Falls back to the name when the displayed name is blank; a displayed name "" and name
        // "BE_1" give "BE_1".
        businessEntity.setName(StringUtils.defaultIfBlank(trackedObject.getDisplayedName(), trackedObject.getName()));
        businessEntity.setShortName(additionalData.getTpmBusinessEntityShortName());
        businessEntity.setUrl(additionalData.getTpmBusinessEntityUrl());
        businessEntity.setCountry(additionalData.getTpmObjectCountry());
        businessEntity.setParentCompanyId(additionalData.getParentCompanyId());
        businessEntity.setCreatedBy(additionalData.getTpmObjectCreatedBy());
        businessEntity.setCreatedDate(additionalData.getTpmObjectCreatedAt());
        // The modifier reported by the API comes first; if it is blank, the tracked object's
        // changeBy is used.
        businessEntity.setLastModifiedBy(StringUtils.defaultIfBlank(additionalData.getChangedByFromApi(), trackedObject.getChangeBy()));
        businessEntity.setLastModifiedDate(trackedObject.getLastChangeDate());
        return businessEntity;
    }
}
