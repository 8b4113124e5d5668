/*
 * Strategies for selecting run steps; only INCLUDE_RUN_STEPS exists.
 */
package com.garravan.irt.common.model.enumeration;

public enum RunStepsSelectionStrategy {

    INCLUDE_RUN_STEPS
}
