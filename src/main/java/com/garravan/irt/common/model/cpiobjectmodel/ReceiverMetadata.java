/*
 * Mutable bean with a receiver's adapter type, credential name and URL, serializable with the
 * iFlow data.
 */
package com.garravan.irt.common.model.cpiobjectmodel;

import java.io.Serializable;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@ToString
public class ReceiverMetadata implements CpiEndpointMetadata, Serializable {

    private String componentType;

    private String credentialName;

    private String url;
}
