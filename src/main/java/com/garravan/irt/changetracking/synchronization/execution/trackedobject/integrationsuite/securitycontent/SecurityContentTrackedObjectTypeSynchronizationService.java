/*
 * Reads the security content deployed on a tenant and pairs the entries of one requested type with
 * the latest stored versions. The sync filter can skip the type entirely or narrow it to certain
 * names. Stored versions are loaded by name, and the tenant's full list is fetched once and cut
 * down by kind and name. Each remaining entry is classified as created, updated or unchanged.
 * Stored versions left without a tenant entry become deleted pairs unless they are already marked
 * deleted.
 */
package com.garravan.irt.changetracking.synchronization.execution.trackedobject.integrationsuite.securitycontent;

import com.garravan.integration.cpi.client.SecurityContentClient;
import com.garravan.integration.cpi.entity.security.SecurityContent;
import com.garravan.irt.changetracking.synchronization.execution.trackedobject.TrackedObjectTypeSynchronizationService;
import com.garravan.irt.common.dto.synchronization.CpiTrackedObjectsSynchronizationFilter;
import com.garravan.irt.common.dto.synchronization.ObjectVersionsPair;
import com.garravan.irt.common.integration.RequestContextCreationService;
import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.TrackedObject;
import com.garravan.irt.common.model.enumeration.RegistryType;
import com.garravan.irt.common.model.enumeration.TrackedObjectType;
import com.garravan.irt.dao.daowrapper.TrackedObjectDao;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Function;
import java.util.stream.Collectors;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Service;

/**
 * Pairs the security content of one kind (user credentials, OAuth2 client credentials, secure
 * parameters) deployed on a tenant with the stored versions. Only metadata is tracked, never a
 * secret.
 */
@Slf4j
@Service
@RequiredArgsConstructor
public class SecurityContentTrackedObjectTypeSynchronizationService {

    private final SecurityContentClient securityContentClient;
    private final RequestContextCreationService requestContextCreationService;
    private final TrackedObjectDao trackedObjectDao;

