/*
 * Builds the overview rows of a composite landscape. For each object found across its branch, it
 * loads the last version of that object on the first landscape's source system and on the first
 * target system of each landscape. Each result is wrapped in a TrackedObjectExtendedInfo. The
 * object's name mapping groups give the object name and type per system, with group i paired with
 * landscape i. A system without an agent, or an object not found there, still yields an entry
 * built from the mapping alone.
 */
package com.garravan.irt.devops.landscape.domain;

import com.garravan.irt.common.model.Landscape;
import com.garravan.irt.common.model.LandscapeItem;
import com.garravan.irt.common.model.TrackedObject;
import com.garravan.irt.common.model.ctt.TrackedObjectShortInfo;
import com.garravan.irt.common.model.devops.CompositeLandscape;
import com.garravan.irt.common.model.devops.ObjectAcrossTheBranchOfCompositeLandscape;
import com.garravan.irt.common.model.devops.TrackedObjectNameMapping;
import com.garravan.irt.common.model.devops.TrackedObjectNameMappingGroup;
import com.garravan.irt.dao.service.TrackedObjectSearchService;

import java.util.ArrayList;
import java.util.List;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Service;

@Slf4j
@Service
@RequiredArgsConstructor
public class CompositeLandscapeOverviewService {

    private final TrackedObjectNameMappingManager trackedObjectNameMappingManager;

    private final TrackedObjectSearchService trackedObjectSearchService;

    public List<CompositeLandscapeOverviewItem> getCompositeLandscapeOverviewItems(CompositeLandscape compositeLandscape, String organizationId, boolean batchMode) {
        List<ObjectAcrossTheBranchOfCompositeLandscape> objects =
            trackedObjectNameMappingManager.getExistentObjectsAcrossTheBranchOfCompositeLandscape(compositeLandscape, organizationId, batchMode);
        List<Landscape> landscapes = compositeLandscape.getLandscapes();
        List<CompositeLandscapeOverviewItem> items = new ArrayList<>();
        for (ObjectAcrossTheBranchOfCompositeLandscape object : objects) {
            List<TrackedObjectNameMappingGroup> groups = object.getObjectNameMappingGroups();
            // An object without any mapping group produces no row.
            if (groups.isEmpty()) {
                continue;
            }
            // The source side always comes from the first group's source mapping on the first
            // landscape's source item, so the composite must hold at least one landscape whenever
            // an object has a group.
            TrackedObject sourceObject = loadObject(groups.get(0).getSourceMapping(), landscapes.get(0).getSourceLandscapeItem(), organizationId, batchMode);
            // The row's package name is the source object's swcName, or null when no source object
            // was found.
            CompositeLandscapeOverviewItem item = new CompositeLandscapeOverviewItem(sourceObject != null ? sourceObject.getSwcName() : null);
            item.getTrackedObjectExtendedInfoList().add(toExtendedInfo(groups.get(0).getSourceMapping(), landscapes.get(0).getSourceLandscapeItem(), sourceObject));
            // Adds one target entry per position both lists share, after the single source entry;
            // for example 3 groups and 2 landscapes give 1 + 2 = 3 entries, and the third group is
            // not used.
            for (int index = 0; index < groups.size() && index < landscapes.size(); index++) {
                LandscapeItem targetItem = landscapes.get(index).getFirstTargetLandscapeItem();
                TrackedObjectNameMapping targetMapping = groups.get(index).getTargetMapping();
                item.getTrackedObjectExtendedInfoList().add(
                    toExtendedInfo(targetMapping, targetItem, loadObject(targetMapping, targetItem, organizationId, batchMode))
                );
            }
            items.add(item);
        }
        return items;
    }

    private TrackedObject loadObject(TrackedObjectNameMapping mapping, LandscapeItem landscapeItem, String organizationId, boolean batchMode) {
        // Without an agent nothing can be searched, so the entry is built from mapping data only.
        if (landscapeItem == null || landscapeItem.getAgentId() == null) {
            return null;
        }
        return trackedObjectSearchService.getLastVersionOfObjectByNameTypeAndAgentId(
            mapping.getObjectName(), mapping.getObjectType(), landscapeItem.getAgentId(), organizationId, true, batchMode);
    }

    private TrackedObjectExtendedInfo toExtendedInfo(TrackedObjectNameMapping mapping, LandscapeItem landscapeItem, TrackedObject trackedObject) {
        // For a null object the id, swcName and version become null, the displayed name falls back
        // to the mapped object name and the deleted flag to false; name, type and group id always
        // come from the mapping.
        TrackedObjectShortInfo shortInfo = new TrackedObjectShortInfo(
            trackedObject != null ? trackedObject.getId() : null,
            mapping.getObjectName(),
            trackedObject != null ? trackedObject.getDisplayedName() : mapping.getObjectName(),
            landscapeItem != null ? landscapeItem.getAgentId() : null,
            mapping.getObjectType(),
            trackedObject != null ? trackedObject.getSwcName() : null,
            mapping.getTrackedObjectGroupId(),
            trackedObject != null ? trackedObject.getVersion() : null,
            trackedObject != null && trackedObject.isDeleted()
        );
        return new TrackedObjectExtendedInfo(shortInfo, trackedObject);
    }
}
