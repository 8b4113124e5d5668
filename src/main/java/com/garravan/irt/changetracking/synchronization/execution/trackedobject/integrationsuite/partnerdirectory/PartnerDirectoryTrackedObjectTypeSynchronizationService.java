/*
 * Builds the list of object version pairs that one partner directory object type of an agent needs
 * to synchronize. An optional filter can cancel the type at once, which returns an empty list.
 * Otherwise the filter narrows the work to named objects. The latest registered tracked objects
 * matching those names are loaded and keyed by name. They are then handed, with the requested
 * names, to a creator that the factory picks for the type, and that creator produces the pairs.
 */
package com.garravan.irt.changetracking.synchronization.execution.trackedobject.integrationsuite.partnerdirectory;

import com.garravan.irt.changetracking.synchronization.execution.trackedobject.TrackedObjectTypeSynchronizationService;
import com.garravan.irt.changetracking.synchronization.execution.trackedobject.integrationsuite.partnerdirectory.version.PartnerDirectoryPairVersionsFactory;
import com.garravan.irt.changetracking.synchronization.execution.trackedobject.integrationsuite.partnerdirectory.version.VersionsPairCreator;
import com.garravan.irt.changetracking.synchronization.execution.trackedobject.integrationsuite.partnerdirectory.version.dto.VersionsPairCreationRequest;
import com.garravan.irt.common.dto.synchronization.CpiTrackedObjectsSynchronizationFilter;
import com.garravan.irt.common.dto.synchronization.ObjectVersionsPair;
import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.TrackedObject;
import com.garravan.irt.common.model.enumeration.TrackedObjectType;
import com.garravan.irt.dao.daowrapper.TrackedObjectDao;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Service;

@Service
@Slf4j
@RequiredArgsConstructor
public class PartnerDirectoryTrackedObjectTypeSynchronizationService {

    private final TrackedObjectDao trackedObjectDao;
    private final PartnerDirectoryPairVersionsFactory partnerDirectoryPairVersionsFactory;

    public List<ObjectVersionsPair> preparePartnerDirectoryObjectsForSync(
        Agent agent,
        TrackedObjectType trackedObjectType,
        CpiTrackedObjectsSynchronizationFilter cpiTrackedObjectsSynchronizationFilter
    ) {
        // Always false here, so the search below runs in non-batch mode.
        boolean batchMode = false;
        Set<String> objectNamesToSynchronize = new HashSet<>();
        // With a null filter nothing is skipped and the name set stays empty, and that empty set
        // is passed on both to the search criteria and to the creation request.
        if (cpiTrackedObjectsSynchronizationFilter != null) {
            if (cpiTrackedObjectsSynchronizationFilter.isSkipSynchronizationOfType(trackedObjectType)) {
                log.debug("preparing of PD objects will be skipped for type {}: cpiTrackedObjectsSynchronizationFilter: {}",
                    trackedObjectType, cpiTrackedObjectsSynchronizationFilter);
                return new ArrayList<>();
            }
            // Copying into a local HashSet collapses duplicate names, and the same set is reused
            // for the search and for the creator request.
            objectNamesToSynchronize.addAll(cpiTrackedObjectsSynchronizationFilter.getTrackedObjectNames(trackedObjectType));
        }
        log.debug("#preparePartnerDirectoryObjectsForSync:trackedObjectType={}, objectNamesToSynchronize={}, agent={}",
            trackedObjectType, objectNamesToSynchronize, agent
        );

        // Collectors.toMap throws IllegalStateException when two results share a name, so the
        // criteria for latest objects must return at most one object per name.
        Map<String, TrackedObject> lastRegisteredVersionsMap = trackedObjectDao.searchByCriteria(
            TrackedObjectTypeSynchronizationService.createTrackedObjectSearchCriteriaForLatestObjectsWithObjectNamesFilter(
                trackedObjectType,
                objectNamesToSynchronize,
                agent.getId(),
                agent.getOrganizationId()
            ),
            batchMode
        ).stream().collect(Collectors.toMap(TrackedObject::getName, Function.identity()));

        // The creator gets both the stored latest versions and the requested names, so it can pair
        // what is registered with what must be synchronized.
        VersionsPairCreator versionsPairCreator = partnerDirectoryPairVersionsFactory.initializeVersionCreator(trackedObjectType);
        VersionsPairCreationRequest versionsPairCreationRequest = VersionsPairCreationRequest.builder()
            .lastRegisteredVersionsMap(lastRegisteredVersionsMap)
            .objectNamesToSynchronize(objectNamesToSynchronize)
            .trackedObjectType(trackedObjectType)
            .agent(agent)
            .build();

        return versionsPairCreator.createObjectVersionsPairs(versionsPairCreationRequest);
    }
}
