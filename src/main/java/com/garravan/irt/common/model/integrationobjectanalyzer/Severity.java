/*
 * Severity levels of a validation finding: WARNING or ERROR.
 */
package com.garravan.irt.common.model.integrationobjectanalyzer;

public enum Severity {

    WARNING,
    ERROR
}
