package com.garravan.irt.devops.transport.dto.response;

import com.garravan.irt.devops.transport.dto.CurrentTransportConfiguration;

import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * The configuration stored with a transport item, merged with the current configuration of the
 * object when that was asked for.
 */
@Getter
@AllArgsConstructor
public class GetStoredTransportConfigurationResponse implements Serializable {

    private final CurrentTransportConfiguration currentTransportConfiguration;

    /**
     * False means the stored configuration is returned as it is; true means it was merged with the
     * object's current one.
     */
    private final boolean mergedWithCurrentTransportConfiguration;
}
