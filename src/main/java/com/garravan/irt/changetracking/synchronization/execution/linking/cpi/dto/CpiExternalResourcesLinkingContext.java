package com.garravan.irt.changetracking.synchronization.execution.linking.cpi.dto;

import com.garravan.irt.common.model.BlobStoreEntry;
import com.garravan.irt.common.model.TrackedObject;
import com.garravan.irt.common.model.TrackedObjectToTrackedObjectLink;
import com.garravan.irt.common.model.enumeration.TrackedObjectType;

import java.util.List;
import java.util.Map;
import java.util.Set;

import lombok.Builder;
import lombok.Getter;

import org.apache.commons.lang3.mutable.MutableInt;

/**
 * What the linking of one run knows about the agent's external resources; built once and shared
 * by the linking of every changed object. The sets and lists are the caller's and collect the
 * results.
 */
@Getter
@Builder
public class CpiExternalResourcesLinkingContext {

    private final Set<String> idsOfProcessedExternalResources;
    private final List<String> linkingObjectsWarnings;
    private final List<TrackedObject> interfaceDeterminationObjects;
    private final List<TrackedObject> receiverDeterminationObjectsWithEmbeddedInterfaces;
    private final List<TrackedObject> securityContentObjects;
    private final List<TrackedObject> b2bScenarioObjects;
    private final Set<String> idsOfProcessedTrackedObjects;
    private final Map<String, TrackedObject> payloadIdToStringParameter;
    private final List<BlobStoreEntry> stringParameterValues;
    /**
     * The aggregator skips any link in processedTrackedObjectLinks, so links recorded there
     * survive a forced rebuild.
     */
    private final Set<TrackedObjectToTrackedObjectLink> existentTrackedObjectLinks;
    private final Set<TrackedObjectToTrackedObjectLink> processedTrackedObjectLinks;
    private final Map<TrackedObjectType, Map<String, TrackedObject>> objectTypeToMapOfObjectNameToObjectMap;
    /**
     * The counter is mutable so every linking call that shares this context adds to one total for
     * the run.
     */
    private final MutableInt newLinksCounter;
}
