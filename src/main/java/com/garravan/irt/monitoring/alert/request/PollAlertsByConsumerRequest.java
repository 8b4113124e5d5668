/*
 * Builds one serializable poll request per consumer of an agent, setting the agent on each
 * consumer before wrapping it.
 */
package com.garravan.irt.monitoring.alert.request;

import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.supporttool.Consumer;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;

@Data
@AllArgsConstructor
public class PollAlertsByConsumerRequest implements Serializable {

    private Consumer consumer;

    // Each consumer carries the agent, so the poll of one consumer needs nothing else.
    public static List<PollAlertsByConsumerRequest> create(Agent agent, List<Consumer> consumers) {
        List<PollAlertsByConsumerRequest> requests = new ArrayList<>();
        // A null consumer list gives an empty, mutable list, never null.
        if (consumers == null) {
            return requests;
        }
        for (Consumer consumer : consumers) {
            // The caller's consumer objects are changed in place, so the same instances come back
            // inside the requests.
            consumer.setAgent(agent);
            requests.add(new PollAlertsByConsumerRequest(consumer));
        }
        return requests;
    }
}
