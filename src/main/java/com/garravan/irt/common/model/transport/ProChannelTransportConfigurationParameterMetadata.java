package com.garravan.irt.common.model.transport;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

/**
 * An adapter attribute or module parameter of a PI communication channel.
 */
@Getter
@Setter
@NoArgsConstructor
@ToString(callSuper = true)
public class ProChannelTransportConfigurationParameterMetadata extends TransportConfigurationParameterMetadata {

    /**
     * Both flags default to false.
     */
    private boolean password;

    // The value already set on the target system is kept.
    private boolean inheritFromTarget;
}
