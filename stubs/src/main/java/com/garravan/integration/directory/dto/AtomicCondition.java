// Stands in for AtomicCondition of the maker's PI Integration Directory client library (one comparison of a receiver or interface condition).
package com.garravan.integration.directory.dto;

import java.io.Serializable;

import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
public class AtomicCondition implements Serializable {

    private Extractor leftExtractor;


    private Extractor rightExtractor;
}
