package com.garravan.irt.changetracking.taggingrule;

import com.garravan.irt.common.model.Tag;
import com.garravan.irt.common.model.TrackedObject;
import com.garravan.irt.common.model.ctt.taggingrule.TaggingRule;
import com.garravan.irt.common.model.devops.TrackedObjectNameMapping;
import com.garravan.irt.dao.daowrapper.TagDao;
import com.garravan.irt.dao.daowrapper.TrackedObjectNameMappingDao;
import com.garravan.irt.devops.landscape.domain.TrackedObjectNameMappingManager;

import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Service;

/**
 * Applies the agent's tagging rules to a newly synchronized version: every rule whose object
 * types and name pattern match links its tags to the object's group. The technical tags of
 * composite landscapes are linked the same way.
 */
@Slf4j
@Service
@RequiredArgsConstructor
public class TaggingService {

    private final TagDao tagDao;
    private final TrackedObjectNameMappingDao trackedObjectNameMappingDao;
    private final TrackedObjectNameMappingManager trackedObjectNameMappingManager;

    /**
     * Does nothing for a null object. Landscape tags are linked even when there are no rules. A
     * tag the group already has, or one named by several matching rules, is linked only once.
     * batchMode is only passed on to the DAOs.
     */
    public void evaluateTrackedObjectWithTaggingRules(TrackedObject trackedObject, List<TaggingRule> taggingRules, boolean batchMode) {
        if (trackedObject == null) {
            return;
        }
        // Runs before the empty-rules return, so composite landscapes still get their tags without
        // any tagging rule.
        linkTechnicalTagsOfLandscapeItems(trackedObject, batchMode);
        if (CollectionUtils.isEmpty(taggingRules)) {
            return;
        }
        // Seeded with the object's existing tags, so those are not inserted a second time.
        Set<String> linkedTagIds = new HashSet<>();
        if (trackedObject.getTags() != null) {
            trackedObject.getTags().forEach(tag -> linkedTagIds.add(tag.getId()));
        }
        for (TaggingRule taggingRule : taggingRules) {
            if (!matches(taggingRule, trackedObject)) {
                continue;
            }
            // A matching rule must have a non-null tag list.
            for (Tag tag : taggingRule.getTags()) {
                // add() is false for a tag the group already carries
                if (linkedTagIds.add(tag.getId())) {
                    log.debug("Tagging rule {} links tag {} to {} {}", taggingRule.getId(), tag.getId(), trackedObject.getObjectType(), trackedObject.getName());
                    tagDao.insertTagToTrackedObjectGroupLink(tag.getId(), trackedObject.getGroupId(), batchMode);
                }
            }
        }
    }

    /**
     * A composite landscape names the object it expects on each of its systems. An object that
     * arrives there after the landscape was created (imported by a transport, or made on the
     * first source system) takes its place in the name mapping and gets the technical tag of the
     * landscape item, as the objects that were there at creation did; the transport denying rules
     * look for that tag.
     */
    private void linkTechnicalTagsOfLandscapeItems(TrackedObject trackedObject, boolean batchMode) {
        trackedObjectNameMappingDao.linkMappingEntriesOnAgentToTrackedObjectGroup(
            trackedObject.getOrganizationId(), trackedObject.getAgentId(), trackedObject.getObjectType(), trackedObject.getName(), trackedObject.getGroupId(), batchMode);
        // Covers the object's own group and every group it was newly mapped to. Nulls are dropped
        // and duplicates merged, so each group is handled once.
        Stream.concat(
                Stream.of(trackedObject.getGroupId()),
                trackedObjectNameMappingManager.mapNewObjectAcrossTheBranchesOfCompositeLandscapes(trackedObject, batchMode).stream()
                    .map(TrackedObjectNameMapping::getTrackedObjectGroupId)
            )
            .filter(Objects::nonNull)
            .distinct()
            .forEach(groupId -> tagDao.insertLinksOfMappedLandscapeItemTagsToTrackedObjectGroup(groupId, batchMode));
    }

    /**
     * An empty type list matches every type, and a blank pattern matches every name. The pattern
     * is compiled on every call, and an invalid one throws PatternSyntaxException.
     */
    private boolean matches(TaggingRule taggingRule, TrackedObject trackedObject) {
        if (CollectionUtils.isNotEmpty(taggingRule.getObjectTypes()) && !taggingRule.getObjectTypes().contains(trackedObject.getObjectType())) {
            return false;
        }
        // matches() needs the whole name to fit, for example "Order.*" matches "OrderIn" but not
        // "MyOrder". A null name is tested as "".
        return StringUtils.isBlank(taggingRule.getObjectNamePattern())
            || Pattern.compile(taggingRule.getObjectNamePattern()).matcher(StringUtils.defaultString(trackedObject.getName())).matches();
    }
}
