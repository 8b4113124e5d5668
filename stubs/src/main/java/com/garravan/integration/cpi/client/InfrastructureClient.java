// Stands in for InfrastructureClient of the maker's Cloud Integration client library: reads the tenant's settings from tenant.json of the stand-in tenant folder.
package com.garravan.integration.cpi.client;

import com.garravan.integration.common.entity.RequestContext;
import com.garravan.integration.common.factory.HttpClientsFactory;
import com.garravan.integration.cpi.stub.Tenant;

import java.util.Map;

public class InfrastructureClient {

    // The stand-in reaches the tenant through its folder, so the factory's connection settings go unused.
    public InfrastructureClient(HttpClientsFactory httpClientsFactory) {
    }

    public String fetchIflMapHost(RequestContext requestContext) {
        Tenant tenant = Tenant.of(requestContext);
        Object iflMapHost = tenant.read(tenant.path("tenant.json"), Map.class, "tenant.json").get("iflMapHost");
        if (iflMapHost == null) {
            throw tenant.notFound("iflMapHost in tenant.json");
        }
        return iflMapHost.toString();
    }
}
