package com.garravan.irt.service.agreement.api;

import com.garravan.irt.service.agreement.api.dto.AgreementActionProcessRequest;

/**
 * One entry point for all four actions; the request carries the action.
 */
public interface AgreementActionManagementProcessApi {

    /**
     * Starts the process asynchronously and returns its id.
     */
    String runAgreementActionProcess(AgreementActionProcessRequest agreementActionProcessRequest);
}
