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
import com.garravan.irt.devops.landscape.dto.request.CreateCompositeLandscapeRequest;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Stores what the manager prepared for a new composite landscape: its binary landscapes with
 * their items, the technical tags of the items and their links to the objects, the name mappings
 * of the objects across the branch and the links between consecutive landscapes.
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
        boolean batchMode = false;
        CreateCompositeLandscapeCommand command = compositeLandscapeManager.prepareAndValidateCompositeLandscapeForCreation(request, batchMode);
        for (Tag tag : command.getTechnicalTagsToCreate()) {
            tagDao.insert(tag, batchMode);
        }
        for (Landscape landscape : command.getCompositeLandscapeToCreate().getLandscapes()) {
            landscapeDao.insert(landscape, batchMode);
            for (LandscapeItem landscapeItem : landscape.getLandscapeItems()) {
                landscapeDao.addLandscapeItem(landscapeItem, batchMode);
            }
        }
        for (TagToTrackedObjectGroupLink link : command.getTechnicalTagLinksToCreate()) {
            tagDao.insertTagToTrackedObjectGroupLink(link.getTagId(), link.getTrackedObjectGroupId(), batchMode);
        }
        for (ObjectAcrossTheBranchOfCompositeLandscape object : command.getObjectsAcrossTheBranchOfCompositeLandscape()) {
            for (TrackedObjectNameMappingGroup group : object.getObjectNameMappingGroups()) {
                trackedObjectNameMappingDao.insert(group.getSourceMapping(), batchMode);
                trackedObjectNameMappingDao.insert(group.getTargetMapping(), batchMode);
            }
        }
        landscapeService.addBinaryLandscapeLinks(command.getBinaryLandscapeLinksToCreate(), request.getOrganizationId(), batchMode);
        log.info("Composite landscape {} with {} landscapes was created by {}", request.getNewCompositeLandscapeId(),
            command.getCompositeLandscapeToCreate().getLandscapes().size(), request.getRequestedBy());
        return command.getCompositeLandscapeToCreate();
    }
}
