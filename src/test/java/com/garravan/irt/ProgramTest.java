/*
 * Starts the application once on a random port and gives subclasses helpers that sign users in,
 * register and synchronize agents, build landscapes, and transport and import objects through the
 * REST API. A static setup step runs before the tests. It makes a temporary folder of tenant
 * directories, starts a local HTTP server from SystemStandInServer, and points system properties
 * at both. Instance helpers write rows directly with JdbcTemplate and call endpoints with
 * TestRestTemplate, all under one random organizationId per test instance. Long operations follow
 * one pattern: a POST returns an id, and awaitFinished polls a result URL until a flag turns true.
 * Callers first get headers with a bearer token from signIn.
 */
package com.garravan.irt;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.garravan.integration.standin.SystemStandInServer;
import com.garravan.irt.service.GarravanLicenseService;

import java.io.ByteArrayInputStream;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.BeforeAll;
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
 * that an agent can be registered without a licence. Program tests extend this class and so share
 * one started program.
 */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
abstract class ProgramTest {

    @Autowired
    protected TestRestTemplate restTemplate;

    @Autowired
    protected JdbcTemplate jdbcTemplate;

    /**
     * Unstubbed Mockito mock methods return default answers, which is what lets an agent be
     * registered without a signed licence record.
     */
    @MockitoBean
    protected GarravanLicenseService licenseService;

    /**
     * Under JUnit's default per-method lifecycle each test gets a fresh random organization, so
     * rows and process results of different tests stay apart.
     */
    protected final String organizationId = UUID.randomUUID().toString();

    /** The HTTP stand-in server (PI/PO, API hub, RFC proxy, embedding service) and its data folder. */
    protected static String standInUrl;
    /**
     * Temporary data folder handed to the local server; setup writes an openai subfolder into it.
     */
    protected static Path standInData;
    /**
     * Static, so it outlives a single test class in the same JVM; it doubles as the "already set
     * up" marker for the check below.
     */
    private static Path systems;

    /**
     * The stand-in systems are made once for the program, which is started once; other tests may
     * have pointed irt.stub.systems-dir elsewhere or cleared it since.
     */
    @BeforeAll
    static void prepareCipherKeyAndStandInSystems() throws Exception {
        System.setProperty("irt.cipher.key", "test-key");
        // Only the first run creates the folders and starts the server; later classes skip this
        // block and just reset the property below.
        if (systems == null) {
            systems = Files.createTempDirectory("irt-systems");
            Files.createDirectories(systems.resolve("tenant.example"));
            // Gives the tenant host an iflMapHost name; tpmTenant writes the same shape for its
            // own hosts.
            Files.writeString(systems.resolve("tenant.example/tenant.json"), "{\"iflMapHost\": \"tenant-iflmap.example\"}");
            standInData = Files.createTempDirectory("irt-standin");
            // One properties line mapping the embedding model name to its dimension count, read
            // from the server's data folder.
            Files.writeString(Files.createDirectories(standInData.resolve("openai")).resolve("dimensions.properties"), "text-embedding-3-large=3072\n");
            int port;
            // Port 0 makes the OS pick a free port; the socket is closed again so the server can
            // bind that port next.
            try (ServerSocket socket = new ServerSocket(0)) {
                port = socket.getLocalPort();
            }
            SystemStandInServer.main(new String[] {String.valueOf(port), standInData.toString()});
            standInUrl = "http://127.0.0.1:" + port;
            // The BPMN search client is sent to the local server under its /v1 path, with a fixed
            // key.
            System.setProperty("irt.ctt.cpi.bpmn-search.base-url", standInUrl + "/v1");
            System.setProperty("irt.ctt.cpi.bpmn-search.api-key", "stand-in");
        }
        // Outside the if, so every test class restores this property to the shared folder even if
        // another test pointed it elsewhere or cleared it.
        System.setProperty("irt.stub.systems-dir", systems.toString());
    }

    /**
     * Inserts two agents, PIDEV and PIQA, straight into the database, then creates a binary PRO
     * landscape over them and returns its id. orderNum comes from items.size() + 1, so PIDEV gets
     * 1 and PIQA gets 2.
     */
    protected String createPiLandscape(HttpHeaders headers) throws Exception {
        List<Map<String, Object>> items = new ArrayList<>();
        for (String systemId : List.of("PIDEV", "PIQA")) {
            String agentId = UUID.randomUUID().toString();
            jdbcTemplate.update("INSERT INTO agent (id, organization_id, platform, system_id, protocol, host, port) VALUES (?, ?, 'PRO', ?, 'http', '127.0.0.1', 50000)",
                agentId, organizationId, systemId);
            items.add(Map.of("agentId", agentId, "systemDescription", systemId, "orderNum", items.size() + 1));
        }
        return post("/api/landscapes", Map.of("name", "PI " + organizationId, "platform", "PRO", "binary", true,
            "useIntegratedTransportManagement", true, "parameterMappingRules", Map.of(), "landscapeItems", items), headers).at("/data/id").asText();
    }

