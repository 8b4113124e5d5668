// Stands in for IntegrationPackageClient of the maker's Cloud Integration client library; works on the stand-in tenant folder (see cpi.stub.Tenant).
package com.garravan.integration.cpi.client;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.dataformat.xml.XmlMapper;
import com.garravan.integration.common.entity.RequestContext;
import com.garravan.integration.common.exception.ClientIntegrationException;
import com.garravan.integration.common.factory.HttpClientsFactory;
import com.garravan.integration.cpi.entity.designtime_artifacts.CpiArtifact;
import com.garravan.integration.cpi.entity.designtime_artifacts.CreateOrUpdatePackageRequest;
import com.garravan.integration.cpi.entity.designtime_artifacts.IntegrationPackage;
import com.garravan.integration.cpi.stub.DesignTime;
import com.garravan.integration.cpi.stub.ODataFilter;

import java.util.List;

public class IntegrationPackageClient {

    // The stand-in reaches the tenant through its folder, so the factory's connection settings go unused.
    public IntegrationPackageClient(HttpClientsFactory httpClientsFactory) {
    }

    public List<IntegrationPackage> getIntegrationPackages(RequestContext requestContext, String filter) {
        return ODataFilter.parse(filter).filter(new DesignTime(requestContext).packages());
    }

    public IntegrationPackage getIntegrationPackageByTechnicalName(RequestContext requestContext, String technicalName) {
        return getIntegrationPackageByTechnicalName(requestContext, technicalName, true);
    }

    public IntegrationPackage getIntegrationPackageByTechnicalName(RequestContext requestContext, String technicalName, boolean failIfNotFound) {
        DesignTime designTime = new DesignTime(requestContext);
        return failIfNotFound ? designTime.getPackage(technicalName) : designTime.findPackage(technicalName).orElse(null);
    }

    public IntegrationPackage createIntegrationPackage(RequestContext requestContext, CreateOrUpdatePackageRequest request) {
        DesignTime designTime = new DesignTime(requestContext);
        if (designTime.findPackage(request.getTechnicalName()).isPresent()) {
            throw new ClientIntegrationException("Integration package " + request.getTechnicalName() + " already exists");
        }
        IntegrationPackage integrationPackage = new IntegrationPackage();
        integrationPackage.setExternalId(request.getTechnicalName());
        integrationPackage.setTechnicalName(request.getTechnicalName());
        apply(integrationPackage, request);
        designTime.savePackage(integrationPackage);
        return integrationPackage;
    }

    public IntegrationPackage updateIntegrationPackage(RequestContext requestContext, String packageExternalId, CreateOrUpdatePackageRequest request) {
        DesignTime designTime = new DesignTime(requestContext);
        IntegrationPackage integrationPackage = designTime.getPackage(packageExternalId);
        apply(integrationPackage, request);
        designTime.savePackage(integrationPackage);
        return integrationPackage;
    }

    public void deletePackage(String technicalName, RequestContext requestContext) {
        DesignTime designTime = new DesignTime(requestContext);
        designTime.getPackage(technicalName);
        for (CpiArtifact artifact : designTime.artifacts(technicalName)) {
            designTime.checkNotLocked(artifact);
        }
        designTime.tenant().delete(designTime.packageFolder(technicalName), "Integration package " + technicalName);
    }

    // The package metadata as XML, one element per property of the package.
    public byte[] downloadPackage(RequestContext requestContext, String technicalName) {
        try {
            return new XmlMapper().writeValueAsBytes(new DesignTime(requestContext).getPackage(technicalName));
        } catch (JsonProcessingException e) {
            throw new ClientIntegrationException("Cannot export integration package " + technicalName, e);
        }
    }

    private static void apply(IntegrationPackage integrationPackage, CreateOrUpdatePackageRequest request) {
        integrationPackage.setDisplayedName(request.getDisplayName());
        integrationPackage.setShortDescription(request.getShortDescription());
        integrationPackage.setVendor(request.getVendor());
        integrationPackage.setVersion(request.getVersion());
        integrationPackage.setKeywords(request.getKeywords());
        integrationPackage.setProducts(request.getProducts());
        integrationPackage.setCountries(request.getCountries());
        integrationPackage.setIndustries(request.getIndustries());
        integrationPackage.setLineOfBusiness(request.getLineOfBusiness());
    }
}
