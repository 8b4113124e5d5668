/*
 * Defines a Camel route that reads from a direct endpoint, splits the message body into one
 * exchange per element, and passes each element to the downloadTracePayloadsRoute method of the
 * cpiWsPollingService bean on the cpiTracePayloadsDownloadingPool executor.
 */
package com.garravan.irt.testing.polling.cpi;

import lombok.extern.slf4j.Slf4j;

import org.apache.camel.builder.RouteBuilder;
import org.springframework.stereotype.Component;

@Slf4j
@Component
public class CpiTracePayloadsDownloadRouter extends RouteBuilder {

    public static final String CPI_TRACE_PAYLOADS_DOWNLOADING_ROUTER_SOURCE_CHANNEL = "direct:cpiTracePayloadsDownloadingPoolRoute";

    @Override
    public void configure() throws Exception {
        from(CPI_TRACE_PAYLOADS_DOWNLOADING_ROUTER_SOURCE_CHANNEL)
            .split(body()).synchronous(true)
            .executorService("cpiTracePayloadsDownloadingPool")
            .bean("cpiWsPollingService", "downloadTracePayloadsRoute")
            .end();
    }
}
