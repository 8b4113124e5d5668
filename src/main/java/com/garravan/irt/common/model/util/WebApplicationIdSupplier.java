package com.garravan.irt.common.model.util;

/**
 * Gives the id under which this application registers with the systems of an organization (e.g.
 * the PI agent component), so that recorded messages come back to it.
 */
public interface WebApplicationIdSupplier {

    /**
     * The id depends on both the organization and whether the work runs in batch mode.
     */
    String getWebApplicationId(String organizationId, boolean batchMode);
}
