/*
 * Transport settings for an API proxy object: its target endpoint properties, each carrying a
 * value per landscape item, plus the type constant that tells this kind of configuration apart.
 */
package com.garravan.irt.common.model.transport;

import com.garravan.irt.common.model.enumeration.TransportConfigurationDataType;

import java.util.List;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@ToString(callSuper = true)
public class ApiProxyTransportConfigurationData extends TransportConfigurationData {

    private List<TransportConfigurationParameterData> targetEndPointProperties;

    @Override
    public TransportConfigurationDataType getType() {
        return TransportConfigurationDataType.API_PROXY_TRANSPORT_CONFIGURATION_DATA;
    }
}
