package com.garravan.irt.testing.testcase.run;

import com.garravan.irt.common.exception.ApplicationException;
import com.garravan.irt.common.jobs.Constants;
import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.testcaserunning.TestMessageGroupData;
import com.garravan.irt.testing.testcase.run.dto.SendMessageData;
import com.hazelcast.collection.IQueue;
import com.hazelcast.core.HazelcastInstance;

import java.util.ArrayList;
import java.util.List;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.camel.CamelContext;
import org.apache.camel.Header;
import org.apache.camel.builder.RouteBuilder;
import org.springframework.stereotype.Service;

/**
 * Agents with partial test case running get their test messages in portions: every message is
 * queued per agent, and a cron route per agent sends the next portion until the queue is empty.
 */
@Slf4j
@Service("partialTestCaseRunningService")
@RequiredArgsConstructor
public class PartialTestCaseRunningService {

    /**
     * A route id is this prefix plus the agent id, so the Camel context holds at most one partial
     * running route per agent.
     */
    private static final String ROUTE_ID_PREFIX = "partialTestCaseRunningRoute-";

    private final HazelcastInstance hazelcastInstance;
    private final CamelContext camelContext;
    private final TestCaseRunningHelperService testCaseRunningHelperService;

    public void storeMessagesIntoQueue(
        @Header("testMessageGroupDataList") List<TestMessageGroupData> testMessageGroupDataList,
        @Header("organizationId") String organizationId,
        Agent agent
    ) {
        List<SendMessageData> sendMessageDataList = testCaseRunningHelperService.getSendMessageDataList(testMessageGroupDataList, organizationId);
        // Messages are appended, so anything still queued for this agent from an earlier run is
        // sent before them.
        getQueue(agent.getId()).addAll(sendMessageDataList);
        log.info("{} messages are queued for partial sending to system {}", sendMessageDataList.size(), agent.getSystemId());
    }

    /**
     * Takes the first portion at once; the rest is left to the agent's cron route.
     */
    public List<SendMessageData> getNeededPartOfMessages(Agent agent) {
        // A null or non-positive portion size drains the whole queue in one go; see pollPart.
        List<SendMessageData> part = pollPart(agent.getId(), agent.getDeserializedAdditionalData().getPartialTestCaseRunningSettings().getMaxNumberInOneInterval());
        // The cron route is needed only when messages remain after the first portion; an already
        // emptied queue gets no schedule.
        if (!getQueue(agent.getId()).isEmpty()) {
            ensureScheduledRoute(agent);
        }
        return part;
    }

    public List<SendMessageData> getNextPartOfMessages(@Header("agentId") String agentId, @Header("maxNumberInOneInterval") Integer maxNumberInOneInterval) {
        return pollPart(agentId, maxNumberInOneInterval);
    }

    /**
     * Rebuilds the agent's cron route after its settings were saved, so a new cron expression or
     * portion size applies; with partial running turned off the queued messages wait.
     */
    public synchronized void updateScheduledRoute(Agent agent) {
        String routeId = ROUTE_ID_PREFIX + agent.getId();
        try {
            if (camelContext.getRoute(routeId) != null) {
                // The route is stopped first because Camel removes only stopped routes.
                camelContext.getRouteController().stopRoute(routeId);
                camelContext.removeRoute(routeId);
            }
        } catch (Exception ex) {
            throw new ApplicationException(String.format("Couldn't stop partial test case running for system %s: %s", agent.getSystemId(), ex.getMessage()), ex);
        }
        // A route is rebuilt only while partial running is on and messages are waiting; otherwise
        // the queue keeps its messages and no route sends them.
        if (agent.getDeserializedAdditionalData().isUsePartialTestCaseRunning() && !getQueue(agent.getId()).isEmpty()) {
            ensureScheduledRoute(agent);
        }
    }

    private List<SendMessageData> pollPart(String agentId, Integer maxNumberInOneInterval) {
        IQueue<SendMessageData> queue = getQueue(agentId);
        List<SendMessageData> part = new ArrayList<>();
        // For example, 10 queued messages with a limit of 4 return 4 and leave 6; a null, zero or
        // negative limit returns all 10.
        queue.drainTo(part, maxNumberInOneInterval != null && maxNumberInOneInterval > 0 ? maxNumberInOneInterval : Integer.MAX_VALUE);
        return part;
    }

    private IQueue<SendMessageData> getQueue(String agentId) {
        // Hazelcast queues are shared across the cluster by name, so every node works on the same
        // per-agent queue.
        return hazelcastInstance.getQueue("partialTestCaseRunningQueue-" + agentId);
    }

    /**
     * Synchronized together with updateScheduledRoute on this instance, so the existence check and
     * the route creation below do not interleave.
     */
    private synchronized void ensureScheduledRoute(Agent agent) {
        String routeId = ROUTE_ID_PREFIX + agent.getId();
        // An existing route is kept unchanged, so it keeps the cron expression and portion size it
        // was built with until updateScheduledRoute replaces it.
        if (camelContext.getRoute(routeId) != null) {
            return;
        }
        Agent.PartialTestCaseRunningSettings settings = agent.getDeserializedAdditionalData().getPartialTestCaseRunningSettings();
        try {
            camelContext.addRoutes(new RouteBuilder() {
                @Override
                public void configure() {
                    // Whitespace in the cron expression becomes "+" to fit the URI.
                    fromF("quartz://partialTestCaseRunning-%s?cron=%s", agent.getId(), settings.getCronExpression().trim().replaceAll("\\s+", "+"))
                        .routeId(routeId)
                        .setHeader("agentId", constant(agent.getId()))
                        .setHeader("maxNumberInOneInterval", constant(settings.getMaxNumberInOneInterval()))
                        .bean(PartialTestCaseRunningService.this, "getNextPartOfMessages")
                        .choice()
                        .when(simple("${body.size()} > 0"))
                        .to(Constants.CoreRoutes.SEND_REGRESSION_MESSAGE_FOR_TEST_RUNS_ROUTE.sourceChannel)
                        .endChoice()
                        .end();
                }
            });
        } catch (Exception ex) {
            throw new ApplicationException(String.format("Couldn't schedule partial test case running for system %s: %s", agent.getSystemId(), ex.getMessage()), ex);
        }
    }
}
