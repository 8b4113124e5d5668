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
public class ProIcoTransportConfigurationData extends TransportConfigurationData {

    // Receivers (and their interfaces) of the integrated configuration that are left out on the
    // target.
    private List<ReceiverProjectionConfig> receiverProjectionConfigs = new ArrayList<>();

    /**
     * Tag telling this integrated-configuration data apart from the other configuration kinds.
     */
    @Override
    public TransportConfigurationDataType getType() {
        return TransportConfigurationDataType.PRO_ICO_TRANSPORT_CONFIGURATION_DATA;
    }
}
