// Stands in for ApiProxyObjectClient of the maker's API Management client library; proxies are <system folder>/apimanagement/apiproxies/<name>.zip.
package com.garravan.integration.apimgmt.client;

import com.garravan.integration.common.entity.RequestContext;
import com.garravan.integration.common.exception.ClientIntegrationException;
import com.garravan.integration.common.factory.HttpClientsFactory;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.stream.Stream;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class ApiProxyObjectClient {

    private static final String SUFFIX = ".zip";

    // The stand-in reads folders, so the HTTP settings are not needed.
    public ApiProxyObjectClient(HttpClientsFactory httpClientsFactory) {
    }

    // Names of all API proxies of the system.
    public List<String> getApiProxyNames(RequestContext requestContext) {
        Path folder = ApiManagementFolder.of(requestContext, "apiproxies");
        if (!Files.isDirectory(folder)) {
            return new ArrayList<>();
        }
        try (Stream<Path> files = Files.list(folder)) {
            return files.map(file -> file.getFileName().toString())
                .filter(name -> name.endsWith(SUFFIX))
                .map(name -> name.substring(0, name.length() - SUFFIX.length()))
                .sorted()
                .toList();
        } catch (IOException ex) {
            throw new ClientIntegrationException("Cannot list API proxies", ex);
        }
    }

    // Returns the proxy bundle (zip archive) as exported by API Management.
    public byte[] downloadApiProxy(RequestContext requestContext, String apiProxyName) {
        log.debug("#downloadApiProxy: {}", apiProxyName);
        Path archive = ApiManagementFolder.of(requestContext, "apiproxies").resolve(apiProxyName + SUFFIX);
        if (!Files.isRegularFile(archive)) {
            throw new ClientIntegrationException(String.format("API proxy %s is not found", apiProxyName));
        }
        try {
            return Files.readAllBytes(archive);
        } catch (IOException ex) {
            throw new ClientIntegrationException(String.format("Cannot read API proxy %s", apiProxyName), ex);
        }
    }

    // Stores the proxy bundle under its name, replacing the one there; returns the proxy's new modification time.
    public Date uploadApiProxy(RequestContext requestContext, String apiProxyName, byte[] apiProxyArchive) {
        log.debug("#uploadApiProxy: {}", apiProxyName);
        Path archive = ApiManagementFolder.of(requestContext, "apiproxies").resolve(apiProxyName + SUFFIX);
        try {
            Files.createDirectories(archive.getParent());
            Files.write(archive, apiProxyArchive);
        } catch (IOException ex) {
            throw new ClientIntegrationException(String.format("Cannot store API proxy %s", apiProxyName), ex);
        }
        return getApiProxyModificationDate(requestContext, apiProxyName);
    }

    public void deleteApiProxy(RequestContext requestContext, String apiProxyName) {
        log.debug("#deleteApiProxy: {}", apiProxyName);
        try {
            Files.deleteIfExists(ApiManagementFolder.of(requestContext, "apiproxies").resolve(apiProxyName + SUFFIX));
        } catch (IOException ex) {
            throw new ClientIntegrationException(String.format("Cannot delete API proxy %s", apiProxyName), ex);
        }
    }

    // The time the proxy was last changed on the system.
    public Date getApiProxyModificationDate(RequestContext requestContext, String apiProxyName) {
        return ApiManagementFolder.modificationDate(ApiManagementFolder.of(requestContext, "apiproxies").resolve(apiProxyName + SUFFIX));
    }
}
