package com.garravan.irt.common.model.transport;

import com.garravan.irt.common.model.enumeration.TransportConfigurationDataType;

import lombok.ToString;

@ToString(callSuper = true)
public class CpiIflowTransportConfigurationData extends TransportConfigurationData {

    @Override
    public TransportConfigurationDataType getType() {
        return TransportConfigurationDataType.CPI_IFLOW_TRANSPORT_CONFIGURATION_DATA;
    }
}
