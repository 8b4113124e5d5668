// Stands in for ChangeListID of the maker's PI Integration Directory client library (key of a change list).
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
public class ChangeListID implements Serializable {

    private String changeListID;

    private String name;

    // The "|"-joined key, as the Integration Directory names the object.
    @Override
    public String toString() {
        return String.join("|", Objects.toString(changeListID, ""), Objects.toString(name, ""));
    }
}
