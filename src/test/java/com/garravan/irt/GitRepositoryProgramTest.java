/*
 * Tests the Git integration end to end. Each test writes a tenant folder under the
 * irt.stub.systems-dir property and creates a bare repository on disk. It registers an agent whose
 * settings point at that repository, synchronizes, and then reads the tip of main to see what was
 * pushed. The first test covers Cloud Integration and API Management and checks the shared
 * template files and each platform's URL in gradle-irt.properties. The second test synchronizes
 * twice to show that a file removed from an iFlow archive also leaves the pushed tree.
 * committedFiles needs an earlier push to main, because it asserts that the branch exists.
 */
package com.garravan.irt;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.eclipse.jgit.api.Git;
import org.eclipse.jgit.lib.Repository;
import org.eclipse.jgit.revwalk.RevWalk;
import org.eclipse.jgit.treewalk.TreeWalk;
import org.junit.jupiter.api.Test;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.MediaType;

import static org.assertj.core.api.Assertions.assertThat;

class GitRepositoryProgramTest extends ProgramTest {

    /**
     * Root-level files expected in every pushed repository, whatever the platform; the test turns
     * them into varargs for containsKeys with toArray.
     */
    private static final List<String> TEMPLATE_FILES = List.of("build-irt.gradle", "settings-irt.gradle", ".gitignore-irt", "gradle-irt.properties");

    @Test
    void synchronizationWithGitPushesTheTemplateFilesOfCloudIntegrationAndApiManagement() throws Exception {
        HttpHeaders headers = signIn(createUser());
        headers.setContentType(MediaType.APPLICATION_JSON);
        // Gives the user's organization a license row before anything is synchronized; the id is
        // built from organizationId so each test's organization gets its own row.
        jdbcTemplate.update("INSERT INTO irt_license (id, organization_id) VALUES (?, ?)", organizationId + "-license", organizationId);
        Path artifact = Path.of(System.getProperty("irt.stub.systems-dir"), "git-cpi.example/packages/Billing/artifacts/Invoices");
        Files.createDirectories(artifact);
        // With artifact at git-cpi.example/packages/Billing/artifacts/Invoices,
        // "../../package.json" resolves to packages/Billing/package.json and
        // "../../../../tenant.json" to the host folder git-cpi.example; those folders already
        // exist, so the unnormalized paths can be written.
        Files.writeString(artifact.resolve("../../package.json"), "{\"displayedName\": \"Billing\", \"vendor\": \"Garravan\", \"version\": \"1.0.0\"}");
        Files.writeString(artifact.resolve("../../../../tenant.json"), "{\"iflMapHost\": \"git-cpi-iflmap.example\"}");
        Files.writeString(artifact.resolve("artifact.json"), "{\"type\": \"INTEGRATION_FLOW\", \"displayedName\": \"Invoices\", \"version\": \"1.0.0\"}");
        // content.zip gets one iflw entry named for Invoices, whose bytes are the Orders test
        // resource.
        try (ZipOutputStream zip = new ZipOutputStream(Files.newOutputStream(artifact.resolve("content.zip")))) {
            zip.putNextEntry(new ZipEntry("src/main/resources/scenarioflows/integrationflow/Invoices.iflw"));
            zip.write(Files.readAllBytes(Path.of("src/test/resources/iflow/Orders.iflw")));
        }
        // The API Management host folder is left empty, so its push is checked only for the
        // template files and its URL.
        Files.createDirectories(Path.of(System.getProperty("irt.stub.systems-dir"), "git-api.example"));

        // Each agent gets its own bare repository, so the two pushed trees are asserted
        // separately.
        Path cpiRemote = bareRepository();
        String cpiAgentId = registerAgent(headers, "GITCPI", "git-cpi.example", gitSettings(cpiRemote));
        synchronize(headers, cpiAgentId, "CLOUD_INTEGRATION", List.of("PACKAGE", "CPI_IFLOW"));
        Map<String, String> cpiFiles = committedFiles(cpiRemote);
        // Besides the root templates, the iFlow lands under <package>/IntegrationFlow/<artifact>/,
        // and a common Groovy test base class is pushed as well.
        assertThat(cpiFiles).containsKeys(TEMPLATE_FILES.toArray(String[]::new))
            .containsKeys("Billing/IntegrationFlow/Invoices/gradle.properties", "common/src/test/groovy/com/garravan/AbstractGroovyTest.groovy");
        // cpiUrl is built from https and the agent host, not from the iflMapHost in tenant.json;
        // irtClientId is checked only for its key.
        assertThat(cpiFiles.get("gradle-irt.properties")).contains("cpiUrl=https://git-cpi.example", "irtClientId=");

        Path apiRemote = bareRepository();
        // The agent is posted directly, with additionalData sent as a JSON string made by
        // serializing the git settings map.
        restTemplate.postForEntity("/api/agents", new HttpEntity<>(Map.of("systemId", "GITAPI", "platform", "API_MANAGEMENT", "protocol", "https",
            "host", "git-api.example", "port", 443, "username", "user", "password", "secret",
            "additionalData", new ObjectMapper().writeValueAsString(gitSettings(apiRemote))), headers), String.class);
        // The POST response is ignored, and the agent id is read back from the agent table by
        // organization and system id.
        String apiAgentId = jdbcTemplate.queryForObject("SELECT id FROM agent WHERE organization_id = ? AND system_id = 'GITAPI'", String.class, organizationId);
        synchronize(headers, apiAgentId, "API_MANAGEMENT", List.of("API_PROXY"));
        // extractingByKey moves the assertion onto that file's content, so contains checks the
        // properties text.
        assertThat(committedFiles(apiRemote)).containsKeys(TEMPLATE_FILES.toArray(String[]::new))
            .extractingByKey("gradle-irt.properties").asString().contains("apiManagementUrl=https://git-api.example");
    }

