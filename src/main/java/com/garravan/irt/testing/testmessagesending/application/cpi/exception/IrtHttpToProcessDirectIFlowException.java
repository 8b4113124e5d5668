package com.garravan.irt.testing.testmessagesending.application.cpi.exception;

import com.garravan.irt.common.exception.ApplicationException;

/**
 * The helper IFlow that forwards test messages is missing or not started on the tenant.
 */
public class IrtHttpToProcessDirectIFlowException extends ApplicationException {

    /**
     * It is handled like IrtHttpToJmsIFlowException; only the missing helper IFlow differs.
     */
    public IrtHttpToProcessDirectIFlowException(String message) {
        super(message);
    }
}
