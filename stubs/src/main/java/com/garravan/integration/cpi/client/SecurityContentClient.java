// Stands in for the security material part of the maker's Cloud Integration client library: keeps what was stored under security-content/<name>.json of the stand-in tenant folder.
package com.garravan.integration.cpi.client;

import com.garravan.integration.common.entity.RequestContext;
import com.garravan.integration.common.exception.ClientIntegrationException;
import com.garravan.integration.common.factory.HttpClientsFactory;
import com.garravan.integration.cpi.entity.security.SecurityContent;
import com.garravan.integration.cpi.entity.security.request.SecurityContentRequest;
import com.garravan.integration.cpi.stub.Tenant;

import java.nio.file.Path;
import java.util.Date;
import java.util.List;

/**
 * Only the metadata is written: the stand-in runs no iFlow that would need the secret, so no
 * password or key lands on disk. The kind is the request type without "Request"
 * (UserCredentials, OAuth2ClientCredentials, SecureParameter).
 */
public class SecurityContentClient {

    // The stand-in reaches the tenant through its folder, so the factory's connection settings go unused.
    public SecurityContentClient(HttpClientsFactory httpClientsFactory) {
    }

    // The folder holds one <name>.json per stored material, no subfolders.
    public List<SecurityContent> getSecurityContents(RequestContext requestContext) {
        Tenant tenant = Tenant.of(requestContext);
        return tenant.readEach(tenant.path("security-content"), "", SecurityContent.class);
    }

    public SecurityContent createSecurityContent(RequestContext requestContext, SecurityContentRequest request) {
        Tenant tenant = Tenant.of(requestContext);
        if (tenant.find(file(tenant, request.getName()), SecurityContent.class).isPresent()) {
            throw new ClientIntegrationException("Security material " + request.getName() + " already exists");
        }
        return store(tenant, request);
    }

    public SecurityContent updateSecurityContent(RequestContext requestContext, SecurityContentRequest request) {
        Tenant tenant = Tenant.of(requestContext);
        SecurityContent existing = tenant.read(file(tenant, request.getName()), SecurityContent.class, "Security material " + request.getName());
        if (!existing.getKind().equals(kindOf(request))) {
            throw new ClientIntegrationException("Security material " + request.getName() + " is a " + existing.getKind());
        }
        return store(tenant, request);
    }

    public void deleteSecurityContent(RequestContext requestContext, String name) {
        Tenant tenant = Tenant.of(requestContext);
        tenant.delete(file(tenant, name), "Security material " + name);
    }

    private static SecurityContent store(Tenant tenant, SecurityContentRequest request) {
        SecurityContent content = new SecurityContent();
        content.setName(request.getName());
        content.setKind(kindOf(request));
        content.setDescription(request.getDescription());
        content.setStatus("DEPLOYED");
        content.setDeployedOn(new Date());
        tenant.write(file(tenant, request.getName()), content);
        return content;
    }

    private static String kindOf(SecurityContentRequest request) {
        return request.getClass().getSimpleName().replaceFirst("Request$", "");
    }

    private static Path file(Tenant tenant, String name) {
        return tenant.path("security-content", name + ".json");
    }
}
