package com.garravan.irt.devops.transport.transportprocess.execution.cpi.validation.version;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * Outcome of one version check: not applicable (the next check decides), or applicable and then
 * valid or not.
 */
@Getter
@AllArgsConstructor
public class TargetVersionValidationResult {

    private final boolean notApplicable;

    private final boolean valid;

    /**
     * A not-applicable check never fails, whatever valid holds.
     */
    public boolean failed() {
        return !notApplicable && !valid;
    }
}
