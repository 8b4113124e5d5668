package com.garravan.irt.devops.pitocpimigration.model.mapping;

import java.io.Serializable;

import lombok.Builder;
import lombok.Getter;

/**
 * A message type of a message mapping with the WSDL that describes it.
 */
@Getter
@Builder
public class MessageTypeWithWsdl implements Serializable {

    private final String messageTypeName;

    private final byte[] xiObjectPayload;

    private final byte[] wsdlPayload;
}
