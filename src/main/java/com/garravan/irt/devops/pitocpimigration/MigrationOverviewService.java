/*
 * Builds two read-only migration overviews for one organization and edits the links between PI
 * objects and CPI iFlows. The PI-to-CPI overview loads the configured PI agents' primary ICO and
 * receiver determination objects and can narrow them by tags. It then walks every iFlow and chain
 * on the configured CPI development agents, emits one row per PI link stored in that iFlow's
 * additional data, and adds one row for each PI object that no iFlow links to. Those links live
 * only in each CPI object's deserialized additional data, as a set of source PI object ids, and
 * the two transactional methods add to or remove from that set and persist it. The B2B overview
 * starts from stored B2B migration items, resolves their operation mappings, ICOs, tags, agents
 * and CPI objects through batched lookups keyed by id or group id, and then appends operation
 * mappings of the configured PI agents that have no migration item.
 */
package com.garravan.irt.devops.pitocpimigration;

import com.garravan.commons.Assert;
import com.garravan.commons.Utils;
import com.garravan.irt.common.dto.criteria.AgentSearchCriteria;
import com.garravan.irt.common.dto.criteria.IntegrationObjectSearchCriteria;
import com.garravan.irt.common.dto.criteria.TagSearchCriteria;
import com.garravan.irt.common.dto.criteria.TrackedObjectSearchCriteria;
import com.garravan.irt.common.dto.filter.IntegrationObjectFilter;
import com.garravan.irt.common.model.AbstractEntity;
import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.CpiIntegrationObjectData;
import com.garravan.irt.common.model.CpiObjectShortInfo;
import com.garravan.irt.common.model.IflowChainShortInfo;
import com.garravan.irt.common.model.IntegrationObject;
import com.garravan.irt.common.model.PiObjectShortInfo;
import com.garravan.irt.common.model.ProIntegrationObjectData;
import com.garravan.irt.common.model.Tag;
import com.garravan.irt.common.model.TagToTrackedObjectGroupLink;
import com.garravan.irt.common.model.TrackedObject;
import com.garravan.irt.common.model.ctt.TrackedObjectShortInfo;
import com.garravan.irt.common.model.devops.pitocpimigration.B2BMigrationItem;
import com.garravan.irt.common.model.devops.pitocpimigration.B2BMigrationRequestData;
import com.garravan.irt.common.model.enumeration.IntegrationObjectType;
import com.garravan.irt.common.model.enumeration.MigrationVendor;
import com.garravan.irt.common.model.enumeration.TrackedObjectType;
import com.garravan.irt.common.model.projection.Counter;
import com.garravan.irt.dao.daowrapper.AgentDao;
import com.garravan.irt.dao.daowrapper.B2BMigrationItemDao;
import com.garravan.irt.dao.daowrapper.CpiIntegrationObjectDataDao;
import com.garravan.irt.dao.daowrapper.IntegrationObjectDao;
import com.garravan.irt.dao.daowrapper.TagDao;
import com.garravan.irt.dao.daowrapper.TrackedObjectDao;
import com.garravan.irt.dao.service.IntegrationObjectSearchService;
import com.garravan.irt.dao.service.TrackedObjectSearchService;
import com.garravan.irt.devops.pitocpimigration.dto.request.DeleteLinkBetweenPiAndCpiObjectsRequest;
import com.garravan.irt.devops.pitocpimigration.dto.request.LinkPiAndCpiObjectsRequest;
import com.garravan.irt.devops.pitocpimigration.dto.response.B2BMigrationOverviewItem;
import com.garravan.irt.devops.pitocpimigration.dto.response.B2BMigrationOverviewResponse;
import com.garravan.irt.devops.pitocpimigration.dto.response.MigrationConfigurationResponse;
import com.garravan.irt.devops.pitocpimigration.dto.response.MigrationOverviewItem;
import com.garravan.irt.devops.pitocpimigration.dto.response.MigrationOverviewResponse;
import com.garravan.irt.devops.pitocpimigration.exception.MigrationOverviewException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import lombok.AllArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Stateless Spring service: every collaborator is a final field injected through the
 * Lombok-generated constructor, and each public call works from fresh lookups scoped by the
 * organization id, so nothing is kept between calls.
 */
@Service
@AllArgsConstructor
@Slf4j
public class MigrationOverviewService {

    private final CpiIntegrationObjectDataDao cpiIntegrationObjectDataDao;
    private final TagDao tagDao;
    private final B2BMigrationItemDao b2bMigrationItemDao;
    private final TrackedObjectDao trackedObjectDao;
    private final AgentDao agentDao;
    private final IntegrationObjectDao integrationObjectDao;
    /**
     * Supplies the per-organization setup that drives both overviews: the PI agents, the CPI
     * development and production agents, and, for each PI agent, the software component names to
     * include.
     */
    private final MigrationConfigurationService migrationConfigurationService;
    private final IntegrationObjectSearchService integrationObjectSearchService;
    private final TrackedObjectSearchService trackedObjectSearchService;

