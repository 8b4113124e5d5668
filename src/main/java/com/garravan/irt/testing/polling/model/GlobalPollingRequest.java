/*
 * Holds one polling run of an organization and a user: its start time, end time and durations, the
 * agent polling requests it spans, and the ids of running requests that already cover its objects.
 * Status, reason and finished come from AbstractPollingRequest and also appear in toString.
 */
package com.garravan.irt.testing.polling.model;

import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class GlobalPollingRequest extends AbstractPollingRequest {

    private final String pollingRequestId;
    private final String organizationId;
    private final String username;
    /**
     * Set once when the object is created; Lombok generates no setter for final fields, so only
     * endTime and the durations can change.
     */
    private final Date startTime = new Date();
    private Date endTime;
    private long duration;
    private long timePassed;
    private final List<AgentPollingRequest> agentPollingRequests = new ArrayList<>();
    // ids of running requests that already cover objects of this one
    private final Set<String> coveringGlobalPollingRequestIds = new LinkedHashSet<>();

    public GlobalPollingRequest(String pollingRequestId, String organizationId, String username) {
        this.pollingRequestId = pollingRequestId;
        this.organizationId = organizationId;
        this.username = username;
    }

    @Override
    public String toString() {
        // Leaves out the times and durations, so two requests that differ only in timing print the
        // same.
        return "GlobalPollingRequest{" +
            "pollingRequestId='" + pollingRequestId + '\'' +
            ", organizationId='" + organizationId + '\'' +
            ", username='" + username + '\'' +
            ", agentPollingRequests=" + agentPollingRequests +
            ", coveringGlobalPollingRequestIds=" + coveringGlobalPollingRequestIds +
            ", status=" + status +
            ", reason='" + reason + '\'' +
            ", finished=" + finished +
            '}';
    }
}
