// Stands in for MessageHeaderID of the maker's PI Integration Directory client library (key of an integrated configuration or receiver determination).
package com.garravan.integration.directory.dto;

import java.io.Serializable;
import java.util.Objects;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class MessageHeaderID implements Serializable {

    private String senderPartyID;

    private String senderComponentID;

    private String interfaceName;

    private String interfaceNamespace;

    private String receiverPartyID;

    private String receiverComponentID;

    // The "|"-joined key, as the Integration Directory names the object.
    @Override
    public String toString() {
        return String.join("|", Objects.toString(senderPartyID, ""), Objects.toString(senderComponentID, ""), Objects.toString(interfaceName, ""), Objects.toString(interfaceNamespace, ""), Objects.toString(receiverPartyID, ""), Objects.toString(receiverComponentID, ""));
    }
}
