/*
 * Spring Boot integration test of
 * CompositeLandscapeManager.prepareAndValidateCompositeLandscapeForCreation, backed by the
 * configured data source with Liquibase auto-configuration. Before each test, three CPI agents are
 * inserted under one organization id. The helpers request and binary then build creation requests
 * that point at those agents. One test checks the command that the manager returns, and the others
 * check the exception type and message for each refusal. The class-level @Transactional makes
 * Spring roll back every test's inserts, including those made in setUp.
 */
package com.garravan.irt.devops;

import com.garravan.irt.common.exception.ApplicationException;
import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.Landscape;
import com.garravan.irt.common.model.Tag;
import com.garravan.irt.common.model.devops.parametermappingrules.ParameterMappingRules;
import com.garravan.irt.common.model.enumeration.Platform;
import com.garravan.irt.config.db.DataSourceConfig;
import com.garravan.irt.dao.AgentMapper;
import com.garravan.irt.dao.config.MybatisMappersConfig;
import com.garravan.irt.dao.daowrapper.LandscapeDao;
import com.garravan.irt.dao.initialization.TrackedObjectModelInitializationService;
import com.garravan.irt.dao.service.CompositeLandscapeSearchService;
import com.garravan.irt.dao.service.TrackedObjectSearchService;
import com.garravan.irt.devops.landscape.domain.CompositeLandscapeManager;
import com.garravan.irt.devops.landscape.domain.CompositeLandscapeValidator;
import com.garravan.irt.devops.landscape.domain.CreateCompositeLandscapeCommand;
import com.garravan.irt.devops.landscape.domain.LandscapeManager;
import com.garravan.irt.devops.landscape.domain.LandscapeValidator;
import com.garravan.irt.devops.landscape.domain.TrackedObjectNameMappingManager;
import com.garravan.irt.devops.landscape.dto.request.AddBinaryLandscapeLinkRequest;
import com.garravan.irt.devops.landscape.dto.request.CreateBinaryLandscapeRequest;
import com.garravan.irt.devops.landscape.dto.request.CreateCompositeLandscapeRequest;

import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.ImportAutoConfiguration;
import org.springframework.boot.autoconfigure.jdbc.DataSourceTransactionManagerAutoConfiguration;
import org.springframework.boot.autoconfigure.liquibase.LiquibaseAutoConfiguration;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.transaction.annotation.Transactional;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;
import static org.assertj.core.api.Assertions.tuple;

/**
 * Preparing a composite landscape (a chain of binary landscapes) from its creation request,
 * against the local PostgreSQL.
 */
@SpringBootTest(
    classes = {
        DataSourceConfig.class, MybatisMappersConfig.class, CompositeLandscapeManager.class, LandscapeManager.class,
        LandscapeValidator.class, CompositeLandscapeSearchService.class, CompositeLandscapeValidator.class,
        TrackedObjectNameMappingManager.class, TrackedObjectSearchService.class, TrackedObjectModelInitializationService.class
    }
)
@ImportAutoConfiguration({LiquibaseAutoConfiguration.class, DataSourceTransactionManagerAutoConfiguration.class})
@Transactional
class CompositeLandscapeManagerTest {

    // JUnit Jupiter creates a new instance for each test method by default, so every test gets its
    // own random organization id and agents and landscapes are scoped to it.
    private final String organizationId = UUID.randomUUID().toString();

    // Only three beans are injected: the manager under test, plus the mapper and DAO that the test
    // uses to seed rows directly.
    @Autowired
    private CompositeLandscapeManager compositeLandscapeManager;
    @Autowired
    private AgentMapper agentMapper;
    @Autowired
    private LandscapeDao landscapeDao;

    // Ids of the agents inserted in setUp. They are read back from the Agent objects after
    // agentMapper.insert.
    private String dev;
    private String qa;
    private String prd;

    // Runs inside the test transaction that Spring opens, so these agents disappear with the
    // rollback.
    @BeforeEach
    void setUp() {
        dev = insertAgent("DEV", Platform.CPI);
        qa = insertAgent("QA", Platform.CPI);
        prd = insertAgent("PRD", Platform.CPI);
    }

    @Test
    void chainsTheBinaryLandscapesAndAllowsEachOnlyTheObjectsTaggedOnItsSource() {
        // A two-step chain DEV to QA to PRD, where QA is the target of the first binary landscape
        // and the source of the second.
        CreateCompositeLandscapeCommand command = compositeLandscapeManager.prepareAndValidateCompositeLandscapeForCreation(
            request("DEV-QA-PRD", binary("DEV to QA", dev, qa), binary("QA to PRD", qa, prd)), false
        );

        List<Landscape> landscapes = command.getCompositeLandscapeToCreate().getLandscapes();
        // Order numbers follow the request list starting at 1, and each landscape carries the
        // requested composite id as its composite landscape id.
        assertThat(landscapes).extracting(Landscape::getName, Landscape::getOrderNumber, Landscape::getCompositeLandscapeId)
            .containsExactly(
                tuple("DEV to QA", 1, "DEV-QA-PRD"),
                tuple("QA to PRD", 2, "DEV-QA-PRD")
            );
        // With two landscapes there is exactly one link, from the first landscape's generated id
        // to the second's.
        assertThat(command.getBinaryLandscapeLinksToCreate()).containsExactly(
            new AddBinaryLandscapeLinkRequest(landscapes.get(0).getId(), landscapes.get(1).getId())
        );
        // Indexing the technical tags by id lets each landscape's source item tag id resolve to a
        // tag name. Collectors.toMap throws on a duplicate key, so this step also requires
        // distinct tag ids.
        Map<String, Tag> tagsById = command.getTechnicalTagsToCreate().stream().collect(Collectors.toMap(Tag::getId, Function.identity()));
        for (Landscape landscape : landscapes) {
            // Each landscape's allow rule must list exactly one object tag, the tag of its own
            // source item. For example, "QA to PRD" allows only QA's tag.
            String sourceTagName = tagsById.get(landscape.getSourceLandscapeItem().getTagId()).getName();
            // The rules are read back from the stored JSON, as the landscape row will hold them.
            Landscape stored = Landscape.builder().additionalData(landscape.getAdditionalData()).build();
            assertThat(stored.getDeserializedAdditionalData().getTransportDenyingRules())
                .hasValueSatisfying(rules -> assertThat(rules.getAllowIfMatchesCriteria().getObjectTags()).containsExactly(sourceTagName));
        }
    }

