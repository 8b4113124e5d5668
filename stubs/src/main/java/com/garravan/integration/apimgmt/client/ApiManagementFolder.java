// Stand-in for an API Management system: its data lives under <system folder>/apimanagement.
package com.garravan.integration.apimgmt.client;

import com.garravan.integration.common.entity.RequestContext;
import com.garravan.integration.common.exception.ClientIntegrationException;
import com.garravan.integration.common.stub.SystemFolder;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Date;

final class ApiManagementFolder {

    private ApiManagementFolder() {
    }

    static Path of(RequestContext requestContext, String kind) {
        return SystemFolder.of(requestContext).resolve("apimanagement").resolve(kind);
    }

    // An object's modification time is the one of its file, in the milliseconds the system reports.
    static Date modificationDate(Path file) {
        try {
            return new Date(Files.getLastModifiedTime(file).toMillis());
        } catch (IOException ex) {
            throw new ClientIntegrationException(String.format("%s is not found", file.getFileName()), ex);
        }
    }
}
