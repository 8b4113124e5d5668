// Stands in for KeyMapEntryValue of the maker's API Management client library (one entry of a key value map).
package com.garravan.integration.apimgmt.entity;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
public class KeyMapEntryValue {

    private String name;

    private String value;
}