    @Test
    void refusesInvalidRequestsUnknownOrForeignAgentsAndAnExistingComposite() {
        // An empty list of binary landscape requests.
        assertThatThrownBy(() -> compositeLandscapeManager.prepareAndValidateCompositeLandscapeForCreation(request("C1"), false))
            .isInstanceOf(ApplicationException.class).hasMessageContaining("at least one binary landscape is required");

        // A PRO agent used as the target of a CPI binary landscape is refused with
        // IllegalArgumentException, not ApplicationException.
        String pi = insertAgent("PI", Platform.PRO);
        assertThatThrownBy(() -> compositeLandscapeManager.prepareAndValidateCompositeLandscapeForCreation(request("C1", binary("DEV to PI", dev, pi)), false))
            .isInstanceOf(IllegalArgumentException.class).hasMessageContaining("platform CPI");

        // A random id that matches no inserted agent.
        String unknown = UUID.randomUUID().toString();
        assertThatThrownBy(() -> compositeLandscapeManager.prepareAndValidateCompositeLandscapeForCreation(request("C1", binary("DEV to X", dev, unknown)), false))
            .isInstanceOf(ApplicationException.class).hasMessage("Agent with id " + unknown + " doesn't exist");

        // The access restriction lists one developer, but the transport reviewer is a different
        // address, so validation rejects it.
        CreateBinaryLandscapeRequest restricted = binary("DEV to QA", dev, qa);
        restricted.setRestrictAccess(true);
        restricted.setLandscapeDevelopers(List.of("dev@example.com"));
        restricted.setRequireTransportApproval(true);
        restricted.setTransportReviewerEmails(List.of("outsider@example.com"));
        assertThatThrownBy(() -> compositeLandscapeManager.prepareAndValidateCompositeLandscapeForCreation(request("C1", restricted), false))
            .isInstanceOf(ApplicationException.class).hasMessage("Transport reviewer outsider@example.com must also be a landscape developer");

        // Stores a landscape already tied to composite C1 in the same organization. It runs after
        // the other cases, so each earlier "C1" request is refused for its own reason and not as a
        // duplicate.
        landscapeDao.insert(Landscape.builder().name("old").compositeLandscapeId("C1").platform(Platform.CPI).organizationId(organizationId).build(), false);
        assertThatThrownBy(() -> compositeLandscapeManager.prepareAndValidateCompositeLandscapeForCreation(request("C1", binary("DEV to QA", dev, qa)), false))
            .isInstanceOf(ApplicationException.class).hasMessage("Composite landscape C1 already exists");
    }

    @Test
    void refusesARequestWithoutPlatformWithTheListOfItsProblems() {
        // Only the composite request loses its platform, while the binary request inside still
        // says CPI.
        CreateCompositeLandscapeRequest withoutPlatform = request("C1", binary("DEV to QA", dev, qa));
        withoutPlatform.setPlatform(null);

        assertThatThrownBy(() -> compositeLandscapeManager.prepareAndValidateCompositeLandscapeForCreation(withoutPlatform, false))
            .isInstanceOf(ApplicationException.class).hasMessageContaining("platform is required");
    }

    // Sets the test's organization id, so the agents created in setUp belong to the same
    // organization as the request.
    private CreateCompositeLandscapeRequest request(String compositeId, CreateBinaryLandscapeRequest... binaries) {
        CreateCompositeLandscapeRequest request = new CreateCompositeLandscapeRequest();
        request.setNewCompositeLandscapeId(compositeId);
        request.setOrganizationId(organizationId);
        request.setRequestedBy("admin@example.com");
        request.setPlatform(Platform.CPI);
        request.setCreateBinaryLandscapeRequests(List.of(binaries));
        return request;
    }

    // The source and target item descriptions are the first and third words of the name, for
    // example "DEV to QA" gives DEV and QA. A name with fewer than three space-separated words
    // throws ArrayIndexOutOfBoundsException.
    private static CreateBinaryLandscapeRequest binary(String name, String sourceAgentId, String targetAgentId) {
        CreateBinaryLandscapeRequest request = new CreateBinaryLandscapeRequest();
        request.setName(name);
        request.setPlatform(Platform.CPI);
        request.setSourceAgentId(sourceAgentId);
        request.setSourceItemDescription(name.split(" ")[0]);
        request.setTargetAgentId(targetAgentId);
        request.setTargetItemDescription(name.split(" ")[2]);
        request.setParameterMappingRules(new ParameterMappingRules());
        return request;
    }

    // Returns the id that the agent object holds after the mapper insert, which the tests then use
    // as source and target agent ids.
    private String insertAgent(String systemId, Platform platform) {
        Agent agent = new Agent();
        agent.setOrganizationId(organizationId);
        agent.setPlatform(platform);
        agent.setSystemId(systemId);
        agentMapper.insert(agent);
        return agent.getId();
    }
}