    /**
     * Returns PI-to-CPI migration rows for the organization. A null or empty tagIdsFilter turns
     * tag filtering off. applyTagsFilterWithConjunction chooses between requiring every filter tag
     * and requiring at least one of them.
     */
    public MigrationOverviewResponse buildMigrationOverview(List<String> tagIdsFilter,
                                                            String organizationId,
                                                            boolean applyTagsFilterWithConjunction) {

        log.debug("#buildMigrationOverview(List<String> tagIdsFilter, String organizationId): {}, {}", tagIdsFilter, organizationId);

        MigrationConfigurationResponse migrationConfigurationResponse = migrationConfigurationService.getMigrationConfiguration(organizationId);

        // Without PI agents there is nothing to migrate from, so the call fails fast with a
        // message asking for the configuration instead of returning an empty overview.
        if (CollectionUtils.isEmpty(migrationConfigurationResponse.getPiAgents())) {
            throw new MigrationOverviewException("Please fill in the Migration configuration");
        }

        // Only primary PI objects from the configured PI agents are considered; see
        // getPiIntegrationObjects.
        List<IntegrationObject> piIntegrationObjects = getPiIntegrationObjects(migrationConfigurationResponse, organizationId);
        // Tags are resolved for every loaded PI object before filtering, and the same map later
        // supplies each row's PI tags, so the filter and the displayed tags agree.
        Map<String, List<Tag>> piIntegrationObjectIdToTags = getPiIntegrationObjectIdToTagsMap(piIntegrationObjects, organizationId);

        // Stays empty when no filter ids are given. Otherwise it holds the Tag entities for the
        // requested ids and is returned with the response, while the objects themselves are
        // filtered by the raw ids.
        List<Tag> tagsFilter = Collections.emptyList();
        if (CollectionUtils.isNotEmpty(tagIdsFilter)) {

            TagSearchCriteria tagSearchCriteria = new TagSearchCriteria(organizationId);
            tagSearchCriteria.setTagIds(tagIdsFilter);
            tagsFilter = tagDao.searchByCriteria(tagSearchCriteria);

            // Keeps only PI objects whose tags satisfy the filter; untagged objects are dropped in
            // both modes. Rows below are built only from this reduced list, so an iFlow linked to
            // a dropped object produces no row for it.
            piIntegrationObjects = piIntegrationObjects.stream()
                    .filter(
                            piIntegrationObject -> filterPiIntegrationObjectByTags(
                                    piIntegrationObject, piIntegrationObjectIdToTags, tagIdsFilter, applyTagsFilterWithConjunction
                            )
                    )
                    .collect(Collectors.toList());
        }

        // Lookup by PI object id for resolving each iFlow's stored source PI ids; it holds only
        // objects that passed the primary and tag filters.
        Map<String, IntegrationObject> piObjectsMap = Utils.buildIdToObjectMap(piIntegrationObjects, IntegrationObject::getId);

        // Development iFlows and chains are the source of the migrated rows; the production list
        // only serves to flag which development iFlows are in production.
        List<IntegrationObject> developmentIFlows = getCpiIFlows(
                organizationId,
                migrationConfigurationResponse.getCpiDevelopmentAgents()
        );

        List<IntegrationObject> productionIFlows = getCpiIFlows(
                organizationId,
                migrationConfigurationResponse.getCpiProductionAgents()
        );

        // Production iFlows are keyed by title rather than id, because a production copy is a
        // different object from its development counterpart. A development iFlow counts as in
        // production when some production iFlow has the same title.
        Map<String, IntegrationObject> productionIFlowsMap = Utils.buildIdToObjectMap(productionIFlows, IntegrationObject::getTitle);

        // One batched count query covers all development iFlows; an iFlow absent from the result
        // gets 0 through getOrDefault when its row is built.
        Map<String, Integer> developmentIflowIdToAgentTestCasesCount = Counter.toMap(
                integrationObjectDao.selectAgentTestCasesCountOfIntegrationObjects(
                        Utils.getValuesList(developmentIFlows, IntegrationObject::getId)
                )
        );

        List<MigrationOverviewItem> migrationOverviewItems = new ArrayList<>();

        // Distinct ids of PI objects that received at least one row. It decides which PI objects
        // are listed as not migrated and gives the migrated count.
        Set<String> migratePiObjectIds = new HashSet<>();

        for (IntegrationObject developmentIFlow : developmentIFlows) {

            CpiIntegrationObjectData cpiIntegrationObjectData = developmentIFlow.getConcreteObjectData(CpiIntegrationObjectData.class);
            // Ids of the PI objects this iFlow or chain is linked to, as maintained by
            // linkPiAndCpiObjects and deleteLinkBetweenPiAndCpiObjects.
            Set<String> sourcePiIntegrationObjectIds = cpiIntegrationObjectData.getDeserializedAdditionalData().getSourcePiIntegrationObjectIds();

            // Produces one row per linked PI object. Example: iFlow A links P1 and P2 and iFlow B
            // links P1, giving three rows but a migrated count of two.
            for (String sourcePiIntegrationObjectId : sourcePiIntegrationObjectIds) {

                IntegrationObject piIntegrationObject = piObjectsMap.get(sourcePiIntegrationObjectId);

                // A linked id missing from the map is skipped without error. This covers objects
                // that are filtered out by tags, not primary, deleted, or owned by an agent
                // outside the configuration.
                if (piIntegrationObject == null) {
                    continue;
                }

                String iflowTechnicalNamePrefix = developmentIFlow.getCpiIntegrationObjectData()
                        .getDeserializedAdditionalData()
                        .getIflowTechnicalNamePrefix();

                // A prefix stored in the additional data takes precedence; when it is absent, the
                // iFlow's own technical name is used. The displayed-name prefix below falls back
                // the same way.
                if (iflowTechnicalNamePrefix == null) {
                    iflowTechnicalNamePrefix = developmentIFlow.getCpiIntegrationObjectData().getTechnicalName();
                }

                String iflowDisplayedNamePrefix = developmentIFlow.getCpiIntegrationObjectData()
                        .getDeserializedAdditionalData()
                        .getIflowDisplayedNamePrefix();

                if (iflowDisplayedNamePrefix == null) {
                    iflowDisplayedNamePrefix = developmentIFlow.getCpiIntegrationObjectData().getDisplayedName();
                }

                MigrationOverviewItem migrationOverviewItem = new MigrationOverviewItem();
                migrationOverviewItem.setPiIntegrationObject(new PiObjectShortInfo(piIntegrationObject));
                migrationOverviewItem.setPiTags(piIntegrationObjectIdToTags.get(piIntegrationObject.getId()));
                migrationOverviewItem.setIflowTechnicalNamePrefix(iflowTechnicalNamePrefix);
                migrationOverviewItem.setIflowDisplayedNamePrefix(iflowDisplayedNamePrefix);
                migrationOverviewItem.setPiObjectData(piIntegrationObject.getConcreteObjectData(ProIntegrationObjectData.class));
                // Chains are shown with their sender iFlow and the iFlows chained after it; plain
                // iFlows get the short info alone.
                migrationOverviewItem.setCpiIflow(developmentIFlow.getObjectType() == IntegrationObjectType.CHAIN ?
                        new IflowChainShortInfo(
                                developmentIFlow,
                                cpiIntegrationObjectData.getDeserializedAdditionalData().getSenderIFlow(),
                                cpiIntegrationObjectData.getDeserializedAdditionalData().getChainedIFlows()
                        ) :
                        new CpiObjectShortInfo(developmentIFlow)
                );
                // PI test cases come from the count carried on the loaded PI object, while CPI
                // test cases come from the batched per-iFlow counts above.
                migrationOverviewItem.setPiTestCases(piIntegrationObject.getAgentTestCasesCount());
                migrationOverviewItem.setCpiTestCases(
                        developmentIflowIdToAgentTestCasesCount.getOrDefault(developmentIFlow.getId(), 0)
                );
                migrationOverviewItem.setMigrationVendor(cpiIntegrationObjectData.getDeserializedAdditionalData().getMigrationVendor());

                // For the GARRAVAN vendor the stored migration time and author take precedence, and
                // the CPI object's creation data is used only when they are absent. For any other
                // vendor, or when no vendor is set, the creation data is always used.
                if (MigrationVendor.GARRAVAN.equals(cpiIntegrationObjectData.getDeserializedAdditionalData().getMigrationVendor())) {
                    migrationOverviewItem.setMigratedAt(
                            cpiIntegrationObjectData.getDeserializedAdditionalData().getMigratedAt() != null ?
                                    cpiIntegrationObjectData.getDeserializedAdditionalData().getMigratedAt() :
                                    cpiIntegrationObjectData.getCreationDate()
                    );
                    migrationOverviewItem.setMigratedBy(
                            cpiIntegrationObjectData.getDeserializedAdditionalData().getMigratedBy() != null ?
                                    cpiIntegrationObjectData.getDeserializedAdditionalData().getMigratedBy() :
                                    cpiIntegrationObjectData.getCreatedBy()
                    );
                } else {
                    migrationOverviewItem.setMigratedAt(cpiIntegrationObjectData.getCreationDate());
                    migrationOverviewItem.setMigratedBy(cpiIntegrationObjectData.getCreatedBy());
                }

                migrationOverviewItem.setChangedAt(cpiIntegrationObjectData.getModificationDate());
                migrationOverviewItem.setChangedBy(cpiIntegrationObjectData.getModifiedBy());
                migrationOverviewItem.setCpiIflowIsInProduction(productionIFlowsMap.containsKey(developmentIFlow.getTitle()));

                migrationOverviewItems.add(migrationOverviewItem);

                migratePiObjectIds.add(piIntegrationObject.getId());
            }

        }

        // Second pass: every remaining PI object that received no row above gets a PI-only row.
        // That row has no CPI iFlow, migration or change data and is appended after all migrated
        // rows.
        int notMigratedPiObjectsCount = 0;

        for (IntegrationObject piIntegrationObject : piIntegrationObjects) {

            if (migratePiObjectIds.contains(piIntegrationObject.getId())) {
                continue;
            }

            MigrationOverviewItem migrationOverviewItem = new MigrationOverviewItem();
            migrationOverviewItem.setPiIntegrationObject(new PiObjectShortInfo(piIntegrationObject));
            migrationOverviewItem.setPiTestCases(piIntegrationObject.getAgentTestCasesCount());
            migrationOverviewItem.setPiObjectData(piIntegrationObject.getObjectData());
            migrationOverviewItems.add(migrationOverviewItem);
            migrationOverviewItem.setPiTags(piIntegrationObjectIdToTags.get(piIntegrationObject.getId()));
            notMigratedPiObjectsCount++;
        }

        // The migrated count is the number of distinct PI objects, not the number of rows; the
        // not-migrated count equals the number of PI-only rows.
        return MigrationOverviewResponse.of(migrationOverviewItems, migratePiObjectIds.size(), notMigratedPiObjectsCount, tagsFilter);
    }

