/*
 * Stores each version pair of API Management objects through the payload synchronizer and then
 * applies the follow-up steps to it. For a created or updated proxy, the archive is parsed into a
 * model once. The model is kept in the caller's holder, and its base path is copied into the
 * stored version. Created and updated objects are tagged using the rules of the run, which are
 * read from a shared Hazelcast map keyed by synchronization id. When a Git handle is passed, the
 * repository is updated from the same holder. Parts of a proxy are stored one by one, which fills
 * the caller's id lists. addLinksBetweenApiProxyAndChildren must run after that to link those ids
 * under the proxy.
 */
package com.garravan.irt.changetracking.synchronization.execution.trackedobject.apimgmt;

import com.garravan.irt.changetracking.TrackedObjectsUtilsService;
import com.garravan.irt.changetracking.synchronization.execution.git.ApiManagementGitRepositoryManagementService;
import com.garravan.irt.changetracking.synchronization.execution.trackedobject.PayloadObjectVersionSynchronizer;
import com.garravan.irt.changetracking.synchronization.process.TrackedObjectsSynchronizationProcessManager;
import com.garravan.irt.changetracking.taggingrule.TaggingService;
import com.garravan.irt.common.dto.synchronization.CttObjectSynchronizationResult;
import com.garravan.irt.common.dto.synchronization.CttSynchronizationResult;
import com.garravan.irt.common.dto.synchronization.ObjectVersionsPair;
import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.LoadedApiManagementObjectResult;
import com.garravan.irt.common.model.TrackedObject;
import com.garravan.irt.common.model.apimanagementobjectmodel.ApiProxyModel;
import com.garravan.irt.common.model.enumeration.TrackedObjectType;
import com.garravan.irt.common.util.Wrapper;
import com.garravan.irt.dao.daowrapper.TrackedObjectDao;
import com.garravan.irt.license.ProductLicense;
import com.hazelcast.core.HazelcastInstance;
import com.hazelcast.map.IMap;

import java.util.List;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.eclipse.jgit.api.Git;
import org.springframework.stereotype.Service;

/**
 * Stores versions of API proxies and key value maps, and of the parts of a proxy, and mirrors
 * changed proxies into the agent's Git repository when it has one.
 */
@Slf4j
@Service
@RequiredArgsConstructor
public class ApiManagementTrackedObjectSynchronizationService {

    private final PayloadObjectVersionSynchronizer payloadObjectVersionSynchronizer;
    private final ApiManagementGitRepositoryManagementService apiManagementGitRepositoryManagementService;
    private final TrackedObjectsUtilsService trackedObjectsUtilsService;
    private final HazelcastInstance hazelcastInstance;
    private final TrackedObjectDao trackedObjectDao;
    private final TaggingService taggingService;

    public CttObjectSynchronizationResult syncApiManagementObjects(
        String synchronizationId,
        Agent agent,
        Git git,
        ObjectVersionsPair objectVersionsPair,
        Wrapper<LoadedApiManagementObjectResult> loadedApiManagementObjectResultHolder,
        ProductLicense productLicense
    ) {
        // Every write in this method, whether DAO update or tagging, is queued in batch mode.
        boolean batchMode = true;
        TrackedObject newVersion = objectVersionsPair.getNewVersionObject();
        ObjectVersionsPair.Type type = objectVersionsPair.getType();
        // The proxy model is parsed before the version is stored, so later steps and the Git
        // update can read it from the holder. The parse time, measured in nanoseconds, is kept
        // with it. Unchanged and deleted proxies leave the holder as the caller passed it.
        if (newVersion != null && newVersion.getObjectType() == TrackedObjectType.API_PROXY
            && (type == ObjectVersionsPair.Type.OBJECT_IS_CREATED || type == ObjectVersionsPair.Type.OBJECT_IS_UPDATED)) {
            long startTime = System.nanoTime();
            ApiProxyModel apiProxyModel = ApiProxyModel.create(newVersion.getName(), newVersion.getPayloadEntry().getPayload());
            loadedApiManagementObjectResultHolder.setItem(new LoadedApiManagementObjectResult(apiProxyModel, System.nanoTime() - startTime));
        }
        // The payload is passed as a supplier, so the synchronizer reads it only when it needs it.
        // Proxies are stored as zip archives, and other objects, that is key value maps, as json.
        CttObjectSynchronizationResult result = payloadObjectVersionSynchronizer.syncObjectVersion(
            objectVersionsPair,
            () -> newVersion.getPayloadEntry().getPayload(),
            newVersion != null && newVersion.getObjectType() == TrackedObjectType.API_PROXY ? "zip" : "json",
            productLicense,
            batchMode
        );
        // The payload of a proxy is its archive, which the transport configuration and the
        // comparison of versions read by the archive id; test runs call the proxy at its base path.
        if (newVersion != null && newVersion.getObjectType() == TrackedObjectType.API_PROXY && newVersion.getPayloadId() != null
            && (type == ObjectVersionsPair.Type.OBJECT_IS_CREATED || type == ObjectVersionsPair.Type.OBJECT_IS_UPDATED)) {
            // The payload id is checked first because it is only available once the payload is
            // stored. The base path is taken from the model that was parsed above for this same
            // created or updated proxy.
            newVersion.getDeserializedAdditionalData().setApiProxyArchiveId(newVersion.getPayloadId());
            newVersion.getDeserializedAdditionalData().setApiProxyBaseUrl(((ApiProxyModel) loadedApiManagementObjectResultHolder.getItem().getApiManagementObjectModel()).getBasePath());
            newVersion.serializeAdditionalData();
            // The new version is saved a second time, so that the additional data written above is
            // kept.
            trackedObjectDao.update(newVersion, batchMode);
        }
        // As for Cloud Integration objects, a new version gets the tags of the tagging rules and of
        // the landscape items that expect it.
        if (type == ObjectVersionsPair.Type.OBJECT_IS_CREATED || type == ObjectVersionsPair.Type.OBJECT_IS_UPDATED) {
            // The run's tagging rules are read from the shared result map by this run's
            // synchronization id, so that entry must exist while the run is active.
            IMap<String, CttSynchronizationResult> synchronizationResults = hazelcastInstance.getMap(TrackedObjectsSynchronizationProcessManager.SYNCHRONIZATION_RESULTS_MAP);
            taggingService.evaluateTrackedObjectWithTaggingRules(newVersion, synchronizationResults.get(synchronizationId).getTaggingRules(), batchMode);
        }
        // Git is only updated after the version is stored and tagged; without a repository, the
        // database is the only copy.
        if (git != null) {
            updateGitRepository(synchronizationId, agent, git, objectVersionsPair, loadedApiManagementObjectResultHolder.getItem());
        }
        return result;
    }

