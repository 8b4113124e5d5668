/*
 * Creates parent-child links between API packages and their main API Hub objects after a
 * synchronization run, for objects that were created or updated. The public method walks each
 * object type in the synchronization result, reloads the latest non-deleted objects for the agent,
 * and hands them to updateLinks. updateLinks links in either direction depending on the type: a
 * changed package is linked to every object whose swc name equals the package name, and a changed
 * main object is linked to the package named by its swc name. Existing links are read in bulk
 * first so that only missing links are written through the DAO.
 */
package com.garravan.irt.changetracking.synchronization.execution.linking.apihub;

import com.garravan.irt.common.dto.criteria.TrackedObjectSearchCriteria;
import com.garravan.irt.common.dto.synchronization.CttSynchronizationResult;
import com.garravan.irt.common.dto.synchronization.CttSynchronizationResultItem;
import com.garravan.irt.common.model.AbstractEntity;
import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.TrackedObject;
import com.garravan.irt.common.model.TrackedObjectToTrackedObjectLink;
import com.garravan.irt.common.model.enumeration.TrackedObjectType;
import com.garravan.irt.dao.daowrapper.TrackedObjectDao;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

import static com.garravan.commons.Utils.buildIdToObjectMap;
import static com.garravan.commons.Utils.buildMapFromList;
import static com.garravan.commons.Utils.buildMultiValueMapFromList;
import static com.garravan.commons.Utils.getValuesList;
import static com.garravan.commons.Utils.getValuesSet;

@Service
@RequiredArgsConstructor
@Slf4j
public class ApiHubTrackedObjectsLinkingService {

    private final TrackedObjectDao trackedObjectDao;

    @Transactional
    public void buildLinksBetweenApiPackageAndItsChildren(CttSynchronizationResult synchronizationResult, Agent agent) {
        // Every DAO call in this class receives this flag, so all searches and link writes run
        // with batchMode true.
        boolean batchMode = true;

        // Collects each link written across all object types. The final debug line reports its
        // size as the total number of new links.
        Set<TrackedObjectToTrackedObjectLink> existentTrackedObjectLinks = new HashSet<>();

        for (Map.Entry<String, CttSynchronizationResultItem> entry : synchronizationResult.getObjectsInfo().entrySet()) {
            String objectType = entry.getKey();
            CttSynchronizationResultItem resultItem = entry.getValue();
            log.debug("Processing {} objects", objectType);

            // A type is only reprocessed when at least one object was created or updated. Types
            // with only deletions or no changes are skipped.
            if (CollectionUtils.isEmpty(resultItem.getCreatedObjectIds()) &&
                CollectionUtils.isEmpty(resultItem.getUpdatedObjectIds())) {
                log.debug("No objects of type {} were created or updated, skipping current step", objectType);
                continue;
            }

            List<String> trackedObjectIds = new ArrayList<>(resultItem.getCreatedObjectIds());
            // Updated ids are stored as pairs, and only the right-hand element is taken as the
            // tracked object id. For example, created [A] and updated [(x, B)] give the list [A,
            // B].
            trackedObjectIds.addAll(getValuesList(resultItem.getUpdatedObjectIds(), Pair::getRight));

            TrackedObjectSearchCriteria trackedObjectSearchCriteria = new TrackedObjectSearchCriteria(agent.getOrganizationId());
            trackedObjectSearchCriteria.setAgentId(agent.getId());
            trackedObjectSearchCriteria.setIsLastObjects(true);
            trackedObjectSearchCriteria.setIsDeleted(false);
            // Limiting the search to this type and to these ids means updateLinks receives only
            // current, non-deleted versions of the changed objects of one type.
            trackedObjectSearchCriteria.setObjectTypes(Collections.singletonList(resultItem.getObjectType()));
            trackedObjectSearchCriteria.setTrackedObjectIds(trackedObjectIds);
            List<TrackedObject> changedTrackedObjects = trackedObjectDao.searchByCriteria(trackedObjectSearchCriteria, batchMode);

            updateLinks(agent, resultItem.getObjectType(), changedTrackedObjects, existentTrackedObjectLinks, batchMode);
        }

        log.debug("{} were totally built", existentTrackedObjectLinks.size());
    }