    /**
     * Adds the PI object id to the source set of each requested CPI object inside one transaction.
     * CPI ids that are unknown, deleted or outside the organization are not returned by the search
     * and are skipped without error. Adding an id that the set already holds changes nothing.
     */
    @Transactional
    public void linkPiAndCpiObjects(LinkPiAndCpiObjectsRequest linkPiAndCpiObjectsRequest, String organizationId) {

        log.debug("#linkPiAndCpiObjects(LinkPiAndCpiObjectsRequest linkPiAndCpiObjectsRequest, String organizationId): {}, {}", linkPiAndCpiObjectsRequest, organizationId);

        // Passed to both the search and the update, so every read and write here runs in non-batch
        // mode.
        boolean batchMode = false;

        // Both checks run before any lookup, so a request without a PI id or without CPI ids fails
        // before anything is read or written.
        Assert.isTrue(
                StringUtils.isNotEmpty(linkPiAndCpiObjectsRequest.getPiIntegrationObjectId()),
                "piIntegrationObjectId should not be empty"
        );

        Assert.notEmpty(linkPiAndCpiObjectsRequest.getCpiIntegrationObjectIds(), "cpiIntegrationObjectIds should not be empty");

        IntegrationObjectSearchCriteria integrationObjectSearchCriteria = new IntegrationObjectSearchCriteria(organizationId);
        integrationObjectSearchCriteria.setDeleted(false);
        integrationObjectSearchCriteria.setIntegrationObjectIds(linkPiAndCpiObjectsRequest.getCpiIntegrationObjectIds());
        integrationObjectSearchCriteria.setInitObjectData(true);

        List<IntegrationObject> cpiIntegrationObjects = integrationObjectSearchService.searchByCriteria(integrationObjectSearchCriteria, batchMode);

        for (IntegrationObject cpiIntegrationObject : cpiIntegrationObjects) {

            CpiIntegrationObjectData cpiIntegrationObjectData = cpiIntegrationObject.getConcreteObjectData(CpiIntegrationObjectData.class);
            // The change is made on the deserialized view. serializeAdditionalData then writes the
            // set back into the stored form, so the update that follows persists the new link.
            cpiIntegrationObjectData.getDeserializedAdditionalData().getSourcePiIntegrationObjectIds().add(linkPiAndCpiObjectsRequest.getPiIntegrationObjectId());
            cpiIntegrationObjectData.serializeAdditionalData();
            cpiIntegrationObjectDataDao.update(cpiIntegrationObjectData, batchMode);
        }

    }

    /**
     * Removes one PI id from one CPI object's source set inside a transaction, using the same
     * mutate, serialize and update order as linking. Removing an id that is not in the set leaves
     * the set unchanged but still rewrites the object data.
     */
    @Transactional
    public void deleteLinkBetweenPiAndCpiObjects(DeleteLinkBetweenPiAndCpiObjectsRequest deleteLinkBetweenPiAndCpiObjectsRequest,
                                                 String organizationId) {

        log.debug("#deleteLinkBetweenPiAndCpiObjects(DeleteLinkBetweenPiAndCpiObjectsRequest deleteLinkBetweenPiAndCpiObjectsRequest, String organizationId): {}, {}", deleteLinkBetweenPiAndCpiObjectsRequest, organizationId);

        boolean batchMode = false;

        IntegrationObject cpiIntegrationObject = integrationObjectSearchService.getIntegrationObjectById(deleteLinkBetweenPiAndCpiObjectsRequest.getCpiIFlowId(), organizationId, false);
        CpiIntegrationObjectData cpiIntegrationObjectData = cpiIntegrationObject.getConcreteObjectData(CpiIntegrationObjectData.class);
        cpiIntegrationObjectData.getDeserializedAdditionalData().getSourcePiIntegrationObjectIds().remove(deleteLinkBetweenPiAndCpiObjectsRequest.getPiIntegrationObjectId());
        cpiIntegrationObjectData.serializeAdditionalData();
        cpiIntegrationObjectDataDao.update(cpiIntegrationObjectData, batchMode);
    }

