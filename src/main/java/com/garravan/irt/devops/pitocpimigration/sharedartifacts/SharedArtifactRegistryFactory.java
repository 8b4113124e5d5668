/*
 * Builds a SharedArtifactRegistry for one conversion. It searches the target CPI agent's tracked
 * objects for the latest, non-deleted shared mappings, scripts, archives and schemas. Each one is
 * keyed by its name and its plain resource type. The registry also receives a loader that reads an
 * artifact's decompressed payload from the blob store only when it is needed.
 */
package com.garravan.irt.devops.pitocpimigration.sharedartifacts;

import com.garravan.irt.common.dto.criteria.TrackedObjectSearchCriteria;
import com.garravan.irt.common.model.TrackedObject;
import com.garravan.irt.common.model.devops.pitocpimigration.CpiResource;
import com.garravan.irt.common.model.enumeration.TrackedObjectType;
import com.garravan.irt.dao.daowrapper.BlobStoreEntryDao;
import com.garravan.irt.dao.daowrapper.TrackedObjectDao;
import com.garravan.irt.devops.pitocpimigration.logging.MigrationLogData;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Component;

@Slf4j
@Component
@RequiredArgsConstructor
public class SharedArtifactRegistryFactory {

    /**
     * Shared types are keyed under their plain resource type. A converter's lookup, such as a
     * script file name with SCRIPT, therefore finds the SHARED_SCRIPT of that name.
     */
    private static final Map<TrackedObjectType, TrackedObjectType> SHARED_TYPE_TO_RESOURCE_TYPE = Map.of(
        TrackedObjectType.SHARED_MAPPING, TrackedObjectType.MAPPING,
        TrackedObjectType.SHARED_SCRIPT, TrackedObjectType.SCRIPT,
        TrackedObjectType.SHARED_ARCHIVE, TrackedObjectType.ARCHIVE,
        TrackedObjectType.SHARED_SCHEMA, TrackedObjectType.SCHEMA
    );

    private final TrackedObjectDao trackedObjectDao;
    private final BlobStoreEntryDao blobStoreEntryDao;

    /**
     * The shared artifacts of the target CPI agent are loaded once; their payloads only when a
     * conversion uses them.
     */
    public SharedArtifactRegistry createSharedArtifactRegistry(
        List<CpiResource> cpiResources,
        String sourcePiAgentId,
        String targetCpiAgentId,
        MigrationLogData migrationLogData,
        String organizationId,
        boolean batchMode
    ) {
        // The source agent id is only logged and is not used in the search.
        log.debug("#createSharedArtifactRegistry: source = {}, target = {}", sourcePiAgentId, targetCpiAgentId);
        TrackedObjectSearchCriteria criteria = new TrackedObjectSearchCriteria(organizationId);
        criteria.setAgentId(targetCpiAgentId);
        criteria.setObjectTypes(List.copyOf(SHARED_TYPE_TO_RESOURCE_TYPE.keySet()));
        // Only the latest version of each object is searched, and deleted objects are excluded.
        criteria.setIsLastObjects(true);
        criteria.setIsDeleted(false);
        Map<CpiResource.Key, TrackedObject> sharedArtifacts = new HashMap<>();
        for (TrackedObject sharedArtifact : trackedObjectDao.searchByCriteria(criteria, batchMode)) {
            // putIfAbsent keeps the first object returned when two shared artifacts share a name
            // and resource type, and ignores the later ones.
            sharedArtifacts.putIfAbsent(
                new CpiResource.Key(sharedArtifact.getName(), SHARED_TYPE_TO_RESOURCE_TYPE.get(sharedArtifact.getObjectType())),
                sharedArtifact
            );
        }
        return new SharedArtifactRegistry(
            cpiResources,
            sharedArtifacts,
            sharedArtifact -> blobStoreEntryDao.getById(sharedArtifact.getPayloadId(), batchMode).getDecompressedPayload(),
            migrationLogData
        );
    }
}
