/*
 * Returns the external configurations recorded for an iFlow configuration tracked object, as Cloud
 * Integration configuration entries.
 */
package com.garravan.irt.common.facade;

import com.garravan.integration.cpi.entity.runtime_artifacts.CpiExternalConfiguration;
import com.garravan.irt.common.model.TrackedObject;

import java.util.List;

/**
 * Implemented by IFlowConfigurationRetriever.
 */
public interface IFlowConfigurationRetrieverFacade {

    List<CpiExternalConfiguration> getIFlowExternalConfigurationsFromDB(TrackedObject iFlowConfigurationTrackedObject, boolean batchMode);
}
