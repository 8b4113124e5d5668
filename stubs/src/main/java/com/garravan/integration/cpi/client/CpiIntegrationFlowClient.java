// Stands in for CpiIntegrationFlowClient of the maker's Cloud Integration client library; works on the stand-in tenant folder (see cpi.stub.Tenant).
package com.garravan.integration.cpi.client;

import com.garravan.integration.common.entity.RequestContext;
import com.garravan.integration.common.exception.ClientIntegrationException;
import com.garravan.integration.common.factory.HttpClientsFactory;
import com.garravan.integration.cpi.entity.designtime_artifacts.CpiArtifact;
import com.garravan.integration.cpi.entity.designtime_artifacts.CpiArtifactType;
import com.garravan.integration.cpi.entity.designtime_artifacts.CreateIFlowRequest;
import com.garravan.integration.cpi.entity.designtime_artifacts.UpdateIFlowRequest;
import com.garravan.integration.cpi.entity.runtime_artifacts.DeployedArtifact;
import com.garravan.integration.cpi.entity.runtime_artifacts.IFlowRuntimeData;
import com.garravan.integration.cpi.entity.runtime_artifacts.IntegrationContent;
import com.garravan.integration.cpi.stub.DesignTime;
import com.garravan.integration.cpi.stub.Deployment;
import com.garravan.integration.cpi.stub.Runtime;

import java.util.List;

public class CpiIntegrationFlowClient {

    // The stand-in reaches the tenant through its folder, so the factory's connection settings go unused.
    public CpiIntegrationFlowClient(HttpClientsFactory httpClientsFactory) {
    }

    public void createIFlow(RequestContext requestContext, CreateIFlowRequest request) {
        new DesignTime(requestContext).create(request, CpiArtifactType.INTEGRATION_FLOW, request.getBundledModel());
    }

    public void updateArtifact(RequestContext requestContext, UpdateIFlowRequest request) {
        new DesignTime(requestContext).update(request, CpiArtifactType.INTEGRATION_FLOW);
    }

    public byte[] downloadIFlow(RequestContext requestContext, String packageExternalId, String iFlowExternalId) {
        DesignTime designTime = new DesignTime(requestContext);
        return designTime.content(designTime.getArtifact(packageExternalId, iFlowExternalId));
    }

    public String deployIFlow(RequestContext requestContext, String packageExternalId, String iFlowExternalId, String iFlowName) {
        Runtime runtime = new Runtime(requestContext);
        return runtime.deploy(runtime.designTime().getArtifact(packageExternalId, iFlowExternalId), null);
    }

    // The public API deploys the latest version by id; it returns the deploy task id.
    public String deployIFlowViaPublicApi(RequestContext requestContext, String iFlowName) {
        Runtime runtime = new Runtime(requestContext);
        return runtime.deploy(runtime.designTime().getArtifact(iFlowName), null);
    }

    public String checkDeploymentStatus(RequestContext requestContext, String taskId) {
        return new Runtime(requestContext).taskStatus(taskId);
    }

    public DeployedArtifact getDeployedArtifactInfo(RequestContext requestContext, String iFlowName) {
        IntegrationContent content = new Runtime(requestContext).get(iFlowName).getContent();
        DeployedArtifact deployedArtifact = new DeployedArtifact();
        deployedArtifact.setId(content.getExternalId());
        deployedArtifact.setDeployState("DEPLOYED");
        deployedArtifact.setSemanticState("ERROR".equals(content.getStatus()) ? "ERROR" : "STARTED");
        return deployedArtifact;
    }

    public void deleteAndUndeployIFlow(RequestContext requestContext, String iFlowName) {
        Runtime runtime = new Runtime(requestContext);
        CpiArtifact artifact = runtime.designTime().getArtifact(iFlowName);
        if (runtime.find(iFlowName).isPresent()) {
            runtime.undeploy(iFlowName);
        }
        runtime.designTime().delete(artifact.getPackageExternalId(), artifact.getExternalId());
    }

    // Each iFlow on its own runtime location; trace stays on until the iFlow is deployed anew.
    public void setTraceLogLevelForIFlows(RequestContext requestContext, List<IFlowRuntimeData> iFlows) {
        for (IFlowRuntimeData iFlow : iFlows) {
            RequestContext iFlowContext = iFlow.getRuntimeLocationId() == null
                ? requestContext
                : requestContext.toBuilder().runtimeLocationId(iFlow.getRuntimeLocationId()).build();
            Runtime runtime = new Runtime(iFlowContext);
            Deployment deployment = runtime.get(iFlow.getTechnicalName());
            IntegrationContent.LogConfiguration logConfiguration = deployment.getContent().getLogConfiguration();
            if (!logConfiguration.isTraceEnabled()) {
                throw new ClientIntegrationException("Trace is not allowed on the tenant of iFlow " + iFlow.getTechnicalName());
            }
            logConfiguration.setLogLevel("TRACE");
            logConfiguration.setTraceActive(true);
            runtime.save(deployment);
        }
    }
}
