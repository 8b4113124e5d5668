// Stand-in for the design-time workspace of a Cloud Integration tenant: packages, their artifacts and documents in the tenant folder.
package com.garravan.integration.cpi.stub;

import com.garravan.integration.common.entity.RequestContext;
import com.garravan.integration.common.exception.ClientIntegrationException;
import com.garravan.integration.cpi.entity.designtime_artifacts.CpiArtifact;
import com.garravan.integration.cpi.entity.designtime_artifacts.CpiArtifactType;
import com.garravan.integration.cpi.entity.designtime_artifacts.IntegrationPackage;
import com.garravan.integration.cpi.entity.lock.exception.CpiEntityIsLockedException;
import com.garravan.integration.cpi.entity.runtime_artifacts.CpiExternalConfiguration;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Date;
import java.util.List;
import java.util.Optional;

public class DesignTime {

    public static final String PACKAGES = "packages";

    public static final String PACKAGE_FILE = "package.json";

    public static final String ARTIFACTS = "artifacts";

    public static final String ARTIFACT_FILE = "artifact.json";

    public static final String CONTENT_FILE = "content.zip";

    public static final String CONFIGURATIONS_FILE = "configurations.json";

    public static final String LOCK_FILE = "lock.txt";

    public static final String ADDITIONAL_ATTRIBUTES_FILE = "additional-attributes.json";

    private final Tenant tenant;

    public DesignTime(RequestContext context) {
        this.tenant = Tenant.of(context);
    }

    public Tenant tenant() {
        return tenant;
    }

    public Path packageFolder(String packageId) {
        return tenant.path(PACKAGES, packageId);
    }

    public List<IntegrationPackage> packages() {
        return tenant.children(tenant.path(PACKAGES)).stream()
            .map(folder -> findPackage(Tenant.nameOf(folder)))
            .flatMap(Optional::stream)
            .toList();
    }

    // A package.json put there by hand may leave out the ids: the folder name is the package id.
    // No package has a null id: the tenant answers "not found" for it.
    public Optional<IntegrationPackage> findPackage(String packageId) {
        if (packageId == null) {
            return Optional.empty();
        }
        return tenant.find(packageFolder(packageId).resolve(PACKAGE_FILE), IntegrationPackage.class).map(integrationPackage -> {
            integrationPackage.setExternalId(packageId);
            if (integrationPackage.getTechnicalName() == null) {
                integrationPackage.setTechnicalName(packageId);
            }
            if (integrationPackage.getModificationDate() == null) {
                integrationPackage.setModificationDate(lastModified(packageFolder(packageId).resolve(PACKAGE_FILE)));
            }
            return integrationPackage;
        });
    }

    public IntegrationPackage getPackage(String packageId) {
        return findPackage(packageId).orElseThrow(() -> tenant.notFound("Integration package " + packageId));
    }

    public void savePackage(IntegrationPackage integrationPackage) {
        integrationPackage.setModificationDate(new Date());
        tenant.write(packageFolder(integrationPackage.getExternalId()).resolve(PACKAGE_FILE), integrationPackage);
    }

    public Path artifactFolder(String packageId, String artifactId) {
        return packageFolder(packageId).resolve(ARTIFACTS).resolve(Tenant.fileName(artifactId));
    }

    public List<CpiArtifact> artifacts(String packageId) {
        return tenant.children(packageFolder(packageId).resolve(ARTIFACTS)).stream()
            .map(folder -> findArtifact(packageId, Tenant.nameOf(folder)))
            .flatMap(Optional::stream)
            .toList();
    }

    // Likewise an artifact.json may leave out the ids: they come from the folder names.
    public Optional<CpiArtifact> findArtifact(String packageId, String artifactId) {
        return tenant.find(artifactFolder(packageId, artifactId).resolve(ARTIFACT_FILE), CpiArtifact.class).map(artifact -> {
            artifact.setExternalId(artifactId);
            if (artifact.getTechnicalName() == null) {
                artifact.setTechnicalName(artifactId);
            }
            artifact.setPackageExternalId(packageId);
            if (artifact.getPackageTechnicalName() == null) {
                artifact.setPackageTechnicalName(packageId);
            }
            if (artifact.getModificationDate() == null) {
                artifact.setModificationDate(lastModified(artifactFolder(packageId, artifactId).resolve(ARTIFACT_FILE)));
            }
            return artifact;
        });
    }

    // A file put there by hand may leave out its modification date: the file's own time stands for it.
    private static Date lastModified(Path file) {
        try {
            return new Date(Files.getLastModifiedTime(file).toMillis());
        } catch (IOException e) {
            throw new ClientIntegrationException("Cannot read " + file, e);
        }
    }

    public CpiArtifact getArtifact(String packageId, String artifactId) {
        return findArtifact(packageId, artifactId).orElseThrow(() -> tenant.notFound("Artifact " + artifactId + " of package " + packageId));
    }