    /**
     * Builds B2B migration rows. It first adds one row per stored B2B migration item whose
     * operation mapping belongs to a configured PI agent and passes the tag filter. It then adds
     * one row per unmigrated operation mapping of the configured PI agents.
     */
    public B2BMigrationOverviewResponse buildB2BMigrationOverview(List<String> tagIdsFilter,
                                                                  String organizationId,
                                                                  boolean applyTagsFilterWithConjunction) {
        log.debug("#buildB2BMigrationOverview: organizationId = {}", organizationId);

        MigrationConfigurationResponse migrationConfigurationResponse = migrationConfigurationService.getMigrationConfiguration(organizationId);

        if (CollectionUtils.isEmpty(migrationConfigurationResponse.getPiAgents())) {
            throw new MigrationOverviewException("Please fill in the Migration configuration");
        }

        // Configured PI agents by id. The map rejects items whose operation mapping lives on
        // another agent and supplies each row's PI agent system id.
        Map<String, Agent> piAgentIdToAgent = Utils.buildIdToObjectMap(migrationConfigurationResponse.getPiAgents(), Agent::getId);

        // Every stored B2B migration item of the organization is read; filtering by agent and tags
        // happens per item in the second loop.
        List<B2BMigrationItem> b2BMigrationItems = b2bMigrationItemDao.selectByOrganizationId(organizationId);

        Set<String> operationMappingGroupIds = new HashSet<>();
        Set<String> cpiAgentIds = new HashSet<>();
        Set<String> cpiIflowIntegrationObjectIds = new HashSet<>();
        Set<String> cpiObjectGroupIds = new HashSet<>();
        Set<String> b2bScenarioIntegrationObjectIds = new HashSet<>();

        // This first pass only collects ids, so each kind of related object is loaded with a
        // single query below instead of one query per item.
        for (B2BMigrationItem b2BMigrationItem : b2BMigrationItems) {
            operationMappingGroupIds.add(b2BMigrationItem.getOperationMappingGroupId());
            cpiAgentIds.add(b2BMigrationItem.getCpiAgentId());
            cpiIflowIntegrationObjectIds.add(b2BMigrationItem.getCpiIflowIntegrationObjectId());
            // Agreement, company or subsidiary, and partner profile group ids all go into one set,
            // because they are resolved by the same latest-version tracked object lookup.
            if (b2BMigrationItem.getAgreementGroupId() != null) {
                cpiObjectGroupIds.add(b2BMigrationItem.getAgreementGroupId());
            }
            if (b2BMigrationItem.getB2bScenarioIntegrationObjectId() != null) {
                b2bScenarioIntegrationObjectIds.add(b2BMigrationItem.getB2bScenarioIntegrationObjectId());
            }
            B2BMigrationRequestData b2bMigrationRequestData = b2BMigrationItem.getDeserializedAdditionalData().getB2bMigrationRequestData();
            if (b2bMigrationRequestData != null) {
                if (b2bMigrationRequestData.getSelectedCompanyOrSubsidiaryGroupId() != null) {
                    cpiObjectGroupIds.add(b2bMigrationRequestData.getSelectedCompanyOrSubsidiaryGroupId());
                }
                if (b2bMigrationRequestData.getSelectedPartnerProfileGroupId() != null) {
                    cpiObjectGroupIds.add(b2bMigrationRequestData.getSelectedPartnerProfileGroupId());
                }
            }
        }

        // Unlike the PI-to-CPI overview, filtering here compares resolved Tag entities, so a
        // requested id without a matching tag in the organization contributes nothing to the
        // filter.
        List<Tag> tagsFilter = Collections.emptyList();
        if (CollectionUtils.isNotEmpty(tagIdsFilter)) {
            TagSearchCriteria tagSearchCriteria = new TagSearchCriteria(organizationId);
            tagSearchCriteria.setTagIds(tagIdsFilter);
            tagsFilter = tagDao.searchByCriteria(tagSearchCriteria);
        }

        // Latest version of each operation mapping group. Its ids drive the ICO lookup, because
        // ICO links are keyed by operation mapping id while tags and test counts are keyed by
        // group id.
        Map<String, TrackedObject> groupIdToOperationMapping = getGroupIdToOperationMappingMap(operationMappingGroupIds, organizationId);
        List<String> operationMappingIds = Utils.getValuesList(groupIdToOperationMapping.values(), TrackedObject::getId);
        Map<String, List<TrackedObjectShortInfo>> operationMappingIdToIcoTrackedObjectsMap = getOperationMappingIdToLinkedICOs(operationMappingIds);
        // Group ids of all ICOs linked to any of these operation mappings; an ICO linked to
        // several mappings appears once per mapping.
        List<String> icoGroupIdsLinkedWithOperationMappings = getIcoGroupIdsLinkedWithOperationMappings(operationMappingIdToIcoTrackedObjectsMap);
        Map<String, Integer> icoGroupIdToAgentTestCasesCountMap = getIcoGroupIdToAgentTestCasesCount(icoGroupIdsLinkedWithOperationMappings, organizationId);

        List<String> operationMappingAndIntegrationObjectGroupIds = new ArrayList<>(operationMappingGroupIds);
        operationMappingAndIntegrationObjectGroupIds.addAll(icoGroupIdsLinkedWithOperationMappings);
        // One tag query covers both operation mapping groups and ICO groups, since a row's PI tags
        // combine the two.
        Map<String, List<Tag>> operationMappingOrIntegrationObjectGroupIdToTags = getOperationMappingOrIntegrationObjectGroupIdToTags(operationMappingAndIntegrationObjectGroupIds, organizationId);

        // CPI agents are placed into the rows, and this helper masks their passwords first.
        Map<String, Agent> idToAgentMap = getIdToCpiAgentMap(cpiAgentIds, organizationId);

        Map<String, IntegrationObject> cpiIflowsMap = getIntegrationObjectIdToIntegrationObjectMap(cpiIflowIntegrationObjectIds, organizationId);
        Map<String, TrackedObject> groupIdToCpiTrackedObject = getGroupIdToTrackedObjectMap(cpiObjectGroupIds, organizationId);
        Map<String, IntegrationObject> b2bScenariosMap = getIntegrationObjectIdToIntegrationObjectMap(b2bScenarioIntegrationObjectIds, organizationId);
        // Test case counts for the B2B scenarios that were found; a scenario with no count
        // defaults to 0 when it is assigned below.
        Map<String, Integer> b2bScenarioIntegrationObjectIdToAgentTestCasesCountMap = Counter.toMap(
                integrationObjectDao.selectAgentTestCasesCountOfIntegrationObjects(new ArrayList<>(b2bScenariosMap.keySet()))
        );

        int migratedOperationMappingsCounter = 0;
        List<B2BMigrationOverviewItem> b2bMigrationOverviewItems = new ArrayList<>();
        for (B2BMigrationItem b2BMigrationItem : b2BMigrationItems) {
            // A mapping group with no latest version found in this lookup gives null here, and the
            // item is skipped.
            TrackedObject operationMapping = groupIdToOperationMapping.get(b2BMigrationItem.getOperationMappingGroupId());
            // An item whose mapping belongs to an agent that is not a configured PI agent is also
            // skipped.
            Agent piAgent = operationMapping == null ? null : piAgentIdToAgent.get(operationMapping.getAgentId());

            if (piAgent == null) {
                continue;
            }

            B2BMigrationOverviewItem b2bMigrationOverviewItem = new B2BMigrationOverviewItem();

            b2bMigrationOverviewItem.setB2bMigrationItemId(b2BMigrationItem.getId());
            b2bMigrationOverviewItem.setPiAgentSystemId(piAgent.getSystemId());
            b2bMigrationOverviewItem.setOperationMapping(operationMapping.toTrackedObjectShortInfo());
            // The PI tags start with the operation mapping's own tags; the helper below adds the
            // tags of each linked ICO and totals their test cases.
            b2bMigrationOverviewItem.getPiTags().addAll(
                    operationMappingOrIntegrationObjectGroupIdToTags.getOrDefault(operationMapping.getGroupId(), Collections.emptyList())
            );

            initPiTestCasesCountAndTagsRelatedToIcos(
                    b2bMigrationOverviewItem,
                    operationMapping,
                    operationMappingIdToIcoTrackedObjectsMap,
                    icoGroupIdToAgentTestCasesCountMap,
                    operationMappingOrIntegrationObjectGroupIdToTags
            );

            // The filter runs only after both tag sources are merged, so a row can match through
            // the mapping's tags or through its ICOs' tags. A skipped item is neither listed nor
            // counted. Its mapping group stays in operationMappingGroupIds, so it does not
            // reappear as unmigrated.
            if (!matchesTags(tagsFilter, b2bMigrationOverviewItem.getPiTags(), applyTagsFilterWithConjunction)) {
                continue;
            }

            b2bMigrationOverviewItem.setCpiAgent(idToAgentMap.get(b2BMigrationItem.getCpiAgentId()));

            IntegrationObject cpiIFlow = cpiIflowsMap.get(b2BMigrationItem.getCpiIflowIntegrationObjectId());
            b2bMigrationOverviewItem.setCpiIflow(new CpiObjectShortInfo(cpiIFlow));

            if (b2BMigrationItem.getAgreementGroupId() != null) {
                TrackedObject agreement = groupIdToCpiTrackedObject.get(b2BMigrationItem.getAgreementGroupId());
                b2bMigrationOverviewItem.setAgreement(agreement.toTrackedObjectShortInfo());
            }

            if (b2BMigrationItem.getB2bScenarioIntegrationObjectId() != null) {
                IntegrationObject b2bScenarioIntegrationObject = b2bScenariosMap.get(b2BMigrationItem.getB2bScenarioIntegrationObjectId());
                // The count is stored on the scenario object before the short info is built from
                // it, so the row shows the count from the batched query.
                b2bScenarioIntegrationObject.setAgentTestCasesCount(
                        b2bScenarioIntegrationObjectIdToAgentTestCasesCountMap.getOrDefault(b2bScenarioIntegrationObject.getId(), 0)
                );
                b2bMigrationOverviewItem.setB2bScenario(new CpiObjectShortInfo(b2bScenarioIntegrationObject));

                CpiIntegrationObjectData cpiIntegrationObjectData = b2bScenarioIntegrationObject.getCpiIntegrationObjectData();
                // The direction comes from the scenario's B2B data, so rows without a scenario
                // carry no direction.
                b2bMigrationOverviewItem.setDirection(
                        cpiIntegrationObjectData.getDeserializedAdditionalData().getB2BScenarioObjectData().getDirection()
                );

            }

            b2bMigrationOverviewItem.setIflowProcessDirectUrl(b2BMigrationItem.getIflowProcessDirectUrl());
            b2bMigrationOverviewItem.setCreateGenericMapping(b2BMigrationItem.isCreateGenericMapping());
            b2bMigrationOverviewItem.setUseGenericMapping(b2BMigrationItem.isUseGenericMapping());
            b2bMigrationOverviewItem.setMigratedBy(b2BMigrationItem.getMigratedBy());
            b2bMigrationOverviewItem.setMigratedAt(b2BMigrationItem.getMigratedAt());

            // Company or subsidiary and partner profile are filled in only for items that do not
            // create the generic mapping.
            if (!b2BMigrationItem.isCreateGenericMapping()) {
                B2BMigrationRequestData b2bMigrationRequestData = b2BMigrationItem.getDeserializedAdditionalData().getB2bMigrationRequestData();

                if (b2bMigrationRequestData != null) {
                    if (b2bMigrationRequestData.getSelectedCompanyOrSubsidiaryGroupId() != null) {
                        TrackedObject companyOrSubsidiaryTrackedObject = groupIdToCpiTrackedObject.get(b2bMigrationRequestData.getSelectedCompanyOrSubsidiaryGroupId());
                        b2bMigrationOverviewItem.setCompanyOrSubsidiary(companyOrSubsidiaryTrackedObject.toTrackedObjectShortInfo());
                    }

                    if (b2bMigrationRequestData.getSelectedPartnerProfileGroupId() != null) {
                        TrackedObject partnerProfileTrackedObject = groupIdToCpiTrackedObject.get(b2bMigrationRequestData.getSelectedPartnerProfileGroupId());
                        b2bMigrationOverviewItem.setPartnerProfile(partnerProfileTrackedObject.toTrackedObjectShortInfo());
                    }
                }
            }

            // Creating the generic mapping takes precedence over using it. Example:
            // createGenericMapping false and useGenericMapping true gives Generic-Partner; both
            // false gives Specific-Partner.
            if (b2BMigrationItem.isCreateGenericMapping()) {
                b2bMigrationOverviewItem.setPurpose("Generic-Master");
            } else if (b2BMigrationItem.isUseGenericMapping()) {
                b2bMigrationOverviewItem.setPurpose("Generic-Partner");
            } else {
                b2bMigrationOverviewItem.setPurpose("Specific-Partner");
            }

            b2bMigrationOverviewItems.add(b2bMigrationOverviewItem);
            // Counts rows, so two items for the same operation mapping count twice.
            migratedOperationMappingsCounter++;

        }

        B2BMigrationOverviewResponse b2BMigrationOverviewResponse = new B2BMigrationOverviewResponse();
        b2BMigrationOverviewResponse.setB2bMigrationOverviewItems(b2bMigrationOverviewItems);
        b2BMigrationOverviewResponse.setMigratedOperationMappingsCount(migratedOperationMappingsCounter);


        // The item list has to be set before this call, because the helper appends unmigrated rows
        // to that same list and sets the unmigrated count.
        addB2BMigrationOverviewItemsForNotMigratedOperationMappings(
                b2BMigrationOverviewResponse,
                tagsFilter,
                migrationConfigurationResponse,
                piAgentIdToAgent,
                operationMappingGroupIds,
                organizationId,
                applyTagsFilterWithConjunction
        );

        return b2BMigrationOverviewResponse;

    }

