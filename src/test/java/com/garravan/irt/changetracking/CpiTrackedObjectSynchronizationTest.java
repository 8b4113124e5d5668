/*
 * Builds a tenant out of package.json, custom-tags.json, artifact.json and content.zip files in a
 * temporary folder named by the irt.stub.systems-dir property. It then calls the type and object
 * synchronization services in the order a run needs: packages are prepared and synced, their
 * artifacts are gathered into a map by package name, and only then are iFlows prepared with that
 * map. Each test gets its own agent with random ids and host, and a result entry in a Hazelcast
 * map under synchronizationId that tearDown removes again. The results are read back through the
 * tracked-object and blob-store DAOs.
 */
package com.garravan.irt.changetracking;

import com.garravan.integration.common.exception.ClientIntegrationException;
import com.garravan.integration.cpi.entity.designtime_artifacts.CpiArtifact;
import com.garravan.irt.changetracking.iflowconfiguration.IFlowConfigurationParser;
import com.garravan.irt.changetracking.iflowconfiguration.IFlowConfigurationRetriever;
import com.garravan.irt.changetracking.scenariodocumentation.ScenarioDocumentationService;
import com.garravan.irt.changetracking.synchronization.execution.git.CpiGitRepositoryManagementService;
import com.garravan.irt.changetracking.synchronization.execution.handler.ObjectVersionChangedByGarravanHandler;
import com.garravan.irt.changetracking.synchronization.execution.trackedobject.integrationsuite.cpi.CpiTrackedObjectSynchronizationService;
import com.garravan.irt.changetracking.synchronization.execution.trackedobject.integrationsuite.cpi.CpiTrackedObjectTypeSynchronizationService;
import com.garravan.irt.changetracking.synchronization.execution.trackedobject.integrationsuite.cpi.retriever.CustomTagsRetriever;
import com.garravan.irt.common.dto.criteria.TrackedObjectSearchCriteria;
import com.garravan.irt.common.dto.synchronization.CttObjectSynchronizationResult;
import com.garravan.irt.common.dto.synchronization.CttSynchronizationResult;
import com.garravan.irt.common.dto.synchronization.ObjectVersionsPair;
import com.garravan.irt.common.exception.ApplicationException;
import com.garravan.irt.common.integration.RequestContextCreationService;
import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.BlobStoreEntry;
import com.garravan.irt.common.model.LoadedCpiObjectResult;
import com.garravan.irt.common.model.TrackedObject;
import com.garravan.irt.common.model.enumeration.Platform;
import com.garravan.irt.common.model.enumeration.Protocol;
import com.garravan.irt.common.model.enumeration.TrackedObjectType;
import com.garravan.irt.common.util.Wrapper;
import com.garravan.irt.config.CloudIntegrationClientsConfig;
import com.garravan.irt.config.HttpClientsConfig;
import com.garravan.irt.config.db.DataSourceConfig;
import com.garravan.irt.dao.config.MybatisMappersConfig;
import com.garravan.irt.dao.daowrapper.BlobStoreEntryDao;
import com.garravan.irt.dao.daowrapper.TrackedObjectDao;
import com.garravan.irt.git.GitIntegrationService;
import com.garravan.irt.service.LicenseService;
import com.garravan.irt.service.configuration.IrtOauthClientService;
import com.garravan.irt.service.edgeintegrationcell.EdgeIntegrationCellService;
import com.hazelcast.core.HazelcastInstance;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.ImportAutoConfiguration;
import org.springframework.boot.autoconfigure.hazelcast.HazelcastAutoConfiguration;
import org.springframework.boot.autoconfigure.jdbc.DataSourceTransactionManagerAutoConfiguration;
import org.springframework.boot.autoconfigure.liquibase.LiquibaseAutoConfiguration;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.test.context.bean.override.mockito.MockitoBean;
import org.springframework.transaction.annotation.Transactional;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;
import static org.assertj.core.api.Assertions.tuple;

/**
 * The Cloud Integration part of change tracking as the synchronization routes run it: the type
 * synchronization pairs what a tenant holds with the stored last versions, the object
 * synchronization downloads each new object and stores it. The tenant is the stand-in tenant
 * folder; the data layer is the local PostgreSQL, rolled back after each test.
 */
