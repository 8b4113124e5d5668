// Stand-in for the runtime of a Cloud Integration tenant: deployments and deploy tasks kept under runtime/ and tasks/ of the tenant folder.
package com.garravan.integration.cpi.stub;

import com.garravan.integration.common.entity.RequestContext;
import com.garravan.integration.cpi.entity.designtime_artifacts.CpiArtifact;
import com.garravan.integration.cpi.entity.designtime_artifacts.CpiArtifactType;
import com.garravan.integration.cpi.entity.runtime_artifacts.IntegrationContent;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class Runtime {

    public static final String DEFAULT_LOCATION = "cloudintegration";

    private static final Pattern ADDRESS = Pattern.compile("<key>address</key>\\s*<value>([^<]+)</value>");

    private static final Map<CpiArtifactType, String> RUNTIME_TYPES = Map.of(
        CpiArtifactType.INTEGRATION_FLOW, "INTEGRATION_FLOW",
        CpiArtifactType.VALUE_MAPPING, "VALUE_MAPPING",
        CpiArtifactType.MESSAGE_MAPPING, "MESSAGE_MAPPING",
        CpiArtifactType.SCRIPT_COLLECTION, "SCRIPT_COLLECTION",
        CpiArtifactType.FUNCTION_LIBRARIES, "FUNCTION_LIBRARIES",
        CpiArtifactType.IMPORTED_ARCHIVES, "IMPORTED_ARCHIVES"
    );

    private final DesignTime designTime;

    private final Tenant tenant;

    private final String location;

    public Runtime(RequestContext context) {
        this.designTime = new DesignTime(context);
        this.tenant = designTime.tenant();
        String runtimeLocationId = context.getRuntimeLocationId() != null ? context.getRuntimeLocationId() : context.getDefaultRuntimeLocationId();
        this.location = runtimeLocationId != null ? runtimeLocationId : DEFAULT_LOCATION;
    }

    public DesignTime designTime() {
        return designTime;
    }

    public String location() {
        return location;
    }

    private Path file(String artifactId) {
        return tenant.path("runtime", location, artifactId + ".json");
    }

    public Optional<Deployment> find(String artifactId) {
        return tenant.find(file(artifactId), Deployment.class);
    }

    public Deployment get(String artifactId) {
        return find(artifactId).orElseThrow(() -> tenant.notFound("Deployed artifact " + artifactId + " on runtime " + location));
    }

    public List<Deployment> all() {
        List<Deployment> deployments = new ArrayList<>();
        for (Path child : tenant.children(tenant.path("runtime", location))) {
            tenant.find(child, Deployment.class).ifPresent(deployments::add);
        }
        return deployments;
    }

    public void save(Deployment deployment) {
        tenant.write(file(deployment.getContent().getId()), deployment);
    }

    public void undeploy(String artifactId) {
        tenant.delete(file(artifactId), "Deployed artifact " + artifactId + " on runtime " + location);
    }

    // Deploys at once (the stand-in has no build step) and returns the id of a finished deploy task.
    public String deploy(CpiArtifact artifact, String deployedBy) {
        Deployment deployment = new Deployment();
        IntegrationContent content = new IntegrationContent();
        content.setId(artifact.getExternalId());
        content.setExternalId(artifact.getExternalId() + "$" + UUID.randomUUID());
        content.setName(artifact.getDisplayedName() != null ? artifact.getDisplayedName() : artifact.getTechnicalName());
        content.setVersion(artifact.getVersion());
        content.setType(RUNTIME_TYPES.get(artifact.getType()));
        content.setDeployedBy(deployedBy);
        content.setDeployedOn(new Date());
        content.setRuntimeLocationId(location);
        IntegrationContent.LogConfiguration logConfiguration = new IntegrationContent.LogConfiguration();
        logConfiguration.setLogLevel("INFO");
        // A tenant allows trace unless its tenant.json says "traceEnabled": false.
        logConfiguration.setTraceEnabled(!Boolean.FALSE.equals(tenant.find(tenant.path("tenant.json"), Map.class).map(settings -> settings.get("traceEnabled")).orElse(null)));
        content.setLogConfiguration(logConfiguration);
        try {
            byte[] zip = designTime.content(artifact);
            // Endpoints here are the raw values of every address property found in the .iflw
            // files, whichever channel holds them, and not the full URLs with host and adapter
            // path that a real tenant lists for a deployed flow.
            deployment.setEndpoints(new ArrayList<>(senderAddresses(zip)));
            deployment.setExternalizedProperties(designTime.configurations(artifact));
            content.setStatus("STARTED");
        } catch (RuntimeException | IOException e) {
            content.setStatus("ERROR");
            content.setErrorInformation(e.getMessage());
        }
        deployment.setContent(content);
        save(deployment);

        String taskId = UUID.randomUUID().toString();
        tenant.write(tenant.path("tasks", taskId + ".json"), Map.of(
            "artifactId", artifact.getExternalId(),
            "status", "STARTED".equals(content.getStatus()) ? "SUCCESS" : "FAIL"
        ));
        return taskId;
    }

    public String taskStatus(String taskId) {
        Map<?, ?> task = tenant.read(tenant.path("tasks", taskId + ".json"), Map.class, "Deploy task " + taskId);
        return String.valueOf(task.get("status"));
    }

    private static List<String> senderAddresses(byte[] zip) throws IOException {
        List<String> addresses = new ArrayList<>();
        try (ZipInputStream zipInputStream = new ZipInputStream(new ByteArrayInputStream(zip))) {
            ZipEntry entry;
            while ((entry = zipInputStream.getNextEntry()) != null) {
                if (entry.getName().endsWith(".iflw")) {
                    Matcher matcher = ADDRESS.matcher(new String(zipInputStream.readAllBytes(), StandardCharsets.UTF_8));
                    while (matcher.find()) {
                        addresses.add(matcher.group(1).trim());
                    }
                }
            }
        }
        return addresses;
    }
}
