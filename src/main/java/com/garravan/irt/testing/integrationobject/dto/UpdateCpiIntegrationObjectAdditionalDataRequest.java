package com.garravan.irt.testing.integrationobject.dto;

import lombok.Data;

/**
 * Testing settings of a Cloud Integration object; only the given (non-null) values are changed.
 */
@Data
public class UpdateCpiIntegrationObjectAdditionalDataRequest {

    private Boolean useOAuthForTesting;
    private String apiProxyBaseUrl;
    private String apiProxyTokenUrl;
    private String apiProxyClientId;
    private Boolean shouldUseMplCorrelationId;
    private Boolean initInboundMessageOrderNumberFromSapApplicationId;
    private Boolean ignoreMplsFromNotStandardSenderAdapters;
}
