// Stands in for ArtifactResourcesClient of the maker's Cloud Integration client library: lists the resources inside an artifact's content zip in the stand-in tenant folder.
package com.garravan.integration.cpi.client;

import com.garravan.integration.common.entity.RequestContext;
import com.garravan.integration.common.exception.ClientIntegrationException;
import com.garravan.integration.common.factory.HttpClientsFactory;
import com.garravan.integration.cpi.entity.designtime_artifacts.ArtifactReference;
import com.garravan.integration.cpi.entity.designtime_artifacts.ArtifactResource;
import com.garravan.integration.cpi.entity.designtime_artifacts.ArtifactResources;
import com.garravan.integration.cpi.entity.designtime_artifacts.CpiArtifact;
import com.garravan.integration.cpi.entity.designtime_artifacts.CpiArtifactType;
import com.garravan.integration.cpi.stub.DesignTime;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Resources are the files under src/main/resources/ of the content zip, but for the iFlow model in
 * scenarioflows/ (under src/main/<type>/ for function libraries); references to other artifacts are read from references.json in the
 * artifact's folder.
 */
public class ArtifactResourcesClient {

    private static final Set<String> SCRIPTS = Set.of("groovy", "gsh", "js");

    private static final Set<String> MAPPINGS = Set.of("mmap", "opmap", "xsl", "xslt");

    private static final Set<String> SCHEMAS = Set.of("xsd", "wsdl", "edmx", "json");

    // The stand-in reaches the tenant through its folder, so the factory's connection settings go unused.
    public ArtifactResourcesClient(HttpClientsFactory httpClientsFactory) {
    }

    public ArtifactResources getArtifactResources(RequestContext requestContext, String packageExternalId, String artifactExternalId, CpiArtifactType artifactType) {
        DesignTime designTime = new DesignTime(requestContext);
        CpiArtifact artifact = designTime.getArtifact(packageExternalId, artifactExternalId);
        ArtifactResources resources = new ArtifactResources();
        resources.setResourceList(resources(designTime.content(artifact), artifactType));
        resources.setReferenceList(designTime.tenant().readList(designTime.artifactFolder(packageExternalId, artifactExternalId).resolve("references.json"), ArtifactReference.class));
        return resources;
    }

    private static List<ArtifactResource> resources(byte[] content, CpiArtifactType artifactType) {
        List<ArtifactResource> resources = new ArrayList<>();
        try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(content))) {
            ZipEntry entry;
            while ((entry = zip.getNextEntry()) != null) {
                String[] path = entry.getName().split("/");
                if (entry.isDirectory() || path.length < 4 || !path[0].equals("src") || !path[1].equals("main")) {
                    continue;
                }
                boolean functionLibrary = artifactType == CpiArtifactType.FUNCTION_LIBRARIES && !path[2].equals("resources");
                // The iFlow's own model (scenarioflows/) is the artifact, not one of its resources.
                if (!functionLibrary && (!path[2].equals("resources") || path[3].equals("scenarioflows"))) {
                    continue;
                }
                String fileName = path[path.length - 1];
                int dot = fileName.lastIndexOf('.');
                ArtifactResource resource = new ArtifactResource();
                resource.setResourceName(dot < 0 ? fileName : fileName.substring(0, dot));
                resource.setResourceExtension(dot < 0 ? "" : fileName.substring(dot + 1));
                resource.setResourceLocation(String.join("/", List.of(path).subList(3, path.length - 1)));
                resource.setResourceType(functionLibrary ? path[2] : resource.getResourceExtension());
                resource.setResourceCategory(category(resource.getResourceExtension(), functionLibrary, artifactType));
                resources.add(resource);
            }
        } catch (IOException e) {
            throw new ClientIntegrationException("Cannot read the content of the artifact", e);
        }
        return resources;
    }

    private static String category(String extension, boolean functionLibrary, CpiArtifactType artifactType) {
        if (functionLibrary) {
            return "FUNC_LIB";
        }
        if (extension.equals("jar")) {
            return artifactType == CpiArtifactType.IMPORTED_ARCHIVES ? "IMPORTED_ARCHIVE" : "ARCHIVE";
        }
        if (SCRIPTS.contains(extension)) {
            return "SCRIPT";
        }
        if (MAPPINGS.contains(extension)) {
            return "MAPPING";
        }
        return SCHEMAS.contains(extension) ? "SCHEMA" : "OTHER";
    }
}
