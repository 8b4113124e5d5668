// Stands in for ReceiverDeterminationMapping of the maker's PI Integration Directory client library (a mapping that determines receivers dynamically).
package com.garravan.integration.directory.dto;

import java.io.Serializable;

import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
public class ReceiverDeterminationMapping implements Serializable {

    private DesignObjectID mapping;
}
