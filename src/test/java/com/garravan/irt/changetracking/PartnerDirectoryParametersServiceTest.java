/*
 * Exercises the service that creates, updates and reads Partner Directory string and binary
 * parameters and alternative partners on a tenant folder, and the change rows it writes for each
 * successful change. Each test starts from an empty tenant folder under a fresh temporary
 * directory, found through a system property. Requests are built by hand with request(), or for
 * binary content by the service's own createPartnerDirectoryParameterRequest. The first test
 * checks values and change rows after a create, create, update sequence. The second checks that
 * refused or incomplete requests throw and leave nothing behind.
 */
package com.garravan.irt.changetracking;

import com.garravan.integration.common.exception.ClientIntegrationException;
import com.garravan.irt.common.exception.ApplicationException;
import com.garravan.irt.common.integration.RequestContextCreationService;
import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.TrackedObject;
import com.garravan.irt.common.model.enumeration.Platform;
import com.garravan.irt.common.model.enumeration.Protocol;
import com.garravan.irt.common.model.enumeration.TrackedObjectType;
import com.garravan.irt.common.model.partnerdirectory.PartnerDirectoryParameterMetadata;
import com.garravan.irt.common.model.partnerdirectory.PartnerDirectoryParameterRequest;
import com.garravan.irt.config.CloudIntegrationClientsConfig;
import com.garravan.irt.config.HttpClientsConfig;
import com.garravan.irt.config.db.DataSourceConfig;
import com.garravan.irt.dao.config.MybatisMappersConfig;
import com.garravan.irt.dao.service.AgentSearchService;
import com.garravan.irt.service.LicenseService;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.UUID;

import javax.sql.DataSource;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.ImportAutoConfiguration;
import org.springframework.boot.autoconfigure.jdbc.DataSourceTransactionManagerAutoConfiguration;
import org.springframework.boot.autoconfigure.liquibase.LiquibaseAutoConfiguration;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.test.context.bean.override.mockito.MockitoBean;
import org.springframework.transaction.annotation.Transactional;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

/**
 * Partner Directory parameters written to a tenant (the stand-in tenant folder) on an already
 * authorized agent, each change recorded as made by the tool (local PostgreSQL, rolled back).
 */
@SpringBootTest(
    classes = {
        DataSourceConfig.class, MybatisMappersConfig.class, HttpClientsConfig.class, CloudIntegrationClientsConfig.class,
        RequestContextCreationService.class, AgentSearchService.class, PartnerDirectoryParametersService.class
    }
)
@ImportAutoConfiguration({LiquibaseAutoConfiguration.class, DataSourceTransactionManagerAutoConfiguration.class})
@Transactional
class PartnerDirectoryParametersServiceTest {

    // The agent-based variants used here check no licence; the organization-based ones would.
    @MockitoBean
    private LicenseService licenseService;

    @Autowired
    private PartnerDirectoryParametersService partnerDirectoryParametersService;
    // Used only to query the change rows directly with JDBC at the end of the first test.
    @Autowired
    private DataSource dataSource;

    // Fresh per test, so a parameter created in one test never exists in the other.
    @TempDir
    Path systemsDir;

    private Agent agent;

    @BeforeEach
    void setUp() throws IOException {
        // Must be set before any service call, since the agent's host is resolved below this
        // directory.
        System.setProperty("irt.stub.systems-dir", systemsDir.toString());
        String host = "tenant-" + UUID.randomUUID() + ".example";
        // An empty tenant folder: no parameter or partner exists when a test starts.
        Files.createDirectories(systemsDir.resolve(host));
        // Only the host ties the agent to the folder above; the agent id also keys the change rows
        // queried later.
        agent = new Agent();
        agent.setId(UUID.randomUUID().toString());
        agent.setOrganizationId(UUID.randomUUID().toString());
        agent.setSystemId("CPI_DEV");
        agent.setPlatform(Platform.CPI);
        agent.setProtocol(Protocol.https);
        agent.setHost(host);
        agent.setPort(443);
    }

    @AfterEach
    void tearDown() {
        System.clearProperty("irt.stub.systems-dir");
    }

    @Test
    void parametersAreCreatedAndUpdatedOnTheTenantAndEachChangeIsRecorded() {
        // Partner "Shop", parameter id "endpoint"; the value is set separately so the same request
        // can later be sent again with a new value.
        PartnerDirectoryParameterRequest endpoint = request(TrackedObjectType.STRING_PARAMETER, "Shop", "endpoint");
        endpoint.setValue("https://shop.example/orders");
        // The third argument is the user the change is recorded under; the final query filters
        // change rows on it.
        partnerDirectoryParametersService.createPartnerDirectoryParameter(endpoint, agent, "jdoe", false);

        byte[] mapping = "<map><from>A</from><to>B</to></map>".getBytes(StandardCharsets.UTF_8);
        // The service builds the request from name, partner, raw bytes and a tracked object
        // carrying the content type, and the created parameter must keep that content type.
        PartnerDirectoryParameterRequest binary = partnerDirectoryParametersService.createPartnerDirectoryParameterRequest(
            "mapping", "Shop", mapping, binaryParameter("xml"), agent.getId());
        assertThat(partnerDirectoryParametersService.createPartnerDirectoryParameter(binary, agent, "jdoe", false).getContentType()).isEqualTo("xml");

        // The same request object, with a new value, turns the create into an update of the
        // existing parameter.
        endpoint.setValue("https://shop.example/v2/orders");
        partnerDirectoryParametersService.updatePartnerDirectoryParameter(endpoint, agent, "jdoe", false);

        // Reads return an Optional; the string value must be the updated one, not the first.
        assertThat(partnerDirectoryParametersService.retrieveStringParameter("endpoint", "Shop", agent))
            .hasValueSatisfying(parameter -> assertThat(parameter.getValue()).isEqualTo("https://shop.example/v2/orders"));
        // The binary value comes back Base64-encoded, and decoding it must give back the exact
        // bytes sent.
        assertThat(partnerDirectoryParametersService.retrieveBinaryParameter("mapping", "Shop", agent))
            .hasValueSatisfying(parameter -> assertThat(Base64.getDecoder().decode(parameter.getValue())).isEqualTo(mapping));
        // Three rows are expected: create endpoint, create mapping, update endpoint; each row's
        // "type:name" text must name one of the two parameters. The rows are rolled back with the
        // test transaction.
        assertThat(new JdbcTemplate(dataSource).queryForList(
            "SELECT object_type || ':' || object_name FROM object_version_changed_by_garravan WHERE agent_id = ? AND changed_by = 'jdoe' ORDER BY change_date",
            String.class, agent.getId()))
            .hasSize(3)
            .allSatisfy(change -> assertThat(change).containsAnyOf("endpoint", "mapping"));
    }

