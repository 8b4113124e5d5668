// Stands in for IntegrationContentWebApiClient of the maker's Cloud Integration client library: deployed artifacts as the tenant's web UI API lists them, on the stand-in tenant folder.
package com.garravan.integration.cpi.client;

import com.garravan.integration.common.entity.RequestContext;
import com.garravan.integration.common.factory.HttpClientsFactory;
import com.garravan.integration.cpi.entity.runtime_artifacts.IntegrationContent;
import com.garravan.integration.cpi.stub.Deployment;
import com.garravan.integration.cpi.stub.Runtime;

import java.util.List;
import java.util.Objects;

public class IntegrationContentWebApiClient {

    // The stand-in reaches the tenant through its folder, so the factory's connection settings go unused.
    public IntegrationContentWebApiClient(HttpClientsFactory httpClientsFactory) {
    }

    public List<IntegrationContent> getAllIntegrationRuntimeArtifacts(RequestContext requestContext) {
        return new Runtime(requestContext).all().stream().map(Deployment::getContent).toList();
    }

    public IntegrationContent getIntegrationRuntimeArtifact(RequestContext requestContext, String runtimeArtifactId) {
        return findByRuntimeArtifactId(new Runtime(requestContext), runtimeArtifactId).getContent();
    }

    static Deployment findByRuntimeArtifactId(Runtime runtime, String runtimeArtifactId) {
        return runtime.all().stream()
            .filter(deployment -> Objects.equals(deployment.getContent().getExternalId(), runtimeArtifactId))
            .findFirst()
            .orElseThrow(() -> runtime.designTime().tenant().notFound("Runtime artifact " + runtimeArtifactId + " on runtime " + runtime.location()));
    }
}
