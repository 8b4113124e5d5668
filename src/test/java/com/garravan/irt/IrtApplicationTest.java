package com.garravan.irt;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.garravan.irt.service.GarravanLicenseService;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.security.crypto.bcrypt.BCryptPasswordEncoder;
import org.springframework.test.context.bean.override.mockito.MockitoBean;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;

import static org.assertj.core.api.Assertions.assertThat;

/**
 * Starts the whole program on PostgreSQL and signs in as README describes the first user. The
 * stored licence is still looked up and refused; the licence service itself is replaced here so
 * that an agent can be registered without a licence.
 */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
class IrtApplicationTest {

    @Autowired
    private TestRestTemplate restTemplate;

    @Autowired
    private JdbcTemplate jdbcTemplate;

    @MockitoBean
    private GarravanLicenseService licenseService;

    private final String organizationId = UUID.randomUUID().toString();

    @BeforeAll
    static void prepareCipherKeyAndStandInTenant() throws Exception {
        System.setProperty("irt.cipher.key", "test-key");
        Path systems = Files.createTempDirectory("irt-systems");
        Files.createDirectories(systems.resolve("tenant.example"));
        Files.writeString(systems.resolve("tenant.example/tenant.json"), "{\"iflMapHost\": \"tenant-iflmap.example\"}");
        System.setProperty("irt.stub.systems-dir", systems.toString());
    }

    @Test
    void signsInAndAsksForTheLicence() throws Exception {
        String email = createUser();
        assertThat(restTemplate.getForEntity("/api/license", String.class).getStatusCode()).isEqualTo(HttpStatus.UNAUTHORIZED);
        assertThat(login(email, "wrong").getStatusCode().is2xxSuccessful()).isFalse();

        ResponseEntity<String> licence = restTemplate.exchange("/api/license", HttpMethod.GET, new HttpEntity<>(signIn(email)), String.class);
        assertThat(licence.getStatusCode()).isEqualTo(HttpStatus.INTERNAL_SERVER_ERROR);
        assertThat(new ObjectMapper().readTree(licence.getBody()).get("errorType").asText()).isEqualTo("LicenseException");
    }

    @Test
    void registersAnAgentForAStandInTenantWithItsPasswordEncrypted() throws Exception {
        HttpHeaders headers = signIn(createUser());
        headers.setContentType(MediaType.APPLICATION_JSON);
        Map<String, Object> agent = Map.of("systemId", "TENANT", "platform", "CPI", "protocol", "https",
            "host", "tenant.example", "port", 443, "username", "user", "password", "secret");

        ResponseEntity<String> created = restTemplate.postForEntity("/api/agents", new HttpEntity<>(agent, headers), String.class);
        assertThat(created.getStatusCode()).isEqualTo(HttpStatus.OK);
        String storedPassword = jdbcTemplate.queryForObject(
            "SELECT password FROM agent WHERE organization_id = ? AND system_id = 'TENANT'", String.class, organizationId);
        assertThat(storedPassword).isNotBlank().isNotEqualTo("secret");
    }

