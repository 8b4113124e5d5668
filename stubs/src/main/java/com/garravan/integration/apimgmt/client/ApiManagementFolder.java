// Stand-in for an API Management system: its data lives under <system folder>/apimanagement.
package com.garravan.integration.apimgmt.client;

import com.garravan.integration.common.entity.RequestContext;
import com.garravan.integration.common.stub.SystemFolder;

import java.nio.file.Path;

final class ApiManagementFolder {

    private ApiManagementFolder() {
    }

    static Path of(RequestContext requestContext, String kind) {
        return SystemFolder.of(requestContext).resolve("apimanagement").resolve(kind);
    }
}
