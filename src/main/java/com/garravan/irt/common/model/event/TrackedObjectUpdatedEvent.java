/*
 * Event announcing an updated tracked object, carrying its state both after and before the change
 * along with its agent.
 */
package com.garravan.irt.common.model.event;

import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.TrackedObject;

import java.util.Date;

import lombok.Getter;
import lombok.ToString;

@Getter
@ToString(callSuper = true)
public class TrackedObjectUpdatedEvent extends AbstractEvent {

    private final TrackedObject newTrackedObject;

    /**
     * The state before the update, which listeners can compare with newTrackedObject.
     */
    private final TrackedObject oldTrackedObject;

    private final Agent agent;

    /**
     * The new object comes before the old one; swapping them would reverse the reported change.
     */
    public TrackedObjectUpdatedEvent(String initiator, Date date, TrackedObject newTrackedObject, TrackedObject oldTrackedObject, Agent agent, boolean batchMode) {
        super(initiator, date, batchMode);
        this.newTrackedObject = newTrackedObject;
        this.oldTrackedObject = oldTrackedObject;
        this.agent = agent;
    }
}