    /**
     * Appends one row per operation mapping of a configured PI agent that has no B2B migration
     * item, subject to the software component and tag filters. These rows carry only PI-side data:
     * no migration item id, CPI agent, iFlow or purpose is set.
     */
    private void addB2BMigrationOverviewItemsForNotMigratedOperationMappings(B2BMigrationOverviewResponse b2BMigrationOverviewResponse,
                                                                             List<Tag> tagsFilter,
                                                                             MigrationConfigurationResponse migrationConfigurationResponse,
                                                                             Map<String, Agent> piAgentIdToAgent,
                                                                             Set<String> operationMappingGroupIds,
                                                                             String organizationId,
                                                                             boolean applyTagsFilterWithConjunction) {
        int notMigratedOperationMappingsCounter = 0;

        // Iterates the agents listed in the component-name configuration rather than
        // piAgentIdToAgent, so a PI agent with no entry there contributes no unmigrated rows.
        for (var entry : migrationConfigurationResponse.getPiAgentIdToSwcNames().entrySet()) {
            String piAgentId = entry.getKey();

            Agent piAgent = piAgentIdToAgent.get(piAgentId);

            // An agent named in the component-name map but absent from the configured PI agents is
            // ignored.
            if (piAgent == null) {
                continue;
            }

            List<String> swcNames = entry.getValue();

            // A null or empty component-name list admits every operation mapping of the agent;
            // otherwise the mapping's software component name must be in the list.
            List<TrackedObject> operationMappingsForPiAgent = getOperationMappingsForPiAgent(piAgentId, organizationId).stream()
                    .filter(
                            operationMapping -> CollectionUtils.isEmpty(swcNames) || swcNames.contains(operationMapping.getSwcName())
                    )
                    .toList();

            // ICO links, test counts and tags are looked up per agent, using the same helpers in
            // the same order as for migrated items.
            List<String> operationMappingIds = Utils.getValuesList(operationMappingsForPiAgent, TrackedObject::getId);
            Map<String, List<TrackedObjectShortInfo>> operationMappingIdToIcoTrackedObjectsMap = getOperationMappingIdToLinkedICOs(operationMappingIds);
            List<String> icoGroupIdsLinkedWithOperationMappings = getIcoGroupIdsLinkedWithOperationMappings(operationMappingIdToIcoTrackedObjectsMap);
            Map<String, Integer> icoGroupIdToAgentTestCasesCountMap = getIcoGroupIdToAgentTestCasesCount(icoGroupIdsLinkedWithOperationMappings, organizationId);

            List<String> operationMappingAndIntegrationObjectGroupIds = new ArrayList<>(Utils.getValuesList(operationMappingsForPiAgent, TrackedObject::getGroupId));
            operationMappingAndIntegrationObjectGroupIds.addAll(icoGroupIdsLinkedWithOperationMappings);
            Map<String, List<Tag>> operationMappingOrIntegrationObjectGroupIdToTags = getOperationMappingOrIntegrationObjectGroupIdToTags(operationMappingAndIntegrationObjectGroupIds, organizationId);

            for (TrackedObject operationMapping : operationMappingsForPiAgent) {
                // Excludes any operation mapping group referenced by a stored B2B migration item,
                // even when that item was skipped in the first loop for tags or agent.
                if (operationMappingGroupIds.contains(operationMapping.getGroupId())) {
                    continue;
                }

                B2BMigrationOverviewItem b2bMigrationOverviewItem = new B2BMigrationOverviewItem();
                b2bMigrationOverviewItem.setPiAgentSystemId(piAgent.getSystemId());
                b2bMigrationOverviewItem.setOperationMapping(operationMapping.toTrackedObjectShortInfo());
                b2bMigrationOverviewItem.getPiTags().addAll(
                        operationMappingOrIntegrationObjectGroupIdToTags.getOrDefault(operationMapping.getGroupId(), Collections.emptyList())
                );

                initPiTestCasesCountAndTagsRelatedToIcos(
                        b2bMigrationOverviewItem,
                        operationMapping,
                        operationMappingIdToIcoTrackedObjectsMap,
                        icoGroupIdToAgentTestCasesCountMap,
                        operationMappingOrIntegrationObjectGroupIdToTags
                );

                if (!matchesTags(tagsFilter, b2bMigrationOverviewItem.getPiTags(), applyTagsFilterWithConjunction)) {
                    continue;
                }

                b2BMigrationOverviewResponse.getB2bMigrationOverviewItems().add(b2bMigrationOverviewItem);
                notMigratedOperationMappingsCounter++;
            }

        }

        // Set once after all agents are processed, so it counts rows added across every agent.
        b2BMigrationOverviewResponse.setNotMigratedOperationMappingsCount(notMigratedOperationMappingsCounter);
    }

