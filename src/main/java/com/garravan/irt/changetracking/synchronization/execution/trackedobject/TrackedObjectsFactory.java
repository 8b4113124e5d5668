package com.garravan.irt.changetracking.synchronization.execution.trackedobject;

import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.TrackedObject;

/**
 * Common steps of the factories that build tracked objects from the objects of a system.
 */
public abstract class TrackedObjectsFactory {

    // The system id tells later steps which system a version came from, also after the agent
    // is renamed or deleted.
    protected static void setSystemIdToAdditionalData(TrackedObject trackedObject, Agent agent) {
        // Both arguments are dereferenced here, so neither may be null. The id is read once, when
        // this is called.
        trackedObject.getDeserializedAdditionalData().setSystemId(agent.getSystemId());
    }
}
