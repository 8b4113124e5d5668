package com.garravan.irt.service.b2b.process;

import com.garravan.irt.service.b2b.domain.AbstractBusinessEntityProcessContext;
import com.garravan.irt.service.b2b.domain.BusinessEntityProcessStage;

import java.util.Date;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.camel.Header;
import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Service;

/**
 * Ends a registered process from either the normal finish route or the failure route; the
 * errorMessage header tells the two apart.
 */
@Slf4j
@Service
@RequiredArgsConstructor
public class BusinessEntityProcessFinalizer {

    private final BusinessEntityProcessManager businessEntityProcessManager;

    /**
     * Marks the registered {@link AbstractBusinessEntityProcessContext} as finished.
     * Sets finished flag, stage, duration, endTime, progress log and the error message (if present)
     *
     * @param processId    ID of the process
     * @param errorMessage Error message or null
     * @return A {@link AbstractBusinessEntityProcessContext} object for the given process ID
     */
    public AbstractBusinessEntityProcessContext finishBusinessEntityProcessIfRegistered(
        @Header("processId") String processId,
        @Header("errorMessage") String errorMessage
    ) {
        log.debug("#finishBusinessEntityProcessIfRegistered, processId = {}, errorMessage = {}", processId, errorMessage);
        // Throws ApplicationException when the process is not in the cache, for example after the
        // twelve-hour expiry, so nothing is updated then.
        AbstractBusinessEntityProcessContext processContext = businessEntityProcessManager.getBusinessEntityProcessContext(processId);
        processContext.setFinished(true);
        processContext.setEndTime(new Date());
        // Duration is in milliseconds; a start at 10:00:00.000 and an end at 10:00:02.500 give
        // 2500.
        processContext.setDuration(processContext.getEndTime().getTime() - processContext.getStartTime().getTime());
        // A blank message such as "   " counts as success, so only non-blank text marks the
        // process FAILED.
        if (StringUtils.isBlank(errorMessage)) {
            processContext.setStage(BusinessEntityProcessStage.COMPLETED);
            processContext.logProgress("%s is completed".formatted(processContext.getProcessTitle()));
        } else {
            processContext.setStage(BusinessEntityProcessStage.FAILED);
            processContext.logProgress("%s is failed".formatted(processContext.getProcessTitle()));
            processContext.setErrorMessage(errorMessage);
        }
        return processContext;
    }

}
