/*
 * Writes composite landscapes, one transaction per call, after the manager has prepared and
 * validated a command from the request. Creation inserts each landscape and then its items,
 * followed by the technical tags and their links, the name mappings, and the links between
 * landscapes. Update rewrites each landscape and item. Only when the command asks for it does
 * update delete and reinsert the name mappings of those items and the technical tags. Both methods
 * return the composite landscape held by the command.
 */
package com.garravan.irt.devops.landscape;

import com.garravan.irt.common.model.Landscape;
import com.garravan.irt.common.model.LandscapeItem;
import com.garravan.irt.common.model.Tag;
import com.garravan.irt.common.model.TagToTrackedObjectGroupLink;
import com.garravan.irt.common.model.devops.CompositeLandscape;
import com.garravan.irt.common.model.devops.ObjectAcrossTheBranchOfCompositeLandscape;
import com.garravan.irt.common.model.devops.TrackedObjectNameMappingGroup;
import com.garravan.irt.dao.daowrapper.LandscapeDao;
import com.garravan.irt.dao.daowrapper.TagDao;
import com.garravan.irt.dao.daowrapper.TrackedObjectNameMappingDao;
import com.garravan.irt.devops.landscape.domain.CompositeLandscapeManager;
import com.garravan.irt.devops.landscape.domain.CreateCompositeLandscapeCommand;
import com.garravan.irt.devops.landscape.domain.UpdateCompositeLandscapeCommand;
import com.garravan.irt.devops.landscape.dto.request.CreateCompositeLandscapeRequest;
import com.garravan.irt.devops.landscape.dto.request.UpdateCompositeLandscapeRequest;

import java.util.ArrayList;
import java.util.List;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Stores what the manager prepared for a new or updated composite landscape: its binary
 * landscapes with their items, the technical tags of the items and their links to the objects,
 * the name mappings of the objects across the branch and the links between consecutive
 * landscapes.
 */
@Slf4j
@Service
@RequiredArgsConstructor
public class CompositeLandscapeService {

    private final CompositeLandscapeManager compositeLandscapeManager;
    private final LandscapeService landscapeService;
    private final LandscapeDao landscapeDao;
    private final TagDao tagDao;
    private final TrackedObjectNameMappingDao trackedObjectNameMappingDao;

    @Transactional
    public CompositeLandscape createCompositeLandscape(CreateCompositeLandscapeRequest request) {
        // Every DAO call in this method runs outside batch mode.
        boolean batchMode = false;
        CreateCompositeLandscapeCommand command = compositeLandscapeManager.prepareAndValidateCompositeLandscapeForCreation(request, batchMode);
        for (Landscape landscape : command.getCompositeLandscapeToCreate().getLandscapes()) {
            // Each landscape row is written before its own items, and all landscapes and items are
            // written before the tags, mappings and links.
            landscapeDao.insert(landscape, batchMode);
            for (LandscapeItem landscapeItem : landscape.getLandscapeItems()) {
                landscapeDao.addLandscapeItem(landscapeItem, batchMode);
            }
        }
        insertTechnicalTags(command.getTechnicalTagsToCreate(), command.getTechnicalTagLinksToCreate(), batchMode);
        insertObjectNameMappings(command.getObjectsAcrossTheBranchOfCompositeLandscape(), batchMode);
        // Links between the landscapes are stored through LandscapeService under the request's
        // organization id.
        landscapeService.addBinaryLandscapeLinks(command.getBinaryLandscapeLinksToCreate(), request.getOrganizationId(), batchMode);
        log.info("Composite landscape {} with {} landscapes was created by {}", request.getNewCompositeLandscapeId(),
            command.getCompositeLandscapeToCreate().getLandscapes().size(), request.getRequestedBy());
        return command.getCompositeLandscapeToCreate();
    }

    /**
     * Stores the settings of the binary landscapes; when the manager rebuilt the name mappings and
     * technical tags, the old ones are replaced by the new.
     */
    @Transactional
    public CompositeLandscape updateCompositeLandscape(UpdateCompositeLandscapeRequest request) {
        boolean batchMode = false;
        UpdateCompositeLandscapeCommand command = compositeLandscapeManager.prepareAndValidateCompositeLandscapeForUpdate(request, batchMode);
        // Ids of all items of the updated landscapes; they limit the deletion of old name mappings
        // below.
        List<String> landscapeItemIds = new ArrayList<>();
        for (Landscape landscape : command.getCompositeLandscapeToUpdate().getLandscapes()) {
            landscapeDao.update(landscape, batchMode);
            for (LandscapeItem landscapeItem : landscape.getLandscapeItems()) {
                landscapeDao.updateLandscapeItem(landscapeItem, batchMode);
                landscapeItemIds.add(landscapeItem.getId());
            }
        }
        // Old mappings are deleted before the new ones are inserted, in the same transaction, so a
        // runtime exception during the insert also rolls back the deletion.
        if (command.isRequiresObjectNameMappingReinitialization()) {
            trackedObjectNameMappingDao.deleteByLandscapeItemIds(landscapeItemIds, batchMode);
            insertObjectNameMappings(command.getNewObjectsAcrossTheBranchOfCompositeLandscape(), batchMode);
        }
        // The tag ids to delete come from the command rather than from the items collected above;
        // tags go together with their links before the new tags and links are inserted.
        if (command.isRequiresTechnicalTagsReinitialization()) {
            tagDao.deleteTagsWithTheirLinks(command.getTechnicalTagIdsToDelete(), batchMode);
            insertTechnicalTags(command.getTechnicalTagsToCreate(), command.getTechnicalTagLinksToCreate(), batchMode);
        }
        log.info("Composite landscape {} was updated by {}", request.getCompositeLandscapeId(), request.getRequestedBy());
        return command.getCompositeLandscapeToUpdate();
    }

    /**
     * All tags are inserted before any link, so a link can refer to a tag created in the same
     * call.
     */
    private void insertTechnicalTags(List<Tag> tags, List<TagToTrackedObjectGroupLink> links, boolean batchMode) {
        for (Tag tag : tags) {
            tagDao.insert(tag, batchMode);
        }
        for (TagToTrackedObjectGroupLink link : links) {
            tagDao.insertTagToTrackedObjectGroupLink(link.getTagId(), link.getTrackedObjectGroupId(), batchMode);
        }
    }

    /**
     * Each mapping group is stored as two rows, its source mapping and then its target mapping; an
     * object with no groups writes nothing.
     */
    private void insertObjectNameMappings(List<ObjectAcrossTheBranchOfCompositeLandscape> objects, boolean batchMode) {
        for (ObjectAcrossTheBranchOfCompositeLandscape object : objects) {
            for (TrackedObjectNameMappingGroup group : object.getObjectNameMappingGroups()) {
                trackedObjectNameMappingDao.insert(group.getSourceMapping(), batchMode);
                trackedObjectNameMappingDao.insert(group.getTargetMapping(), batchMode);
            }
        }
    }
}
