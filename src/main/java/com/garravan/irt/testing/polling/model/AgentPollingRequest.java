/*
 * Polling state for one agent under an owning global request. It keeps only the ids of its
 * integration object requests; the status, reason, finished flag and error come from
 * AbstractPollingRequest.
 */
package com.garravan.irt.testing.polling.model;

import com.garravan.irt.common.model.Agent;

import java.util.ArrayList;
import java.util.List;

import lombok.Getter;
import lombok.Setter;

@Getter
public class AgentPollingRequest extends AbstractPollingRequest {

    private final String ownerGlobalPoolingRequestId;

    private final Agent agent;

    // the integration object requests themselves live in IntegrationObjectPollingCache
    private final List<String> integrationObjectPollingRequestIds = new ArrayList<>();

    @Setter
    private boolean useNewPollingStrategyForProRegressionTestRuns;

    /**
     * The id list starts empty and is final, so callers add ids through its getter.
     */
    public AgentPollingRequest(String ownerGlobalPoolingRequestId, Agent agent) {
        this.ownerGlobalPoolingRequestId = ownerGlobalPoolingRequestId;
        this.agent = agent;
    }

    /**
     * Prints only the agent's id instead of the whole agent, and leaves out the reason and the
     * strategy flag. A null agent makes this method throw NullPointerException.
     */
    @Override
    public String toString() {
        return "AgentPollingRequest{" +
            "ownerGlobalPoolingRequestId='" + ownerGlobalPoolingRequestId + '\'' +
            ", agent.id=" + agent.getId() +
            ", integrationObjectPollingRequestIds=" + integrationObjectPollingRequestIds +
            ", status=" + status +
            ", finished=" + finished +
            ", errorMessage='" + errorMessage + '\'' +
            '}';
    }
}
