// Stands in for InboundProcessing of the maker's PI Integration Directory client library (the sender side of an integrated configuration).
package com.garravan.integration.directory.dto;

import java.io.Serializable;

import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
public class InboundProcessing implements Serializable {

    private CommunicationChannelID communicationChannel;
}
