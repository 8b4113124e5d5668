package com.garravan.irt.common.dto.response;

import com.garravan.irt.common.model.ctt.RegistryTypeShortInfo;
import com.garravan.irt.common.model.ctt.TrackedObjectTypeShortInfo;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * The object types and registries an agent's platform offers for synchronization and search.
 */
@Getter
@AllArgsConstructor
public class SuggestedTypesResponse {

    /**
     * Final fields set only by the constructor. The lists are stored as passed, not copied.
     */
    private final List<TrackedObjectTypeShortInfo> trackedObjectTypes;
    private final List<RegistryTypeShortInfo> registryTypes;
}
