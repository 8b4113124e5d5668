/*
 * Builds the migration overview by pairing each object tracked across the migration composite
 * landscape with the matching object of the target composite landscape. Each overview row lists
 * the object's name on every system of both branches, with its tracked object, last test result
 * and test run count. Custom mappings are kept as a JSON map from tracked object group id to
 * ancestor name, stored in one organization property per migration landscape. They replace the
 * name used to find the target object, are read fresh on each call, and are rewritten as a whole
 * map on update.
 */
package com.garravan.irt.devops.integrationsuitemigration;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.garravan.irt.common.dto.criteria.TestCaseSearchCriteria;
import com.garravan.irt.common.exception.ApplicationException;
import com.garravan.irt.common.model.Landscape;
import com.garravan.irt.common.model.LandscapeItem;
import com.garravan.irt.common.model.Property;
import com.garravan.irt.common.model.TestCase;
import com.garravan.irt.common.model.TrackedObject;
import com.garravan.irt.common.model.devops.CompositeLandscape;
import com.garravan.irt.common.model.devops.ObjectAcrossTheBranchOfCompositeLandscape;
import com.garravan.irt.common.model.devops.TrackedObjectNameMapping;
import com.garravan.irt.common.model.devops.TrackedObjectNameMappingGroup;
import com.garravan.irt.common.model.enumeration.TestRunStatus;
import com.garravan.irt.dao.daowrapper.PropertyDao;
import com.garravan.irt.dao.daowrapper.TestCaseDao;
import com.garravan.irt.dao.service.CompositeLandscapeSearchService;
import com.garravan.irt.dao.service.TrackedObjectSearchService;
import com.garravan.irt.devops.integrationsuitemigration.dto.CustomMappingData;
import com.garravan.irt.devops.integrationsuitemigration.dto.IntegrationSuiteMigrationEntity;
import com.garravan.irt.devops.integrationsuitemigration.dto.UpdateCustomMappingsRequest;
import com.garravan.irt.devops.landscape.domain.TrackedObjectNameMappingManager;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Overview of a migration from one set of systems (the migration composite landscape) to another
 * (the target composite landscape). An object keeps its name when it moves to the target
 * landscapes unless the user mapped it to an ancestor with another name.
 */
@Slf4j
@Service
public class IntegrationSuiteMigrationService {

    /**
     * The property name is this prefix followed by the migration composite landscape id, so each
     * migration landscape has its own map within an organization.
     */
    private static final String CUSTOM_MAPPINGS_PROPERTY_PREFIX = "integrationSuiteMigration.customMappings.";

    private final CompositeLandscapeSearchService compositeLandscapeSearchService;
    private final TrackedObjectNameMappingManager trackedObjectNameMappingManager;
    private final TrackedObjectSearchService trackedObjectSearchService;
    private final TestCaseDao testCaseDao;
    private final PropertyDao propertyDao;
    private final ObjectMapper jsonObjectMapper;

    public IntegrationSuiteMigrationService(
        CompositeLandscapeSearchService compositeLandscapeSearchService,
        TrackedObjectNameMappingManager trackedObjectNameMappingManager,
        TrackedObjectSearchService trackedObjectSearchService,
        TestCaseDao testCaseDao,
        PropertyDao propertyDao,
        @Qualifier("jsonObjectMapper") ObjectMapper jsonObjectMapper
    ) {
        this.compositeLandscapeSearchService = compositeLandscapeSearchService;
        this.trackedObjectNameMappingManager = trackedObjectNameMappingManager;
        this.trackedObjectSearchService = trackedObjectSearchService;
        this.testCaseDao = testCaseDao;
        this.propertyDao = propertyDao;
        this.jsonObjectMapper = jsonObjectMapper;
    }

    public List<IntegrationSuiteMigrationEntity> getIntegrationSuiteMigrationEntities(
        String migrationCompositeLandscapeId, String targetCompositeLandscapeId, String organizationId
    ) {
        // Both composite landscapes are loaded, and the overview is built, outside batch mode.
        boolean batchMode = false;
        return getIntegrationSuiteMigrationEntities(
            compositeLandscapeSearchService.getCompositeLandscapeById(migrationCompositeLandscapeId, organizationId, batchMode),
            compositeLandscapeSearchService.getCompositeLandscapeById(targetCompositeLandscapeId, organizationId, batchMode),
            organizationId,
            batchMode
        );
    }

