/*
 * Keeps each registered business entity process context in an in-memory Caffeine cache keyed by
 * its request id, so every route bean finds the same mutable context through the "processId"
 * header. Registration writes a start trace into the context and stores it; lookup returns the
 * context or throws.
 */
package com.garravan.irt.service.b2b.process;

import com.garravan.irt.common.exception.ApplicationException;
import com.garravan.irt.service.b2b.domain.AbstractBusinessEntityProcessContext;
import com.github.benmanes.caffeine.cache.Cache;
import com.github.benmanes.caffeine.cache.Caffeine;

import java.util.Date;
import java.util.concurrent.TimeUnit;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.time.FastDateFormat;
import org.springframework.stereotype.Service;

@Slf4j
@Service
@RequiredArgsConstructor
public class BusinessEntityProcessManager {

    /**
     * FastDateFormat instances are thread-safe, so this one static formatter serves all callers.
     */
    private static final FastDateFormat DATE_FORMAT_FOR_TRACES = FastDateFormat.getInstance("dd-MM-yyyy HH:mm:ss Z");

    private final Cache<String, AbstractBusinessEntityProcessContext> processContextCache;

    public BusinessEntityProcessManager() {
        // Entries drop out 12 hours after they were put, finished or not; a lookup after that
        // fails exactly as for an id that was never registered.
        processContextCache = Caffeine
            .newBuilder()
            .expireAfterWrite(12, TimeUnit.HOURS)
            .build();
    }

    synchronized void registerBusinessEntityProcessAbstractContext(AbstractBusinessEntityProcessContext processContext) {
        processContext.logProgress(String.format("Started process at %s by %s (%s)",
            DATE_FORMAT_FOR_TRACES.format(new Date()),
            processContext.getRequest().getCurrentUserName(),
            processContext.getRequest().getCurrentUserTechnicalId()
        ));
        // This key must equal the "processId" header the starter sends, because every later lookup
        // uses that header.
        processContextCache.put(processContext.getRequestId(), processContext);
    }

    public AbstractBusinessEntityProcessContext getBusinessEntityProcessContext(String processId) {
        AbstractBusinessEntityProcessContext processContext = processContextCache.getIfPresent(processId);
        // Covers both an id that was never registered and one removed by expiry.
        if (processContext == null) {
            throw new ApplicationException(String.format("BusinessEntityProcessContext with processId %s is null", processId));
        }
        return processContext;
    }
}
