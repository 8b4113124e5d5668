/*
 * Transport settings for an iFlow object: its external configuration parameters, each with a value
 * per landscape item, starting as an empty list, plus the type constant that identifies this kind.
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
public class CpiIflowTransportConfigurationData extends TransportConfigurationData {

    private List<TransportConfigurationParameterData> externalConfigurationParameters = new ArrayList<>();

    @Override
    public TransportConfigurationDataType getType() {
        return TransportConfigurationDataType.CPI_IFLOW_TRANSPORT_CONFIGURATION_DATA;
    }
}
