/*
 * Event announcing a created tracked object together with its agent, plus the inherited initiator,
 * date and batch flag.
 */
package com.garravan.irt.common.model.event;

import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.TrackedObject;

import java.util.Date;

import lombok.Getter;
import lombok.ToString;

@Getter
@ToString(callSuper = true)
public class TrackedObjectCreatedEvent extends AbstractEvent {

    private final TrackedObject trackedObject;

    private final Agent agent;

    /**
     * batchMode comes last here, after the object and the agent, while the base constructor takes
     * it third.
     */
    public TrackedObjectCreatedEvent(String initiator, Date date, TrackedObject trackedObject, Agent agent, boolean batchMode) {
        super(initiator, date, batchMode);
        this.trackedObject = trackedObject;
        this.agent = agent;
    }
}