    // Design-time ids are unique on a tenant, so an artifact can be found without its package.
    public Optional<CpiArtifact> findArtifact(String artifactId) {
        for (IntegrationPackage integrationPackage : packages()) {
            Optional<CpiArtifact> artifact = findArtifact(integrationPackage.getExternalId(), artifactId);
            if (artifact.isPresent()) {
                return artifact;
            }
        }
        return Optional.empty();
    }

    public CpiArtifact getArtifact(String artifactId) {
        return findArtifact(artifactId).orElseThrow(() -> tenant.notFound("Artifact " + artifactId));
    }

    public byte[] content(CpiArtifact artifact) {
        return tenant.readBytes(artifactFolder(artifact.getPackageExternalId(), artifact.getExternalId()).resolve(CONTENT_FILE), "Content of artifact " + artifact.getExternalId());
    }

    public CpiArtifact create(ArtifactRequest request, CpiArtifactType type, byte[] content) {
        IntegrationPackage integrationPackage = getPackage(packageIdOf(request));
        String artifactId = request.getId() != null ? request.getId() : request.getName();
        if (findArtifact(artifactId).isPresent()) {
            throw new ClientIntegrationException("Artifact " + artifactId + " already exists");
        }
        CpiArtifact artifact = new CpiArtifact();
        artifact.setExternalId(artifactId);
        artifact.setTechnicalName(artifactId);
        artifact.setPackageExternalId(integrationPackage.getExternalId());
        artifact.setPackageTechnicalName(integrationPackage.getTechnicalName());
        artifact.setType(type);
        artifact.setVersion("1.0.0");
        return save(artifact, request, content);
    }

    public CpiArtifact update(ArtifactRequest request, CpiArtifactType type) {
        String artifactId = request.getId() != null ? request.getId() : request.getName();
        CpiArtifact artifact = request.getPackageExternalId() != null || request.getPackageTechnicalName() != null
            ? getArtifact(packageIdOf(request), artifactId)
            : getArtifact(artifactId);
        if (type != null && artifact.getType() != type) {
            throw new ClientIntegrationException("Artifact " + artifactId + " is a " + artifact.getType() + ", not a " + type);
        }
        checkNotLocked(artifact);
        artifact.setVersion(nextVersion(artifact.getVersion()));
        return save(artifact, request, request.getBundledModel());
    }

    public void delete(String packageId, String artifactId) {
        CpiArtifact artifact = getArtifact(packageId, artifactId);
        checkNotLocked(artifact);
        tenant.delete(artifactFolder(packageId, artifactId), "Artifact " + artifactId);
    }

    // A user locks an artifact (as an open edit on the tenant would) by putting lock.txt with the lock owner into its folder.
    public void checkNotLocked(CpiArtifact artifact) {
        Path lock = artifactFolder(artifact.getPackageExternalId(), artifact.getExternalId()).resolve(LOCK_FILE);
        if (Files.isRegularFile(lock)) {
            try {
                throw new CpiEntityIsLockedException(artifact.getExternalId(), Files.readString(lock, StandardCharsets.UTF_8).trim());
            } catch (IOException e) {
                throw new ClientIntegrationException("Cannot read " + lock, e);
            }
        }
    }

    public List<CpiExternalConfiguration> configurations(CpiArtifact artifact) {
        return tenant.readList(artifactFolder(artifact.getPackageExternalId(), artifact.getExternalId()).resolve(CONFIGURATIONS_FILE), CpiExternalConfiguration.class);
    }

    public void saveConfigurations(CpiArtifact artifact, List<CpiExternalConfiguration> configurations) {
        tenant.write(artifactFolder(artifact.getPackageExternalId(), artifact.getExternalId()).resolve(CONFIGURATIONS_FILE), configurations);
    }

    private CpiArtifact save(CpiArtifact artifact, ArtifactRequest request, byte[] content) {
        if (request.getName() != null) {
            artifact.setDisplayedName(request.getName());
        }
        if (request.getDescription() != null) {
            artifact.setDescription(request.getDescription());
        }
        artifact.setModificationDate(new Date());
        Path folder = artifactFolder(artifact.getPackageExternalId(), artifact.getExternalId());
        tenant.write(folder.resolve(ARTIFACT_FILE), artifact);
        if (content != null) {
            tenant.writeBytes(folder.resolve(CONTENT_FILE), content);
        }
        if (request.getAdditionalAttrs() != null) {
            tenant.write(folder.resolve(ADDITIONAL_ATTRIBUTES_FILE), request.getAdditionalAttrs());
        }
        return artifact;
    }

    private String packageIdOf(ArtifactRequest request) {
        return request.getPackageExternalId() != null ? request.getPackageExternalId() : request.getPackageTechnicalName();
    }

    private static String nextVersion(String version) {
        if (version == null || !version.matches("\\d+\\.\\d+\\.\\d+")) {
            return "1.0.0";
        }
        String[] parts = version.split("\\.");
        return parts[0] + "." + parts[1] + "." + (Integer.parseInt(parts[2]) + 1);
    }
}
