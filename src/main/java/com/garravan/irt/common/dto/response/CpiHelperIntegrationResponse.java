package com.garravan.irt.common.dto.response;

import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.IntegrationObject;
import com.garravan.irt.common.model.TrackedObject;
import com.garravan.irt.common.model.enumeration.TrackedObjectType;

import lombok.Builder;
import lombok.Getter;

/**
 * What the CPI Helper browser extension needs to open an artifact of the tenant in the program.
 */
@Getter
@Builder
public class CpiHelperIntegrationResponse {

    /**
     * Immutable and built only through the builder. Unset references stay null and
     * needToSynchronize stays false.
     */
    private final Agent agent;
    private final TrackedObject trackedObject;
    private final IntegrationObject integrationObject;
    private final TrackedObjectType artifactObjectType;
    private final String testRunId;
    private final boolean needToSynchronize;
    private final String warningMessage;
}
