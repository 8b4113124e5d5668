// Stands in for DesignObjectID of the maker's PI Integration Directory client library (key of an Enterprise Services Repository object).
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
public class DesignObjectID implements Serializable {

    private String name;

    private String namespace;

    private String softwareComponentVersionID;

    // The "|"-joined key, as the Integration Directory names the object.
    @Override
    public String toString() {
        return String.join("|", Objects.toString(name, ""), Objects.toString(namespace, ""), Objects.toString(softwareComponentVersionID, ""));
    }
}