@SpringBootTest(
    classes = {
        DataSourceConfig.class, MybatisMappersConfig.class, HttpClientsConfig.class, CloudIntegrationClientsConfig.class,
        RequestContextCreationService.class, CpiPackagesFilterService.class, CustomTagsRetriever.class,
        CpiTrackedObjectTypeSynchronizationService.class, CpiTrackedObjectSynchronizationService.class,
        TrackedObjectsVersionManagementService.class, CpiGitRepositoryManagementService.class, GitIntegrationService.class,
        IrtOauthClientService.class, ScenarioDocumentationService.class, ObjectVersionChangedByGarravanHandler.class,
        EdgeIntegrationCellService.class, IFlowConfigurationRetriever.class, IFlowConfigurationParser.class
    }
)
@ImportAutoConfiguration({LiquibaseAutoConfiguration.class, DataSourceTransactionManagerAutoConfiguration.class, HazelcastAutoConfiguration.class})
@Transactional
class CpiTrackedObjectSynchronizationTest {

    // Only the scenario documentation needs it, which no synchronization step here calls.
    @MockitoBean
    private LicenseService licenseService;

    @Autowired
    private CpiTrackedObjectTypeSynchronizationService typeSynchronizationService;
    @Autowired
    private CpiTrackedObjectSynchronizationService objectSynchronizationService;
    @Autowired
    private TrackedObjectDao trackedObjectDao;
    @Autowired
    private BlobStoreEntryDao blobStoreEntryDao;
    // Used only to add and remove the result entry stored under synchronizationId.
    @Autowired
    private HazelcastInstance hazelcastInstance;

    // JUnit creates a fresh directory for each test and deletes it afterwards.
    @TempDir
    Path systemsDir;

    // JUnit creates a new test instance for each test method by default, so each test gets its own
    // id.
    private final String synchronizationId = UUID.randomUUID().toString();
    private Agent agent;
    private Path tenant;

    @BeforeEach
    void setUp() throws IOException {
        // The property is set before any service call and cleared in tearDown, so it does not
        // carry over to other tests in the same JVM.
        System.setProperty("irt.stub.systems-dir", systemsDir.toString());
        // A random host gives each test its own tenant folder.
        String host = "tenant-" + UUID.randomUUID() + ".example";
        tenant = Files.createDirectories(systemsDir.resolve(host));
        agent = new Agent();
        agent.setId(UUID.randomUUID().toString());
        // A random organization id limits the DAO lookups to rows this test wrote; the transaction
        // rollback removes those rows afterwards.
        agent.setOrganizationId(UUID.randomUUID().toString());
        agent.setSystemId("CPI_DEV");
        agent.setPlatform(Platform.CPI);
        agent.setProtocol(Protocol.https);
        agent.setHost(host);
        agent.setPort(443);
        // An empty result is stored under synchronizationId, the key that sync passes to
        // syncCpiObject.
        hazelcastInstance.<String, CttSynchronizationResult>getMap("cttAgentSynchronizationResults")
            .put(synchronizationId, new CttSynchronizationResult());
    }

    @AfterEach
    void tearDown() {
        // The Hazelcast map is not part of the database transaction, so its entry is removed by
        // hand.
        hazelcastInstance.getMap("cttAgentSynchronizationResults").remove(synchronizationId);
        System.clearProperty("irt.stub.systems-dir");
    }

