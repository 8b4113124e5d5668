// Stands in for OrphanedInterchange of the maker's Trading Partner Management client library (an interchange no agreement could process).
package com.garravan.integration.tpm.entity;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;
import lombok.ToString;

@Data
@NoArgsConstructor
@EqualsAndHashCode(callSuper = true)
@ToString(callSuper = true)
public class OrphanedInterchange extends AbstractInterchange {
}