    @Test
    void synchronizesAPackageAndItsIFlowFromTheStandInTenant() throws Exception {
        Path artifact = Path.of(System.getProperty("irt.stub.systems-dir"), "tenant.example/packages/Sales/artifacts/Orders");
        Files.createDirectories(artifact);
        Files.writeString(artifact.resolve("../../package.json"), "{\"displayedName\": \"Sales\", \"shortDescription\": \"\", \"vendor\": \"Garravan\", \"version\": \"1.0.0\"}");
        Files.writeString(artifact.resolve("artifact.json"), "{\"type\": \"INTEGRATION_FLOW\", \"displayedName\": \"Orders\", \"version\": \"1.0.0\"}");
        try (ZipOutputStream zip = new ZipOutputStream(Files.newOutputStream(artifact.resolve("content.zip")))) {
            zip.putNextEntry(new ZipEntry("src/main/resources/scenarioflows/integrationflow/Orders.iflw"));
            zip.write(Files.readAllBytes(Path.of("src/test/resources/iflow/Orders.iflw")));
        }
        // The run looks the stored licence up and has the (replaced) licence service check it; an
        // unsigned record stands for it here.
        jdbcTemplate.update("INSERT INTO irt_license (id, organization_id) VALUES (?, ?)", UUID.randomUUID().toString(), organizationId);
        HttpHeaders headers = signIn(createUser());
        headers.setContentType(MediaType.APPLICATION_JSON);
        restTemplate.postForEntity("/api/agents", new HttpEntity<>(Map.of("systemId", "TENANT", "platform", "CPI", "protocol", "https",
            "host", "tenant.example", "port", 443, "username", "user", "password", "secret"), headers), String.class);
        String agentId = jdbcTemplate.queryForObject("SELECT id FROM agent WHERE organization_id = ? AND system_id = 'TENANT'", String.class, organizationId);

        ResponseEntity<String> started = restTemplate.postForEntity("/api/ctt/agent/" + agentId + "/sync", new HttpEntity<>(
            Map.of("registryTypes", List.of("CLOUD_INTEGRATION"), "trackedObjectTypes", List.of("PACKAGE", "CPI_IFLOW")), headers), String.class);
        assertThat(started.getStatusCode()).isEqualTo(HttpStatus.OK);
        String resultUrl = "/api/ctt/agent/" + agentId + "/sync/" + new ObjectMapper().readTree(started.getBody()).at("/data/synchronizationResultId").asText();
        JsonNode result = null;
        for (int i = 0; i < 60 && (result == null || !result.get("synchronizationFinished").asBoolean()); i++) {
            Thread.sleep(500);
            result = new ObjectMapper().readTree(restTemplate.exchange(resultUrl, HttpMethod.GET, new HttpEntity<>(headers), String.class).getBody()).get("data");
        }

        assertThat(result.get("synchronizationFinished").asBoolean()).isTrue();
        assertThat(result.get("synchronizationFailed").asBoolean()).as(result.path("errorMessage").asText()).isFalse();
        assertThat(jdbcTemplate.queryForList("SELECT object_type || ':' || name FROM tracked_object WHERE agent_id = ? AND NOT deleted", String.class, agentId))
            .contains("PACKAGE:Sales", "CPI_IFLOW:Orders");
    }

    private String createUser() {
        String userId = UUID.randomUUID().toString();
        String email = "admin-" + userId + "@example.com";
        jdbcTemplate.update("INSERT INTO organization (id, name) VALUES (?, ?) ON CONFLICT (id) DO NOTHING", organizationId, "Test organization");
        jdbcTemplate.update("INSERT INTO irt_user (id, name, email, password, organization_id) VALUES (?, ?, ?, ?, ?)",
            userId, "Admin", email, new BCryptPasswordEncoder().encode("secret"), organizationId);
        jdbcTemplate.update("INSERT INTO user_role (user_id, role) VALUES (?, ?)", userId, "IRT_ADMIN");
        return email;
    }

    private HttpHeaders signIn(String email) throws Exception {
        ResponseEntity<String> login = login(email, "secret");
        assertThat(login.getStatusCode()).isEqualTo(HttpStatus.OK);
        HttpHeaders headers = new HttpHeaders();
        headers.setBearerAuth(new ObjectMapper().readTree(login.getBody()).get("token").asText());
        return headers;
    }

    private ResponseEntity<String> login(String email, String password) {
        HttpHeaders headers = new HttpHeaders();
        headers.setContentType(MediaType.APPLICATION_FORM_URLENCODED);
        MultiValueMap<String, String> form = new LinkedMultiValueMap<>();
        form.add("email", email);
        form.add("password", password);
        return restTemplate.postForEntity("/login", new HttpEntity<>(form, headers), String.class);
    }
}
