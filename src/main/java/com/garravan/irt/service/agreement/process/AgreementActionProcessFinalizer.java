/*
 * Finishes the context of a process: it marks the context done, stamps its end time and duration,
 * and sets the final stage from the errorMessage header. A blank message gives COMPLETED with a
 * progress line; any other message gives FAILED, and the message is stored. The updated context is
 * returned and becomes the body of the calling route.
 */
package com.garravan.irt.service.agreement.process;

import com.garravan.irt.service.agreement.domain.AgreementActionProcessContext;
import com.garravan.irt.service.agreement.domain.AgreementActionProcessStage;

import java.util.Date;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.camel.Header;
import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Service;

/**
 * Ends a registered agreement action process from the finish route or the failure route; the
 * errorMessage header tells the two apart.
 */
@Slf4j
@Service
@RequiredArgsConstructor
public class AgreementActionProcessFinalizer {

    private final AgreementActionProcessManager agreementActionProcessManager;

    public AgreementActionProcessContext finishAgreementActionProcessIfRegistered(
        @Header("processId") String processId,
        @Header("errorMessage") String errorMessage
    ) {
        log.debug("#finishAgreementActionProcessIfRegistered, processId = {}, errorMessage = {}", processId, errorMessage);
        AgreementActionProcessContext processContext = agreementActionProcessManager.getAgreementActionProcessContext(processId);
        processContext.setFinished(true);
        processContext.setEndTime(new Date());
        // Duration in milliseconds from the context's start time; a start of 1000 and an end of
        // 3500 give 2500.
        processContext.setDuration(processContext.getEndTime().getTime() - processContext.getStartTime().getTime());
        // A header holding only whitespace counts as no error.
        if (StringUtils.isBlank(errorMessage)) {
            processContext.setStage(AgreementActionProcessStage.COMPLETED);
            processContext.logProgress("%s is completed".formatted(processContext.getProcessTitle()));
        } else {
            processContext.setStage(AgreementActionProcessStage.FAILED);
            processContext.logProgress("%s is failed".formatted(processContext.getProcessTitle()));
            processContext.setErrorMessage(errorMessage);
        }
        return processContext;
    }
}
