// Stands in for ApiProxyObjectClient of the maker's API Management client library; proxies are <system folder>/apimanagement/apiproxies/<name>.zip.
package com.garravan.integration.apimgmt.client;

import com.garravan.integration.common.entity.RequestContext;
import com.garravan.integration.common.exception.ClientIntegrationException;
import com.garravan.integration.common.factory.HttpClientsFactory;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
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
}
