package com.garravan.irt.pro.integration.jco;

/**
 * The SAP JCo library needed to call a dual-stack system directly over RFC is not installed.
 */
public class MissingDependenciesForDualStackRecordingException extends RuntimeException {

    /**
     * Has no cause or parameters; the message names an RFC destination on the Cloud Integration
     * agent as the alternative to installing JCo.
     */
    public MissingDependenciesForDualStackRecordingException() {
        super("SAP JCo library is not available: direct RFC calls to the dual-stack system are not possible. Configure an RFC destination on the Cloud Integration agent instead.");
    }
}
