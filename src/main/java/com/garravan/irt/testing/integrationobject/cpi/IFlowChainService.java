package com.garravan.irt.testing.integrationobject.cpi;

import com.garravan.commons.HashBuilder;
import com.garravan.irt.common.dto.criteria.IntegrationObjectSearchCriteria;
import com.garravan.irt.common.exception.ApplicationException;
import com.garravan.irt.common.facade.IFlowChainServiceFacade;
import com.garravan.irt.common.model.CpiIntegrationObjectData;
import com.garravan.irt.common.model.CpiObjectShortInfo;
import com.garravan.irt.common.model.IntegrationObject;
import com.garravan.irt.common.model.enumeration.IntegrationObjectType;
import com.garravan.irt.dao.daowrapper.CpiIntegrationObjectDataDao;
import com.garravan.irt.dao.daowrapper.IntegrationObjectDao;
import com.garravan.irt.dao.service.IntegrationObjectSearchService;
import com.garravan.irt.testing.integrationobject.cpi.dto.CreateIFlowChainRequest;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Function;
import java.util.stream.Collectors;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * IFlow chains: integration objects of type CHAIN whose first IFlow receives the test messages
 * and whose other IFlows are polled together with it. Building a chain that already exists on the
 * agent replaces its IFlows.
 */
@Slf4j
@Service
@RequiredArgsConstructor
public class IFlowChainService implements IFlowChainServiceFacade {

    private final IntegrationObjectSearchService integrationObjectSearchService;
    private final IntegrationObjectDao integrationObjectDao;
    private final CpiIntegrationObjectDataDao cpiIntegrationObjectDataDao;

    public IntegrationObject createIFlowChain(CreateIFlowChainRequest request, String organizationId, String createdBy) {
        if (StringUtils.isBlank(request.getTechnicalName())) {
            throw new ApplicationException("Technical name of the IFlow chain must be defined");
        }
        // Only non-deleted chains of the given agent count as existing. Calling buildIflowChain
        // directly would update such a chain instead of failing.
        if (getIflowChainIntegrationObject(request.getTechnicalName(), request.getAgentId(), organizationId, false) != null) {
            throw new ApplicationException(String.format("IFlow chain %s already exists", request.getTechnicalName()));
        }
        return buildIflowChain(
            request.getTechnicalName(),
            StringUtils.defaultIfBlank(request.getDisplayedName(), request.getTechnicalName()),
            request.getIflowIntegrationObjectIds(),
            createdBy,
            request.getAgentId(),
            organizationId
        );
    }

    /**
     * Returns null when the agent has no chain with this name.
     */
    @Override
    public IntegrationObject getIflowChainIntegrationObject(String technicalName, String agentId, String organizationId, boolean batchMode) {
        IntegrationObjectSearchCriteria searchCriteria = new IntegrationObjectSearchCriteria(organizationId);
        searchCriteria.setAgentId(agentId);
        searchCriteria.setObjectType(IntegrationObjectType.CHAIN);
        searchCriteria.setTechnicalName(technicalName);
        searchCriteria.setDeleted(false);
        searchCriteria.setInitObjectData(true);
        List<IntegrationObject> chains = integrationObjectSearchService.searchByCriteria(searchCriteria, batchMode);
        // When more than one chain matches, the first one is returned.
        return chains.isEmpty() ? null : chains.get(0);
    }

    @Override
    @Transactional
    public IntegrationObject buildIflowChain(
        String technicalName,
        String displayedName,
        List<String> iflowIntegrationObjectIds,
        String createdBy,
        String agentId,
        String organizationId
    ) {
        // A null list counts as size 0, so null, empty and single-id lists all fail here.
        if (CollectionUtils.size(iflowIntegrationObjectIds) < 2) {
            throw new ApplicationException("IFlow chain must consist of at least two IFlows");
        }
        IntegrationObjectSearchCriteria iflowsSearchCriteria = new IntegrationObjectSearchCriteria(organizationId);
        iflowsSearchCriteria.setIntegrationObjectIds(iflowIntegrationObjectIds);
        iflowsSearchCriteria.setInitObjectData(true);
        // The map is used only for lookup. The order of the chain comes from the request list in
        // the loop below.
        Map<String, IntegrationObject> idToIFlow = integrationObjectSearchService.searchByCriteria(iflowsSearchCriteria, false)
            .stream()
            .collect(Collectors.toMap(IntegrationObject::getId, Function.identity()));
        List<CpiObjectShortInfo> iflows = new ArrayList<>();
        for (String iflowIntegrationObjectId : iflowIntegrationObjectIds) {
            IntegrationObject iflow = idToIFlow.get(iflowIntegrationObjectId);
            // Every id must be an IFlow of the same agent. One wrong id fails the whole request
            // before anything is written.
            if (iflow == null || iflow.getObjectType() != IntegrationObjectType.IFLOW || !agentId.equals(iflow.getAgentId())) {
                throw new ApplicationException(String.format("Integration object %s is not an IFlow of agent %s", iflowIntegrationObjectId, agentId));
            }
            iflows.add(new CpiObjectShortInfo(iflow));
        }

        // An existing chain is reused. Its id, technical name and creation data are kept, and the
        // rest is overwritten.
        IntegrationObject chain = getIflowChainIntegrationObject(technicalName, agentId, organizationId, false);
        boolean newChain = chain == null;
        CpiIntegrationObjectData chainData = newChain ? new CpiIntegrationObjectData() : chain.getCpiIntegrationObjectData();
        if (newChain) {
            chainData.setId(UUID.randomUUID().toString());
            chainData.setTechnicalName(technicalName);
            chainData.setCreationDate(new Date());
            chainData.setCreatedBy(createdBy);
        }
        chainData.setDisplayedName(displayedName);
        chainData.setModificationDate(new Date());
        chainData.setModifiedBy(createdBy);
        // The first id of the request becomes the sender IFlow and the rest are chained in order.
        // For example, ids [A, B, C] give sender A and chained [B, C].
        chainData.getDeserializedAdditionalData().setSenderIFlow(iflows.get(0));
        chainData.getDeserializedAdditionalData().setChainedIFlows(new ArrayList<>(iflows.subList(1, iflows.size())));
        chainData.serializeAdditionalData();

        if (newChain) {
            cpiIntegrationObjectDataDao.insert(chainData, false);
            chain = new IntegrationObject();
            chain.setId(UUID.randomUUID().toString());
            chain.setOrganizationId(organizationId);
            chain.setAgentId(agentId);
            chain.setObjectType(IntegrationObjectType.CHAIN);
            // The hash uses the same rule as other objects: the type name plus the technical name.
            chain.setHash(HashBuilder.init().append(IntegrationObjectType.CHAIN.name()).append(technicalName).build());
            chain.setHcpObjectDataId(chainData.getId());
            chain.setTitle(displayedName);
            chain.setLastSynchronizationDate(new Date());
            chain.setObjectData(chainData);
            integrationObjectDao.insert(chain, false);
            log.debug("IFlow chain {} is created on agent {}", technicalName, agentId);
        } else {
            cpiIntegrationObjectDataDao.update(chainData, false);
            chain.setTitle(displayedName);
            integrationObjectDao.update(chain, false);
            log.debug("IFlow chain {} on agent {} is updated", technicalName, agentId);
        }
        return chain;
    }
}
