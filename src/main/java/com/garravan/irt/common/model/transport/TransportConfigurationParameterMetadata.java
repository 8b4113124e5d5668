/*
 * Describes one transport configuration parameter by name, plus whether the targets take the
 * source value. The JSON carries an @type name, so the channel and API proxy subclasses read back
 * as themselves.
 */
package com.garravan.irt.common.model.transport;

import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

import java.io.Serializable;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@NoArgsConstructor
@ToString
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, property = "@type", defaultImpl = TransportConfigurationParameterMetadata.class)
@JsonSubTypes({
    @JsonSubTypes.Type(value = ProChannelTransportConfigurationParameterMetadata.class, name = "ProChannelTransportConfigurationParameterMetadata"),
    @JsonSubTypes.Type(value = ApiProxyTransportConfigurationParameterMetadata.class, name = "ApiProxyTransportConfigurationParameterMetadata")
})
public class TransportConfigurationParameterMetadata implements Serializable {

    private String parameterName;

    // The targets take the value of the source system instead of their own.
    private boolean inheritFromSource;

    // The API proxy subclass passes its property key here, so for that kind the key also serves as
    // the starting displayed name.
    public TransportConfigurationParameterMetadata(String parameterName) {
        this.parameterName = parameterName;
    }
}
