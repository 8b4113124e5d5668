// Stands in for ComparisonParameters of the maker's com.garravan.diff library (switches of a comparison).
package com.garravan.diff.core.dto;

import lombok.Data;

@Data
public class ComparisonParameters {

    // Leading/trailing whitespace of XML text is ignored and whitespace-only text dropped.
    private boolean trimWhitespacesInXml = true;
}