    public List<IntegrationSuiteMigrationEntity> getIntegrationSuiteMigrationEntities(
        CompositeLandscape migrationCompositeLandscape, CompositeLandscape targetCompositeLandscape, String organizationId, boolean batchMode
    ) {
        // Group id to ancestor name as saved by the user; empty when nothing was saved.
        Map<String, String> customMappings = readCustomMappings(migrationCompositeLandscape.getId(), organizationId);
        // Target objects keyed by "type/name" of their first group's source mapping, which is
        // their name on the first system of the target branch. Objects without groups cannot be
        // keyed and are skipped. When two objects share a key, the later one replaces the earlier.
        Map<String, ObjectAcrossTheBranchOfCompositeLandscape> targetObjectsBySourceName = new HashMap<>();
        for (ObjectAcrossTheBranchOfCompositeLandscape targetObject :
            trackedObjectNameMappingManager.getExistentObjectsAcrossTheBranchOfCompositeLandscape(targetCompositeLandscape, organizationId, batchMode)) {
            if (targetObject.getObjectNameMappingGroups().isEmpty()) {
                continue;
            }
            TrackedObjectNameMapping firstSourceMapping = targetObject.getObjectNameMappingGroups().get(0).getSourceMapping();
            targetObjectsBySourceName.put(firstSourceMapping.getObjectType() + "/" + firstSourceMapping.getObjectName(), targetObject);
        }

        List<IntegrationSuiteMigrationEntity> entities = new ArrayList<>();
        for (ObjectAcrossTheBranchOfCompositeLandscape migrationObject :
            trackedObjectNameMappingManager.getExistentObjectsAcrossTheBranchOfCompositeLandscape(migrationCompositeLandscape, organizationId, batchMode)) {
            List<TrackedObjectNameMappingGroup> groups = migrationObject.getObjectNameMappingGroups();
            if (groups.isEmpty()) {
                continue;
            }
            TrackedObjectNameMapping firstSourceMapping = groups.get(0).getSourceMapping();
            // The package name comes from the object found by its first source name on the first
            // landscape's source item; it stays null when the item, its agent or the object is
            // missing.
            TrackedObject firstSourceObject = findObject(firstSourceMapping, migrationCompositeLandscape.getFirstLandscape().getSourceLandscapeItem(), organizationId, batchMode);
            IntegrationSuiteMigrationEntity entity = new IntegrationSuiteMigrationEntity(
                firstSourceMapping.getObjectType(),
                firstSourceObject != null ? firstSourceObject.getSwcName() : null
            );
            // Migration items are added first, so any target items follow them in the same list.
            addItems(entity, migrationCompositeLandscape, groups, organizationId, batchMode);

            // By default the object is looked up on the target under the name it has after the
            // last migration landscape. For example, an object named A on the source and B at the
            // end is looked up as "type/B"; if its group id has a custom mapping to C, it is
            // looked up as "type/C". The type is always that of the first source mapping.
            String lastName = groups.get(groups.size() - 1).getTargetMapping().getObjectName();
            String ancestorName = firstSourceMapping.getTrackedObjectGroupId() != null
                ? customMappings.getOrDefault(firstSourceMapping.getTrackedObjectGroupId(), lastName)
                : lastName;
            ObjectAcrossTheBranchOfCompositeLandscape targetObject = targetObjectsBySourceName.get(firstSourceMapping.getObjectType() + "/" + ancestorName);
            // Without a matching target object, the entity is still listed, with migration items
            // only.
            if (targetObject != null) {
                addItems(entity, targetCompositeLandscape, targetObject.getObjectNameMappingGroups(), organizationId, batchMode);
            }
            entities.add(entity);
        }
        return entities;
    }

    /**
     * Returns one entry per requested id, in request order, with the saved ancestor name, or null
     * when the object's group has none; the name comes from the loaded tracked object, not from
     * the request.
     */
    public List<CustomMappingData> getCustomMappingDataList(String migrationCompositeLandscapeId, List<String> trackedObjectIds, String organizationId) {
        Map<String, String> customMappings = readCustomMappings(migrationCompositeLandscapeId, organizationId);
        List<CustomMappingData> result = new ArrayList<>();
        for (String trackedObjectId : trackedObjectIds) {
            TrackedObject trackedObject = trackedObjectSearchService.getObjectByIdAndOrganizationId(trackedObjectId, organizationId, false);
            result.add(new CustomMappingData(trackedObjectId, trackedObject.getName(), customMappings.get(trackedObject.getGroupId())));
        }
        return result;
    }

    /**
     * A mapping without ancestor name removes the custom mapping, so the object keeps its name
     * again.
     */
    @Transactional
    public void updateCustomMappings(UpdateCustomMappingsRequest request, String organizationId) {
        Map<String, String> customMappings = readCustomMappings(request.getMigrationCompositeLandscapeId(), organizationId);
        for (CustomMappingData customMapping : request.getCustomMappings()) {
            // Mappings are keyed by the object's group id, so objects of one group share a
            // mapping, and a later entry in the request for the same group overrides an earlier
            // one.
            TrackedObject trackedObject = trackedObjectSearchService.getObjectByIdAndOrganizationId(customMapping.getTrackedObjectId(), organizationId, false);
            // Blank covers null, empty and whitespace-only names.
            if (StringUtils.isBlank(customMapping.getAncestorName())) {
                customMappings.remove(trackedObject.getGroupId());
            } else {
                customMappings.put(trackedObject.getGroupId(), customMapping.getAncestorName());
            }
        }
        // The whole map, including entries not named in this request, is written back in the same
        // transaction as the read above; the property is inserted on the first save and updated
        // afterwards.
        String propertyName = CUSTOM_MAPPINGS_PROPERTY_PREFIX + request.getMigrationCompositeLandscapeId();
        String value = writeCustomMappings(customMappings);
        Property property = propertyDao.getByOrganizationIdAndName(organizationId, propertyName);
        if (property == null) {
            propertyDao.insert(new Property(organizationId, propertyName, value));
        } else {
            property.setValue(value);
            propertyDao.update(property, false);
        }
    }

