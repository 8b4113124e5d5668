// Stands in for Interchange of the maker's Trading Partner Management client library (an interchange processed by an agreement).
package com.garravan.integration.tpm.entity;

import java.util.ArrayList;
import java.util.List;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;
import lombok.ToString;

@Data
@NoArgsConstructor
@EqualsAndHashCode(callSuper = true)
@ToString(callSuper = true)
public class Interchange extends AbstractInterchange {

    private List<InterchangePayloadData> interchangePayloadDataList = new ArrayList<>();
}
