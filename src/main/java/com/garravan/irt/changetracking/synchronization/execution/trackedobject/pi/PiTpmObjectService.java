/*
 * Prepares and stores versions of trading partner management objects of a PI B2B add-on by handing
 * the work to the shared PI pairing and payload code. prepareTpmObjectsForSync pairs the objects
 * of one type under the PI_TPM registry. syncTpmObject stores a version whose XML payload is read
 * from the PI system when the synchronizer asks for it.
 */
package com.garravan.irt.changetracking.synchronization.execution.trackedobject.pi;

import com.garravan.irt.changetracking.synchronization.execution.trackedobject.PayloadObjectVersionSynchronizer;
import com.garravan.irt.common.dto.synchronization.CttObjectSynchronizationResult;
import com.garravan.irt.common.dto.synchronization.ObjectVersionsPair;
import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.TrackedObject;
import com.garravan.irt.common.model.enumeration.RegistryType;
import com.garravan.irt.common.model.enumeration.TrackedObjectType;
import com.garravan.irt.license.ProductLicense;
import com.garravan.irt.pro.integration.util.IntegrationDirectoryUtils;
import com.garravan.irt.pro.simplequery.ProSimpleQueryClient;

import java.util.HashMap;
import java.util.List;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Service;

/**
 * Trading partner management objects of a PI B2B add-on (partners, agreements, profiles, code
 * lists, templates) are read from the same PI system as its other objects, all of them on every
 * run.
 */
@Slf4j
@Service
@RequiredArgsConstructor
public class PiTpmObjectService {

    private final ProTrackedObjectTypeSynchronizationService proTrackedObjectTypeSynchronizationService;
    private final ProSimpleQueryClient proSimpleQueryClient;
    private final PayloadObjectVersionSynchronizer payloadObjectVersionSynchronizer;

    public List<ObjectVersionsPair> prepareTpmObjectsForSync(Agent agent, TrackedObjectType objectType) {
        // A new map is passed on each call, so nothing the pairing puts into it is kept between
        // runs. No synchronization context or object list is given.
        return proTrackedObjectTypeSynchronizationService.prepareProObjectsForSync(
            agent, RegistryType.PI_TPM, objectType, new HashMap<>(), null, true, null, null, true
        );
    }

    public CttObjectSynchronizationResult syncTpmObject(Agent agent, ObjectVersionsPair objectVersionsPair, ProductLicense productLicense) {
        TrackedObject newVersion = objectVersionsPair.getNewVersionObject();
        // The payload is fetched with the agent's connection properties and the new version's
        // type, external id, external version id and component id, so it needs a pair that carries
        // a new version. Batch mode is always on here.
        return payloadObjectVersionSynchronizer.syncObjectVersion(
            objectVersionsPair,
            () -> proSimpleQueryClient.readObjectPayload(IntegrationDirectoryUtils.extractConnectionPropertiesFromAgent(agent), newVersion.getObjectType(),
                newVersion.getExternalId(), newVersion.getExternalVersionId(), newVersion.getSwcId()),
            "xml",
            productLicense,
            true
        );
    }
}
