// Stands in for OutboundProcessing of the maker's PI Integration Directory client library (the receiver side of an integrated configuration).
package com.garravan.integration.directory.dto;

import java.io.Serializable;

import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
public class OutboundProcessing implements Serializable {

    private CommunicationComponentID receiver;

    private DesignObjectID receiverInterface;

    private CommunicationChannelID communicationChannel;
}
