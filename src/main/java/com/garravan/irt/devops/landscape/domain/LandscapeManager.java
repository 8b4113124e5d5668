/*
 * Turns a CreateLandscapeRequest into a CreateLandscapeCommand that holds a new Landscape with its
 * items, a LandscapeCreatedEvent, and, for binary PRO landscapes, prepared object name mapping
 * groups. The first entry point runs the request's own validation, loads the referenced agents and
 * checks their platform, then calls the second overload. That overload runs LandscapeValidator
 * checks, copies settings onto the landscape and its additional data, builds items in orderNum
 * order, picks parameter mapping rules for CPI and API Management, and serializes the additional
 * data last. Callers that already hold the agents can call the second overload directly, which
 * skips agent loading and the request's validate call.
 */
package com.garravan.irt.devops.landscape.domain;

import com.garravan.commons.Utils;
import com.garravan.irt.common.dto.criteria.AgentSearchCriteria;
import com.garravan.irt.common.exception.ApplicationException;
import com.garravan.irt.common.model.AbstractEntity;
import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.Landscape;
import com.garravan.irt.common.model.LandscapeItem;
import com.garravan.irt.common.model.devops.parametermappingrules.ParameterMappingRules;
import com.garravan.irt.common.model.enumeration.Platform;
import com.garravan.irt.common.model.event.LandscapeCreatedEvent;
import com.garravan.irt.dao.daowrapper.AgentDao;
import com.garravan.irt.devops.landscape.dto.request.CreateLandscapeRequest;
import com.garravan.irt.devops.landscape.dto.request.CreateLandscapeRequest.CreateLandscapeItemRequest;
import com.garravan.irt.framework.util.DomainService;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.collections4.CollectionUtils;
import org.springframework.beans.factory.annotation.Value;

import static java.util.function.Function.identity;
import static java.util.stream.Collectors.toMap;

@Slf4j
@DomainService
public class LandscapeManager {

    private final AgentDao agentDao;

    private final LandscapeValidator landscapeValidator;

    private final TrackedObjectNameMappingManager trackedObjectNameMappingManager;

    /**
     * Prefix for the default parameter mapping rules of non-binary CPI and API Management
     * landscapes. It is read from configuration and falls back to Z_ when the property is absent.
     */
    private final String apiManagementVirtualObjectPrefix;

    public LandscapeManager(
        AgentDao agentDao,
        LandscapeValidator landscapeValidator,
        TrackedObjectNameMappingManager trackedObjectNameMappingManager,
        @Value("${irt.ctt.api-mgmt.virtual-object-prefix:Z_}") String apiManagementVirtualObjectPrefix) {

        this.agentDao = agentDao;
        this.landscapeValidator = landscapeValidator;
        this.trackedObjectNameMappingManager = trackedObjectNameMappingManager;
        this.apiManagementVirtualObjectPrefix = apiManagementVirtualObjectPrefix;
    }

    /**
     * For callers that hold only the request. The request's own validate runs before any agent
     * lookup, and the loaded agents are then passed to the overload below.
     */
    public CreateLandscapeCommand prepareAndValidateLandscapeForCreation(
        CreateLandscapeRequest createLandscapeRequest,
        boolean batchMode) {

        log.debug("#prepareAndValidateLandscapeForCreation: createLandscapeRequest={}, batchMode={}", createLandscapeRequest, batchMode);
        createLandscapeRequest.validate();
        Map<String, Agent> agents = loadAgentsForRequest(createLandscapeRequest, batchMode);
        return prepareAndValidateLandscapeForCreation(createLandscapeRequest, agents, batchMode);
    }

