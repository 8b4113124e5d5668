// Stands in for System of the maker's Trading Partner Management client library (a system of a business entity).
package com.garravan.integration.tpm.entity.trading;

import com.fasterxml.jackson.annotation.JsonIgnore;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;
import lombok.ToString;

@Data
@NoArgsConstructor
@EqualsAndHashCode(callSuper = true)
@ToString(callSuper = true)
public class System extends AbstractTpmPart {

    private String name;

    private String alias;

    // e.g. Prod or Test.
    private String purpose;

    private String systemType;

    // The name shown for the system is its name; kept out of the stored JSON, which has the name.
    @JsonIgnore
    public String getDisplayName() {
        return name;
    }
}
