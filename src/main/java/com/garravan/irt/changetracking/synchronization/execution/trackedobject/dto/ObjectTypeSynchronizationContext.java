package com.garravan.irt.changetracking.synchronization.execution.trackedobject.dto;

import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.enumeration.TrackedObjectType;

import java.io.Serializable;

import lombok.Data;

/**
 * Settings of the synchronization of one object type, built by the routes for each type from the
 * run's headers.
 */
@Data
public class ObjectTypeSynchronizationContext implements Serializable {

    /**
     * Both flags below are false unless the factory receives Boolean.TRUE for them.
     */
    private TrackedObjectType objectType;
    private String agentId;
    private boolean forciblyProcessPayloadDependentInitializationsForNotUpdatedObjects;
    private boolean forciblyProcessChildObjectsForNotUpdatedCompoundEsrObjects;

    // Headers that a request never set arrive as null and mean false.
    public static ObjectTypeSynchronizationContext createForType(
        TrackedObjectType objectType,
        Agent agent,
        Boolean forciblyProcessPayloadDependentInitializationsForNotUpdatedObjects,
        Boolean forciblyProcessChildObjectsForNotUpdatedCompoundEsrObjects
    ) {
        ObjectTypeSynchronizationContext context = new ObjectTypeSynchronizationContext();
        context.setObjectType(objectType);
        // The agent must not be null, and only its id is kept in the context.
        context.setAgentId(agent.getId());
        // Boolean.TRUE.equals turns null into false without unboxing, so a missing header cannot
        // throw here.
        context.setForciblyProcessPayloadDependentInitializationsForNotUpdatedObjects(Boolean.TRUE.equals(forciblyProcessPayloadDependentInitializationsForNotUpdatedObjects));
        context.setForciblyProcessChildObjectsForNotUpdatedCompoundEsrObjects(Boolean.TRUE.equals(forciblyProcessChildObjectsForNotUpdatedCompoundEsrObjects));
        return context;
    }
}
