/*
 * Handles a business entity deletion request taken from the message body. It resolves the
 * requested ids to stored tracked objects and passes them to
 * BusinessEntityClient.deleteBusinessEntity, which deletes them remotely one by one and reports
 * progress. Lookup and deletion run inside one Spring transaction.
 */
package com.garravan.irt.service.b2b.execution;

import com.garravan.irt.common.dto.criteria.TrackedObjectSearchCriteria;
import com.garravan.irt.common.model.TrackedObject;
import com.garravan.irt.common.model.enumeration.TrackedObjectType;
import com.garravan.irt.dao.daowrapper.TrackedObjectDao;
import com.garravan.irt.service.b2b.api.DeleteBusinessEntityRequest;
import com.garravan.irt.service.b2b.domain.DeleteBusinessEntityProcessContext;

import java.util.List;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.camel.Body;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@Slf4j
@RequiredArgsConstructor
public class BusinessEntityDeletionService {

    private final BusinessEntityClient businessEntityClient;

    private final TrackedObjectDao trackedObjectDao;

    /**
     * Requested ids that match nothing are silently dropped; an empty match still runs the client,
     * which then only logs a summary.
     */
    @Transactional
    public void deleteBusinessEntity(@Body DeleteBusinessEntityProcessContext businessEntityProcessContext) {
        log.debug("#deleteBusinessEntity: businessEntityProcessContext = {}", businessEntityProcessContext);

        DeleteBusinessEntityRequest request = businessEntityProcessContext.getRequest();
        List<TrackedObject> partnerProfileTrackedObjects = findPartnerProfileTrackedObjects(
            request.getAgentId(),
            request.getPartnerProfileIds(),
            request.getOrganizationId()
        );

        // Failures on individual items are caught and logged inside the client, so they do not
        // propagate out of this method.
        businessEntityClient.deleteBusinessEntity(businessEntityProcessContext, partnerProfileTrackedObjects);
    }

    /**
     * Restricts the search to the organization and agent, to the requested ids, and to the two
     * partner types that the client's delete switch handles. isLastObjects(true) and
     * isDeleted(false) further exclude records that do not meet those flags, so such ids are never
     * sent for remote deletion.
     */
    private List<TrackedObject> findPartnerProfileTrackedObjects(
        String agentId,
        List<String> partnerProfileTrackedObjectIds,
        String organizationId
    ) {
        TrackedObjectSearchCriteria searchCriteria = TrackedObjectSearchCriteria.builder(organizationId)
            .agentId(agentId)
            .trackedObjectIds(partnerProfileTrackedObjectIds)
            .objectTypes(List.of(TrackedObjectType.CLOUD_TRADING_PARTNER, TrackedObjectType.CLOUD_COMMUNICATION_PARTNER))
            .isLastObjects(true)
            .isDeleted(false)
            .build();
        return trackedObjectDao.searchByCriteria(searchCriteria);
    }

}
