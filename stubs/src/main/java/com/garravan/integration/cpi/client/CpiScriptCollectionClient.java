// Stands in for CpiScriptCollectionClient of the maker's Cloud Integration client library; works on the stand-in tenant folder (see cpi.stub.Tenant).
package com.garravan.integration.cpi.client;

import com.garravan.integration.common.entity.RequestContext;
import com.garravan.integration.common.factory.HttpClientsFactory;
import com.garravan.integration.cpi.entity.designtime_artifacts.CpiArtifactType;
import com.garravan.integration.cpi.entity.designtime_artifacts.CreateScriptCollectionRequest;
import com.garravan.integration.cpi.entity.designtime_artifacts.UpdateScriptCollectionRequest;
import com.garravan.integration.cpi.stub.DesignTime;
import com.garravan.integration.cpi.stub.Runtime;

public class CpiScriptCollectionClient {

    // The stand-in reaches the tenant through its folder, so the factory's connection settings go unused.
    public CpiScriptCollectionClient(HttpClientsFactory httpClientsFactory) {
    }

    // Created with metadata and, when the request carries one, the bundled model.
    public void createScriptCollection(RequestContext requestContext, CreateScriptCollectionRequest request) {
        new DesignTime(requestContext).create(request, CpiArtifactType.SCRIPT_COLLECTION, request.getBundledModel());
    }

    public void updateArtifact(RequestContext requestContext, UpdateScriptCollectionRequest request) {
        new DesignTime(requestContext).update(request, CpiArtifactType.SCRIPT_COLLECTION);
    }

    public String deployScriptCollection(RequestContext requestContext, String packageExternalId, String artifactExternalId, String artifactName) {
        Runtime runtime = new Runtime(requestContext);
        return runtime.deploy(runtime.designTime().getArtifact(packageExternalId, artifactExternalId), null);
    }

    public void deleteScriptCollection(String packageExternalId, String artifactExternalId, String artifactName, RequestContext requestContext) {
        new DesignTime(requestContext).delete(packageExternalId, artifactExternalId);
    }
}