    public List<ObjectVersionsPair> prepareSecurityContentObjectsForSync(
        Agent agent,
        TrackedObjectType objectType,
        CpiTrackedObjectsSynchronizationFilter cpiTrackedObjectsSynchronizationFilter
    ) {
        // Stays empty when there is no filter or the filter lists no names. An empty set means
        // every name in the checks below.
        Set<String> objectNamesToSynchronize = new HashSet<>();
        if (cpiTrackedObjectsSynchronizationFilter != null) {
            // A skipped type returns an empty list without any database or tenant call.
            if (cpiTrackedObjectsSynchronizationFilter.isSkipSynchronizationOfType(objectType)) {
                return new ArrayList<>();
            }
            objectNamesToSynchronize.addAll(cpiTrackedObjectsSynchronizationFilter.getTrackedObjectNames(objectType));
        }
        // Keyed by name to match the tenant's entries. Collectors.toMap without a merge function
        // throws IllegalStateException if two stored versions share a name.
        Map<String, TrackedObject> lastRegisteredVersions = trackedObjectDao.searchByCriteria(
            TrackedObjectTypeSynchronizationService.createTrackedObjectSearchCriteriaForLatestObjectsWithObjectNamesFilter(
                objectType, objectNamesToSynchronize, agent.getId(), agent.getOrganizationId()
            ),
            false
        ).stream().collect(Collectors.toMap(TrackedObject::getName, Function.identity()));

        List<ObjectVersionsPair> objectVersionsPairs = new ArrayList<>();
        // The tenant returns security content of every kind, so entries of other types are dropped
        // here, as are names outside a non-empty filter.
        for (SecurityContent securityContent : securityContentClient.getSecurityContents(requestContextCreationService.createRequestContext(agent))) {
            if (toObjectType(securityContent.getKind()) != objectType
                || (!objectNamesToSynchronize.isEmpty() && !objectNamesToSynchronize.contains(securityContent.getName()))) {
                continue;
            }
            TrackedObject currentVersion = createTrackedObject(securityContent, objectType, agent);
            ObjectVersionsPair objectVersionsPair = new ObjectVersionsPair();
            objectVersionsPair.setNewVersionObject(currentVersion);
            // remove is used so that what remains in the map after the loop is exactly the stored
            // versions with no tenant entry.
            TrackedObject lastRegisteredVersion = lastRegisteredVersions.remove(securityContent.getName());
            if (lastRegisteredVersion == null) {
                objectVersionsPair.setType(ObjectVersionsPair.Type.OBJECT_IS_CREATED);
            } else {
                objectVersionsPair.setOldVersionObject(lastRegisteredVersion);
                // A deployedOn later than the stored change date, or a stored version marked
                // deleted, makes an update. A missing date on either side counts as unchanged.
                boolean changed = lastRegisteredVersion.isDeleted()
                    || (currentVersion.getLastChangeDate() != null && lastRegisteredVersion.getLastChangeDate() != null
                    && currentVersion.getLastChangeDate().after(lastRegisteredVersion.getLastChangeDate()));
                objectVersionsPair.setType(changed ? ObjectVersionsPair.Type.OBJECT_IS_UPDATED : ObjectVersionsPair.Type.OBJECT_IS_NOT_UPDATED);
            }
            objectVersionsPairs.add(objectVersionsPair);
        }
        for (TrackedObject removedVersion : lastRegisteredVersions.values()) {
            if (!removedVersion.isDeleted()) {
                ObjectVersionsPair objectVersionsPair = new ObjectVersionsPair();
                objectVersionsPair.setOldVersionObject(removedVersion);
                objectVersionsPair.setType(ObjectVersionsPair.Type.OBJECT_IS_DELETED);
                objectVersionsPairs.add(objectVersionsPair);
            }
        }
        return objectVersionsPairs;
    }

    /**
     * Kind text is matched without regard to case: OAuth2:Default lowers to oauth2:default and
     * gives OAUTH2_CLIENT_CREDENTIALS. An unknown or null kind gives null, which never equals a
     * non-null requested type, so such entries are skipped.
     */
    private static TrackedObjectType toObjectType(String kind) {
        if (kind == null) {
            return null;
        }
        return switch (kind.toLowerCase()) {
            case "default", "user credentials", "usercredentials", "successfactors", "openconnectors" -> TrackedObjectType.USER_CREDENTIALS;
            case "oauth2:default", "oauth2 client credentials", "oauth2clientcredentials" -> TrackedObjectType.OAUTH2_CLIENT_CREDENTIALS;
            case "secure param", "secure parameter", "secureparameter", "secure_param" -> TrackedObjectType.SECURE_PARAMETER;
            default -> null;
        };
    }

    /**
     * The name serves as name, external id and displayed name. deployedOn becomes the change date
     * compared above, and the group id is a fresh random value each time.
     */
    private static TrackedObject createTrackedObject(SecurityContent securityContent, TrackedObjectType objectType, Agent agent) {
        TrackedObject trackedObject = new TrackedObject();
        trackedObject.setOrganizationId(agent.getOrganizationId());
        trackedObject.setAgentId(agent.getId());
        trackedObject.setGroupId(UUID.randomUUID().toString());
        trackedObject.setRegistryType(RegistryType.SECURITY_CONTENT);
        trackedObject.setObjectType(objectType);
        trackedObject.setName(securityContent.getName());
        trackedObject.setExternalId(securityContent.getName());
        trackedObject.setDisplayedName(securityContent.getName());
        trackedObject.setCreationDate(new Date());
        trackedObject.setLastChangeDate(securityContent.getDeployedOn());
        trackedObject.getDeserializedAdditionalData().setSystemId(agent.getSystemId());
        trackedObject.serializeAdditionalData();
        return trackedObject;
    }
}
