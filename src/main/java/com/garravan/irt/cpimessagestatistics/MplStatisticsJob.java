/*
 * A Camel timer route calls processMplStatistics on each tick. That method walks the CPI agents of
 * every active organization and hands each agent to MplStatisticsProcessor with the flag false. An
 * exception while processing one agent is logged, and the loop moves on to the next agent.
 */
package com.garravan.irt.cpimessagestatistics;

import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.enumeration.Platform;
import com.garravan.irt.cpimessagestatistics.domain.MplStatisticsProcessor;
import com.garravan.irt.dao.daowrapper.AgentDao;
import com.garravan.irt.dao.daowrapper.OrganizationDao;

import java.util.List;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.camel.builder.RouteBuilder;
import org.springframework.stereotype.Component;

/**
 * Builds the message statistics of each Cloud Integration agent of each active organization at the
 * first run and merges the new message processing logs into them afterwards, every
 * irt.cpi-message-statistics.interval.
 */
@Slf4j
@Component
@RequiredArgsConstructor
public class MplStatisticsJob extends RouteBuilder {

    private final OrganizationDao organizationDao;
    private final AgentDao agentDao;
    private final MplStatisticsProcessor mplStatisticsProcessor;

    @Override
    public void configure() {
        // The {{...}} placeholder is resolved from the Camel properties when the route is built,
        // and the timer fires again after each period.
        from("timer:mplStatisticsJob?period={{irt.cpi-message-statistics.interval}}")
            .routeId("mplStatisticsJob")
            .bean(this, "processMplStatistics");
    }

    public void processMplStatistics() {
        for (String organizationId : organizationDao.getActiveOrganizationIds()) {
            // Only agents of platform CPI are selected.
            for (Agent agent : agentDao.selectByOrganizationIdAndPlatforms(organizationId, List.of(Platform.CPI), false)) {
                // The try is around each agent, so a broken agent neither stops the other agents
                // of its organization nor the later organizations.
                try {
                    mplStatisticsProcessor.processMplStatisticsPerAgent(agent, false);
                } catch (Exception ex) {
                    log.error(String.format("Couldn't process message statistics of agent %s of organization %s", agent.getSystemId(), organizationId), ex);
                }
            }
        }
    }
}
