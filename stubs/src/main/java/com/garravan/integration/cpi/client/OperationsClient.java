// Stands in for OperationsClient of the maker's Cloud Integration client library: reads the runtime locations from runtime-locations.json of the stand-in tenant folder.
package com.garravan.integration.cpi.client;

import com.garravan.integration.common.entity.RequestContext;
import com.garravan.integration.common.factory.HttpClientsFactory;
import com.garravan.integration.cpi.entity.monitoring.RuntimeLocation;
import com.garravan.integration.cpi.entity.monitoring.RuntimeLocationsResponse;
import com.garravan.integration.cpi.stub.Tenant;

public class OperationsClient {

    // The stand-in reaches the tenant through its folder, so the factory's connection settings go unused.
    public OperationsClient(HttpClientsFactory httpClientsFactory) {
    }

    // A tenant without runtime-locations.json has only its own cloud runtime, which is not listed.
    public RuntimeLocationsResponse getRuntimeLocations(RequestContext requestContext) {
        Tenant tenant = Tenant.of(requestContext);
        RuntimeLocationsResponse response = new RuntimeLocationsResponse();
        response.setRuntimeLocations(tenant.readList(tenant.path("runtime-locations.json"), RuntimeLocation.class));
        return response;
    }
}