    /**
     * Chooses the link direction from the object type. API_PACKAGE makes the changed objects
     * parents, a main API Hub type makes them children, and any other type writes nothing and logs
     * zero new links.
     */
    private void updateLinks(Agent agent, TrackedObjectType trackedObjectType, List<TrackedObject> changedTrackedObjects,
                             Set<TrackedObjectToTrackedObjectLink> existentTrackedObjectLinks,
                             boolean batchMode) {

        List<String> changedTrackedObjectIds = getValuesList(changedTrackedObjects, AbstractEntity::getId);
        int newLinksCounter = 0;

        if (TrackedObjectType.API_PACKAGE.equals(trackedObjectType)) {

            TrackedObjectSearchCriteria trackedObjectSearchCriteria = new TrackedObjectSearchCriteria(agent.getOrganizationId());
            trackedObjectSearchCriteria.setAgentId(agent.getId());
            // Children are matched to a package by their swc name, so the changed packages' names
            // are passed as the swc-name filter.
            trackedObjectSearchCriteria.setSwcNames(getValuesList(changedTrackedObjects, TrackedObject::getName));
            trackedObjectSearchCriteria.setObjectTypes(TrackedObjectType.getApiHubMainObjectTypes());
            trackedObjectSearchCriteria.setIsLastObjects(true);
            trackedObjectSearchCriteria.setIsDeleted(false);

            List<TrackedObject> childTrackedObjects = trackedObjectDao.searchByCriteria(trackedObjectSearchCriteria, batchMode);
            Map<String, List<TrackedObject>> packageNameToChildTrackedObjects = buildMultiValueMapFromList(
                childTrackedObjects,
                TrackedObject::getSwcName,
                TrackedObject::getSelf
            );

            // Links already stored for these package ids are loaded in one call. They are grouped
            // by parent id so each package's existing children can be checked without another
            // query.
            List<TrackedObjectToTrackedObjectLink> trackedObjectToTrackedObjectLinks =
                trackedObjectDao.getTrackedObjectToTrackedObjectLinksByParentIds(changedTrackedObjectIds, batchMode);
            Map<String, List<String>> parentIdToChildIds = buildMultiValueMapFromList(
                trackedObjectToTrackedObjectLinks,
                TrackedObjectToTrackedObjectLink::getParentId,
                TrackedObjectToTrackedObjectLink::getChildId
            );

            for (TrackedObject changedTrackedObject : changedTrackedObjects) {

                List<TrackedObject> childTrackedObjectsFromOnePackage = packageNameToChildTrackedObjects.get(changedTrackedObject.getName());
                // A package with no matching children is logged and skipped. It gets no links, and
                // any links it already has are left untouched.
                if (CollectionUtils.isEmpty(childTrackedObjectsFromOnePackage)) {
                    log.warn("{}: Couldn't find child objects with api package name {}", trackedObjectType, changedTrackedObject.getName());
                    continue;
                }

                // The empty default lets a package with no stored links treat every matched child
                // as new. Example: package P1 named orders, children C1 and C2 with swc name
                // orders, and an existing link P1→C1 mean only P1→C2 is written and the counter
                // becomes 1.
                List<String> alreadyLinkedChildIds = parentIdToChildIds.getOrDefault(changedTrackedObject.getId(), new ArrayList<>());
                for (TrackedObject childTrackedObject : childTrackedObjectsFromOnePackage) {
                    if (alreadyLinkedChildIds.contains(childTrackedObject.getId())) {
                        continue;
                    }

                    TrackedObjectToTrackedObjectLink trackedObjectToTrackedObjectLink = new TrackedObjectToTrackedObjectLink(
                        changedTrackedObject.getId(),
                        childTrackedObject.getId()
                    );
                    existentTrackedObjectLinks.add(trackedObjectToTrackedObjectLink);

                    // The write happens inside the transaction opened by the public method, so a
                    // later failure in the same call can roll it back.
                    trackedObjectDao.addLinkToTrackedObject(trackedObjectToTrackedObjectLink, batchMode);
                    newLinksCounter++;
                }


            }

        } else if (TrackedObjectType.getApiHubMainObjectTypes().contains(trackedObjectType)) {

            // A set is used so that several changed objects sharing one swc name produce a single
            // package name in the search.
            Set<String> swcNames = getValuesSet(changedTrackedObjects, TrackedObject::getSwcName);

            TrackedObjectSearchCriteria trackedObjectSearchCriteria = new TrackedObjectSearchCriteria(agent.getOrganizationId());
            trackedObjectSearchCriteria.setAgentId(agent.getId());
            trackedObjectSearchCriteria.setObjectNames(new ArrayList<>(swcNames));
            trackedObjectSearchCriteria.setObjectTypes(Collections.singletonList(TrackedObjectType.API_PACKAGE));
            trackedObjectSearchCriteria.setIsLastObjects(true);
            trackedObjectSearchCriteria.setIsDeleted(false);
            List<TrackedObject> packageTrackedObjects = trackedObjectDao.searchByCriteria(trackedObjectSearchCriteria, batchMode);

            // Packages are keyed by name, which is what each child's swc name refers to.
            Map<String, TrackedObject> packageNameToPackageTrackedObject = buildIdToObjectMap(packageTrackedObjects, TrackedObject::getName);

            List<TrackedObjectToTrackedObjectLink> trackedObjectToTrackedObjectLinks =
                trackedObjectDao.getTrackedObjectToTrackedObjectLinksByChildIds(changedTrackedObjectIds, batchMode);

            // Existing links are keyed by child id with a single parent value. Only the presence
            // of a parent is checked below.
            Map<String, String> childIdToPackagesId = buildMapFromList(
                trackedObjectToTrackedObjectLinks,
                TrackedObjectToTrackedObjectLink::getChildId,
                TrackedObjectToTrackedObjectLink::getParentId
            );

            for (TrackedObject changedTrackedObject : changedTrackedObjects) {

                TrackedObject packageTrackedObject = packageNameToPackageTrackedObject.get(changedTrackedObject.getSwcName());
                if (packageTrackedObject == null) {
                    log.warn("{}: Couldn't find api package with name {}", trackedObjectType, changedTrackedObject.getSwcName());
                    continue;
                }

                String alreadyLinkedParentId = childIdToPackagesId.get(changedTrackedObject.getId());
                // Any stored parent link for the child suppresses a new one, whatever its parent
                // is. A child already linked to some package is therefore never linked again here,
                // even if its swc name now points to a different package.
                if (alreadyLinkedParentId == null) {

                    TrackedObjectToTrackedObjectLink trackedObjectToTrackedObjectLink = new TrackedObjectToTrackedObjectLink(
                        packageTrackedObject.getId(),
                        changedTrackedObject.getId()
                    );
                    existentTrackedObjectLinks.add(trackedObjectToTrackedObjectLink);

                    trackedObjectDao.addLinkToTrackedObject(trackedObjectToTrackedObjectLink, batchMode);
                    newLinksCounter++;
                }


            }
        }


        log.debug("{} new links were added during {} objects linking for API Hub", newLinksCounter, trackedObjectType.getTitle());
    }

}
