package com.garravan.irt.changetracking;

import org.apache.camel.builder.RouteBuilder;
import org.springframework.stereotype.Component;

/**
 * Creates a shared resource from an iFlow resource or adds the resource to an existing one, and
 * writes a shared resource into the iFlows using it; the REST API and the PI to CPI migration send
 * to it with the request and its ids as headers.
 */
@Component
public class SharedResourceManagementPipeline extends RouteBuilder {

    /**
     * Both entry points are direct endpoints, so the sending thread runs the service bean and gets
     * any exception it throws. Only the create route checks the licence.
     */
    @Override
    public void configure() {
        // The licence is checked before anything is stored, as in the synchronization route.
        from("direct:createOrAddSharedResourceToIFlowEntryPoint")
                .routeId("createOrAddSharedResourceToIFlowRoute")
                .setHeader("irtLicense").method("licensePersistenceService", "getIrtLicense(${header.organizationId})")
                .setHeader("productLicense", simple("${header.irtLicense.productLicense}"))
                .bean("licenseService", "validateLicenseAndThrowExceptionIfNotValid(${header.irtLicense})")
                .bean("sharedResourceManagementService", "createOrAddSharedResourceToIFlow");

        // Failures of single iFlows are kept in the result that the REST API reads back.
        from("direct:updateSharedResourceEntryPoint")
                .routeId("updateSharedResourceRoute")
                .bean("sharedResourceManagementService", "updateSharedResource");
    }
}
