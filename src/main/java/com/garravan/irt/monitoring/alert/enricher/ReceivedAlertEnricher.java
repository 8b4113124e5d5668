package com.garravan.irt.monitoring.alert.enricher;

import com.garravan.irt.monitoring.alert.request.HandleAlertRequest;
import com.garravan.irt.monitoring.alert.response.ReceivedAlert;

/**
 * Adds to a received alert what its platform can tell beyond the alert itself.
 */
public interface ReceivedAlertEnricher<T extends ReceivedAlert> {

    /**
     * Implementations change the request's alert in place; nothing is returned.
     */
    void enrich(HandleAlertRequest<T> handleAlertRequest);
}
