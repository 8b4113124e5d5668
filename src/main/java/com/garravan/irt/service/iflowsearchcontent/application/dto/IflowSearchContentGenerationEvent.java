package com.garravan.irt.service.iflowsearchcontent.application.dto;

import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.TrackedObject;

/**
 * Event describing that embedding generation can run for the iFlow search content of a tracked object.
 */
public record IflowSearchContentGenerationEvent(TrackedObject trackedObject, Agent agent, boolean batchMode) {
}
