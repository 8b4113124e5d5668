package com.garravan.irt.testing.testmessagesending.application.cpi.exception;

/**
 * The target IFlow is still deploying or not started; the sending route redelivers on it.
 */
public class IFlowIsNotDeployedException extends RuntimeException {

    /**
     * It is not an ApplicationException, unlike the helper-IFlow exceptions, so the route can
     * redeliver on this type alone.
     */
    public IFlowIsNotDeployedException(String message) {
        super(message);
    }
}
