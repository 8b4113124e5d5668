// Stands in for CpiRuntimeArtifactClient of the maker's Cloud Integration client library: design-time artifacts of any kind, on the stand-in tenant folder.
package com.garravan.integration.cpi.client;

import com.garravan.integration.common.entity.RequestContext;
import com.garravan.integration.common.factory.HttpClientsFactory;
import com.garravan.integration.cpi.entity.designtime_artifacts.AdditionalAttributes;
import com.garravan.integration.cpi.entity.designtime_artifacts.CpiArtifact;
import com.garravan.integration.cpi.stub.ArtifactRequest;
import com.garravan.integration.cpi.stub.DesignTime;

import java.util.List;

public class CpiRuntimeArtifactClient {

    // The stand-in reaches the tenant through its folder, so the factory's connection settings go unused.
    public CpiRuntimeArtifactClient(HttpClientsFactory httpClientsFactory) {
    }

    public List<CpiArtifact> getArtifactsByPackage(RequestContext requestContext, String packageTechnicalName, String packageDisplayedName, String packageExternalId) {
        DesignTime designTime = new DesignTime(requestContext);
        designTime.getPackage(packageExternalId);
        return designTime.artifacts(packageExternalId);
    }

    public byte[] downloadArtifact(RequestContext requestContext, String packageExternalId, String artifactExternalId) {
        DesignTime designTime = new DesignTime(requestContext);
        return designTime.content(designTime.getArtifact(packageExternalId, artifactExternalId));
    }

    // Attributes kept with the artifact (additional-attributes.json); an artifact without any has empty attributes.
    public AdditionalAttributes getArtifactAdditionalAttributes(String packageExternalId, String artifactExternalId, RequestContext requestContext) {
        DesignTime designTime = new DesignTime(requestContext);
        designTime.getArtifact(packageExternalId, artifactExternalId);
        return designTime.tenant()
            .find(designTime.artifactFolder(packageExternalId, artifactExternalId).resolve(DesignTime.ADDITIONAL_ATTRIBUTES_FILE), AdditionalAttributes.class)
            .orElseGet(AdditionalAttributes::new);
    }

    public void updateArtifact(RequestContext requestContext, ArtifactRequest request) {
        new DesignTime(requestContext).update(request, null);
    }

    public void deleteArtifact(String packageExternalId, String artifactExternalId, String artifactName, RequestContext requestContext) {
        new DesignTime(requestContext).delete(packageExternalId, artifactExternalId);
    }
}