    @Test
    void aFileDroppedFromANestedFolderOfAnIFlowLeavesTheRepository() throws Exception {
        HttpHeaders headers = signIn(createUser());
        headers.setContentType(MediaType.APPLICATION_JSON);
        jdbcTemplate.update("INSERT INTO irt_license (id, organization_id) VALUES (?, ?)", organizationId + "-license", organizationId);
        Path artifact = Path.of(System.getProperty("irt.stub.systems-dir"), "git-drop.example/packages/Billing/artifacts/Invoices");
        Files.createDirectories(artifact);
        Files.writeString(artifact.resolve("../../package.json"), "{\"displayedName\": \"Billing\", \"vendor\": \"Garravan\", \"version\": \"1.0.0\"}");
        Files.writeString(artifact.resolve("../../../../tenant.json"), "{\"iflMapHost\": \"git-drop-iflmap.example\"}");
        String iflow = "src/main/resources/scenarioflows/integrationflow/Invoices.iflw";
        String script = "src/main/resources/script/old.groovy";
        // The first archive holds the iFlow plus a script in a nested resources folder.
        writeIFlow(artifact, Map.of(iflow, Files.readString(Path.of("src/test/resources/iflow/Orders.iflw")), script, "old()"));
        Path remote = bareRepository();
        String agentId = registerAgent(headers, "GITDROP", "git-drop.example", gitSettings(remote));
        synchronize(headers, agentId, "CLOUD_INTEGRATION", List.of("PACKAGE", "CPI_IFLOW"));
        // Archive entry paths are kept as they are, below the artifact folder in the repository.
        assertThat(committedFiles(remote)).containsKey("Billing/IntegrationFlow/Invoices/" + script);

        // The next version no longer has the script.
        writeIFlow(artifact, Map.of(iflow, Files.readString(Path.of("src/test/resources/iflow/Orders.iflw"))));
        // This call skips the helper and so leaves out the initializeGitRepository flag; the
        // assertions below show that the existing tree is updated, keeping the iflw and dropping
        // the script.
        synchronize(agentId, Map.of("registryTypes", List.of("CLOUD_INTEGRATION"), "trackedObjectTypes", List.of("PACKAGE", "CPI_IFLOW")), headers);
        assertThat(committedFiles(remote)).containsKey("Billing/IntegrationFlow/Invoices/" + iflow)
            .doesNotContainKey("Billing/IntegrationFlow/Invoices/" + script);
    }

    /**
     * Rewrites artifact.json and content.zip on every call, so a second call replaces the whole
     * archive. Entries follow Map.of iteration order, which is unspecified. Values are encoded
     * with getBytes() in the platform default charset.
     */
    private static void writeIFlow(Path artifact, Map<String, String> files) throws Exception {
        Files.writeString(artifact.resolve("artifact.json"), "{\"type\": \"INTEGRATION_FLOW\", \"displayedName\": \"Invoices\", \"version\": \"1.0.0\"}");
        try (ZipOutputStream zip = new ZipOutputStream(Files.newOutputStream(artifact.resolve("content.zip")))) {
            for (Map.Entry<String, String> file : files.entrySet()) {
                zip.putNextEntry(new ZipEntry(file.getKey()));
                zip.write(file.getValue().getBytes());
            }
        }
    }

    /**
     * Settings that switch on Git integration; the remote is the bare repository's file: URI, and
     * branchName main matches the branch that bareRepository creates.
     */
    private static Map<String, Object> gitSettings(Path remote) {
        return Map.of("gitIntegrationEnabled", true, "gitRemoteUrl", remote.toUri().toString(), "branchName", "main",
            "gitUsername", "irt", "gitPassword", "secret");
    }

    /**
     * Overload used for each agent's first synchronization; it always adds
     * initializeGitRepository=true to the request.
     */
    private void synchronize(HttpHeaders headers, String agentId, String registryType, List<String> objectTypes) throws Exception {
        synchronize(agentId, Map.of("registryTypes", List.of(registryType), "trackedObjectTypes", objectTypes, "initializeGitRepository", true), headers);
    }

    /**
     * Makes the bare repository with main as its initial branch, so refs/heads/main in
     * committedFiles matches the pushed branch; the Git handle is closed at once and only the path
     * is returned.
     */
    private static Path bareRepository() throws Exception {
        Path remote = Files.createTempDirectory("irt-git-remote");
        Git.init().setBare(true).setInitialBranch("main").setDirectory(remote.toFile()).call().close();
        return remote;
    }

    /**
     * Maps each file path in the tree of main's tip commit to its content, decoded with the
     * default charset; the recursive walk yields full paths such as
     * Billing/IntegrationFlow/Invoices/... instead of top-level folders.
     */
    private static Map<String, String> committedFiles(Path remote) throws Exception {
        Map<String, String> files = new HashMap<>();
        try (Repository repository = Git.open(remote.toFile()).getRepository(); RevWalk revWalk = new RevWalk(repository);
             TreeWalk treeWalk = new TreeWalk(repository)) {
            // Fails with the label "pushed branch" when nothing reached main, instead of letting
            // parseCommit fail on a null id.
            assertThat(repository.resolve("refs/heads/main")).as("pushed branch").isNotNull();
            treeWalk.addTree(revWalk.parseCommit(repository.resolve("refs/heads/main")).getTree());
            treeWalk.setRecursive(true);
            while (treeWalk.next()) {
                // Index 0 is the only tree added to the walk.
                files.put(treeWalk.getPathString(), new String(repository.open(treeWalk.getObjectId(0)).getBytes()));
            }
        }
        return files;
    }
}