    protected JsonNode awaitFinished(String url, HttpHeaders headers) throws Exception {
        return awaitFinished(url, headers, "finished");
    }

    /**
     * The one-element array lets the lambda hand out the last fetched "data" node. Because await
     * calls the condition once more after the loop, the node returned comes from that final call.
     */
    protected JsonNode awaitFinished(String url, HttpHeaders headers, String finishedFlag) throws Exception {
        JsonNode[] result = new JsonNode[1];
        await(() -> {
            result[0] = get(url, headers).get("data");
            return result[0].get(finishedFlag).asBoolean();
        });
        return result[0];
    }

    /**
     * Registers the tenant folder as an agent, then synchronizes Cloud Integration packages and
     * iflows so that the Sales package and Orders iflow become tracked objects.
     */
    protected String registerAndSynchronizeTheStandInTenant(HttpHeaders headers, Map<String, Object> agentSettings) throws Exception {
        String agentId = registerTheStandInTenant(headers, agentSettings);
        synchronize(agentId, Map.of("registryTypes", List.of("CLOUD_INTEGRATION"), "trackedObjectTypes", List.of("PACKAGE", "CPI_IFLOW")), headers);
        return agentId;
    }

    protected String registerTheStandInTenant(HttpHeaders headers, Map<String, Object> agentSettings) throws Exception {
        // Reads the property at call time rather than the static field, so it follows whatever
        // folder the property names now.
        Path artifact = Path.of(System.getProperty("irt.stub.systems-dir"), "tenant.example/packages/Sales/artifacts/Orders");
        Files.createDirectories(artifact);
        // From artifacts/Orders, "../../package.json" resolves to packages/Sales/package.json, the
        // package descriptor beside the artifacts folder.
        Files.writeString(artifact.resolve("../../package.json"), "{\"displayedName\": \"Sales\", \"shortDescription\": \"\", \"vendor\": \"Garravan\", \"version\": \"1.0.0\"}");
        Files.writeString(artifact.resolve("artifact.json"), "{\"type\": \"INTEGRATION_FLOW\", \"displayedName\": \"Orders\", \"version\": \"1.0.0\"}");
        // content.zip holds a single entry at the iflow path inside the archive. Its bytes are
        // read relative to the working directory, so the tests must run from the module root.
        try (ZipOutputStream zip = new ZipOutputStream(Files.newOutputStream(artifact.resolve("content.zip")))) {
            zip.putNextEntry(new ZipEntry("src/main/resources/scenarioflows/integrationflow/Orders.iflw"));
            zip.write(Files.readAllBytes(Path.of("src/test/resources/iflow/Orders.iflw")));
        }
        // The run looks the stored licence up and has the (replaced) licence service check it; an
        // unsigned record stands for it here.
        jdbcTemplate.update("INSERT INTO irt_license (id, organization_id) VALUES (?, ?)", UUID.randomUUID().toString(), organizationId);
        // Changes the caller's headers object, so later calls with it also send JSON.
        headers.setContentType(MediaType.APPLICATION_JSON);
        // "TENANT" and tenant.example match the folder created in the static setup.
        return registerAgent(headers, "TENANT", "tenant.example", agentSettings);
    }

    protected JsonNode synchronize(String agentId, Map<String, Object> request, HttpHeaders headers) throws Exception {
        headers.setContentType(MediaType.APPLICATION_JSON);
        // The POST returns a synchronizationResultId, and the result is then polled at
        // .../sync/{id} until synchronizationFinished is true.
        String resultUrl = "/api/ctt/agent/" + agentId + "/sync/" + post("/api/ctt/agent/" + agentId + "/sync", request, headers)
            .at("/data/synchronizationResultId").asText();
        JsonNode result = awaitFinished(resultUrl, headers, "synchronizationFinished");
        // path() rather than get() yields empty text instead of null when errorMessage is absent,
        // so the failure description still builds.
        assertThat(result.get("synchronizationFailed").asBoolean()).as(result.path("errorMessage").asText()).isFalse();
        return result;
    }

    /**
     * Puts the object on a ticket of the binary landscape, transports it and imports it into the
     * landscape's target; returns the transport's id.
     */
    protected String transportAndImport(HttpHeaders headers, JsonNode landscape, String objectId) throws Exception {
        // Main and target landscape are the same binary landscape.
        String ticketId = post("/api/ticket", Map.of("name", "Transport of " + objectId, "ticketType", "DEVELOPMENT", "mainLandscapeId", landscape.get("id").asText(),
            "targetLandscapeId", landscape.get("id").asText(), "cttProObjectIds", List.of(objectId)), headers).at("/data/id").asText();
        String startRequestId = post("/api/ticket/start-transports-for-tickets", Map.of("ticketIds", List.of(ticketId)), headers).at("/data").asText();
        // Only the first created transport is used; one ticket is expected to produce it.
        String transportId = awaitFinished("/api/ticket/start-transport-for-tickets/result/" + startRequestId, headers).at("/createdTransportIds/0").asText();
        // Index 1 is the second landscape item, the target side of a two-item binary landscape.
        String importUrl = "/api/transport/" + transportId + "/import?targetLandscapeItemId=" + landscape.at("/landscapeItems/1/id").asText();
        // The import POST has no body and returns a process id, which is polled under
        // /api/transport/process.
        JsonNode imported = awaitFinished("/api/transport/process/" + post(importUrl, null, headers).at("/data").asText(), headers);
        // Passes only when both messages are JSON null; the progress logs are shown on failure.
        assertThat(imported.get("errorMessage").isNull() && imported.get("warningMessage").isNull()).as(imported.get("progressLogs").toString()).isTrue();
        return transportId;
    }