    /**
     * agentsRelatedToRequest must be keyed by agent id. An item whose agent is missing from the
     * map fails later in createLandscapeItems. The request needs at least one landscape item,
     * because the replacement strategy check reads the first item's system description.
     */
    public CreateLandscapeCommand prepareAndValidateLandscapeForCreation(
        CreateLandscapeRequest createLandscapeRequest,
        Map<String, Agent> agentsRelatedToRequest,
        boolean batchMode) {

        log.debug(
            "#prepareAndValidateLandscapeForCreation: createLandscapeRequest={}, agents count={}, batchMode={}",
            createLandscapeRequest,
            agentsRelatedToRequest.size(),
            batchMode
        );
        log.trace("Agents: {}", agentsRelatedToRequest);

        // The validator checks run before the landscape object is built, so each of them sees only
        // request data.
        landscapeValidator.validateIfLandscapeAlreadyExists(
            createLandscapeRequest.getName(),
            createLandscapeRequest.getOrganizationId(),
            batchMode
        );
        landscapeValidator.validateReplicationOption(
            createLandscapeRequest.isEnableReplication(),
            createLandscapeRequest.getPlatform(),
            createLandscapeRequest.isBinary(),
            createLandscapeRequest.getLandscapeItems().stream().map(CreateLandscapeItemRequest::getAgentId).toList()
        );
        // Replacement rules are checked against the system description of the first item in the
        // list as received. Items are sorted by orderNum only later, in createLandscapeItems, so
        // this may not be the lowest-ordered item.
        landscapeValidator.validateReplacementStrategyParameters(
            createLandscapeRequest.getReplacementRules(),
            createLandscapeRequest.getLandscapeItems().get(0).getSystemDescription()
        );
        landscapeValidator.validateTransportDenyingRules(createLandscapeRequest.getTransportDenyingRules());
        landscapeValidator.validateTransportReviewers(
            createLandscapeRequest.isRestrictAccess(),
            createLandscapeRequest.isRequireTransportApproval(),
            createLandscapeRequest.getTransportReviewerEmails(),
            createLandscapeRequest.getLandscapeDevelopers()
        );
        landscapeValidator.validateTransportExecutors(
            createLandscapeRequest.isRestrictAccess(),
            createLandscapeRequest.isRestrictExecution(),
            createLandscapeRequest.getTransportExecutorEmails(),
            createLandscapeRequest.getLandscapeDevelopers()
        );
        // Binary landscapes need exactly two items. For example, three items produce the message
        // "...but this landscape has 3 landscape items".
        if (createLandscapeRequest.isBinary() && (CollectionUtils.size(createLandscapeRequest.getLandscapeItems()) != 2)) {
            throw new ApplicationException(
                String.format(
                    "Binary landscape should have 2 landscape items but this landscape has %d landscape items",
                    CollectionUtils.size(createLandscapeRequest.getLandscapeItems())
                )
            );
        }

        Landscape landscape = new Landscape();
        // The id is generated before items are built because each item copies it as its
        // landscapeId.
        landscape.setId(UUID.randomUUID().toString());
        landscape.setEnableNamingValidation(createLandscapeRequest.isEnableNamingValidation());
        landscape.setScheduledTransportsExecutionTime(createLandscapeRequest.getScheduledTransportsExecutionTime());
        landscape.setPlatform(createLandscapeRequest.getPlatform());
        landscape.setOrganizationId(createLandscapeRequest.getOrganizationId());
        landscape.setName(createLandscapeRequest.getName());
        landscape.setUseIntegratedTransportManagement(createLandscapeRequest.isUseIntegratedTransportManagement());
        landscape.setRequireTransportApproval(createLandscapeRequest.isRequireTransportApproval());
        landscape.setLookupTransportsAutomatically(createLandscapeRequest.isLookupTransportsAutomatically());
        landscape.setFetchExternalTicketsSendMessageRequestId(createLandscapeRequest.getFetchExternalTicketsSendMessageRequestId());
        landscape.getDeserializedAdditionalData().setTicketPrefix(createLandscapeRequest.getTicketPrefix());
        landscape.getDeserializedAdditionalData().setTransportPrefix(createLandscapeRequest.getTransportPrefix());
        landscape.setBinary(createLandscapeRequest.isBinary());
        landscape.setEnableReplication(createLandscapeRequest.isEnableReplication());
        landscape.getDeserializedAdditionalData().setCommentPropagationPolicy(createLandscapeRequest.getCommentPropagationPolicy());
        // Reviewer emails are stored only when approval is required, and executor emails only when
        // execution is restricted. Otherwise those fields keep whatever a new Landscape holds.
        if (createLandscapeRequest.isRequireTransportApproval()) {
            landscape.getDeserializedAdditionalData().setTransportReviewerEmails(createLandscapeRequest.getTransportReviewerEmails());
        }
        landscape.getDeserializedAdditionalData().setRestrictExecution(createLandscapeRequest.isRestrictExecution());
        if (createLandscapeRequest.isRestrictExecution()) {
            landscape.getDeserializedAdditionalData().setTransportExecutorEmails(createLandscapeRequest.getTransportExecutorEmails());
        }
        // Stored as true only for non-binary landscapes that ask for it, and always false for
        // binary ones. This matches createLandscapeItems, which never sets the virtual flag on
        // binary items.
        landscape.getDeserializedAdditionalData().setDefineVirtualLandscapeItemsManually(
            !createLandscapeRequest.isBinary() && createLandscapeRequest.isDefineVirtualLandscapeItemsManually()
        );
        landscape.getDeserializedAdditionalData().setRestrictAccess(createLandscapeRequest.isRestrictAccess());
        landscape.getDeserializedAdditionalData().setLandscapeDevelopers(createLandscapeRequest.getLandscapeDevelopers());
        landscape.getDeserializedAdditionalData().setSaveTransportConfigurationBeforeApproval(createLandscapeRequest.isSaveTransportConfigurationBeforeApproval());
        landscape.getDeserializedAdditionalData().setAllowTransportOfOlderVersions(createLandscapeRequest.isAllowTransportOfOlderVersions());
        landscape.getDeserializedAdditionalData().setUseInheritFromSourceByDefaultForExistingObjects(createLandscapeRequest.isUseInheritFromSourceByDefaultForExistingObjects());
        landscape.getDeserializedAdditionalData().setReplacementRules(createLandscapeRequest.getReplacementRules());
        landscape.getDeserializedAdditionalData().setTransportValidationTags(createLandscapeRequest.getTransportValidationTags());
        landscape.getDeserializedAdditionalData().setTransportDenyingRules(createLandscapeRequest.getTransportDenyingRules());
        landscape.getDeserializedAdditionalData().setWebhookIntegrations(createLandscapeRequest.getWebhookIntegrations());
        landscape.getDeserializedAdditionalData().setEmailNotificationConfig(createLandscapeRequest.getEmailNotificationConfig());
        landscape.getDeserializedAdditionalData().setAttachDependentObjectsForB2B(createLandscapeRequest.isAttachDependentObjectsForB2B());
        landscape.getDeserializedAdditionalData().setAutoActivateB2bAgreements(createLandscapeRequest.isAutoActivateB2bAgreements());
        landscape.getDeserializedAdditionalData().setSuppressWarningsForAuxiliaryB2BObjects(createLandscapeRequest.isSuppressWarningsForAuxiliaryB2BObjects());

        // Starts empty and is filled by createLandscapeItems in orderNum order.
        landscape.setLandscapeItems(new ArrayList<>());
        // A binary landscape is idempotent when both items use the same agent. Since there are
        // exactly two items, comparing them before sorting gives the same result as after.
        if (landscape.isBinary()) {
            landscape.setIdempotent(
                createLandscapeRequest.getLandscapeItems().get(0).getAgentId().equals(createLandscapeRequest.getLandscapeItems().get(1).getAgentId())
            );
        }
        createLandscapeItems(landscape, createLandscapeRequest, agentsRelatedToRequest);

        // Read only after createLandscapeItems has attached the items and their agents to the
        // landscape.
        Platform platform = landscape.getSourceAgentPlatform();
        if (Platform.CPI.equals(platform) || Platform.API_MANAGEMENT.equals(platform)) {
            ParameterMappingRules parameterMappingRules;
            // Binary CPI or API Management landscapes take their rules from the request, and those
            // rules are validated against the source agent. Non-binary ones get defaults built
            // from the platform and the configured prefix. Other platforms get no common mapping
            // rules at all.
            if (createLandscapeRequest.isBinary()) {
                parameterMappingRules = createLandscapeRequest.getParameterMappingRules();
                landscapeValidator.validateTrackedObjectNameMappingRules(
                    parameterMappingRules,
                    landscape.getOrganizationId(),
                    landscape.getSourceAgentId(),
                    batchMode
                );
            } else {
                parameterMappingRules = ParameterMappingRules.createDefaultParameterMappingRules(
                    platform,
                    apiManagementVirtualObjectPrefix,
                    false
                );
            }
            landscape.getDeserializedAdditionalData().setCommonObjectNameMappingRules(parameterMappingRules);
        }
        // Must stay after the last change to the deserialized additional data, including the
        // mapping rules just set, so that every change is captured.
        landscape.serializeAdditionalData();

        // The event carries the requester, the current time, the landscape and the batch flag. It
        // is only placed in the command and not sent here.
        LandscapeCreatedEvent landscapeCreatedEvent = new LandscapeCreatedEvent(
            createLandscapeRequest.getRequestedBy(),
            new Date(),
            landscape,
            batchMode
        );

        CreateLandscapeCommand.CreateLandscapeCommandBuilder createLandscapeCommandBuilder =
            CreateLandscapeCommand.builder()
            .landscapeToCreate(landscape)
            .eventsToSend(Collections.singletonList(landscapeCreatedEvent));

        // Name mapping groups are prepared only for binary landscapes whose platform, taken from
        // the request, is PRO. For all others that builder field is left unset.
        if (landscape.isBinary() && landscape.getPlatform().equals(Platform.PRO)) {
            createLandscapeCommandBuilder.objectNameMappingGroupsToCreate(
                trackedObjectNameMappingManager.prepareTrackedObjectNameMappingsForTheLandscape(landscape, false, batchMode)
            );
        }

        return createLandscapeCommandBuilder.build();
    }

