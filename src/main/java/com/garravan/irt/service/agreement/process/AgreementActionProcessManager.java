/*
 * Keeps the in-memory registry of running agreement action processes: a new context gets its first
 * stage and a start trace, then is cached under its request id, and later steps fetch the same
 * mutable context back by that id. Because the stored object itself is shared, stage changes
 * callers make after a lookup are seen by every later lookup without putting it again. An entry
 * vanishes twelve hours after it was put, and a lookup after that fails the same way as a lookup
 * of an unknown id.
 */
package com.garravan.irt.service.agreement.process;

import com.garravan.irt.common.exception.ApplicationException;
import com.garravan.irt.service.agreement.api.dto.AgreementActionProcessRequest;
import com.garravan.irt.service.agreement.domain.AgreementActionProcessContext;
import com.garravan.irt.service.agreement.domain.AgreementActionProcessStage;
import com.github.benmanes.caffeine.cache.Cache;
import com.github.benmanes.caffeine.cache.Caffeine;

import java.util.Date;
import java.util.concurrent.TimeUnit;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.experimental.FieldDefaults;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.time.FastDateFormat;
import org.springframework.stereotype.Service;

@Service
@FieldDefaults(level = AccessLevel.PRIVATE, makeFinal = true)
@Slf4j
@AllArgsConstructor
public class AgreementActionProcessManager {

    /**
     * FastDateFormat is thread-safe, so one shared instance serves all callers; the pattern prints
     * day-month-year, 24-hour time and a numeric zone offset.
     */
    private static final FastDateFormat DATE_FORMAT_FOR_TRACES = FastDateFormat.getInstance("dd-MM-yyyy HH:mm:ss Z");

    Cache<String, AgreementActionProcessContext> agreementActionProcessContextCache;

    public AgreementActionProcessManager() {
        // Expiry counts from the put in registration only; later setStage calls change the cached
        // object in place and do not reset the twelve-hour clock.
        this.agreementActionProcessContextCache = Caffeine.newBuilder()
                                                          .expireAfterWrite(12, TimeUnit.HOURS)
                                                          .build();
    }

    /**
     * Synchronized, so registrations run one at a time; a context whose request id is already
     * cached replaces the earlier entry.
     */
    public synchronized AgreementActionProcessContext registerAgreementActionProcessContextNewProcess(
        AgreementActionProcessContext agreementActionProcessContext
    ) {
        log.debug("#registerAgreementActionProcessContextNewProcess: agreementActionProcessContext = {}", agreementActionProcessContext);

        AgreementActionProcessRequest agreementActionProcessContextRequest = agreementActionProcessContext.getRequest();
        boolean skipInitialSynchronization = agreementActionProcessContextRequest.isSkipInitialSynchronization();

        // Overwrites any stage the context already had, and the skip flag picks between
        // synchronizing first and going straight to the action: ACTIVATE with skip false gives
        // INITIAL_SYNCHRONIZATION, with skip true ACTIVATE_AGREEMENT. A null action throws
        // NullPointerException from the switch.
        AgreementActionProcessStage stage = switch (agreementActionProcessContextRequest.getAgreementAction()) {
            case ACTIVATE -> skipInitialSynchronization ?
                AgreementActionProcessStage.ACTIVATE_AGREEMENT :
                AgreementActionProcessStage.INITIAL_SYNCHRONIZATION;
            case DEACTIVATE -> skipInitialSynchronization ?
                AgreementActionProcessStage.DEACTIVATE_AGREEMENT :
                AgreementActionProcessStage.INITIAL_SYNCHRONIZATION;
            case UPDATE -> skipInitialSynchronization ?
                AgreementActionProcessStage.UPDATE_AGREEMENT :
                AgreementActionProcessStage.INITIAL_SYNCHRONIZATION;
            case DELETE -> skipInitialSynchronization ?
                AgreementActionProcessStage.DELETE_AGREEMENT :
                AgreementActionProcessStage.INITIAL_SYNCHRONIZATION;
        };
        agreementActionProcessContext.setStage(stage);

        agreementActionProcessContext.logProgress(
            String.format(
                "Started process at %s by %s (%s)",
                DATE_FORMAT_FOR_TRACES.format(new Date()),
                agreementActionProcessContextRequest.getCurrentUserName(),
                agreementActionProcessContextRequest.getCurrentUserTechnicalId()
            )
        );
        agreementActionProcessContextCache.put(agreementActionProcessContext.getRequestId(), agreementActionProcessContext);
        log.debug("AgreementActionProcessContext is registered, requestId: {}", agreementActionProcessContext.getRequestId());
        return agreementActionProcessContext;
    }

    public AgreementActionProcessContext getAgreementActionProcessContext(String processId) {
        log.debug("#getAgreementActionProcessContext: processId = {}", processId);

        AgreementActionProcessContext agreementActionProcessContext = agreementActionProcessContextCache.getIfPresent(processId);
        // getIfPresent returns null both for an id never registered and for one past its
        // twelve-hour expiry, so both cases surface as this exception.
        if (agreementActionProcessContext == null) {
            throw new ApplicationException(String.format("AgreementActionProcessContext with processId %s is null", processId));
        }
        return agreementActionProcessContext;
    }

}
