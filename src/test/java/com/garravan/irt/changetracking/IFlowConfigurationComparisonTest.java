/*
 * Checks that comparing a candidate list of iFlow externalized parameters with the list read back
 * from a tenant reports a difference only when a value changed. setUp writes one package holding
 * one integration flow and its configurations.json below a temporary directory. It publishes that
 * directory through a system property and builds an agent whose host names the tenant folder. The
 * test reads the tenant's parameters through the real client and request context, then compares
 * two candidate lists against them. tearDown clears the property, which is JVM-wide and would
 * otherwise still point at a deleted folder.
 */
package com.garravan.irt.changetracking;

import com.garravan.diff.core.dto.DiffLine;
import com.garravan.diff.core.dto.DiffReport;
import com.garravan.diff.core.enumeration.DiffType;
import com.garravan.integration.cpi.client.CpiIntegrationFlowExternalConfigurationsClient;
import com.garravan.integration.cpi.entity.runtime_artifacts.CpiExternalConfiguration;
import com.garravan.irt.changetracking.iflowconfiguration.IFlowConfigurationParser;
import com.garravan.irt.common.integration.RequestContextCreationService;
import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.enumeration.Platform;
import com.garravan.irt.common.model.enumeration.Protocol;
import com.garravan.irt.config.CloudIntegrationClientsConfig;
import com.garravan.irt.config.HttpClientsConfig;
import com.garravan.irt.config.db.DataSourceConfig;
import com.garravan.irt.dao.config.MybatisMappersConfig;
import com.garravan.irt.dao.initialization.TrackedObjectModelInitializationService;
import com.garravan.irt.dao.service.TrackedObjectSearchService;
import com.garravan.irt.service.LicenseService;
import com.garravan.irt.testing.testcase.result.comparison.DiffUtilsComparisonService;
import com.garravan.irt.testing.testcase.result.comparison.TrackedObjectsComparisonService;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.ImportAutoConfiguration;
import org.springframework.boot.autoconfigure.jdbc.DataSourceTransactionManagerAutoConfiguration;
import org.springframework.boot.autoconfigure.liquibase.LiquibaseAutoConfiguration;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.test.context.bean.override.mockito.MockitoBean;

import static org.assertj.core.api.Assertions.assertThat;

/**
 * The comparison a transport shows before it overwrites an iFlow's externalized parameters: the
 * parameters the target tenant holds (stand-in tenant folder) against the ones to be written.
 */
@SpringBootTest(
    classes = {
        DataSourceConfig.class, MybatisMappersConfig.class, HttpClientsConfig.class, CloudIntegrationClientsConfig.class,
        RequestContextCreationService.class, TrackedObjectsComparisonService.class, DiffUtilsComparisonService.class,
        CpiObjectService.class, CpiPackagesFilterService.class, TrackedObjectsUtilsService.class, IFlowConfigurationParser.class,
        TrackedObjectsVersionManagementService.class, TrackedObjectSearchService.class, TrackedObjectModelInitializationService.class
    }
)
@ImportAutoConfiguration({LiquibaseAutoConfiguration.class, DataSourceTransactionManagerAutoConfiguration.class})
class IFlowConfigurationComparisonTest {

    // Only the payload comparisons check a licence; the configuration comparison does not.
    @MockitoBean
    private LicenseService licenseService;

    @Autowired
    private TrackedObjectsComparisonService trackedObjectsComparisonService;
    // The configured client bean, not a mock, so the expected side of each comparison is whatever
    // the client returns for the tenant folder.
    @Autowired
    private CpiIntegrationFlowExternalConfigurationsClient externalConfigurationsClient;
    @Autowired
    private RequestContextCreationService requestContextCreationService;

    // JUnit creates a fresh directory for each test and deletes it afterwards; it is the root
    // under which each host gets its tenant folder.
    @TempDir
    Path systemsDir;

    private Agent agent;

