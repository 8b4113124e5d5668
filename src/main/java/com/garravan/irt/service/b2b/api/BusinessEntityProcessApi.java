/*
 * Contract for the three business entity operations; each takes its own request type and returns a
 * String.
 */
package com.garravan.irt.service.b2b.api;

public interface BusinessEntityProcessApi {

    String createBusinessEntity(CreateBusinessEntityWithComponentsRequest request);

    String deleteBusinessEntity(DeleteBusinessEntityRequest request);

    String createCommunications(CreateCommunicationsBusinessEntityRequest request);
}
