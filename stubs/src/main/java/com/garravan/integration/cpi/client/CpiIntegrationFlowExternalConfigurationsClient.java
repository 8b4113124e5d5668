// Stands in for CpiIntegrationFlowExternalConfigurationsClient of the maker's Cloud Integration client library: externalized iFlow parameters in configurations.json of the stand-in tenant folder.
package com.garravan.integration.cpi.client;

import com.garravan.integration.common.entity.RequestContext;
import com.garravan.integration.common.factory.HttpClientsFactory;
import com.garravan.integration.cpi.entity.designtime_artifacts.CpiArtifact;
import com.garravan.integration.cpi.entity.runtime_artifacts.CpiExternalConfiguration;
import com.garravan.integration.cpi.stub.DesignTime;
import com.garravan.integration.cpi.stub.Runtime;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class CpiIntegrationFlowExternalConfigurationsClient {

    // The stand-in reaches the tenant through its folder, so the factory's connection settings go unused.
    public CpiIntegrationFlowExternalConfigurationsClient(HttpClientsFactory httpClientsFactory) {
    }

    public List<CpiExternalConfiguration> getCpiExternalConfigurations(RequestContext requestContext, String iFlowName) {
        DesignTime designTime = new DesignTime(requestContext);
        return designTime.configurations(designTime.getArtifact(iFlowName));
    }

    // Given parameters replace those of the same key; the others stay.
    public void uploadCpiExternalConfiguration(RequestContext requestContext, String iFlowName, List<CpiExternalConfiguration> configurations) {
        DesignTime designTime = new DesignTime(requestContext);
        CpiArtifact artifact = designTime.getArtifact(iFlowName);
        designTime.checkNotLocked(artifact);
        Map<String, CpiExternalConfiguration> byKey = new LinkedHashMap<>();
        designTime.configurations(artifact).forEach(configuration -> byKey.put(configuration.getParameterKey(), configuration));
        configurations.forEach(configuration -> byKey.put(configuration.getParameterKey(), configuration));
        designTime.saveConfigurations(artifact, List.copyOf(byKey.values()));
    }

    public List<CpiExternalConfiguration> getDeployedArtifactExternalizedProperties(RequestContext requestContext, String runtimeArtifactId) {
        Runtime runtime = new Runtime(requestContext);
        return IntegrationContentWebApiClient.findByRuntimeArtifactId(runtime, runtimeArtifactId).getExternalizedProperties();
    }
}
