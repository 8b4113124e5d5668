package com.garravan.irt.changetracking.synchronization.execution.trackedobject.pi;

import com.garravan.irt.changetracking.synchronization.execution.trackedobject.PayloadObjectVersionSynchronizer;
import com.garravan.irt.changetracking.synchronization.execution.trackedobject.dto.ObjectTypeSynchronizationContext;
import com.garravan.irt.common.dto.synchronization.CttObjectSynchronizationResult;
import com.garravan.irt.common.dto.synchronization.CttSynchronizationResult;
import com.garravan.irt.common.dto.synchronization.ObjectVersionsPair;
import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.TrackedObject;
import com.garravan.irt.common.model.enumeration.TrackedObjectType;
import com.garravan.irt.dao.daowrapper.AgentDao;
import com.garravan.irt.license.ProductLicense;
import com.garravan.irt.pro.integration.util.IntegrationDirectoryUtils;
import com.garravan.irt.pro.simplequery.ProSimpleQueryClient;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Service;

/**
 * Stores a version of a PI object; the payload is read from the PI system unless the prepared
 * object already carries it (the software component mapping).
 */
@Slf4j
@Service
@RequiredArgsConstructor
public class ProTrackedObjectSynchronizationService {

    private final ProSimpleQueryClient proSimpleQueryClient;
    private final PayloadObjectVersionSynchronizer payloadObjectVersionSynchronizer;
    private final AgentDao agentDao;

    public Map<TrackedObjectType, List<CttObjectSynchronizationResult>> syncProObject(
        ObjectVersionsPair objectVersionsPair,
        CttSynchronizationResult synchronizationResult,
        ObjectTypeSynchronizationContext objectTypeSynchronizationContext,
        ProductLicense productLicense
    ) {
        boolean batchMode = true;
        Agent agent = agentDao.getById(synchronizationResult.getAgentId());
        TrackedObject newVersion = objectVersionsPair.getNewVersionObject();
        CttObjectSynchronizationResult result = payloadObjectVersionSynchronizer.syncObjectVersion(
            objectVersionsPair,
            () -> newVersion.getPayloadEntry() != null
                ? newVersion.getPayloadEntry().getDecompressedPayload()
                : proSimpleQueryClient.readObjectPayload(IntegrationDirectoryUtils.extractConnectionPropertiesFromAgent(agent), newVersion.getObjectType(),
                    newVersion.getExternalId(), newVersion.getExternalVersionId(), newVersion.getSwcId()),
            newVersion != null && newVersion.getObjectType() == TrackedObjectType.SWC_MAPPING ? "json" : "xml",
            productLicense,
            batchMode
        );
        Map<TrackedObjectType, List<CttObjectSynchronizationResult>> results = new HashMap<>();
        results.computeIfAbsent(result.getObjectType(), key -> new ArrayList<>()).add(result);
        return results;
    }
}
