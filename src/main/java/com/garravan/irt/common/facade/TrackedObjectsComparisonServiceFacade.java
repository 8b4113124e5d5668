/*
 * Compares two lists of iFlow external configurations and reports their differences as a
 * DiffReport.
 */
package com.garravan.irt.common.facade;

import com.garravan.diff.core.dto.DiffReport;
import com.garravan.integration.cpi.entity.runtime_artifacts.CpiExternalConfiguration;

import java.util.List;

/**
 * Implemented by TrackedObjectsComparisonService.
 */
public interface TrackedObjectsComparisonServiceFacade {

    /**
     * Argument order matters: the new configurations come first, the existing ones second.
     */
    DiffReport compareIFlowConfigurations(List<CpiExternalConfiguration> newCpiExternalConfigurations, List<CpiExternalConfiguration> existingCpiExternalConfigurations);
}