    protected String registerAgent(HttpHeaders headers, String systemId, String host, Map<String, Object> agentSettings) throws Exception {
        // The response is ignored. The agent id is read back from the database by organization and
        // system id, so each system id must be used once per organization, or queryForObject
        // throws on zero or several rows. Agent settings go in as a JSON string inside
        // additionalData, not as a nested object.
        restTemplate.postForEntity("/api/agents", new HttpEntity<>(Map.of("systemId", systemId, "platform", "CPI", "protocol", "https",
            "host", host, "port", 443, "username", "user", "password", "secret",
            "additionalData", new ObjectMapper().writeValueAsString(agentSettings)), headers), String.class);
        return jdbcTemplate.queryForObject("SELECT id FROM agent WHERE organization_id = ? AND system_id = ?", String.class, organizationId, systemId);
    }

    /**
     * Any status other than 200 fails the test with the response body as its description. The body
     * is then parsed as JSON.
     */
    protected JsonNode get(String url, HttpHeaders headers) throws Exception {
        ResponseEntity<String> response = restTemplate.exchange(url, HttpMethod.GET, new HttpEntity<>(headers), String.class);
        assertThat(response.getStatusCode()).as(response.getBody()).isEqualTo(HttpStatus.OK);
        return new ObjectMapper().readTree(response.getBody());
    }

    protected JsonNode post(String url, Object body, HttpHeaders headers) throws Exception {
        ResponseEntity<String> response = restTemplate.postForEntity(url, new HttpEntity<>(body, headers), String.class);
        assertThat(response.getStatusCode()).as(response.getBody()).isEqualTo(HttpStatus.OK);
        return new ObjectMapper().readTree(response.getBody());
    }

    /**
     * Reads only the first entry and decodes it with the platform's default charset. An archive
     * with no entries gives an empty string.
     */
    protected static String unzip(byte[] zipped) throws Exception {
        try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(zipped))) {
            zip.getNextEntry();
            return new String(zip.readAllBytes());
        }
    }

    protected static void await(Callable<Boolean> condition) throws Exception {
        // At most 240 tries 500 ms apart, about two minutes. The closing assertion calls the
        // condition once more, so a timeout fails instead of passing silently.
        for (int i = 0; i < 240 && !condition.call(); i++) {
            Thread.sleep(500);
        }
        assertThat(condition.call()).isTrue();
    }

    protected String createUser() {
        return createUser(organizationId);
    }

    protected String createUser(String organizationId) {
        String userId = UUID.randomUUID().toString();
        String email = "admin-" + userId + "@example.com";
        // ON CONFLICT DO NOTHING lets several users share one organization, for example a second
        // user created later in the same test.
        jdbcTemplate.update("INSERT INTO organization (id, name) VALUES (?, ?) ON CONFLICT (id) DO NOTHING", organizationId, "Test organization");
        // The BCrypt hash of "secret" matches the password signIn sends. The email embeds the user
        // id, so each user gets a distinct address.
        jdbcTemplate.update("INSERT INTO irt_user (id, name, email, password, organization_id) VALUES (?, ?, ?, ?, ?)",
            userId, "Admin", email, new BCryptPasswordEncoder().encode("secret"), organizationId);
        jdbcTemplate.update("INSERT INTO user_role (user_id, role) VALUES (?, ?)", userId, "IRT_ADMIN");
        return email;
    }

    /**
     * Returns fresh headers holding only the bearer token taken from the login body's "token"
     * field; callers add a content type themselves.
     */
    protected HttpHeaders signIn(String email) throws Exception {
        ResponseEntity<String> login = login(email, "secret");
        assertThat(login.getStatusCode()).isEqualTo(HttpStatus.OK);
        HttpHeaders headers = new HttpHeaders();
        headers.setBearerAuth(new ObjectMapper().readTree(login.getBody()).get("token").asText());
        return headers;
    }

    /**
     * Sends the credentials as a URL-encoded form and returns the raw response, so tests can also
     * check refused logins.
     */
    protected ResponseEntity<String> login(String email, String password) {
        HttpHeaders headers = new HttpHeaders();
        headers.setContentType(MediaType.APPLICATION_FORM_URLENCODED);
        MultiValueMap<String, String> form = new LinkedMultiValueMap<>();
        form.add("email", email);
        form.add("password", password);
        return restTemplate.postForEntity("/login", new HttpEntity<>(form, headers), String.class);
    }
}
