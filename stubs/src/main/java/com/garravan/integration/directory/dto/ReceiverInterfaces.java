// Stands in for ReceiverInterfaces of the maker's PI Integration Directory client library (the interfaces determined for a receiver).
package com.garravan.integration.directory.dto;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
public class ReceiverInterfaces implements Serializable {

    private CommunicationComponentID receiver;

    private List<DesignObjectID> receiverInterface = new ArrayList<>();
}