    /**
     * Gathers the non-deleted ICO and receiver determination objects of each configured PI agent.
     * After the lists from all agents are merged, it keeps only the objects that
     * checkIfProObjectIsPrimary accepts.
     */
    private List<IntegrationObject> getPiIntegrationObjects(MigrationConfigurationResponse migrationConfigurationResponse, String organizationId) {
        List<IntegrationObject> piIntegrationObjects = new ArrayList<>();
        for (Agent piAgent : migrationConfigurationResponse.getPiAgents()) {
            IntegrationObjectFilter integrationObjectFilter = new IntegrationObjectFilter(organizationId, piAgent.getId());
            integrationObjectFilter.setCountOfObjectsOnPage(0);
            integrationObjectFilter.setCountOfSkippedObjects(0);
            integrationObjectFilter.setDeleted(false);
            integrationObjectFilter.setObjectTypes(Arrays.asList(IntegrationObjectType.ICO, IntegrationObjectType.RECEIVER_DETERMINATION));

            piIntegrationObjects.addAll(
                    integrationObjectSearchService.getIntegrationObjectsByFilter(integrationObjectFilter).getIntegrationObjects()
            );
        }
        return piIntegrationObjects.stream()
                .filter(IntegrationObject::checkIfProObjectIsPrimary)
                .collect(Collectors.toList());
    }

    /**
     * Maps each PI object id to the tags linked to its tracked object group, using one links query
     * and one tag query for the whole list. Every object gets an entry, empty when untagged, so
     * lookups by the id of any of these objects never return null. Objects sharing a group get the
     * same tags.
     */
    private Map<String, List<Tag>> getPiIntegrationObjectIdToTagsMap(List<IntegrationObject> piIntegrationObjects, String organizationId) {
        Map<String, List<Tag>> piIntegrationObjectIdToTags = new HashMap<>();

        List<String> groupIds = Utils.getValuesList(piIntegrationObjects, IntegrationObject::getTrackedObjectGroupId);
        List<TagToTrackedObjectGroupLink> links = tagDao.selectTagToTrackedObjectGroupLinksByGroupIds(groupIds);
        Map<String, List<String>> groupIdToTagIds = Utils.buildMultiValueMapFromListPreservingDuplicates(
                links,
                TagToTrackedObjectGroupLink::getTrackedObjectGroupId,
                TagToTrackedObjectGroupLink::getTagId
        );

        Map<String, Tag> tagMap = getTagIdToTagMap(links, organizationId);

        for (IntegrationObject piIntegrationObject : piIntegrationObjects) {
            List<String> tagIdsRelatedToTrackedObject = groupIdToTagIds.getOrDefault(piIntegrationObject.getTrackedObjectGroupId(), Collections.emptyList());
            List<Tag> tags = new ArrayList<>();
            for (String tagId : tagIdsRelatedToTrackedObject) {
                tags.add(tagMap.get(tagId));
            }
            piIntegrationObjectIdToTags.put(piIntegrationObject.getId(), tags);
        }

        return piIntegrationObjectIdToTags;
    }

