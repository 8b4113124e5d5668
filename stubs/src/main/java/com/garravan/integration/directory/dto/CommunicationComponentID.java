// Stands in for CommunicationComponentID of the maker's PI Integration Directory client library (key of a party's communication component).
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
public class CommunicationComponentID implements Serializable {

    private String partyID;

    private String componentID;

    // The "|"-joined key, as the Integration Directory names the object.
    @Override
    public String toString() {
        return String.join("|", Objects.toString(partyID, ""), Objects.toString(componentID, ""));
    }
}