    // The layout README describes for a user who wants the program to find an iFlow.
    @Test
    void packageAndIFlowOfTheTenantAreStoredAndASecondRunFindsNothingNew() throws Exception {
        write("packages/Sales/package.json", "{\"displayedName\":\"Sales\",\"vendor\":\"ACME\",\"version\":\"1.0.0\"}");
        write("packages/Sales/custom-tags.json", "[{\"name\":\"LoB\",\"value\":\"Sales\"}]");
        write("packages/Sales/artifacts/Orders/artifact.json", "{\"type\":\"INTEGRATION_FLOW\",\"displayedName\":\"Orders\",\"version\":\"1.0.3\"}");
        Files.write(tenant.resolve("packages/Sales/artifacts/Orders/content.zip"), iFlowBundle());

        // The package type is prepared with a null third argument and an empty artifact map.
        List<ObjectVersionsPair> packages = typeSynchronizationService.prepareCpiObjectsForSync(agent, TrackedObjectType.PACKAGE, null, new HashMap<>());
        assertThat(packages).singleElement().satisfies(pair -> {
            assertThat(pair.getType()).isEqualTo(ObjectVersionsPair.Type.OBJECT_IS_CREATED);
            assertThat(pair.getNewVersionObject().getName()).isEqualTo("Sales");
            assertThat(pair.getNewVersionObject().getDeserializedAdditionalData().getCustomTags())
                .extracting("name", "value").containsExactly(tuple("LoB", "Sales"));
        });
        // The package is synced before the iFlows are prepared, as a real run does.
        CttObjectSynchronizationResult packageResult = sync(packages.get(0));
        assertThat(packageResult.getObjectType()).isEqualTo(TrackedObjectType.PACKAGE);

        Map<String, List<CpiArtifact>> packageNameToArtifacts = new HashMap<>();
        // Fills the map by package name from the prepared packages; the CPI_IFLOW preparation
        // below takes it as input.
        typeSynchronizationService.getAllArtifactsFromPackages(packageNameToArtifacts, agent, packages);
        List<ObjectVersionsPair> iFlows = typeSynchronizationService.prepareCpiObjectsForSync(agent, TrackedObjectType.CPI_IFLOW, null, packageNameToArtifacts);
        assertThat(iFlows).singleElement().satisfies(pair -> {
            assertThat(pair.getType()).isEqualTo(ObjectVersionsPair.Type.OBJECT_IS_CREATED);
            assertThat(pair.getExternalPackageId()).isEqualTo("Sales");
        });
        sync(iFlows.get(0));

        TrackedObject iFlow = lastVersions(TrackedObjectType.CPI_IFLOW).get(0);
        assertThat(iFlow.getName()).isEqualTo("Orders");
        assertThat(iFlow.getSwcName()).isEqualTo("Sales");
        assertThat(iFlow.getVersion()).isEqualTo("1.0.3");
        TrackedObject.AdditionalData additionalData = iFlow.getDeserializedAdditionalData();
        // Both URLs come from the Orders.iflw resource packed into the bundle by iFlowBundle.
        assertThat(additionalData.getSenderMetadataList()).extracting("url").containsExactly("/orders");
        assertThat(additionalData.getReceiverMetadataList()).extracting("url").containsExactly("https://backend.example/orders");
        BlobStoreEntry archive = blobStoreEntryDao.getByIdAndOrganizationId(additionalData.getCpiArtifactArchiveId(), agent.getOrganizationId(), true);
        // The stored archive must be byte for byte the content.zip on the tenant.
        assertThat(archive.getDecompressedPayload()).isEqualTo(Files.readAllBytes(tenant.resolve("packages/Sales/artifacts/Orders/content.zip")));

        // Nothing changed on the tenant: the next run pairs both objects with their stored
        // versions and reports neither as created, updated or deleted.
        List<ObjectVersionsPair> secondRun = new ArrayList<>(typeSynchronizationService.prepareCpiObjectsForSync(agent, TrackedObjectType.PACKAGE, null, new HashMap<>()));
        // The second run reuses the artifact map from the first, since the tenant is unchanged.
        secondRun.addAll(typeSynchronizationService.prepareCpiObjectsForSync(agent, TrackedObjectType.CPI_IFLOW, null, packageNameToArtifacts));
        // A non-null old version on each pair shows that both objects were matched to what the
        // first run stored.
        assertThat(secondRun).hasSize(2).allSatisfy(pair -> assertThat(pair.getOldVersionObject()).isNotNull())
            .extracting(ObjectVersionsPair::getType)
            .doesNotContain(ObjectVersionsPair.Type.OBJECT_IS_CREATED, ObjectVersionsPair.Type.OBJECT_IS_UPDATED, ObjectVersionsPair.Type.OBJECT_IS_DELETED);

        // The payload of an iFlow is its model (the simplified view and the comparison of iFlow
        // parts read it as XML); the bundle is kept apart as the artifact archive.
        BlobStoreEntry payload = blobStoreEntryDao.getByIdAndOrganizationId(iFlow.getPayloadId(), agent.getOrganizationId(), true);
        // The payload starts with an XML declaration and contains "/orders", so it is the iFlow
        // model and not the zip archive.
        assertThat(new String(payload.getDecompressedPayload(), StandardCharsets.UTF_8)).startsWith("<?xml").contains("/orders");
    }

