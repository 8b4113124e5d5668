package com.garravan.irt.common.model.cpiobjectmodel;

/**
 * An adapter endpoint of an iFlow, on the sender or the receiver side.
 */
public interface CpiEndpointMetadata {

    /**
     * Neither getter tells the side, so sender and receiver endpoints look alike through this
     * interface.
     */
    String getComponentType();

    String getUrl();
}
