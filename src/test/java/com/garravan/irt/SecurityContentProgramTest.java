/*
 * Drives the security content service directly, first with CREATE and then with UPDATE, for one
 * user-credentials object and one secure parameter. The agent's tenant is a folder under the
 * irt.stub.systems-dir system property. After each pass the test reads the JSON files in the
 * tenant's security-content folder and checks that their description holds that pass's operation
 * name. At the end it counts this agent's rows in object_version_changed_by_garravan. The process
 * helper wraps each request dto with the organization, agent and user ids that every submit
 * carries.
 */
package com.garravan.irt;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.garravan.irt.changetracking.securitycontentmanagementprocess.api.dto.SecureParameterRequestDto;
import com.garravan.irt.changetracking.securitycontentmanagementprocess.api.dto.SecurityContentManagementProcessRequest;
import com.garravan.irt.changetracking.securitycontentmanagementprocess.api.dto.SecurityContentRequestDto;
import com.garravan.irt.changetracking.securitycontentmanagementprocess.api.dto.UserCredentialsRequestDto;
import com.garravan.irt.changetracking.securitycontentmanagementprocess.domain.SecurityContentManagementProcess;
import com.garravan.irt.changetracking.securitycontentmanagementprocess.execution.SecurityContentManagementService;
import com.garravan.irt.common.model.enumeration.TrackedObjectType;
import com.garravan.irt.util.cipher.GarravanCipher;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpHeaders;
import org.springframework.http.MediaType;

import static org.assertj.core.api.Assertions.assertThat;

class SecurityContentProgramTest extends ProgramTest {

    @Autowired
    private SecurityContentManagementService securityContentManagementService;

    @Test
    void userCredentialsAndASecureParameterAreCreatedAndUpdatedOnTheTenant() throws Exception {
        HttpHeaders headers = signIn(createUser());
        headers.setContentType(MediaType.APPLICATION_JSON);
        // The path comes from the system property, so the property must be set before the test
        // runs; "security.example" is also the host given to registerAgent below.
        Path securityContent = Path.of(System.getProperty("irt.stub.systems-dir"), "security.example/security-content");
        // Only the host folder is created here; tenant.json is written beside security-content,
        // which resolveSibling resolves to security.example/tenant.json.
        Files.createDirectories(securityContent.getParent());
        Files.writeString(securityContent.resolveSibling("tenant.json"), "{\"iflMapHost\": \"security-iflmap.example\"}");
        String agentId = registerAgent(headers, "SECURITY", "security.example", Map.of());

        UserCredentialsRequestDto userCredentials = new UserCredentialsRequestDto();
        userCredentials.setName("ERP_User");
        userCredentials.setObjectType(TrackedObjectType.USER_CREDENTIALS);
        userCredentials.setUser("erp");
        // Secrets are passed in encrypted with GarravanCipher; no assert below looks at them in
        // the written files.
        userCredentials.setPassword(GarravanCipher.create().encrypt("erp-secret"));
        SecureParameterRequestDto secureParameter = new SecureParameterRequestDto();
        secureParameter.setName("ERP_Token");
        secureParameter.setObjectType(TrackedObjectType.SECURE_PARAMETER);
        secureParameter.setSecureParam(GarravanCipher.create().encrypt("token"));

        // Both passes reuse the same two dto instances. Only the description and the operation
        // change, so UPDATE goes to the same names that CREATE used.
        for (SecurityContentRequestDto.Operation operation : List.of(SecurityContentRequestDto.Operation.CREATE, SecurityContentRequestDto.Operation.UPDATE)) {
            // The description carries the operation name, so the asserts after each pass can tell
            // which write a file holds: "CREATE" after the first pass, "UPDATE" after the second.
            userCredentials.setDescription(operation.name());
            secureParameter.setDescription(operation.name());
            for (SecurityContentRequestDto request : List.of(userCredentials, secureParameter)) {
                request.setOperation(operation);
                // The files are read right after the inner loop with no waiting, so the asserts
                // expect each submit to have written its file by the time it returns.
                securityContentManagementService.submitSecurityContentObject(process(agentId, request));
            }
            // Each object is stored as its dto name plus ".json" in the security-content folder.
            assertThat(read(securityContent.resolve("ERP_User.json")).get("description").asText()).isEqualTo(operation.name());
            assertThat(read(securityContent.resolve("ERP_Token.json")).get("description").asText()).isEqualTo(operation.name());
        }
        assertThat(read(securityContent.resolve("ERP_User.json")).get("kind").asText()).isEqualTo("UserCredentials");
        // Two objects submitted in each of two passes make 4 rows for this agent.
        assertThat(jdbcTemplate.queryForObject("SELECT COUNT(*) FROM object_version_changed_by_garravan WHERE agent_id = ?", Integer.class, agentId)).isEqualTo(4);
    }

    /**
     * A new request and process are built for every submit. The user technical id is fixed to
     * "admin", and organizationId comes from the base class.
     */
    private SecurityContentManagementProcess process(String agentId, SecurityContentRequestDto request) {
        SecurityContentManagementProcessRequest processRequest = new SecurityContentManagementProcessRequest();
        processRequest.setOrganizationId(organizationId);
        processRequest.setAgentId(agentId);
        processRequest.setCurrentUserTechnicalId("admin");
        processRequest.setSecurityContentRequestDto(request);
        SecurityContentManagementProcess process = new SecurityContentManagementProcess();
        process.setSecurityContentManagementProcessRequest(processRequest);
        return process;
    }

    /**
     * A new ObjectMapper is made on each call; a missing file or one that is not JSON throws and
     * fails the test.
     */
    private static JsonNode read(Path file) throws Exception {
        return new ObjectMapper().readTree(file.toFile());
    }
}