    @Test
    void requestsTheTenantRefusesOrThatAreIncompleteAreRejectedWithAClearMessage() {
        // Alternative partner id 4711 with agency and scheme under partner Shop.
        PartnerDirectoryParameterRequest alternativePartner = request(TrackedObjectType.ALTERNATIVE_PARTNER, "Shop", "4711");
        alternativePartner.getPartnerDirectoryParameterMetadata().setAgency("SAP");
        alternativePartner.getPartnerDirectoryParameterMetadata().setScheme("GLN");
        partnerDirectoryParametersService.createAlternativePartner(alternativePartner, agent, "jdoe", false);
        // The same agency, scheme and id under another partner.
        PartnerDirectoryParameterRequest samePartnerElsewhere = request(TrackedObjectType.ALTERNATIVE_PARTNER, "Warehouse", "4711");
        samePartnerElsewhere.getPartnerDirectoryParameterMetadata().setAgency("SAP");
        samePartnerElsewhere.getPartnerDirectoryParameterMetadata().setScheme("GLN");
        // The tenant refuses the duplicate, and the client exception names the partner that
        // already holds it.
        assertThatThrownBy(() -> partnerDirectoryParametersService.createAlternativePartner(samePartnerElsewhere, agent, "jdoe", false))
            .isInstanceOf(ClientIntegrationException.class)
            .hasMessageContaining("already exists in Partner with id: Shop");

        // A string parameter without a value is rejected by the service itself, and the message
        // names the parameter id.
        PartnerDirectoryParameterRequest withoutValue = request(TrackedObjectType.STRING_PARAMETER, "Shop", "endpoint");
        assertThatThrownBy(() -> partnerDirectoryParametersService.createPartnerDirectoryParameter(withoutValue, agent, "jdoe", false))
            .isInstanceOf(ApplicationException.class).hasMessageContaining("endpoint");
        // A partner id of a single space is rejected too, so a blank id counts as missing, not
        // only an empty one.
        PartnerDirectoryParameterRequest withoutPartner = request(TrackedObjectType.STRING_PARAMETER, " ", "endpoint");
        withoutPartner.setValue("x");
        assertThatThrownBy(() -> partnerDirectoryParametersService.createPartnerDirectoryParameter(withoutPartner, agent, "jdoe", false))
            .isInstanceOf(ApplicationException.class);
        // Neither refused create left a parameter on the tenant.
        assertThat(partnerDirectoryParametersService.retrieveStringParameter("endpoint", "Shop", agent)).isEmpty();

        // A zip (or gz, crt) parameter travels as text, as createPartnerDirectoryParameterRequest
        // builds it; the tenant takes it like any other binary parameter.
        PartnerDirectoryParameterRequest archive = partnerDirectoryParametersService.createPartnerDirectoryParameterRequest(
            "archive", "Shop", "UEsDBAo=".getBytes(StandardCharsets.UTF_8), binaryParameter("zip"), agent.getId());
        // Accepted like any binary parameter.
        partnerDirectoryParametersService.createPartnerDirectoryParameter(archive, agent, "jdoe", false);
        // Only presence is checked here, not the decoded content.
        assertThat(partnerDirectoryParametersService.retrieveBinaryParameter("archive", "Shop", agent)).isPresent();
    }

    // Builds a request holding metadata only; the value is left unset for callers that set it or,
    // as for the incomplete case, leave it out.
    private PartnerDirectoryParameterRequest request(TrackedObjectType type, String pid, String id) {
        PartnerDirectoryParameterMetadata metadata = new PartnerDirectoryParameterMetadata();
        metadata.setType(type);
        metadata.setPid(pid);
        metadata.setId(id);
        metadata.setAgentId(agent.getId());
        PartnerDirectoryParameterRequest request = new PartnerDirectoryParameterRequest();
        request.setPartnerDirectoryParameterMetadata(metadata);
        return request;
    }

    // The content type is set on the deserialized additional data and then serialized back, the
    // same order the DAO test follows for other additional data.
    private static TrackedObject binaryParameter(String contentType) {
        TrackedObject trackedObject = new TrackedObject();
        trackedObject.setObjectType(TrackedObjectType.BINARY_PARAMETER);
        trackedObject.getDeserializedAdditionalData().setContentType(contentType);
        trackedObject.serializeAdditionalData();
        return trackedObject;
    }
}