    @BeforeEach
    void setUp() throws IOException {
        // Must be set before the client call in the test; the agent's host is then resolved as a
        // subfolder of this directory, as the layout written below expects.
        System.setProperty("irt.stub.systems-dir", systemsDir.toString());
        // A random host name gives every run its own tenant folder name.
        String host = "tenant-" + UUID.randomUUID() + ".example";
        // Layout is <systemsDir>/<host>/packages/<package>/artifacts/<artifact>, each level
        // described by a JSON file.
        Path salesPackage = systemsDir.resolve(host).resolve("packages/Sales");
        Path artifact = Files.createDirectories(salesPackage.resolve("artifacts/Orders"));
        Files.writeString(salesPackage.resolve("package.json"), "{\"displayedName\":\"Sales\"}");
        Files.writeString(artifact.resolve("artifact.json"), "{\"type\":\"INTEGRATION_FLOW\",\"displayedName\":\"Orders\"}");
        // The tenant holds two parameters, backendUrl and timeout = 60000; the test changes only
        // backendUrl, so exactly one line must differ.
        Files.writeString(artifact.resolve("configurations.json"),
            "[{\"parameterKey\":\"backendUrl\",\"parameterValue\":\"https://backend.example/orders\"},"
                + "{\"parameterKey\":\"timeout\",\"parameterValue\":\"60000\"}]");
        // The host must equal the folder name created above, otherwise the client finds no tenant.
        agent = new Agent();
        agent.setId(UUID.randomUUID().toString());
        agent.setOrganizationId(UUID.randomUUID().toString());
        agent.setSystemId("CPI_PRD");
        agent.setPlatform(Platform.CPI);
        agent.setProtocol(Protocol.https);
        agent.setHost(host);
        agent.setPort(443);
    }

    @AfterEach
    void tearDown() {
        // Removes the property so no later test in the same JVM reads the deleted temporary
        // folder.
        System.clearProperty("irt.stub.systems-dir");
    }

    @Test
    void changedParameterOfTheTargetIsReportedAndAnUnchangedSetIsNot() {
        // Reads the two parameters of the artifact "Orders" from its configurations.json, through
        // a request context built from the agent.
        List<CpiExternalConfiguration> existing = externalConfigurationsClient.getCpiExternalConfigurations(requestContextCreationService.createRequestContext(agent), "Orders");

        // Same keys as the tenant, with a new backendUrl and the same timeout.
        DiffReport changed = trackedObjectsComparisonService.compareIFlowConfigurations(
            List.of(configuration("backendUrl", "https://backend-prd.example/orders"), configuration("timeout", "60000")), existing);
        assertThat(changed.isDiffExists()).isTrue();
        // Filtering out NONE lines leaves the single changed line on each side: the new URL in the
        // new version, the tenant's URL in the old one; the timeout line stays NONE on both.
        assertThat(changed.getNewVersion()).filteredOn(line -> line.getDiffType() != DiffType.NONE)
            .extracting(DiffLine::getSourceLine).singleElement().asString().contains("https://backend-prd.example/orders");
        assertThat(changed.getOldVersion()).filteredOn(line -> line.getDiffType() != DiffType.NONE)
            .extracting(DiffLine::getSourceLine).singleElement().asString().contains("https://backend.example/orders");

        // Values equal to the tenant's, so the report must show no difference at all.
        DiffReport unchanged = trackedObjectsComparisonService.compareIFlowConfigurations(
            List.of(configuration("backendUrl", "https://backend.example/orders"), configuration("timeout", "60000")), existing);
        assertThat(unchanged.isDiffExists()).isFalse();
    }

    // Builds a parameter holding only a key and a value, the two fields the comparison is checked
    // on.
    private static CpiExternalConfiguration configuration(String key, String value) {
        CpiExternalConfiguration configuration = new CpiExternalConfiguration();
        configuration.setParameterKey(key);
        configuration.setParameterValue(value);
        return configuration;
    }
}
