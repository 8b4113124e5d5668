/*
 * Fills transient fields of TrackedObject models after they are read: the payload blob entry, the
 * tags of each object's group, and the agent plus a version flag shown by the UI. The list methods
 * batch their lookups. They collect distinct non-null ids across all objects, make one DAO query
 * per kind, index the results by id in maps, and then assign the results to each object, so the
 * number of DAO calls does not grow with the list size. Each lookup is scoped to an organization
 * id and passes batchMode on to the DAOs. None of the methods reads a field that another one sets,
 * so they can be called in any order.
 */
package com.garravan.irt.dao.initialization;

import com.garravan.irt.common.dto.criteria.AgentSearchCriteria;
import com.garravan.irt.common.dto.criteria.TagSearchCriteria;
import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.Tag;
import com.garravan.irt.common.model.TagToTrackedObjectGroupLink;
import com.garravan.irt.common.model.TrackedObject;
import com.garravan.irt.dao.daowrapper.AgentDao;
import com.garravan.irt.dao.daowrapper.BlobStoreEntryDao;
import com.garravan.irt.dao.daowrapper.TagDao;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Function;
import java.util.stream.Collectors;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.collections4.CollectionUtils;
import org.springframework.stereotype.Service;

@Slf4j
@Service
@RequiredArgsConstructor
public class TrackedObjectModelInitializationService {

    private final BlobStoreEntryDao blobStoreEntryDao;
    private final TagDao tagDao;
    private final AgentDao agentDao;

    public void initPayload(TrackedObject trackedObject, boolean batchMode) {
        // Without a payload id the payload entry is left untouched; the blob lookup uses the
        // object's own organization id, not one from the caller.
        if (trackedObject.getPayloadId() != null) {
            trackedObject.setPayloadEntry(blobStoreEntryDao.getByIdAndOrganizationId(trackedObject.getPayloadId(), trackedObject.getOrganizationId(), batchMode));
        }
    }

    /**
     * Tags belong to object groups, so every version of a group gets the same tags.
     */
    public void initTags(List<TrackedObject> trackedObjects, String organizationId, boolean batchMode) {
        // A null or empty list returns at once, so no DAO is called and existing tags and
        // tagsCount are not reset.
        if (CollectionUtils.isEmpty(trackedObjects)) {
            return;
        }
        // Null group ids are dropped and repeats removed; e.g. three objects in groups G, G and
        // null give the id list [G].
        List<String> groupIds = trackedObjects.stream().map(TrackedObject::getGroupId).filter(Objects::nonNull).distinct().toList();
        List<TagToTrackedObjectGroupLink> links = tagDao.selectTagToTrackedObjectGroupLinksByGroupIds(groupIds);
        Map<String, Tag> tagIdToTag = new HashMap<>();
        // The tag search is skipped when there are no links; the map then stays empty and every
        // object ends up with no tags.
        if (!links.isEmpty()) {
            // Tags are searched within organizationId, so a linked tag that this search does not
            // return is missing from the map, and its link is skipped below; Collectors.toMap
            // needs the returned tag ids to be unique.
            tagIdToTag = tagDao.searchByCriteria(
                TagSearchCriteria.builder(organizationId)
                    .tagIds(links.stream().map(TagToTrackedObjectGroupLink::getTagId).distinct().toList())
                    .build(),
                batchMode
            ).stream().collect(Collectors.toMap(Tag::getId, Function.identity()));
        }
        Map<String, List<Tag>> groupIdToTags = new HashMap<>();
        // Links are grouped by group id; e.g. links (G,T1), (G,T2), (H,T1) give G to [T1,T2] and H
        // to [T1].
        for (TagToTrackedObjectGroupLink link : links) {
            Tag tag = tagIdToTag.get(link.getTagId());
            if (tag != null) {
                groupIdToTags.computeIfAbsent(link.getTrackedObjectGroupId(), key -> new ArrayList<>()).add(tag);
            }
        }
        for (TrackedObject trackedObject : trackedObjects) {
            // Objects of the same group receive the very same list instance; an object with no
            // group id or no tags gets its own new empty list, so its tagsCount becomes 0.
            List<Tag> tags = groupIdToTags.getOrDefault(trackedObject.getGroupId(), new ArrayList<>());
            trackedObject.setTags(tags);
            trackedObject.setTagsCount(tags.size());
        }
    }

    /**
     * What the UI shows beside the stored columns: the agent and whether older versions exist.
     */
    public void fillAdditionalInformationForUI(List<TrackedObject> trackedObjects, String organizationId, boolean batchMode) {
        if (CollectionUtils.isEmpty(trackedObjects)) {
            return;
        }
        AgentSearchCriteria agentSearchCriteria = new AgentSearchCriteria(organizationId);
        // Agent ids are deduplicated and nulls dropped, so one search covers all objects.
        agentSearchCriteria.setAgentIds(trackedObjects.stream().map(TrackedObject::getAgentId).filter(Objects::nonNull).distinct().toList());
        // Collectors.toMap needs the agents returned by the search to have unique ids.
        Map<String, Agent> agentIdToAgent = agentDao.searchByCriteria(agentSearchCriteria, batchMode)
            .stream()
            .collect(Collectors.toMap(Agent::getId, Function.identity()));
        for (TrackedObject trackedObject : trackedObjects) {
            // A null agent id or an agent the search did not return sets the agent to null,
            // replacing any agent set before.
            trackedObject.setAgent(agentIdToAgent.get(trackedObject.getAgentId()));
            // The flag comes from previousVersionId alone, with no query: any object that has a
            // predecessor counts as having several versions.
            trackedObject.setHasMoreThanOneVersion(trackedObject.getPreviousVersionId() != null);
        }
    }
}
