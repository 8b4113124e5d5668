// Stands in for ExtractorTypeCode of the maker's PI Integration Directory client library (the kind of a condition extractor).
package com.garravan.integration.directory.dto;

public enum ExtractorTypeCode {
    X_PATH,
    CONSTANT,
    CONTEXT_OBJECT
}
