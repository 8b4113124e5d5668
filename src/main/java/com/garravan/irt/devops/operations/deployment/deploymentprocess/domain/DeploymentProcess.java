/*
 * Holds the state of one deployment run: the originating request, the agent, the tracked objects
 * to process, a cancellation flag, edge runtime data and four outcome counters. The counters are
 * atomic integers that are exposed only through int getters and increment methods, so threads can
 * count results while others poll. The cancelled flag is volatile so that a cancellation set on a
 * request thread is seen by other threads. The constructor passes the request id and the request's
 * organization id to the base progress class.
 */
package com.garravan.irt.devops.operations.deployment.deploymentprocess.domain;

import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.TrackedObject;
import com.garravan.irt.common.progress.AbstractProcessRequest;
import com.garravan.irt.common.progress.AbstractProgressResult;
import com.garravan.irt.devops.operations.deployment.deploymentprocess.api.dto.DeploymentRequestDto;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import lombok.AccessLevel;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * A running deploy or undeploy of the selected artifacts of one agent; the counters are read while
 * the process runs.
 */
@Getter
@Setter
@ToString(callSuper = true, onlyExplicitlyIncluded = true)
public class DeploymentProcess extends AbstractProgressResult {

    /**
     * Final; carries the user fields and the business data the process was started with.
     */
    private final Request request;

    private Agent agent;

    /**
     * A final list that is filled in place; the starter reads its size for the start log line
     * after initialization.
     */
    private final List<TrackedObject> trackedObjects = new ArrayList<>();

    /**
     * Set from a request thread by cancelDeploymentProcess; volatile makes that write visible to
     * every thread that reads the flag.
     */
    private volatile boolean cancelled;

    /**
     * Unlike the final list above, this set and the map below can be replaced through the Lombok
     * setters.
     */
    private Set<String> edgeRuntimes = new HashSet<>();

    private Map<String, String> nameToEdgeRuntimeArtifactId = new HashMap<>();

    /**
     * Lombok's getter is suppressed so the int getter below is used instead and the AtomicInteger
     * itself is never exposed.
     */
    @Getter(AccessLevel.NONE)
    private final AtomicInteger successCount = new AtomicInteger();

    @Getter(AccessLevel.NONE)
    private final AtomicInteger failedCount = new AtomicInteger();

    @Getter(AccessLevel.NONE)
    private final AtomicInteger skippedCount = new AtomicInteger();

    @Getter(AccessLevel.NONE)
    private final AtomicInteger timeoutElapsedCount = new AtomicInteger();

    public DeploymentProcess(String requestId, Request request) {
        // The organization id is read from the request, so the request must already carry it when
        // the process is built.
        super(requestId, request.getOrganizationId());
        this.request = request;
    }

    public int getSuccessCount() {
        return successCount.get();
    }

    public int getFailedCount() {
        return failedCount.get();
    }

    public int getSkippedCount() {
        return skippedCount.get();
    }

    public int getTimeoutElapsedCount() {
        return timeoutElapsedCount.get();
    }

    public void incSuccessCount() {
        successCount.incrementAndGet();
    }

    public void incFailedCount() {
        failedCount.incrementAndGet();
    }

    public void incSkippedCount() {
        skippedCount.incrementAndGet();
    }

    public void incTimeoutElapsedCount() {
        timeoutElapsedCount.incrementAndGet();
    }

    /**
     * The user's deployment request with the user fields of the process request.
     */
    @Getter
    @Setter
    @ToString(callSuper = true)
    public static class Request extends AbstractProcessRequest {

        /**
         * Holds the DTO as received from the controller, which the starter has validated before
         * building the request.
         */
        private DeploymentRequestDto businessData;
    }
}
