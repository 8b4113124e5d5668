// Stands in for IntegrationContentClient of the maker's Cloud Integration client library: deployed artifacts of a runtime, on the stand-in tenant folder.
package com.garravan.integration.cpi.client;

import com.garravan.integration.common.entity.RequestContext;
import com.garravan.integration.common.factory.HttpClientsFactory;
import com.garravan.integration.cpi.entity.runtime_artifacts.IntegrationContent;
import com.garravan.integration.cpi.entity.runtime_artifacts.RuntimeArtifactIdentifier;
import com.garravan.integration.cpi.stub.Deployment;
import com.garravan.integration.cpi.stub.Runtime;

import java.util.List;

public class IntegrationContentClient {

    // The stand-in reaches the tenant through its folder, so the factory's connection settings go unused.
    public IntegrationContentClient(HttpClientsFactory httpClientsFactory) {
    }

    public List<IntegrationContent> getAllIntegrationRuntimeArtifacts(RequestContext requestContext) {
        return new Runtime(requestContext).all().stream()
            .map(deployment -> withoutErrorInformation(deployment.getContent()))
            .toList();
    }

    public IntegrationContent getIntegrationRuntimeArtifact(RequestContext requestContext, RuntimeArtifactIdentifier identifier) {
        return withoutErrorInformation(find(requestContext, identifier).getContent());
    }

    public IntegrationContent getIntegrationRuntimeArtifactWithErrorInformation(RequestContext requestContext, RuntimeArtifactIdentifier identifier) {
        return find(requestContext, identifier).getContent();
    }

    public void undeployIntegrationRuntimeArtifact(RequestContext requestContext, RuntimeArtifactIdentifier identifier) {
        Runtime runtime = new Runtime(requestContext);
        runtime.undeploy(find(requestContext, identifier).getContent().getId());
    }

    static Deployment find(RequestContext requestContext, RuntimeArtifactIdentifier identifier) {
        Runtime runtime = new Runtime(requestContext);
        if (identifier.getTechnicalName() != null) {
            return runtime.get(identifier.getTechnicalName());
        }
        return IntegrationContentWebApiClient.findByRuntimeArtifactId(runtime, identifier.getRuntimeArtifactId());
    }

    private static IntegrationContent withoutErrorInformation(IntegrationContent content) {
        content.setErrorInformation(null);
        return content;
    }
}
