package com.garravan.irt.devops.transport.transportprocess.execution.cpi.validation.version;

import com.garravan.irt.common.model.devops.dto.TransportsThatHaveNewerObjectVersionImportedResult;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * Outcome of one version check of a B2B object; a suppressed check also names the transports
 * that already imported a newer version.
 */
@Getter
@AllArgsConstructor
public class B2BObjectValidationResult {

    private final boolean notApplicable;

    private final boolean valid;

    private final List<TransportsThatHaveNewerObjectVersionImportedResult> transportsThatHaveNewerObjectVersionImported;

    /**
     * An empty list instead of null lets callers call isEmpty() directly.
     */
    public B2BObjectValidationResult(boolean notApplicable, boolean valid) {
        this(notApplicable, valid, List.of());
    }

    /**
     * A not-applicable check never fails, whatever valid holds.
     */
    public boolean failed() {
        return !notApplicable && !valid;
    }
}
