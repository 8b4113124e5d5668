// Stands in for Extractor of the maker's PI Integration Directory client library (a value extractor of a condition).
package com.garravan.integration.directory.dto;

import java.io.Serializable;

import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
public class Extractor implements Serializable {

    private ExtractorTypeCode typeID;

    // The XPath, context object name or constant.
    private String value;
}
