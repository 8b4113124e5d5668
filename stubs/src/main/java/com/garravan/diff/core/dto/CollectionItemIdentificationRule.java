// Stands in for CollectionItemIdentificationRule of the maker's com.garravan.diff library.
package com.garravan.diff.core.dto;

import lombok.Data;

/**
 * Tells the comparison how to pair items of a repeated collection regardless of their order:
 * itemPath selects the items (XPath for XML, JsonPath of the array for JSON), identifierPath gives
 * each item's key (XPath relative to the item for XML, field name for JSON).
 */
@Data
public class CollectionItemIdentificationRule {

    private String itemPath;

    private String identifierPath;
}
