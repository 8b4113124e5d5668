/*
 * Transport settings for a communication channel, kept as two separate parameter lists:
 * adapter-specific attributes and module parameters. Both start empty, and each parameter holds a
 * value per landscape item.
 */
package com.garravan.irt.common.model.transport;

import com.garravan.irt.common.model.enumeration.TransportConfigurationDataType;

import java.util.ArrayList;
import java.util.List;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@ToString(callSuper = true)
public class ProChannelTransportConfigurationData extends TransportConfigurationData {

    private List<TransportConfigurationParameterData> adapterSpecificAttributeParameters = new ArrayList<>();

    private List<TransportConfigurationParameterData> moduleParameters = new ArrayList<>();

    @Override
    public TransportConfigurationDataType getType() {
        return TransportConfigurationDataType.PRO_CHANNEL_TRANSPORT_CONFIGURATION_DATA;
    }
}
