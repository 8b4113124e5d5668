package com.garravan.irt.common.model.transport;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * One parameter of a transport configuration with its value on each landscape item.
 */
@Getter
@Setter
@ToString
public class TransportConfigurationParameterData implements Serializable {

    private TransportConfigurationParameterMetadata transportConfigurationParameterMetadata;

    /**
     * Keyed by landscape item id. The LinkedHashMap returns entries in the order they were put.
     */
    private Map<String, String> landscapeItemIdToValue = new LinkedHashMap<>();

    // Secret values decrypted for the user, per landscape item.
    @ToString.Exclude
    private Map<String, String> landscapeItemIdToEncryptedValueInOpenFormat = new LinkedHashMap<>();
}
