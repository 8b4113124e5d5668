/*
 * Checks security content references against what one system holds.
 * getSecurityContentReferenceStorage loads an agent's latest non-deleted tracked objects of the
 * security content types and records each one by type and name in a
 * SecurityContentReferenceStorage. checkSecurityContentReferences then returns the references that
 * storage lacks, so the storage is built first and can be reused for several checks.
 */
package com.garravan.irt.devops.transport.cpi;

import com.garravan.irt.common.dto.criteria.TrackedObjectSearchCriteria;
import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.SecurityContentReference;
import com.garravan.irt.common.model.TrackedObject;
import com.garravan.irt.common.model.enumeration.TrackedObjectType;
import com.garravan.irt.dao.daowrapper.AgentDao;
import com.garravan.irt.dao.daowrapper.TrackedObjectDao;
import com.garravan.irt.devops.transport.dto.SecurityContentReferenceStorage;

import java.util.ArrayList;
import java.util.List;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Service;

/**
 * Security content an iflow refers to (credentials, key pairs, ...) must exist on the system it
 * is transported to; the tracked security content objects of a system tell which exist.
 */
@Service
@RequiredArgsConstructor
public class CpiSecurityContentReferenceService {

    private final TrackedObjectDao trackedObjectDao;

    private final AgentDao agentDao;

    public SecurityContentReferenceStorage getSecurityContentReferenceStorage(String agentId, boolean batchMode) {
        // The agent is loaded only for its organization id, which the search criteria builder
        // requires.
        Agent agent = agentDao.getById(agentId, batchMode);
        SecurityContentReferenceStorage storage = new SecurityContentReferenceStorage(agentId);
        List<TrackedObject> securityContentObjects = trackedObjectDao.searchByCriteria(
            TrackedObjectSearchCriteria.builder(agent.getOrganizationId())
                .agentId(agentId)
                .objectTypes(TrackedObjectType.getSecurityContentObjectTypes())
                .isLastObjects(true)
                .isDeleted(false)
                .build(),
            batchMode
        );
        securityContentObjects.forEach(trackedObject -> storage.add(trackedObject.getObjectType(), trackedObject.getName()));
        return storage;
    }

    /**
     * The references that the storage's system lacks.
     */
    public List<SecurityContentReference> checkSecurityContentReferences(List<SecurityContentReference> securityContentReferences, SecurityContentReferenceStorage storage) {
        List<SecurityContentReference> notFound = new ArrayList<>();
        // A null list means there is nothing to check and gives an empty result. Otherwise the
        // missing references keep their input order.
        if (securityContentReferences == null) {
            return notFound;
        }
        for (SecurityContentReference reference : securityContentReferences) {
            if (!storage.contains(reference.getType(), reference.getName())) {
                notFound.add(reference);
            }
        }
        return notFound;
    }
}
