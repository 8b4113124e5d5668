/*
 * Runs an agreement action on one agreement's tracked object within a process context. Being
 * functional, it can be given as a lambda.
 */
package com.garravan.irt.service.agreement.execution;

import com.garravan.irt.common.model.TrackedObject;
import com.garravan.irt.service.agreement.domain.AgreementActionProcessContext;

@FunctionalInterface
public interface AgreementActionExecutor {

    void execute(AgreementActionProcessContext agreementActionProcessContext, TrackedObject agreementTrackedObject);
}
