package com.garravan.irt.common.dto.response;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * One receiver of an integration object: the party, the communication component and the
 * interface that messages reach.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class ReceiverMetadataResponse {

    /**
     * The all-arguments constructor takes these four strings in this order, so swapped arguments
     * still compile.
     */
    private String party;
    private String component;
    private String interfaceName;
    private String interfaceNamespace;
}
