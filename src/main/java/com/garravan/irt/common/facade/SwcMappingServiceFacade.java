/*
 * Two lookups per agent: SWC id to SWC name, and SWC id to an ordered set of ids.
 */
package com.garravan.irt.common.facade;

import com.garravan.irt.common.exception.SwcMappingNotFoundException;

import java.util.LinkedHashSet;
import java.util.Map;

/**
 * Software component mapping of a PI/PO system. Implemented by SwcMappingService.
 */
public interface SwcMappingServiceFacade {

    Map<String, String> getSwcIdToSwcNameMapFromDB(String agentId, String organizationId, boolean batchMode);

    /**
     * The only lookup declaring SwcMappingNotFoundException; LinkedHashSet keeps the insertion
     * order of the mapped ids.
     */
    Map<String, LinkedHashSet<String>> getSwcIdsMappingFromDB(String agentId, String organizationId, boolean batchMode) throws SwcMappingNotFoundException;
}