    /**
     * Works like the PI object version but is keyed by group id. Every requested group id gets a
     * list, empty when it has no tags; a repeated group id just rewrites an equal list.
     */
    private Map<String, List<Tag>> getOperationMappingOrIntegrationObjectGroupIdToTags(List<String> groupIds, String organizationId) {
        Map<String, List<Tag>> groupIdToTags = new HashMap<>();
        List<TagToTrackedObjectGroupLink> links = tagDao.selectTagToTrackedObjectGroupLinksByGroupIds(groupIds);
        Map<String, List<String>> groupIdToTagIds = Utils.buildMultiValueMapFromListPreservingDuplicates(
                links,
                TagToTrackedObjectGroupLink::getTrackedObjectGroupId,
                TagToTrackedObjectGroupLink::getTagId
        );

        Map<String, Tag> tagMap = getTagIdToTagMap(links, organizationId);
        for (String groupId : groupIds) {
            List<Tag> tags = new ArrayList<>();
            for (String tagId : groupIdToTagIds.getOrDefault(groupId, Collections.emptyList())) {
                tags.add(tagMap.get(tagId));
            }
            groupIdToTags.put(groupId, tags);
        }
        return groupIdToTags;
    }

    /**
     * Loads all tags referenced by the links in one search scoped to the organization.
     */
    private Map<String, Tag> getTagIdToTagMap(List<TagToTrackedObjectGroupLink> links, String organizationId) {

        TagSearchCriteria tagSearchCriteria = new TagSearchCriteria(organizationId);
        tagSearchCriteria.setTagIds(Utils.getValuesList(links, TagToTrackedObjectGroupLink::getTagId));

        List<Tag> allTags = tagDao.searchByCriteria(tagSearchCriteria);
        return Utils.buildIdToObjectMap(allTags, Tag::getId);
    }

    /**
     * For each agent, runs two searches with one criteria object, first for iFlows and then for
     * chains, so the result lists each agent's iFlows before its chains. An empty agent list
     * yields an empty result.
     */
    private List<IntegrationObject> getCpiIFlows(String organizationId, List<Agent> agents) {
        List<IntegrationObject> cpiIntegrationObjects = new ArrayList<>();

        for (Agent agent : agents) {

            IntegrationObjectSearchCriteria integrationObjectSearchCriteria = new IntegrationObjectSearchCriteria(organizationId);
            integrationObjectSearchCriteria.setAgentId(agent.getId());
            integrationObjectSearchCriteria.setObjectType(IntegrationObjectType.IFLOW);
            integrationObjectSearchCriteria.setInitObjectData(true);
            integrationObjectSearchCriteria.setDeleted(false);

            cpiIntegrationObjects.addAll(
                    integrationObjectSearchService.searchByCriteria(integrationObjectSearchCriteria)
            );

            // Only the object type differs from the first search; the other settings are already
            // in place on the reused criteria.
            integrationObjectSearchCriteria.setAgentId(agent.getId());
            integrationObjectSearchCriteria.setObjectType(IntegrationObjectType.CHAIN);
            integrationObjectSearchCriteria.setInitObjectData(true);
            integrationObjectSearchCriteria.setDeleted(false);

            cpiIntegrationObjects.addAll(
                    integrationObjectSearchService.searchByCriteria(integrationObjectSearchCriteria)
            );
        }

        return cpiIntegrationObjects;
    }

    /**
     * Decides by tag ids whether a PI object passes the filter. Example: object tags a and b with
     * filter a and c fails in conjunction mode and passes in disjunction mode.
     */
    private boolean filterPiIntegrationObjectByTags(IntegrationObject piIntegrationObject,
                                                    Map<String, List<Tag>> piIntegrationObjectIdToTags,
                                                    List<String> tagIdsFilter,
                                                    boolean applyTagsFilterWithConjunction) {
        List<Tag> piIntegrationObjectTags = piIntegrationObjectIdToTags.get(piIntegrationObject.getId());

        // An object without tags never matches, whichever mode is chosen.
        if (CollectionUtils.isEmpty(piIntegrationObjectTags)) {
            return false;
        }

        List<String> piIntegrationObjectTagIds = Utils.getValuesList(piIntegrationObjectTags, Tag::getId);

        return applyTagsFilterWithConjunction ?
                CollectionUtils.containsAll(piIntegrationObjectTagIds, tagIdsFilter) :
                CollectionUtils.containsAny(piIntegrationObjectTagIds, tagIdsFilter);
    }

    /**
     * Loads the CPI agents in one search and replaces each password with a stub before the agents
     * are placed into overview rows.
     */
    private Map<String, Agent> getIdToCpiAgentMap(Set<String> cpiAgentIds, String organizationId) {
        AgentSearchCriteria agentSearchCriteria = new AgentSearchCriteria(organizationId);
        agentSearchCriteria.setAgentIds(new ArrayList<>(cpiAgentIds));

        List<Agent> agents = agentDao.searchByCriteria(agentSearchCriteria);
        agents.forEach(Agent::replacePasswordByStub);

        return Utils.buildIdToObjectMap(agents, Agent::getId);
    }

    /**
     * Flattens the ICOs of all mappings into their group ids, keeping duplicates. The returned
     * list is unmodifiable, so callers copy it before adding to it.
     */
    private List<String> getIcoGroupIdsLinkedWithOperationMappings(Map<String, List<TrackedObjectShortInfo>> operationMappingIdToIcoTrackedObjectsMap) {
        return operationMappingIdToIcoTrackedObjectsMap.values().stream()
                .flatMap(Collection::stream)
                .map(TrackedObjectShortInfo::getGroupId)
                .toList();
    }

    /**
     * Latest version of each operation mapping group, keyed by group id.
     */
    private Map<String, TrackedObject> getGroupIdToOperationMappingMap(Set<String> operationMappingGroupIds, String organizationId) {
        TrackedObjectSearchCriteria trackedObjectSearchCriteria = new TrackedObjectSearchCriteria(organizationId);
        trackedObjectSearchCriteria.setGroupIds(new ArrayList<>(operationMappingGroupIds));
        trackedObjectSearchCriteria.setIsLastObjects(true);

        List<TrackedObject> operationMappingTrackedObjects = trackedObjectDao.searchByCriteria(trackedObjectSearchCriteria);

        return Utils.buildIdToObjectMap(operationMappingTrackedObjects, TrackedObject::getGroupId);
    }

