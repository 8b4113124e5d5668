package com.garravan.irt.common.jobs.utils;

import com.garravan.irt.common.util.IrtUtils;

import java.text.ParseException;
import java.util.Date;

import lombok.extern.slf4j.Slf4j;

import org.apache.camel.CamelContext;
import org.apache.camel.Endpoint;
import org.apache.camel.Route;
import org.apache.camel.component.seda.SedaEndpoint;
import org.apache.camel.spi.EndpointRegistry;
import org.apache.commons.lang3.StringUtils;
import org.quartz.CronExpression;

@Slf4j
public final class SchedulerUtils {

    private SchedulerUtils() {
    }

    /**
     * Turns a Spring-style cron expression (as users enter it) into the Quartz form that the
     * scheduler routes need.
     */
    public static String parseCronExpression(String cronExpression) {
        return IrtUtils.normalizeCronExpression(cronExpression);
    }

    /**
     * Tells whether the minute is one that the (Spring-style) cron expression names; a blank
     * expression names none. Jobs that wake every minute use it for an organization's own cron
     * property.
     */
    public static boolean isScheduledAt(String cronExpression, Date minute) throws ParseException {
        String quartzCronExpression = parseCronExpression(cronExpression);
        // A blank result short-circuits, so no CronExpression is built. isSatisfiedBy checks
        // seconds too, so the Date must fall on the expression's second.
        return StringUtils.isNotBlank(quartzCronExpression) && new CronExpression(quartzCronExpression).isSatisfiedBy(minute);
    }

    /**
     * Drops the exchanges still waiting in the queue that feeds the given route. Routes not fed by
     * a queue are left alone.
     */
    public static void purgeQueue(CamelContext camelContext, EndpointRegistry endpointRegistry, String routeId) {
        Route route = camelContext.getRoute(routeId);
        // An unknown route id is not an error, and the purge does nothing.
        if (route == null) {
            log.trace("Route with id {} doesn't exist, nothing to purge", routeId);
            return;
        }
        // The queue is found by matching the route's consumer URI against the registry. A route
        // fed by a direct endpoint matches no SedaEndpoint.
        String endpointUri = route.getEndpoint().getEndpointUri();
        for (Endpoint endpoint : endpointRegistry.getReadOnlyValues()) {
            if (endpoint instanceof SedaEndpoint sedaEndpoint && endpoint.getEndpointUri().equals(endpointUri)) {
                log.info("Purging {} waiting exchanges of route {}", sedaEndpoint.getCurrentQueueSize(), routeId);
                // Only exchanges still queued are dropped; those already taken by a consumer run
                // on.
                sedaEndpoint.purgeQueue();
            }
        }
    }
}
