// Stands in for CpiImportedArchivesClient of the maker's Cloud Integration client library; works on the stand-in tenant folder (see cpi.stub.Tenant).
package com.garravan.integration.cpi.client;

import com.garravan.integration.common.entity.RequestContext;
import com.garravan.integration.common.factory.HttpClientsFactory;
import com.garravan.integration.cpi.entity.designtime_artifacts.CpiArtifactType;
import com.garravan.integration.cpi.entity.designtime_artifacts.CreateImportedArchivesRequest;
import com.garravan.integration.cpi.stub.DesignTime;
import com.garravan.integration.cpi.stub.Runtime;

public class CpiImportedArchivesClient {

    // The stand-in reaches the tenant through its folder, so the factory's connection settings go unused.
    public CpiImportedArchivesClient(HttpClientsFactory httpClientsFactory) {
    }

    // Created with metadata and, when the request carries one, the bundled model.
    public void createImportedArchives(RequestContext requestContext, CreateImportedArchivesRequest request) {
        new DesignTime(requestContext).create(request, CpiArtifactType.IMPORTED_ARCHIVES, request.getBundledModel());
    }

    public String deployImportedArchives(RequestContext requestContext, String packageExternalId, String artifactExternalId, String artifactName) {
        Runtime runtime = new Runtime(requestContext);
        return runtime.deploy(runtime.designTime().getArtifact(packageExternalId, artifactExternalId), null);
    }
}
