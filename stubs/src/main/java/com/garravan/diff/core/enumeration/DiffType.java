// Stands in for DiffType of the maker's com.garravan.diff library (state of one compared line).
package com.garravan.diff.core.enumeration;

public enum DiffType {
    NONE,
    ADDED,
    DELETED,
    CHANGED
}
