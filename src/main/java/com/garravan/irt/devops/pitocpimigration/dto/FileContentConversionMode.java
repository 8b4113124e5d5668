/*
 * Two choices of which converter performs file content conversion.
 */
package com.garravan.irt.devops.pitocpimigration.dto;

public enum FileContentConversionMode {
    CPI_CONVERTER,
    GARRAVAN_CONVERTER
}
