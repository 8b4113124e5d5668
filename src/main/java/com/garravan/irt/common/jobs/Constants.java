package com.garravan.irt.common.jobs;

/**
 * Endpoints of the program's core Camel routes. The scheduler channels carry a %s placeholder for
 * the cron expression; callers add the agent id before the "?" so each agent gets its own timer.
 */
public final class Constants {

    private Constants() {
    }

    /**
     * Order numbers are grouped in tens by job: 100s for synchronization, 110s for polling, then
     * 120 and 130.
     */
    public enum CoreRoutes {

        // The per-agent schedules are added while the program starts; their first run waits until
        // the Camel context that runs the jobs is up.
        CTT_SYNCHRONIZATION_SCHEDULER_ROUTE("quartz://cttSynchronizationScheduler?triggerStartDelay=10000&cron=%s", "cttSynchronizationSchedulerRoute", 100),
        CTT_SYNCHRONIZATION_FILTERING_ROUTE("direct:cttSynchronizationFilteringRoute", "cttSynchronizationFilteringRoute", 101),
        CTT_JOIN_SYNCHRONIZATION_ROUTE("direct:cttJoinSynchronizationRoute", "cttJoinSynchronizationRoute", 102),
        // A queue, so that the scheduler can purge waiting synchronizations when it is rebuilt;
        // runs of different agents go on in parallel.
        CTT_SYNCHRONIZATION_ROUTE("seda:cttSynchronizationRoute?concurrentConsumers=10&purgeWhenStopping=true", "cttSynchronizationRoute", 103),
        /**
         * triggerStartDelay is in milliseconds, so 10000 is 10 seconds, as for the synchronization
         * scheduler.
         */
        WS_POLLING_SCHEDULER_ROUTE("quartz://wsPollingScheduler?triggerStartDelay=10000&cron=%s", "wsPollingSchedulerRoute", 110),
        WS_POLLING_PREPARE_GLOBAL_POLLING_REQUEST_ROUTE("direct:wsPollingPrepareGlobalPollingRequestRoute", "wsPollingPrepareGlobalPollingRequestRoute", 111),
        /**
         * Has no concurrentConsumers option, so the queue's single default consumer handles one
         * global polling request at a time.
         */
        WS_POLLING_GLOBAL_ROUTE("seda:wsPollingGlobalRoute?purgeWhenStopping=true", "wsPollingGlobalRoute", 112),
        /**
         * A direct endpoint: the sender's thread runs the route, and there is no queue to purge.
         */
        SEND_REGRESSION_MESSAGE_FOR_TEST_RUNS_ROUTE("direct:sendRegressionMessageForTestRunsRoute", "sendRegressionMessageForTestRunsRoute", 120),
        TICKET_REPORT_PREPARING_ROUTE("seda:ticketReportPreparingRoute?purgeWhenStopping=true", "ticketReportPreparingRoute", 130);

        public final String sourceChannel;
        public final String routeId;
        public final int order;

        CoreRoutes(String sourceChannel, String routeId, int order) {
            this.sourceChannel = sourceChannel;
            this.routeId = routeId;
            this.order = order;
        }
    }
}