    /**
     * The new version's id is added to insertedResourceIds when the part is created or updated,
     * and the old version's id is added to existedResourceIds when it is unchanged. A deleted part
     * only adds a debug log. The caller owns both lists and later passes them to
     * addLinksBetweenApiProxyAndChildren.
     */
    public CttObjectSynchronizationResult syncApiProxyInnerObject(
        ObjectVersionsPair objectVersionsPair,
        List<String> insertedResourceIds,
        List<String> existedResourceIds,
        ProductLicense productLicense,
        Agent agent
    ) {
        TrackedObject newVersion = objectVersionsPair.getNewVersionObject();
        // Proxy parts are stored as xml and always in batch mode.
        CttObjectSynchronizationResult result = payloadObjectVersionSynchronizer.syncObjectVersion(
            objectVersionsPair,
            () -> newVersion.getPayloadEntry().getPayload(),
            "xml",
            productLicense,
            true
        );
        switch (objectVersionsPair.getType()) {
            case OBJECT_IS_CREATED, OBJECT_IS_UPDATED -> insertedResourceIds.add(newVersion.getId());
            case OBJECT_IS_NOT_UPDATED -> existedResourceIds.add(objectVersionsPair.getOldVersionObject().getId());
            default -> log.debug("{} of agent {} was deleted", objectVersionsPair.getOldVersionObject().getName(), agent.getSystemId());
        }
        return result;
    }

    /**
     * New parts always hang under the proxy version of this run; unchanged parts only when that
     * version is new.
     */
    public void addLinksBetweenApiProxyAndChildren(
        ObjectVersionsPair apiProxyObjectVersionsPair,
        boolean needToAddToExistedTrackedObjects,
        List<String> insertedResourceIds,
        List<String> existedResourceIds
    ) {
        boolean batchMode = true;
        // The flag chooses the parent. When true, the proxy's stored old version gains only the
        // new part versions, because it is already linked to the unchanged ones. When false, the
        // proxy's new version gets every current part. For example, take an unchanged proxy with
        // one changed endpoint and two unchanged ones, with the flag true. Only one link is added,
        // from the old proxy id to the changed endpoint.
        TrackedObject apiProxy = needToAddToExistedTrackedObjects
            ? apiProxyObjectVersionsPair.getOldVersionObject()
            : apiProxyObjectVersionsPair.getNewVersionObject();
        // A missing parent or one without an id, for example one not yet saved, means no links are
        // added.
        if (apiProxy == null || apiProxy.getId() == null) {
            return;
        }
        for (String resourceId : insertedResourceIds) {
            trackedObjectsUtilsService.addLinkBetweenParentObjectAndChildObject(apiProxy.getId(), resourceId, batchMode);
        }
        if (!needToAddToExistedTrackedObjects) {
            for (String resourceId : existedResourceIds) {
                trackedObjectsUtilsService.addLinkBetweenParentObjectAndChildObject(apiProxy.getId(), resourceId, batchMode);
            }
        }
    }

    /**
     * Writes a created or updated proxy into the repository, together with its parsed model and
     * the run's result map, and removes the folder of a deleted object. Unchanged objects leave
     * the repository untouched.
     */
    private void updateGitRepository(
        String synchronizationId,
        Agent agent,
        Git git,
        ObjectVersionsPair objectVersionsPair,
        LoadedApiManagementObjectResult loadedApiManagementObjectResult
    ) {
        switch (objectVersionsPair.getType()) {
            case OBJECT_IS_CREATED, OBJECT_IS_UPDATED -> {
                // Only proxies have a model to write; key value maps are kept in the database only.
                if (loadedApiManagementObjectResult != null && objectVersionsPair.getNewVersionObject().getObjectType() == TrackedObjectType.API_PROXY) {
                    IMap<String, CttSynchronizationResult> synchronizationResults =
                        hazelcastInstance.getMap(TrackedObjectsSynchronizationProcessManager.SYNCHRONIZATION_RESULTS_MAP);
                    apiManagementGitRepositoryManagementService.addApiManagementObjectToGitSynchronized(
                        git, objectVersionsPair.getNewVersionObject(), loadedApiManagementObjectResult, agent, synchronizationResults, synchronizationId
                    );
                }
            }
            // A deletion is applied using the old version, because a deleted pair has no new
            // version.
            case OBJECT_IS_DELETED -> apiManagementGitRepositoryManagementService.deleteFolderFromGitRepository(git, objectVersionsPair.getOldVersionObject(), agent);
            default -> {
                // an unchanged object is already in the repository
            }
        }
    }
}