    /**
     * Collects the distinct agent ids of the items, searches for them within the request's
     * organization, and indexes the results by id. Ids the search does not return are simply
     * absent from the map and are reported later by createLandscapeItems.
     */
    protected Map<String, Agent> loadAgentsForRequest(CreateLandscapeRequest createLandscapeRequest, boolean batchMode) {
        Map<String, Agent> agents = agentDao.searchByCriteria(
            AgentSearchCriteria.builder(createLandscapeRequest.getOrganizationId())
                .agentIds(createLandscapeRequest.getLandscapeItems().stream()
                    .map(CreateLandscapeItemRequest::getAgentId)
                    .distinct()
                    .collect(Collectors.toList()))
                .build(),
            batchMode)
            .stream()
            .collect(toMap(AbstractEntity::getId, identity()));

        // Every agent found must have the request's platform. An empty search result passes this
        // check, because allMatch on an empty stream is true.
        if (!agents.values().stream().allMatch(agent -> agent.getPlatform().equals(createLandscapeRequest.getPlatform()))) {
            throw new IllegalArgumentException("Not all agent ids in request have specified platform " + createLandscapeRequest.getPlatform());
        }
        return agents;
    }

    private void createLandscapeItems(Landscape landscape, CreateLandscapeRequest createLandscapeRequest,
                                      Map<String, Agent> agents) {
        // add items
        List<CreateLandscapeItemRequest> landscapeItems = createLandscapeRequest.getLandscapeItems();
        // Sorts the request's own list in place, so the caller's request is reordered too. Later
        // checks and item creation rely on this orderNum order.
        landscapeItems.sort(Comparator.comparing(CreateLandscapeItemRequest::getOrderNum));
        // A set smaller than the list means a duplicate. For example, descriptions DEV, QA, DEV
        // give a set of 2 against 3 items and throw.
        Set<String> systemDescriptionsSet = Utils.getValuesSet(landscapeItems, CreateLandscapeItemRequest::getSystemDescription);
        if (landscapeItems.size() != systemDescriptionsSet.size()) {
            throw new ApplicationException("All system descriptions must be unique");
        }
        // Once an item that requires approval is seen in orderNum order, every later item must
        // require it as well. Flags false, true, true pass, while false, true, false throw at the
        // third item.
        boolean foundLandscapeItemWithApprovalRequirement = false;
        for (CreateLandscapeItemRequest createLandscapeItemRequest : landscapeItems) {
            foundLandscapeItemWithApprovalRequirement |= createLandscapeItemRequest.isRequireApproval();
            if (foundLandscapeItemWithApprovalRequirement && !createLandscapeItemRequest.isRequireApproval()) {
                throw new ApplicationException("All landscape items after landscape item with approval requirement should be with approval requirement");
            }
        }

        // handledAgentIds holds the agents of all earlier items. The second set holds agents
        // already used by a non-virtual item in a non-binary landscape.
        Set<String> handledAgentIds = new HashSet<>();
        Set<String> agentIdsRelatedToNotVirtualLandscapeItems = new HashSet<>();
        for (CreateLandscapeItemRequest landscapeRequestItem : landscapeItems) {
            Agent agent = agents.get(landscapeRequestItem.getAgentId());
            if (agent == null) {
                throw new ApplicationException(String.format("Agent with id %s doesn't exist", landscapeRequestItem.getAgentId()));
            }

            if (agent.getDeserializedAdditionalData().isDecentralAdapterEngine()) {
                throw new ApplicationException(String.format(
                    "Agent %s cannot be used for Landscape creation because it is Decentral Adapter Engine",
                    agent.getSystemId()));
            }

            // For CPI agents, the reviewer rules are checked again per item, using the item's own
            // approval flag and reviewer emails.
            if (Platform.CPI.equals(agent.getPlatform())) {
                landscapeValidator.validateTransportReviewers(
                    createLandscapeRequest.isRestrictAccess(),
                    landscapeRequestItem.isRequireApproval(),
                    landscapeRequestItem.getReviewerEmails(),
                    createLandscapeRequest.getLandscapeDevelopers()
                );
            }

            LandscapeItem landscapeItem = new LandscapeItem();
            landscapeItem.setId(UUID.randomUUID().toString());
            landscapeItem.setAgentId(agent.getId());
            landscapeItem.setAgent(agent);
            landscapeItem.setAgentSystemId(agent.getSystemId());
            landscapeItem.setLandscapeId(landscape.getId());

            // check systemDescription
            Pattern pattern = Pattern.compile("[a-zA-Z0-9]+");
            Matcher matcher = pattern.matcher(landscapeRequestItem.getSystemDescription());
            if (!matcher.matches()) {
                throw new ApplicationException("System description must contain only letters and digits");
            }

            landscapeItem.setSystemDescription(landscapeRequestItem.getSystemDescription());
            landscapeItem.setOrderNum(landscapeRequestItem.getOrderNum());

            // In a non-binary landscape with manual definition, the request's flag is used.
            // Without it, an item is virtual when an earlier item already used its agent: agents
            // X, Y, X make only the third item virtual.
            if (!landscape.isBinary() && createLandscapeRequest.isDefineVirtualLandscapeItemsManually()) {
                landscapeItem.setVirtual(landscapeRequestItem.isVirtual());
            } else if (!landscape.isBinary()) {
                landscapeItem.setVirtual(handledAgentIds.contains(landscapeRequestItem.getAgentId()));
            }
            // A non-binary landscape allows at most one non-virtual item per agent. Automatic
            // marking never triggers this error, but manual definition can: two items on agent X
            // both marked non-virtual throw here.
            if (!landscapeItem.isVirtual() && !landscape.isBinary()) {
                if (agentIdsRelatedToNotVirtualLandscapeItems.contains(landscapeRequestItem.getAgentId())) {
                    throw new ApplicationException(String.format(
                        "Incorrect configuration of the Landscape: it has more than one non-virtual landscape item related to Agent %s",
                        landscapeRequestItem.getAgentId()));
                }
                agentIdsRelatedToNotVirtualLandscapeItems.add(landscapeRequestItem.getAgentId());
            }
            landscapeItem.setRequireApproval(landscapeRequestItem.isRequireApproval());
            landscapeItem.getDeserializedAdditionalData().setReviewerEmails(landscapeRequestItem.getReviewerEmails());
            landscapeItem.getDeserializedAdditionalData().setDeployAfterTransport(landscapeRequestItem.isDeployAfterTransport());
            // Serialized after the reviewer and deploy settings are set, so both are stored with
            // the item.
            landscapeItem.serializeAdditionalData();
            landscape.getLandscapeItems().add(landscapeItem);

            // Recorded after the item is built, so only later items on the same agent count it as
            // already handled.
            handledAgentIds.add(landscapeRequestItem.getAgentId());
        }
    }
}
