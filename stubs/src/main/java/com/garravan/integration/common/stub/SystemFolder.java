// Stand-in for the outside systems' hosts: maps the host of a RequestContext to its folder under the stand-in base directory.
package com.garravan.integration.common.stub;

import com.garravan.integration.common.entity.RequestContext;
import com.garravan.integration.common.exception.ClientIntegrationException;

import java.io.IOException;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

public final class SystemFolder {

    public static final String BASE_DIR_PROPERTY = "irt.stub.systems-dir";

    public static final String BASE_DIR_ENVIRONMENT_VARIABLE = "IRT_STUB_SYSTEMS_DIR";

    private SystemFolder() {
    }

    public static Path baseDirectory() {
        String baseDir = System.getProperty(BASE_DIR_PROPERTY);
        if (baseDir == null || baseDir.isBlank()) {
            baseDir = System.getenv(BASE_DIR_ENVIRONMENT_VARIABLE);
        }
        if (baseDir == null || baseDir.isBlank()) {
            return Paths.get(System.getProperty("java.io.tmpdir"), "irt-stub-systems");
        }
        return Paths.get(baseDir);
    }

    public static Path of(RequestContext context) {
        Path folder = locate(context);
        try {
            return Files.createDirectories(folder);
        } catch (IOException e) {
            throw new ClientIntegrationException("Cannot create folder of system " + folder.getFileName(), e);
        }
    }

    // Same folder as of(), without creating it: a stand-in that must tell an unknown host apart uses this.
    public static Path locate(RequestContext context) {
        if (context == null || context.getConnectionProperties() == null || context.getConnectionProperties().getUrl() == null) {
            throw new ClientIntegrationException("Request context has no system URL");
        }
        String url = context.getConnectionProperties().getUrl().trim();
        String host = URI.create(url.contains("://") ? url : "https://" + url).getHost();
        if (host == null || host.isBlank()) {
            throw new ClientIntegrationException("No host in system URL " + url);
        }
        return baseDirectory().resolve(host.toLowerCase());
    }
}
