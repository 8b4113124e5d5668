// Stands in for CommunicationChannel of the maker's PI Integration Directory client library (a communication channel).
package com.garravan.integration.directory.dto;

import java.io.Serializable;

import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
public class CommunicationChannel implements Serializable {

    private CommunicationChannelID communicationChannelID;


    private String adapterType;


    private String messageProtocol;

    private CommunicationChannelDirection direction;

    // Empty for a channel of the central adapter engine.
    private String adapterEngineName;
}