    /**
     * Adds one item for the branch's source system, then one item per group and landscape index,
     * using that landscape's first target item. The loop stops at the shorter list, so 3
     * landscapes and 2 groups give 3 items: the source, then the targets of landscapes 0 and 1.
     * Index 0 of both lists is read unchecked, so both must be non-empty; callers pass only
     * non-empty groups.
     */
    private void addItems(
        IntegrationSuiteMigrationEntity entity, CompositeLandscape compositeLandscape, List<TrackedObjectNameMappingGroup> groups, String organizationId, boolean batchMode
    ) {
        List<Landscape> landscapes = compositeLandscape.getLandscapes();
        entity.getItems().add(createItem(groups.get(0).getSourceMapping(), landscapes.get(0).getSourceLandscapeItem(), organizationId, batchMode));
        for (int index = 0; index < groups.size() && index < landscapes.size(); index++) {
            entity.getItems().add(createItem(groups.get(index).getTargetMapping(), landscapes.get(index).getFirstTargetLandscapeItem(), organizationId, batchMode));
        }
    }

    private IntegrationSuiteMigrationEntity.Item createItem(TrackedObjectNameMapping mapping, LandscapeItem landscapeItem, String organizationId, boolean batchMode) {
        TrackedObject trackedObject = findObject(mapping, landscapeItem, organizationId, batchMode);
        // These defaults stay when the object is not found, has no external id, or has no test
        // cases: no last result and zero runs.
        TestRunStatus lastResult = null;
        int testRunsCount = 0;
        if (trackedObject != null && trackedObject.getExternalId() != null) {
            // Test cases are linked to the object through its external id.
            List<String> testCaseIds = testCaseDao.selectTestCaseIdsByAgentObjectIdsAndOrganizationId(List.of(trackedObject.getExternalId()), organizationId, batchMode);
            if (!testCaseIds.isEmpty()) {
                List<TestCase> testCases = testCaseDao.searchByCriteria(TestCaseSearchCriteria.builder(organizationId).testCaseIds(testCaseIds).build(), batchMode);
                // The run count sums over all the object's test cases, including those without a
                // last status. For the last result, cases without a status are dropped, and null
                // creation dates sort first, so any dated case wins over an undated one.
                testRunsCount = testCases.stream().mapToInt(TestCase::getTestRunsCount).sum();
                // The newest test case of the object stands for its current state.
                lastResult = testCases.stream()
                    .filter(testCase -> testCase.getLastTestRunStatus() != null)
                    .max(Comparator.comparing(TestCase::getCreationDate, Comparator.nullsFirst(Comparator.naturalOrder())))
                    .map(TestCase::getLastTestRunStatus)
                    .orElse(null);
            }
        }
        // The landscape item id is null only when the item is missing; the name always comes from
        // the mapping, even when no tracked object was found.
        return new IntegrationSuiteMigrationEntity.Item(
            landscapeItem != null ? landscapeItem.getId() : null,
            mapping.getObjectName(),
            trackedObject,
            lastResult,
            testRunsCount
        );
    }

    private TrackedObject findObject(TrackedObjectNameMapping mapping, LandscapeItem landscapeItem, String organizationId, boolean batchMode) {
        // Without an item or an agent id on it there is nothing to search by, so the object counts
        // as not found instead of causing an error.
        if (landscapeItem == null || landscapeItem.getAgentId() == null) {
            return null;
        }
        return trackedObjectSearchService.getLastVersionOfObjectByNameTypeAndAgentId(
            mapping.getObjectName(), mapping.getObjectType(), landscapeItem.getAgentId(), organizationId, true, batchMode);
    }

    private Map<String, String> readCustomMappings(String migrationCompositeLandscapeId, String organizationId) {
        Property property = propertyDao.getByOrganizationIdAndName(organizationId, CUSTOM_MAPPINGS_PROPERTY_PREFIX + migrationCompositeLandscapeId);
        // A missing or blank property means no custom mappings yet. The result, here and from the
        // JSON below, is a mutable HashMap, so updateCustomMappings can put and remove entries in
        // it. Invalid JSON raises ApplicationException naming the landscape id.
        if (property == null || StringUtils.isBlank(property.getValue())) {
            return new HashMap<>();
        }
        try {
            return jsonObjectMapper.readValue(property.getValue(), new TypeReference<HashMap<String, String>>() { });
        } catch (JsonProcessingException ex) {
            throw new ApplicationException("Cannot read custom mappings of composite landscape " + migrationCompositeLandscapeId, ex);
        }
    }

    private String writeCustomMappings(Map<String, String> customMappings) {
        try {
            return jsonObjectMapper.writeValueAsString(customMappings);
        } catch (JsonProcessingException ex) {
            throw new ApplicationException("Cannot write custom mappings", ex);
        }
    }
}
