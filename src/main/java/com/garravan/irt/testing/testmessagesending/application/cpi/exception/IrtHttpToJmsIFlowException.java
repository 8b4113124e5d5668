package com.garravan.irt.testing.testmessagesending.application.cpi.exception;

import com.garravan.irt.common.exception.ApplicationException;

/**
 * The helper IFlow that forwards test messages is missing or not started on the tenant.
 */
public class IrtHttpToJmsIFlowException extends ApplicationException {

    /**
     * It extends ApplicationException, unlike IFlowIsNotDeployedException, which the sending route
     * redelivers on.
     */
    public IrtHttpToJmsIFlowException(String message) {
        super(message);
    }
}
