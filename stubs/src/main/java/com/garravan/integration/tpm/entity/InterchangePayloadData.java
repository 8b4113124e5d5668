// Stands in for InterchangePayloadData of the maker's Trading Partner Management client library (a payload of an interchange).
package com.garravan.integration.tpm.entity;

import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
public class InterchangePayloadData {

    private String payloadId;
}
