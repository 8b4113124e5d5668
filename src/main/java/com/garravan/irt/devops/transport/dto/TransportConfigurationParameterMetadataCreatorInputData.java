/*
 * An immutable pair of a parameter name and key, built only through the three factories because
 * the constructor is private.
 */
package com.garravan.irt.devops.transport.dto;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.ToString;

/**
 * What a parameter metadata creator gets to build the metadata of one parameter.
 */
@Getter
@ToString
@AllArgsConstructor(access = AccessLevel.PRIVATE)
public class TransportConfigurationParameterMetadataCreatorInputData {

    private final String parameterName;

    private final String parameterKey;

    /**
     * Each factory sets the name and the key to the same given string, so the three factories
     * differ only in the name of their argument.
     */
    public static TransportConfigurationParameterMetadataCreatorInputData createForApiProxy(String parameterName) {
        return new TransportConfigurationParameterMetadataCreatorInputData(parameterName, parameterName);
    }

    public static TransportConfigurationParameterMetadataCreatorInputData createForIFlow(String parameterKey) {
        return new TransportConfigurationParameterMetadataCreatorInputData(parameterKey, parameterKey);
    }

    public static TransportConfigurationParameterMetadataCreatorInputData createForProChannel(String parameterName) {
        return new TransportConfigurationParameterMetadataCreatorInputData(parameterName, parameterName);
    }
}
