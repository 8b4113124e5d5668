// Stands in for Channel of the maker's Trading Partner Management client library (a communication channel template of a system).
package com.garravan.integration.tpm.entity.trading;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;
import lombok.ToString;

@Data
@NoArgsConstructor
@EqualsAndHashCode(callSuper = true)
@ToString(callSuper = true)
public class Channel extends AbstractTpmPart {

    private String name;

    private String alias;

    // SENDER or RECEIVER.
    private String direction;

    private String adapterType;
}
