// Stands in for CpiFunctionLibrariesClient of the maker's Cloud Integration client library; works on the stand-in tenant folder (see cpi.stub.Tenant).
package com.garravan.integration.cpi.client;

import com.garravan.integration.common.entity.RequestContext;
import com.garravan.integration.common.factory.HttpClientsFactory;
import com.garravan.integration.cpi.entity.designtime_artifacts.CpiArtifactType;
import com.garravan.integration.cpi.entity.designtime_artifacts.CreateFunctionLibrariesRequest;
import com.garravan.integration.cpi.stub.DesignTime;
import com.garravan.integration.cpi.stub.Runtime;

public class CpiFunctionLibrariesClient {

    // The stand-in reaches the tenant through its folder, so the factory's connection settings go unused.
    public CpiFunctionLibrariesClient(HttpClientsFactory httpClientsFactory) {
    }

    // Created with metadata and, when the request carries one, the bundled model.
    public void createFunctionLibraries(RequestContext requestContext, CreateFunctionLibrariesRequest request) {
        new DesignTime(requestContext).create(request, CpiArtifactType.FUNCTION_LIBRARIES, request.getBundledModel());
    }

    public String deployFunctionLibraries(RequestContext requestContext, String packageExternalId, String artifactExternalId, String artifactName) {
        Runtime runtime = new Runtime(requestContext);
        return runtime.deploy(runtime.designTime().getArtifact(packageExternalId, artifactExternalId), null);
    }
}
