/*
 * Links API policies to the key value maps, plain or encrypted, whose names the policies reference
 * in their additional data. It runs only when the synchronization result contains one of those
 * three types. It then loads all current non-deleted policies and maps for the agent rather than
 * only the changed ones. Links already stored for the policies are loaded once, and only links
 * missing from that list are written through the DAO.
 */
package com.garravan.irt.changetracking.synchronization.execution.linking.apimgmt;

import com.garravan.irt.common.dto.criteria.TrackedObjectSearchCriteria;
import com.garravan.irt.common.dto.synchronization.CttSynchronizationResult;
import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.TrackedObject;
import com.garravan.irt.common.model.TrackedObjectToTrackedObjectLink;
import com.garravan.irt.common.model.enumeration.TrackedObjectType;
import com.garravan.irt.dao.daowrapper.TrackedObjectDao;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

import static com.garravan.commons.Utils.buildIdToObjectMap;
import static com.garravan.commons.Utils.getValuesSet;

@Service
@RequiredArgsConstructor
@Slf4j
public class ApiManagementTrackedObjectsLinkingService {

    private final TrackedObjectDao trackedObjectDao;

    @Transactional
    public void buildLinksBetweenApiPoliciesAndKeyValueMaps(CttSynchronizationResult synchronizationResult, Agent agent, boolean batchMode) {
        Set<TrackedObjectToTrackedObjectLink> newTrackedObjectLinks = new HashSet<>();
        // Collects the object types present in the result. Only the types matter here, not which
        // ids were created or updated.
        Set<TrackedObjectType> processedTrackedObjectTypes = getValuesSet(
            synchronizationResult.getObjectsInfo().entrySet(),
            entry -> entry.getValue().getObjectType()
        );

        // A run without policies or either kind of key value map cannot change a policy-to-map
        // reference, so no query is made.
        if (!processedTrackedObjectTypes.contains(TrackedObjectType.API_POLICY) &&
            !processedTrackedObjectTypes.contains(TrackedObjectType.KEY_VALUE_MAP) &&
            !processedTrackedObjectTypes.contains(TrackedObjectType.ENCRYPTED_KEY_VALUE_MAP)
        ) {
            return;
        }

        TrackedObjectSearchCriteria trackedObjectSearchCriteria = new TrackedObjectSearchCriteria(agent.getOrganizationId());
        trackedObjectSearchCriteria.setAgentId(agent.getId());
        trackedObjectSearchCriteria.setIsLastObjects(true);
        trackedObjectSearchCriteria.setIsDeleted(false);
        // All latest non-deleted policies for the agent are fetched, not just changed ones. A
        // newly synchronized map can then be linked to a policy that did not change.
        trackedObjectSearchCriteria.setObjectTypes(Collections.singletonList(TrackedObjectType.API_POLICY));
        List<TrackedObject> apiPolicies = trackedObjectDao.searchByCriteria(trackedObjectSearchCriteria, batchMode);

        Map<String, TrackedObject> apiPoliciesMap = new HashMap<>();
        Map<String, String> apiPolicyIdToKeyValueMapNameMap = new HashMap<>();
        for (TrackedObject apiPolicy : apiPolicies) {
            apiPoliciesMap.put(apiPolicy.getId(), apiPolicy);

            // Only policies naming a non-blank map get an entry. Every key in this map also comes
            // from apiPolicies, so the lookup of the policy object further down always finds it.
            if (StringUtils.isNotBlank(apiPolicy.getDeserializedAdditionalData().getKeyValueMapName())) {
                apiPolicyIdToKeyValueMapNameMap.put(apiPolicy.getId(), apiPolicy.getDeserializedAdditionalData().getKeyValueMapName());
            }
        }

        // Stops when no policy references a map, which avoids the map search and the link lookup.
        if (CollectionUtils.isEmpty(apiPolicyIdToKeyValueMapNameMap.entrySet())) {
            return;
        }


        trackedObjectSearchCriteria = new TrackedObjectSearchCriteria(agent.getOrganizationId());
        trackedObjectSearchCriteria.setAgentId(agent.getId());
        trackedObjectSearchCriteria.setIsLastObjects(true);
        trackedObjectSearchCriteria.setIsDeleted(false);
        trackedObjectSearchCriteria.setObjectTypes(
            Arrays.asList(
                TrackedObjectType.KEY_VALUE_MAP,
                TrackedObjectType.ENCRYPTED_KEY_VALUE_MAP
            )
        );
        // Both plain and encrypted maps go into one name-keyed map, so a policy's reference is
        // resolved by name alone, whichever kind the map is.
        Map<String, TrackedObject> keyValueMapNameToKeyValueMap = buildIdToObjectMap(
            trackedObjectDao.searchByCriteria(trackedObjectSearchCriteria, batchMode),
            TrackedObject::getName
        );

        // Stored links are fetched only for policies that reference a map, because those are the
        // only parents this method can link.
        List<TrackedObjectToTrackedObjectLink> trackedObjectToTrackedObjectLinks = trackedObjectDao.getTrackedObjectToTrackedObjectLinksByParentIds(
            new ArrayList<>(apiPolicyIdToKeyValueMapNameMap.keySet()),
            batchMode
        );

        for (Map.Entry<String, String> apiPolicyIdToKeyValueMapNameEntry : apiPolicyIdToKeyValueMapNameMap.entrySet()) {
            TrackedObject apiPolicyTrackedObject = apiPoliciesMap.get(apiPolicyIdToKeyValueMapNameEntry.getKey());
            TrackedObject keyValueMap = keyValueMapNameToKeyValueMap.get(apiPolicyIdToKeyValueMapNameEntry.getValue());

            // A referenced map that is missing or deleted is logged at debug level and skipped. No
            // link is written for that policy.
            if (keyValueMap == null) {
                log.debug(
                    "KeyValueMap with name {} referenced by API Policy {} wasn't found. Link between them will not be added.",
                    apiPolicyIdToKeyValueMapNameEntry.getValue(),
                    apiPolicyTrackedObject.getName()
                );
                continue;
            }

            TrackedObjectToTrackedObjectLink trackedObjectToTrackedObjectLink = new TrackedObjectToTrackedObjectLink(
                apiPolicyIdToKeyValueMapNameEntry.getKey(),
                keyValueMap.getId()
            );

            // The check uses the link type's equals method on the stored links, so a link already
            // present for this policy and map is not written again.
            if (!trackedObjectToTrackedObjectLinks.contains(trackedObjectToTrackedObjectLink)) {
                newTrackedObjectLinks.add(trackedObjectToTrackedObjectLink);
                trackedObjectDao.addLinkToTrackedObject(trackedObjectToTrackedObjectLink, batchMode);
            }
        }

        // Each policy contributes at most one link per run, so the set's size equals the number of
        // links written.
        log.debug("{} links were totally built", newTrackedObjectLinks.size());
    }
}
