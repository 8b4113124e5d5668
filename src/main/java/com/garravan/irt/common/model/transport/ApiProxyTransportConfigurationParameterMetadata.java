package com.garravan.irt.common.model.transport;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

/**
 * A target endpoint property of an API proxy; the key is the property key in the proxy, the name
 * is shown and may be changed.
 */
@Getter
@Setter
@NoArgsConstructor
@ToString(callSuper = true)
public class ApiProxyTransportConfigurationParameterMetadata extends TransportConfigurationParameterMetadata {

    private String parameterKey;

    /**
     * The key goes to the parent constructor and is also kept here, so it stays even if the shown
     * name changes.
     */
    public ApiProxyTransportConfigurationParameterMetadata(String parameterKey) {
        super(parameterKey);
        this.parameterKey = parameterKey;
    }
}
