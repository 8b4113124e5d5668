package com.garravan.irt.changetracking;

import com.garravan.irt.common.dto.criteria.TrackedObjectSearchCriteria;
import com.garravan.irt.common.exception.ApplicationException;
import com.garravan.irt.common.model.TrackedObject;
import com.garravan.irt.common.model.TrackedObjectToTrackedObjectLink;
import com.garravan.irt.common.model.enumeration.TrackedObjectType;
import com.garravan.irt.dao.daowrapper.TrackedObjectDao;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Service;

/**
 * A shared resource is the parent of the iFlow resources that share its content; the iFlows
 * using it are the parents of those resources.
 */
@Slf4j
@Service
@RequiredArgsConstructor
public class SharedResourceManagementService {

    private final TrackedObjectDao trackedObjectDao;

    public List<TrackedObject> getRelatedIFlows(String sharedResourceId, String organizationId) {
        boolean batchMode = false;
        TrackedObject sharedResource = trackedObjectDao.getByIdAndOrganizationId(sharedResourceId, organizationId);
        if (sharedResource == null || !sharedResource.isSharedResource()) {
            throw new ApplicationException(String.format("Shared resource %s wasn't found", sharedResourceId));
        }
        List<String> resourceIds = trackedObjectDao.getAllChildLinksByObjectId(sharedResource.getId(), batchMode);
        if (resourceIds.isEmpty()) {
            return new ArrayList<>();
        }
        Set<String> iFlowIds = new LinkedHashSet<>();
        for (TrackedObjectToTrackedObjectLink link : trackedObjectDao.getTrackedObjectToTrackedObjectLinksByChildIds(resourceIds, batchMode)) {
            if (!sharedResource.getId().equals(link.getParentId())) {
                iFlowIds.add(link.getParentId());
            }
        }
        if (iFlowIds.isEmpty()) {
            return new ArrayList<>();
        }
        TrackedObjectSearchCriteria searchCriteria = new TrackedObjectSearchCriteria(organizationId);
        searchCriteria.setTrackedObjectIds(new ArrayList<>(iFlowIds));
        searchCriteria.setObjectTypes(Collections.singletonList(TrackedObjectType.CPI_IFLOW));
        searchCriteria.setIsLastObjects(true);
        searchCriteria.setIsDeleted(false);
        return trackedObjectDao.searchByCriteria(searchCriteria, batchMode);
    }
}
