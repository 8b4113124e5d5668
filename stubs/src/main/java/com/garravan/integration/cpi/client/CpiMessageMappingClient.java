// Stands in for CpiMessageMappingClient of the maker's Cloud Integration client library; works on the stand-in tenant folder (see cpi.stub.Tenant).
package com.garravan.integration.cpi.client;

import com.garravan.integration.common.entity.RequestContext;
import com.garravan.integration.common.factory.HttpClientsFactory;
import com.garravan.integration.cpi.entity.designtime_artifacts.CpiArtifactType;
import com.garravan.integration.cpi.entity.designtime_artifacts.CreateMessageMappingRequest;
import com.garravan.integration.cpi.entity.designtime_artifacts.UpdateMessageMappingRequest;
import com.garravan.integration.cpi.stub.DesignTime;
import com.garravan.integration.cpi.stub.Runtime;

public class CpiMessageMappingClient {

    // The stand-in reaches the tenant through its folder, so the factory's connection settings go unused.
    public CpiMessageMappingClient(HttpClientsFactory httpClientsFactory) {
    }

    // Created with metadata and, when the request carries one, the bundled model.
    public void createMessageMapping(RequestContext requestContext, CreateMessageMappingRequest request) {
        new DesignTime(requestContext).create(request, CpiArtifactType.MESSAGE_MAPPING, request.getBundledModel());
    }

    public void updateArtifact(RequestContext requestContext, UpdateMessageMappingRequest request) {
        new DesignTime(requestContext).update(request, CpiArtifactType.MESSAGE_MAPPING);
    }

    public String deployMessageMapping(RequestContext requestContext, String packageExternalId, String artifactExternalId) {
        Runtime runtime = new Runtime(requestContext);
        return runtime.deploy(runtime.designTime().getArtifact(packageExternalId, artifactExternalId), null);
    }

    public void deleteMessageMapping(String packageExternalId, String artifactExternalId, String artifactName, RequestContext requestContext) {
        new DesignTime(requestContext).delete(packageExternalId, artifactExternalId);
    }
}
