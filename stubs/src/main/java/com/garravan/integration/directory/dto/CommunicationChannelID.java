// Stands in for CommunicationChannelID of the maker's PI Integration Directory client library (key of a communication channel).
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
public class CommunicationChannelID implements Serializable {

    private String partyID;

    private String componentID;

    private String channelID;

    // The "|"-joined key, as the Integration Directory names the object.
    @Override
    public String toString() {
        return String.join("|", Objects.toString(partyID, ""), Objects.toString(componentID, ""), Objects.toString(channelID, ""));
    }
}
