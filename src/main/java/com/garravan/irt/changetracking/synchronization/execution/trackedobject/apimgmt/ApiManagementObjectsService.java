/*
 * Finds the child tracked objects linked under one API proxy version. It reads the child ids from
 * the proxy's links, then loads those objects through a search. The search is limited to the
 * agent, to API Management resource types and to objects that are not deleted. It can also be
 * limited to the latest versions.
 */
package com.garravan.irt.changetracking.synchronization.execution.trackedobject.apimgmt;

import com.garravan.irt.common.dto.criteria.TrackedObjectSearchCriteria;
import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.TrackedObject;
import com.garravan.irt.common.model.enumeration.TrackedObjectType;
import com.garravan.irt.dao.daowrapper.TrackedObjectDao;

import java.util.ArrayList;
import java.util.List;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Service;

@Slf4j
@Service
@RequiredArgsConstructor
public class ApiManagementObjectsService {

    private final TrackedObjectDao trackedObjectDao;

    /**
     * The endpoints, policies, resources and documentation of an API proxy are its children.
     */
    public List<TrackedObject> getInnerTrackedObjectsForApiProxy(Agent agent, TrackedObject apiProxy, boolean selectOnlyLastObjects) {
        // A proxy with no stored version, for example one that is new in this run, has no
        // children, so an empty mutable list is returned.
        if (apiProxy == null) {
            return new ArrayList<>();
        }
        List<String> childIds = trackedObjectDao.getAllChildLinksByObjectId(apiProxy.getId(), true);
        // Returning early here also means the search below is never run with an empty id list.
        if (childIds.isEmpty()) {
            return new ArrayList<>();
        }
        TrackedObjectSearchCriteria searchCriteria = new TrackedObjectSearchCriteria(agent.getOrganizationId());
        searchCriteria.setAgentId(agent.getId());
        searchCriteria.setTrackedObjectIds(childIds);
        searchCriteria.setObjectTypes(TrackedObjectType.getApiManagementResourceObjectTypes());
        searchCriteria.setIsDeleted(false);
        // When the flag is false, the latest-versions filter is simply left unset rather than set
        // to false.
        if (selectOnlyLastObjects) {
            searchCriteria.setIsLastObjects(true);
        }
        return trackedObjectDao.searchByCriteria(searchCriteria, true);
    }
}
