// Stands in for IntegrationPackageCustomTagsClient of the maker's Cloud Integration client library: custom tags of a package, kept in packages/<package>/custom-tags.json of the stand-in tenant folder.
package com.garravan.integration.cpi.client;

import com.garravan.integration.common.entity.RequestContext;
import com.garravan.integration.common.factory.HttpClientsFactory;
import com.garravan.integration.cpi.entity.tags.CustomTag;
import com.garravan.integration.cpi.stub.DesignTime;

import java.util.List;

public class IntegrationPackageCustomTagsClient {

    // The stand-in reaches the tenant through its folder, so the factory's connection settings go unused.
    public IntegrationPackageCustomTagsClient(HttpClientsFactory httpClientsFactory) {
    }

    public List<CustomTag> getCustomTags(RequestContext requestContext, String packageTechnicalName) {
        DesignTime designTime = new DesignTime(requestContext);
        designTime.getPackage(packageTechnicalName);
        return designTime.tenant().readList(designTime.packageFolder(packageTechnicalName).resolve("custom-tags.json"), CustomTag.class);
    }

    public void updateCustomTags(RequestContext requestContext, String packageTechnicalName, List<CustomTag> customTags) {
        DesignTime designTime = new DesignTime(requestContext);
        designTime.getPackage(packageTechnicalName);
        designTime.tenant().write(designTime.packageFolder(packageTechnicalName).resolve("custom-tags.json"), customTags);
    }
}
