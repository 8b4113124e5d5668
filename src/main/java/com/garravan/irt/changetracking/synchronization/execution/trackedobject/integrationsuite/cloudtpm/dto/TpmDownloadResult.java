/*
 * Pairs an aggregated TPM object with the result of downloading its payload; both references are
 * final and exposed only through getters.
 */
package com.garravan.irt.changetracking.synchronization.execution.trackedobject.integrationsuite.cloudtpm.dto;

import com.garravan.integration.tpm.entity.trading.AggregatedTpmObject;
import com.garravan.irt.changetracking.synchronization.execution.trackedobject.dto.PayloadDownloadResult;

import lombok.AllArgsConstructor;
import lombok.Getter;

@Getter
@AllArgsConstructor
public class TpmDownloadResult {

    private final AggregatedTpmObject aggregatedTpmObject;
    private final PayloadDownloadResult payloadDownloadResult;
}
