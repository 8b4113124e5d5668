// Stands in for CreateCommunicationRequest of the maker's Trading Partner Management client library (the request to create a communication channel of a system).
package com.garravan.integration.tpm.entity.trading;

import java.util.LinkedHashMap;
import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
public class CreateCommunicationRequest {

    private String name;

    private String alias;

    // SENDER or RECEIVER.
    private String direction;

    private String adapterType;

    private String as2PartnerId;

    private String securityConfigurationMode;

    private String userAccount;

    private ConfigurationProperties configurationProperties = new ConfigurationProperties();

    @Data
    @NoArgsConstructor
    public static class ConfigurationProperties {

        private Map<String, Attribute> allAttributes = new LinkedHashMap<>();
    }

    @Data
    @NoArgsConstructor
    @AllArgsConstructor
    public static class Attribute {

        private String type;

        private String value;

        private Boolean isEditable;
    }
}
