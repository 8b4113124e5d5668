// Stands in for FileType of the maker's com.garravan.diff library (kinds of payload it can compare).
package com.garravan.diff.core.enumeration;

public enum FileType {
    XML,
    JSON,
    TEXT,
    BINARY,
    EDIFACT,
    X12,
    TRADACOMS
}
