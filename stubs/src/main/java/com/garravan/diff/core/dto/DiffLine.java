// Stands in for DiffLine of the maker's com.garravan.diff library (one line of a compared version).
package com.garravan.diff.core.dto;

import com.garravan.diff.core.enumeration.DiffType;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
public class DiffLine {

    // 1-based line number within its version.
    private int lineNumber;

    private String sourceLine;

    // XPath-like path of the element the line belongs to (XML), the JSON path (JSON) or the segment tag (EDI).
    private String elementName;

    private DiffType diffType;
}