    @Test
    void unreachableTenantOrUnusableIFlowStopsTheSynchronizationOfThatObject() throws Exception {
        write("packages/Sales/package.json", "{\"displayedName\":\"Sales\"}");
        write("packages/Sales/artifacts/Broken/artifact.json", "{\"type\":\"INTEGRATION_FLOW\",\"displayedName\":\"Broken\"}");
        // content.zip holds plain text here, not a zip.
        write("packages/Sales/artifacts/Broken/content.zip", "not a bundle");
        List<ObjectVersionsPair> packages = typeSynchronizationService.prepareCpiObjectsForSync(agent, TrackedObjectType.PACKAGE, null, new HashMap<>());
        sync(packages.get(0));
        Map<String, List<CpiArtifact>> packageNameToArtifacts = new HashMap<>();
        typeSynchronizationService.getAllArtifactsFromPackages(packageNameToArtifacts, agent, packages);
        ObjectVersionsPair broken = typeSynchronizationService.prepareCpiObjectsForSync(agent, TrackedObjectType.CPI_IFLOW, null, packageNameToArtifacts).get(0);

        // irt.ctt.require-valid-bpmn-iflow-model-during-synchronization is on by default.
        assertThatThrownBy(() -> sync(broken)).isInstanceOf(ApplicationException.class).hasMessageContaining("Broken");
        // A failed object sync leaves no stored last version of the iFlow.
        assertThat(lastVersions(TrackedObjectType.CPI_IFLOW)).isEmpty();

        // No folder exists for this new host, so the next preparation finds no tenant.
        agent.setHost("unknown-" + UUID.randomUUID() + ".example");
        assertThatThrownBy(() -> typeSynchronizationService.prepareCpiObjectsForSync(agent, TrackedObjectType.PACKAGE, null, new HashMap<>()))
            .isInstanceOf(ClientIntegrationException.class).hasMessageContaining("Unknown Cloud Integration tenant");
    }

    private CttObjectSynchronizationResult sync(ObjectVersionsPair pair) throws Exception {
        // Every call gets a new empty Wrapper; the other optional arguments are null or empty
        // lists.
        return objectSynchronizationService.syncCpiObject(synchronizationId, agent, null, pair, new Wrapper<LoadedCpiObjectResult>(), null, List.of(), List.of());
    }

    // Returns the current versions of one type for this test's agent and organization.
    private List<TrackedObject> lastVersions(TrackedObjectType objectType) {
        TrackedObjectSearchCriteria criteria = new TrackedObjectSearchCriteria(agent.getOrganizationId());
        criteria.setAgentId(agent.getId());
        criteria.setObjectTypes(List.of(objectType));
        criteria.setIsLastObjects(true);
        return trackedObjectDao.searchByCriteria(criteria, true);
    }

    private void write(String relativePath, String content) throws IOException {
        Path file = tenant.resolve(relativePath);
        // Missing parent folders are created, so a path of any depth can be written.
        Files.createDirectories(file.getParent());
        Files.writeString(file, content);
    }

    // Zips a manifest and the Orders.iflw resource under the scenarioflows path. The bytes are
    // taken only after try-with-resources has closed the zip, because closing it writes the end of
    // the archive.
    private static byte[] iFlowBundle() throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes);
             InputStream iFlow = CpiTrackedObjectSynchronizationTest.class.getResourceAsStream("/iflow/Orders.iflw")) {
            // putNextEntry also closes the entry before it, so each write lands in its own entry.
            zip.putNextEntry(new ZipEntry("META-INF/MANIFEST.MF"));
            zip.write("Manifest-Version: 1.0\nBundle-SymbolicName: Orders\n".getBytes(StandardCharsets.UTF_8));
            zip.putNextEntry(new ZipEntry("src/main/resources/scenarioflows/integrationflow/Orders.iflw"));
            zip.write(iFlow.readAllBytes());
        }
        return bytes.toByteArray();
    }
}
