// Stands in for AdministrativeData of the maker's Trading Partner Management client library (who created and last changed an object, and when).
package com.garravan.integration.tpm.entity;

import java.util.Collection;
import java.util.Comparator;
import java.util.Date;
import java.util.Objects;

import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
public class AdministrativeData {

    private String createdBy;

    private Date createdAt;

    private String modifiedBy;

    private Date modifiedAt;

    // The entry changed last; entries without a change date count as oldest.
    public static AdministrativeData latest(Collection<AdministrativeData> candidates) {
        return candidates.stream()
            .filter(Objects::nonNull)
            .max(Comparator.comparing(AdministrativeData::getModifiedAt, Comparator.nullsFirst(Comparator.naturalOrder())))
            .orElse(null);
    }
}
