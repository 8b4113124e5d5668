/*
 * Builds a downloadable pair of an iFlow's name and its normalized description for one group id.
 * It fetches the search content entry by group, agent and organization. It also fetches the latest
 * non-deleted tracked objects in the group, scoped only by organization. It returns null unless
 * both lookups find something.
 */
package com.garravan.irt.service.iflowsearchcontent.application;

import com.garravan.irt.common.dto.criteria.TrackedObjectSearchCriteria;
import com.garravan.irt.common.model.TrackedObject;
import com.garravan.irt.common.model.embeddingsearch.IflowSearchContentEntry;
import com.garravan.irt.dao.daowrapper.IflowSearchContentDao;
import com.garravan.irt.dao.daowrapper.TrackedObjectDao;

import java.util.Collections;
import java.util.List;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.experimental.FieldDefaults;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Service;

@Service
@AllArgsConstructor
@Slf4j
@FieldDefaults(level = AccessLevel.PRIVATE, makeFinal = true)
public class IflowContentDownloadService {

    IflowSearchContentDao iflowSearchContentEntryDao;
    TrackedObjectDao trackedObjectDao;

    public IflowContentDownload loadIflowContent(String groupId, String agentId, String organizationId) {
        log.debug("#loadIflowContent: groupId={}, agentId={}, organizationId={}", groupId, agentId, organizationId);
        IflowSearchContentEntry iflowSearchContentEntry = iflowSearchContentEntryDao.findByGroupId(groupId, agentId, organizationId);

        TrackedObjectSearchCriteria trackedObjectSearchCriteria = new TrackedObjectSearchCriteria(organizationId);
        trackedObjectSearchCriteria.setGroupIds(Collections.singletonList(groupId));
        trackedObjectSearchCriteria.setIsLastObjects(true);
        trackedObjectSearchCriteria.setIsDeleted(false);

        // Both lookups run before either result is checked, so each query happens even when the
        // other has already come back empty.
        List<TrackedObject> trackedObjects = trackedObjectDao.searchByCriteria(trackedObjectSearchCriteria);

        if (iflowSearchContentEntry == null || CollectionUtils.isEmpty(trackedObjects)) {
            return null;
        }

        // When several tracked objects match, the name comes from the first one in the order the
        // DAO returns.
        TrackedObject trackedObject = trackedObjects.get(0);

        String objectName = trackedObject.getName();
        String content = iflowSearchContentEntry.getNormalizedDescription();
        // A null or whitespace-only description becomes an empty string, so content is never null
        // in a returned result.
        if (StringUtils.isBlank(content)) {
            content = "";
        }

        return new IflowContentDownload(objectName, content);
    }

    /**
     * Immutable result holding the tracked object's name and the description text.
     */
    public record IflowContentDownload(String objectName, String content) {

    }
}
