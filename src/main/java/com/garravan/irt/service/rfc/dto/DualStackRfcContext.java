package com.garravan.irt.service.rfc.dto;

import com.garravan.irt.common.model.Agent;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.ToString;

/**
 * How a PI dual-stack system is reached over RFC: directly, or through a Cloud Integration agent
 * whose RFC destination points at it.
 */
@Getter
@ToString
@AllArgsConstructor
public class DualStackRfcContext {

    /**
     * The direct client reads piAgent's dual-stack properties and the proxy client uses cpiAgent.
     * Both use destinationName.
     */
    private final Agent piAgent;
    private final Agent cpiAgent;
    private final String destinationName;
    private final RfcClientType rfcClientType;

    public enum RfcClientType {
        DIRECT_CALL,
        PROXY
    }
}
