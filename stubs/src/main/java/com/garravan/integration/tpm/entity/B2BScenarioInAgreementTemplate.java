// Stands in for B2BScenarioInAgreementTemplate of the maker's Trading Partner Management client library (one B2B scenario of an agreement template).
package com.garravan.integration.tpm.entity;

import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
public class B2BScenarioInAgreementTemplate {

    private String objectId;

    private String name;

    private Direction direction;

    public enum Direction {
        INBOUND,
        OUTBOUND
    }
}