    /**
     * Same latest-version lookup as for operation mappings, used for agreements, companies or
     * subsidiaries and partner profiles; no type or deleted filter is applied.
     */
    private Map<String, TrackedObject> getGroupIdToTrackedObjectMap(Set<String> groupIds, String organizationId) {
        TrackedObjectSearchCriteria trackedObjectSearchCriteria = new TrackedObjectSearchCriteria(organizationId);
        trackedObjectSearchCriteria.setGroupIds(new ArrayList<>(groupIds));
        trackedObjectSearchCriteria.setIsLastObjects(true);

        List<TrackedObject> operationMappingTrackedObjects = trackedObjectDao.searchByCriteria(trackedObjectSearchCriteria);

        return Utils.buildIdToObjectMap(operationMappingTrackedObjects, TrackedObject::getGroupId);
    }

    /**
     * Latest, non-deleted operation mappings of one PI agent.
     */
    private List<TrackedObject> getOperationMappingsForPiAgent(String piAgentId, String organizationId) {
        TrackedObjectSearchCriteria trackedObjectSearchCriteria = new TrackedObjectSearchCriteria(organizationId);
        trackedObjectSearchCriteria.setAgentId(piAgentId);
        trackedObjectSearchCriteria.setObjectTypes(Collections.singletonList(TrackedObjectType.OPERATION_MAPPING));
        trackedObjectSearchCriteria.setIsLastObjects(true);
        trackedObjectSearchCriteria.setIsDeleted(false);
        return trackedObjectDao.searchByCriteria(trackedObjectSearchCriteria);
    }

    /**
     * Loads objects by id with object data initialized, because the B2B rows read CPI data from
     * them; no deleted filter is set.
     */
    private Map<String, IntegrationObject> getIntegrationObjectIdToIntegrationObjectMap(Set<String> integrationObjectIds, String organizationId) {
        IntegrationObjectSearchCriteria integrationObjectSearchCriteria = new IntegrationObjectSearchCriteria(organizationId);
        integrationObjectSearchCriteria.setIntegrationObjectIds(new ArrayList<>(integrationObjectIds));
        integrationObjectSearchCriteria.setInitObjectData(true);

        List<IntegrationObject> integrationObjects = integrationObjectSearchService.searchByCriteria(integrationObjectSearchCriteria);

        return Utils.buildIdToObjectMap(integrationObjects, IntegrationObject::getId);
    }

    /**
     * Keyed by operation mapping id; each value lists the ICOs that are parents of that mapping.
     */
    private Map<String, List<TrackedObjectShortInfo>> getOperationMappingIdToLinkedICOs(List<String> operationMappingIds) {
        return trackedObjectSearchService.getChildIdToParentsMap(
                operationMappingIds,
                Collections.singletonList(TrackedObjectType.ICO),
                true
        );
    }

    /**
     * Turns per-object test counts into per-group counts. It finds the integration objects of the
     * given ICO groups, counts their test cases per object id in one query, and stores each count
     * under the object's group id. When several objects share a group, the last one iterated
     * overwrites the others; an object missing from the counts gets 0.
     */
    private Map<String, Integer> getIcoGroupIdToAgentTestCasesCount(List<String> icoGroupIdsLinkedWithOperationMappings, String organizationId) {
        IntegrationObjectSearchCriteria integrationObjectSearchCriteria = new IntegrationObjectSearchCriteria(organizationId);
        integrationObjectSearchCriteria.setTrackedObjectGroupIds(icoGroupIdsLinkedWithOperationMappings);

        List<IntegrationObject> integrationObjects = integrationObjectSearchService.searchByCriteria(integrationObjectSearchCriteria);

        Map<String, Integer> piIntegrationObjectIdToAgentTestCasesCountMap = Counter.toMap(
                integrationObjectDao.selectAgentTestCasesCountOfIntegrationObjects(
                        Utils.getValuesList(integrationObjects, AbstractEntity::getId)
                )
        );

        Map<String, Integer> groupIdToToAgentTestCasesCountMap = new HashMap<>();
        for (IntegrationObject integrationObject : integrationObjects) {
            Integer agentTestCasesCount = piIntegrationObjectIdToAgentTestCasesCountMap.getOrDefault(integrationObject.getId(), 0);
            groupIdToToAgentTestCasesCountMap.put(integrationObject.getTrackedObjectGroupId(), agentTestCasesCount);
        }

        return groupIdToToAgentTestCasesCountMap;
    }

    /**
     * Adds the ICO-derived part of a row: it sums the test cases of every ICO linked to the
     * mapping and merges each ICO's tags into the row's PI tags. Example: one linked ICO with 3
     * and another with no recorded count give a total of 3.
     */
    private void initPiTestCasesCountAndTagsRelatedToIcos(B2BMigrationOverviewItem b2bMigrationOverviewItem,
                                                          TrackedObject operationMapping,
                                                          Map<String, List<TrackedObjectShortInfo>> operationMappingIdToIcoTrackedObjectsMap,
                                                          Map<String, Integer> icoGroupIdToAgentTestCasesCountMap,
                                                          Map<String, List<Tag>> operationMappingOrIntegrationObjectGroupIdToTags) {
        List<TrackedObjectShortInfo> icoTrackedObjects = operationMappingIdToIcoTrackedObjectsMap.getOrDefault(operationMapping.getId(), Collections.emptyList());

        int totalCountOfPiTestCases = 0;
        for (TrackedObjectShortInfo icoTrackedObject : icoTrackedObjects) {

            Integer agentTestCasesCount = icoGroupIdToAgentTestCasesCountMap.getOrDefault(icoTrackedObject.getGroupId(), 0);
            totalCountOfPiTestCases += agentTestCasesCount;

            b2bMigrationOverviewItem.getPiTags().addAll(
                    operationMappingOrIntegrationObjectGroupIdToTags.getOrDefault(icoTrackedObject.getGroupId(), Collections.emptyList())
            );
        }

        // Always set, so a mapping with no linked ICOs reports 0.
        b2bMigrationOverviewItem.setPiTestCasesCount(totalCountOfPiTestCases);
    }

    /**
     * An empty filter accepts every row. Otherwise conjunction mode needs every filter tag among
     * the row's tags and disjunction mode needs at least one, comparing Tag objects by equality.
     */
    private boolean matchesTags(List<Tag> tagsFilter, Set<Tag> itemTags, boolean applyTagsFilterWithConjunction) {
        if (CollectionUtils.isEmpty(tagsFilter)) {
            return true;
        }

        return applyTagsFilterWithConjunction ? CollectionUtils.containsAll(itemTags, tagsFilter) : CollectionUtils.containsAny(itemTags, tagsFilter);
    }
}
