package com.garravan.irt.changetracking.synchronization.execution.trackedobject.integrationsuite.partnerdirectory.version.dto;

import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.TrackedObject;
import com.garravan.irt.common.model.enumeration.TrackedObjectType;

import java.util.Map;
import java.util.Set;

import lombok.Builder;
import lombok.Getter;

/**
 * The builder keeps the given map and set as they are and does not copy them. Removing entries
 * during pairing therefore changes the caller's map.
 */
@Getter
@Builder
public class VersionsPairCreationRequest {

    // Stored latest versions by name; entries left after pairing were deleted on the tenant.
    private final Map<String, TrackedObject> lastRegisteredVersionsMap;
    private final Set<String> objectNamesToSynchronize;
    private final TrackedObjectType trackedObjectType;
    private final Agent agent;
}
