/*
 * Pairs a parameter's metadata with one value. Both fields are final and set only through the
 * constructor.
 */
package com.garravan.irt.common.model.transport;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.ToString;

@Getter
@AllArgsConstructor
@ToString
public class TransportConfigurationParameterMetadataAndValue {

    private final TransportConfigurationParameterMetadata transportConfigurationParameterMetadata;

    private final String value;
}
