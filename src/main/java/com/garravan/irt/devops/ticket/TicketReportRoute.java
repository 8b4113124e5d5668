package com.garravan.irt.devops.ticket;

import com.garravan.irt.common.jobs.Constants;

import lombok.extern.slf4j.Slf4j;

import org.apache.camel.LoggingLevel;
import org.apache.camel.builder.RouteBuilder;
import org.springframework.stereotype.Service;

/**
 * Builds the ticket reports requested through the ticket report route.
 */
@Slf4j
@Service
public class TicketReportRoute extends RouteBuilder {

    @Override
    public void configure() {
        from(Constants.CoreRoutes.TICKET_REPORT_PREPARING_ROUTE.sourceChannel)
            .routeId(Constants.CoreRoutes.TICKET_REPORT_PREPARING_ROUTE.routeId)
            .doTry()
                .bean("ticketReportService", "buildTicketReport")
                .log(LoggingLevel.INFO, log, "Ticket report for ticket ${header.ticketId} is built")
            .endDoTry()
            .doCatch(Exception.class)
                .log(LoggingLevel.ERROR, log, "Ticket report for ticket ${header.ticketId} failed: ${exception.message}")
            .end();
    }
}
