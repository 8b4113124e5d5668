/*
 * Turns manually uploaded message groups into test cases for a chosen B2B scenario, sorting each
 * group by whether its inbound message's B2B parameters fit that scenario, another B2B scenario on
 * the same agent, or none. The public entry point runs three phases in order: classification into
 * four maps plus a list of error texts, a validation step that may abort with a detailed
 * exception, and test case creation per target scenario. Classification and creation share the
 * same map instances, so the groups placed by the first phase are exactly the ones persisted and
 * handed to the common creation service. When the request's message expression is "AUTO", message
 * and partner fields on inbound messages are rewritten before persisting.
 */
package com.garravan.irt.testing.testcase.creation;

import com.garravan.diff.core.enumeration.FileType;
import com.garravan.integration.tpm.entity.B2BScenarioMetadata;
import com.garravan.irt.common.dto.criteria.IntegrationObjectSearchCriteria;
import com.garravan.irt.common.model.IntegrationObject;
import com.garravan.irt.common.model.Message;
import com.garravan.irt.common.model.TestCase;
import com.garravan.irt.common.model.TestingTemplate;
import com.garravan.irt.common.model.UserShortInfo;
import com.garravan.irt.common.model.enumeration.IntegrationObjectType;
import com.garravan.irt.dao.service.IntegrationObjectSearchService;
import com.garravan.irt.testing.testcase.creation.domain.ManualTestCaseCreationFactory;
import com.garravan.irt.testing.testcase.creation.domain.b2b.B2BParameters;
import com.garravan.irt.testing.testcase.creation.domain.b2b.B2BParametersParser;
import com.garravan.irt.testing.testcase.creation.domain.b2b.B2BScenarioMatchResult;
import com.garravan.irt.testing.testcase.creation.domain.b2b.B2BScenarioMatcher;
import com.garravan.irt.testing.testcase.creation.dto.CreateTestcasesManuallyRequest;
import com.garravan.irt.testing.testcase.creation.exception.B2BScenarioManualTestCaseCreationException;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.exception.ExceptionUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.springframework.stereotype.Service;

/**
 * Package-private Spring service; its collaborators are injected through the Lombok-generated
 * constructor over the final fields.
 */
@Slf4j
@Service
@RequiredArgsConstructor
class ManualB2BTestCaseCreationService {

    /**
     * Inbound message types accepted for B2B matching; a group whose inbound type is outside this
     * list is skipped without parsing.
     */
    private static final List<FileType> SUPPORTED_B2B_FILE_TYPES = List.of(FileType.EDIFACT, FileType.X12, FileType.XML);
    /**
     * Narrower list used only when taking the partner from an outbound message, so an XML outbound
     * message never supplies the partner.
     */
    private static final List<FileType> SUPPORTED_B2B_EDI_FILE_TYPES = List.of(FileType.EDIFACT, FileType.X12);

    private final IntegrationObjectSearchService integrationObjectSearchService;
    private final MessageProcessor messageProcessor;
    private final CommonTestCaseCreationService commonTestCaseCreationService;

    /**
     * Returns test cases for groups matched to the chosen scenario and, unless the request limits
     * upload to matching groups, also for groups matched to other agent scenarios and for
     * unmatched groups when a default scenario is given. Skipped groups never yield test cases.
     * The result keeps creation order: chosen scenario first, then other scenarios in discovery
     * order, then the default scenario.
     */
    List<TestCase> createTestCasesForB2BScenario(
        CreateTestcasesManuallyRequest createTestcasesManuallyRequest,
        IntegrationObject agentB2BScenarioIntegrationObject,
        Map<String, Pair<List<Message>, Map<String, List<Message>>>> filteredGroupedMessages,
        TestingTemplate testingTemplate,
        UserShortInfo currentUser,
        boolean batchMode) {

        // Null when the request names no default scenario; later steps treat null as "unmatched
        // groups cannot be placed anywhere".
        IntegrationObject defaultAgentB2BScenarioIntegrationObject = findDefaultAgentB2BScenarioIntegrationObject(
            createTestcasesManuallyRequest,
            currentUser
        );

        // Linked maps keep the iteration order of the incoming groups, so counts, error order and
        // test case order follow the input order.
        Map<String, Pair<List<Message>, Map<String, List<Message>>>> matchedMessageGroups = new LinkedHashMap<>();
        Map<IntegrationObject, Map<String, Pair<List<Message>, Map<String, List<Message>>>>> matchedMessageGroupsForOtherB2BScenarios = new LinkedHashMap<>();
        Map<String, Pair<List<Message>, Map<String, List<Message>>>> notMatchedMessageGroupsToAnyB2BScenario = new LinkedHashMap<>();
        Map<String, Pair<List<Message>, Map<String, List<Message>>>> skippedMessageGroups = new LinkedHashMap<>();
        List<String> errorMessages = new ArrayList<>();
        separateMatchedAndNotMatchedMessages(
            createTestcasesManuallyRequest,
            agentB2BScenarioIntegrationObject,
            filteredGroupedMessages,
            errorMessages,
            matchedMessageGroups,
            matchedMessageGroupsForOtherB2BScenarios,
            notMatchedMessageGroupsToAnyB2BScenario,
            skippedMessageGroups,
            defaultAgentB2BScenarioIntegrationObject
        );
        // Must run after classification and before anything is persisted: if it throws, no message
        // has been saved and no test case created.
        checkValidationResultAndThrowErrorIfNeeds(
            createTestcasesManuallyRequest,
            filteredGroupedMessages,
            errorMessages,
            matchedMessageGroups,
            matchedMessageGroupsForOtherB2BScenarios,
            notMatchedMessageGroupsToAnyB2BScenario,
            skippedMessageGroups,
            agentB2BScenarioIntegrationObject,
            defaultAgentB2BScenarioIntegrationObject
        );

        // Results from several creation calls are merged here; a key returned by a later call
        // replaces the earlier entry with the same key.
        Map<String, TestCase> testCasesMap = new LinkedHashMap<>();
        if (!matchedMessageGroups.isEmpty()) {
            // In AUTO mode the matched inbound messages get their message and partner fields from
            // the chosen scenario before being saved.
            if (createTestcasesManuallyRequest.getMessageExpr().equals("AUTO")) {
                messageProcessor.updateMessageAndPartnerFieldsFromB2BScenarioObject(
                    matchedMessageGroups,
                    agentB2BScenarioIntegrationObject
                );
            }
            messageProcessor.persistPreparedMessages(matchedMessageGroups);
            // Test cases for the chosen scenario are linked to the test object ids from the
            // request, not just to the chosen scenario's id.
            testCasesMap.putAll(commonTestCaseCreationService.createTestCasesWithValidationStep(
                ManualTestCaseCreationFactory.createTestCaseCreationRequest(
                    createTestcasesManuallyRequest,
                    agentB2BScenarioIntegrationObject,
                    createTestcasesManuallyRequest.getTestObjectIds(),
                    matchedMessageGroups,
                    currentUser,
                    testingTemplate,
                    batchMode
                )
            ));
        }
        // With upload limited to matching groups, groups that fit other scenarios or none are
        // dropped here even though they were classified and may have passed validation through
        // suppression.
        if (!createTestcasesManuallyRequest.isUploadOnlyMatchingMessageGroups()) {
            if (!matchedMessageGroupsForOtherB2BScenarios.isEmpty()) {
                // Each other scenario gets its own persist and creation call, with that scenario
                // as the only test object id.
                matchedMessageGroupsForOtherB2BScenarios.forEach((b2bScenarioIntegrationObject, messageGroups) -> {
                    if (createTestcasesManuallyRequest.getMessageExpr().equals("AUTO")) {
                        messageProcessor.updateMessageAndPartnerFieldsFromB2BScenarioObject(
                            messageGroups,
                            b2bScenarioIntegrationObject
                        );
                    }
                    messageProcessor.persistPreparedMessages(messageGroups);
                    testCasesMap.putAll(commonTestCaseCreationService.createTestCasesWithValidationStep(
                        ManualTestCaseCreationFactory.createTestCaseCreationRequest(
                            createTestcasesManuallyRequest,
                            b2bScenarioIntegrationObject,
                            List.of(b2bScenarioIntegrationObject.getId()),
                            messageGroups,
                            currentUser,
                            testingTemplate,
                            batchMode
                        )
                    ));
                });
            }
            // Unmatched groups are not rewritten from a scenario here; in AUTO mode their fields
            // were already set during classification, from their parsed parameters or from the
            // default scenario after a parsing error.
            if (defaultAgentB2BScenarioIntegrationObject != null && !notMatchedMessageGroupsToAnyB2BScenario.isEmpty()) {
                messageProcessor.persistPreparedMessages(notMatchedMessageGroupsToAnyB2BScenario);
                testCasesMap.putAll(commonTestCaseCreationService.createTestCasesWithValidationStep(
                    ManualTestCaseCreationFactory.createTestCaseCreationRequest(
                        createTestcasesManuallyRequest,
                        defaultAgentB2BScenarioIntegrationObject,
                        List.of(defaultAgentB2BScenarioIntegrationObject.getId()),
                        notMatchedMessageGroupsToAnyB2BScenario,
                        currentUser,
                        testingTemplate,
                        batchMode
                    )
                ));
            }
        }
        return new ArrayList<>(testCasesMap.values());
    }

    /**
     * Fills the four output maps and the error list, which the caller passes in empty. Each group
     * is expected to hold at least one inbound message, since the first one is read before any
     * size check. Checks run in a fixed order: more than one inbound message, unsupported inbound
     * type, no outbound entries; the first that fails records a "[Skipped]" text and stops
     * handling of that group. Remaining groups are parsed and matched, and any exception from
     * parsing or matching sends the group to the unmatched map instead of aborting the whole
     * upload.
     */
    private void separateMatchedAndNotMatchedMessages(
        CreateTestcasesManuallyRequest createTestcasesManuallyRequest,
        IntegrationObject agentB2BScenarioIntegrationObject,
        Map<String, Pair<List<Message>, Map<String, List<Message>>>> filteredGroupedMessages,
        List<String> errorMessages,
        Map<String, Pair<List<Message>, Map<String, List<Message>>>> matchedMessageGroups,
        Map<IntegrationObject, Map<String, Pair<List<Message>, Map<String, List<Message>>>>> matchedMessageGroupsForOtherB2BScenarios,
        Map<String, Pair<List<Message>, Map<String, List<Message>>>> notMatchedMessageGroups,
        Map<String, Pair<List<Message>, Map<String, List<Message>>>> skippedMessageGroups,
        IntegrationObject defaultAgentB2BScenarioIntegrationObject
    ) {
        // The chosen scenario's direction decides both whether a single outbound message is looked
        // for and where an unmatched message's partner comes from.
        B2BScenarioMetadata.Direction b2bScenarioDirection = agentB2BScenarioIntegrationObject
            .getCpiIntegrationObjectData()
            .getDeserializedAdditionalData()
            .getB2BScenarioObjectData()
            .getDirection();
        // All B2B scenario objects of the same organization and agent are loaded once, up front,
        // and reused as candidates for every group instead of querying per group.
        List<IntegrationObject> b2bScenarioIntegrationObjects = integrationObjectSearchService.searchByCriteria(
                IntegrationObjectSearchCriteria.builder(agentB2BScenarioIntegrationObject.getOrganizationId())
                    .agentId(agentB2BScenarioIntegrationObject.getAgent().getId())
                    .objectType(IntegrationObjectType.B2B_SCENARIO)
                    .initObjectData(true)
                    .initRecordingConfiguration(true)
                    .build()
            )
            .stream()
            .peek(integrationObject -> integrationObject.setAgent(agentB2BScenarioIntegrationObject.getAgent()))
            .toList();
        // The agent object of the chosen scenario is set on each loaded candidate; toList is
        // terminal, so peek runs for every element.
        filteredGroupedMessages.forEach((groupId, messagesGroup) -> {
            // The group's key holds its inbound messages and the value maps some string key to
            // lists of outbound messages.
            Message inboundMessage = messagesGroup.getKey().get(0);

            // Ambiguous groups are skipped; the error text lists every inbound file name, e.g. two
            // inbound files give "match 2 inbound messages" followed by both names on separate "-
            // " lines.
            if (messagesGroup.getKey().size() > 1) {
                errorMessages.add(
                    "[Skipped] %s is skipped because related message group match %d inbound messages in files:%n- %s".formatted(
                        inboundMessage.getPayloadEntry().getNameWithExtension(),
                        messagesGroup.getKey().size(),
                        messagesGroup.getKey().stream().map(message -> message.getPayloadEntry().getNameWithExtension()).collect(Collectors.joining("\n- "))
                    )
                );
                skippedMessageGroups.put(groupId, messagesGroup);
                return;
            }

            // Computed before the type and outbound checks but used only on the unmatched path; it
            // is null unless the direction is OUTBOUND.
            Message singleOutboundMessage = extractSingleOutboundMessageIfPossible(messagesGroup, b2bScenarioDirection);

            if (!SUPPORTED_B2B_FILE_TYPES.contains(inboundMessage.getMessageType())) {
                errorMessages.add(
                    "[Skipped] %s is skipped because its document type is %s but only %s are supported for B2B scenario matching".formatted(
                        inboundMessage.getPayloadEntry().getNameWithExtension(),
                        inboundMessage.getMessageType(),
                        SUPPORTED_B2B_FILE_TYPES
                    )
                );
                skippedMessageGroups.put(groupId, messagesGroup);
                return;
            }
            // A group with an empty outbound map cannot form a test case, so it is skipped rather
            // than matched.
            if (messagesGroup.getValue().isEmpty()) {
                errorMessages.add(
                    "[Skipped] %s is skipped because it doesn't have matching outbound messages".formatted(
                        inboundMessage.getPayloadEntry().getNameWithExtension()
                    )
                );
                skippedMessageGroups.put(groupId, messagesGroup);
                return;
            }
            try {
                B2BParameters inboundMessageB2BParameters = B2BParametersParser.extractB2BParametersFromPayload(
                    inboundMessage.getPayloadEntry().getDecompressedPayload(),
                    inboundMessage.getMessageType()
                );
                // First the chosen scenario is tried; only on failure are the other agent
                // scenarios searched.
                B2BScenarioMatchResult matchResult = B2BScenarioMatcher.checkIfB2BParametersMatchB2BScenario(
                    agentB2BScenarioIntegrationObject.getCpiIntegrationObjectData()
                        .getDeserializedAdditionalData()
                        .getB2BScenarioObjectData(),
                    inboundMessageB2BParameters
                );
                if (matchResult.matches()) {
                    matchedMessageGroups.put(groupId, messagesGroup);
                } else {
                    // The chosen scenario's id is passed so the search leaves it out of the
                    // candidates.
                    Optional<IntegrationObject> matchingB2BScenario = B2BScenarioMatcher.findMatchingB2BScenario(
                        b2bScenarioIntegrationObjects,
                        inboundMessageB2BParameters,
                        agentB2BScenarioIntegrationObject.getId()
                    );
                    if (matchingB2BScenario.isPresent()) {
                        // Groups are bucketed per matching scenario object, and the first group
                        // for a scenario creates its bucket. No error text is added here; the
                        // validation step still reports these groups.
                        matchedMessageGroupsForOtherB2BScenarios
                            .computeIfAbsent(matchingB2BScenario.get(), key -> new LinkedHashMap<>())
                            .put(groupId, messagesGroup);
                    } else {
                        // The group is recorded as unmatched before its fields are updated, and
                        // the reported causes are the chosen scenario's validation errors, one "-
                        // " line each.
                        notMatchedMessageGroups.put(groupId, messagesGroup);
                        updateMessageAndPartnerForNotMatchedMessage(
                            createTestcasesManuallyRequest,
                            b2bScenarioDirection,
                            singleOutboundMessage,
                            inboundMessage,
                            inboundMessageB2BParameters
                        );
                        errorMessages.add(
                            "[Not matched] %s doesn't match chosen B2B scenario%s. Cause: %n%s".formatted(
                                inboundMessage.getPayloadEntry().getNameWithExtension(),
                                createDefaultB2BScenarioWillBeUsedMessage(defaultAgentB2BScenarioIntegrationObject),
                                matchResult.validationErrors()
                                    .stream()
                                    .map(errorMessage -> "- " + errorMessage)
                                    .collect(Collectors.joining("\n"))
                            )
                        );
                    }
                }
            } catch (Exception ex) {
                // The default-scenario suffix is added only when a default scenario was given,
                // telling the user where the group will go.
                String errorMessage = "[Not matched because of error] %s doesn't match chosen B2B scenario%s. Caused by error: %s".formatted(
                    inboundMessage.getPayloadEntry().getNameWithExtension(),
                    createDefaultB2BScenarioWillBeUsedMessage(defaultAgentB2BScenarioIntegrationObject),
                    ExceptionUtils.getMessage(ex)
                );
                // Without parsed parameters, the fields can only come from the default scenario,
                // and nothing is changed when none is given.
                updateMessageAndPartnerForNotMatchedMessagesBecauseOfError(
                    createTestcasesManuallyRequest,
                    defaultAgentB2BScenarioIntegrationObject,
                    inboundMessage
                );
                notMatchedMessageGroups.put(groupId, messagesGroup);
                // Logged with the stack trace at warn level, while the user-facing list gets only
                // the exception message.
                log.warn(errorMessage, ex);
                errorMessages.add(errorMessage);
            }
        });
    }

    /**
     * Only in AUTO mode. The message field always comes from the inbound message's parameters. The
     * partner comes from the single outbound message only when the scenario is not INBOUND and
     * that message is EDIFACT or X12; otherwise, or when parsing it fails, it comes from the
     * inbound parameters.
     */
    private void updateMessageAndPartnerForNotMatchedMessage(
        CreateTestcasesManuallyRequest createTestcasesManuallyRequest,
        B2BScenarioMetadata.Direction b2bScenarioDirection,
        Message singleOutboundMessage,
        Message inboundMessage,
        B2BParameters inboundMessageB2BParameters
    ) {
        if (!createTestcasesManuallyRequest.getMessageExpr().equals("AUTO")) {
            return;
        }
        Message.AdditionalData inboundMessageAdditionalData = inboundMessage.getDeserializedAdditionalData();
        // Example: an OUTBOUND scenario whose group has one X12 outbound message takes the partner
        // from that X12 payload; the same group under an INBOUND scenario keeps the inbound
        // partner.
        if (b2bScenarioDirection == B2BScenarioMetadata.Direction.INBOUND ||
            singleOutboundMessage == null ||
            !(SUPPORTED_B2B_EDI_FILE_TYPES.contains(singleOutboundMessage.getMessageType()))) {
            inboundMessageAdditionalData.setMessage(inboundMessageB2BParameters.getDefaultMessage());
            inboundMessageAdditionalData.setPartner(inboundMessageB2BParameters.getDefaultPartner());
        } else {
            try {
                B2BParameters outboundEdiMessageB2BParameters = B2BParametersParser.extractB2BParametersFromPayload(
                    singleOutboundMessage.getPayloadEntry().getDecompressedPayload(),
                    singleOutboundMessage.getMessageType()
                );
                inboundMessageAdditionalData.setMessage(inboundMessageB2BParameters.getDefaultMessage());
                inboundMessageAdditionalData.setPartner(outboundEdiMessageB2BParameters.getDefaultPartner());
            } catch (Exception ex) {
                log.warn(
                    "Couldn't extract b2b parameters from outbound edi message {}. Inbound message b2b parameters will be used instead. Cause: {}",
                    singleOutboundMessage.getId(),
                    ex.getMessage()
                );
                // Stack trace goes to trace level only, keeping the warn line short.
                log.trace("Stacktrace: ", ex);
                inboundMessageAdditionalData.setMessage(inboundMessageB2BParameters.getDefaultMessage());
                inboundMessageAdditionalData.setPartner(inboundMessageB2BParameters.getDefaultPartner());
            }
        }
        // Writes the changed deserialized additional data back into the message so the later
        // persist step saves the new message and partner values.
        inboundMessage.serializeAdditionalData();
    }

    /**
     * Static because it uses only its arguments; it leaves the message untouched unless the mode
     * is AUTO and a default scenario exists.
     */
    private static void updateMessageAndPartnerForNotMatchedMessagesBecauseOfError(
        CreateTestcasesManuallyRequest createTestcasesManuallyRequest,
        IntegrationObject defaultAgentB2BScenarioIntegrationObject,
        Message inboundMessage
    ) {
        if (!createTestcasesManuallyRequest.getMessageExpr().equals("AUTO")) {
            return;
        }
        if (defaultAgentB2BScenarioIntegrationObject != null) {
            Message.initMessageAndPartnerByB2BScenarioObjectData(
                inboundMessage,
                defaultAgentB2BScenarioIntegrationObject.getCpiIntegrationObjectData()
                    .getDeserializedAdditionalData()
                    .getB2BScenarioObjectData()
            );
            inboundMessage.serializeAdditionalData();
        }
    }

    /**
     * Throws only when suppression is not requested and there is at least one error text or at
     * least one group matched another scenario; matches to other scenarios add no error text of
     * their own, so that second condition is what reports them. When suppression is requested,
     * nothing is thrown even if no test case can result.
     */
    private void checkValidationResultAndThrowErrorIfNeeds(
        CreateTestcasesManuallyRequest createTestcasesManuallyRequest,
        Map<String, Pair<List<Message>, Map<String, List<Message>>>> filteredGroupedMessages,
        List<String> errorMessages,
        Map<String, Pair<List<Message>, Map<String, List<Message>>>> matchedMessageGroups,
        Map<IntegrationObject, Map<String, Pair<List<Message>, Map<String, List<Message>>>>> matchedMessageGroupsForOtherB2BScenarios,
        Map<String, Pair<List<Message>, Map<String, List<Message>>>> notMatchedMessageGroups,
        Map<String, Pair<List<Message>, Map<String, List<Message>>>> skippedMessageGroups,
        IntegrationObject agentB2BScenarioIntegrationObject,
        IntegrationObject defaultAgentB2BScenarioIntegrationObject
    ) {
        if (!createTestcasesManuallyRequest.isSuppressValidationErrorsIfPossible() &&
            (!errorMessages.isEmpty() || !matchedMessageGroupsForOtherB2BScenarios.isEmpty())) {

            // Suppression makes sense only if something would still become a test case: a
            // chosen-scenario match, another-scenario match, or a default scenario to take
            // unmatched groups.
            boolean canBeSuppressed = !matchedMessageGroups.isEmpty() ||
                !matchedMessageGroupsForOtherB2BScenarios.isEmpty() ||
                defaultAgentB2BScenarioIntegrationObject != null;

            StringBuilder errorMessage = new StringBuilder("Test cases upload was terminated due to validation errors:");
            // Example: five groups with two matched, one matching another scenario, one unmatched
            // and one skipped yield "2 of 5 ... match chosen", "1 of 5 ... don't match", "1 of 5
            // ... were skipped", then one "1 of 5 message groups" line for the other scenario.
            errorMessage.append(
                "%n%d of %d message groups match chosen B2B scenario %s %s (%s).".formatted(
                    matchedMessageGroups.size(),
                    filteredGroupedMessages.size(),
                    getB2BScenarioDirectionForLog(agentB2BScenarioIntegrationObject),
                    agentB2BScenarioIntegrationObject.getCpiIntegrationObjectData()
                        .getDeserializedAdditionalData()
                        .getB2BScenarioObjectData()
                        .getPartnerForInboundDirection(),
                    agentB2BScenarioIntegrationObject.getCpiIntegrationObjectData().getTitle()
                )
            );
            if (!notMatchedMessageGroups.isEmpty()) {
                errorMessage.append(
                    "%n%d of %d message groups don't match neither chosen B2B scenario nor other B2B scenarios.".formatted(
                        notMatchedMessageGroups.size(),
                        filteredGroupedMessages.size()
                    )
                );
            }
            if (!skippedMessageGroups.isEmpty()) {
                errorMessage.append(
                    "%n%d of %d message groups were skipped, see details below".formatted(
                        skippedMessageGroups.size(),
                        filteredGroupedMessages.size()
                    )
                );
            }
            if (!matchedMessageGroupsForOtherB2BScenarios.isEmpty()) {
                errorMessage.append("\n\nSome message groups match other B2B scenarios:");
                matchedMessageGroupsForOtherB2BScenarios.forEach(
                    (matchedB2BScenarioIntegrationObject, messageGroups) -> errorMessage.append(
                        "%n%d of %d message groups: %s %s (%s)".formatted(
                            messageGroups.size(),
                            filteredGroupedMessages.size(),
                            getB2BScenarioDirectionForLog(matchedB2BScenarioIntegrationObject),
                            matchedB2BScenarioIntegrationObject.getCpiIntegrationObjectData()
                                .getDeserializedAdditionalData()
                                .getB2BScenarioObjectData()
                                .getPartnerForInboundDirection(),
                            matchedB2BScenarioIntegrationObject.getCpiIntegrationObjectData().getTitle()
                        )
                    )
                );
            }
            // The advice text has three cases: chosen-scenario matches without a default,
            // chosen-scenario matches with a default, or no chosen-scenario match, where
            // suppression is still offered because of other matches or the default.
            if (canBeSuppressed) {
                errorMessage.append("\n\n");
                String matchedOtherB2BScenariosMessage = "";
                if (!matchedMessageGroupsForOtherB2BScenarios.isEmpty()) {
                    matchedOtherB2BScenariosMessage = ", message groups that match other B2B scenarios will be assigned to them";
                }
                if (!matchedMessageGroups.isEmpty() && defaultAgentB2BScenarioIntegrationObject == null) {
                    errorMessage.append(
                        ("It's possible to suppress validation errors below, then test cases will be created for chosen B2B scenario with matched message groups%s, other will be skipped. " +
                            "Select Default Agent B2B Scenario Object to created test cases with not matched message groups for it.").formatted(
                            matchedOtherB2BScenariosMessage
                        )
                    );
                } else if (!matchedMessageGroups.isEmpty()) {
                    errorMessage.append(
                        ("It's possible to suppress validation errors below, then test cases will be created for chosen B2B scenario with matched message groups%s. " +
                            "Other not matched message groups will be assigned to chosen Default Agent B2B Scenario Object.").formatted(
                            matchedOtherB2BScenariosMessage
                        )
                    );
                } else {
                    String tailOfTheMessage = "They will be assigned to chosen Default Agent B2B Scenario Object.";
                    if (!matchedMessageGroupsForOtherB2BScenarios.isEmpty()) {
                        tailOfTheMessage = "Message groups that match other B2B scenarios will be assigned to them, other not matched will be assigned to chosen Default Agent B2B Scenario Object.";
                    }
                    errorMessage
                        .append("It's possible to suppress validation errors below, but all message groups don't match chosen B2B scenario. ")
                        .append(tailOfTheMessage);
                }
            }
            // Every collected error text is listed at the end, after the summary and advice, each
            // on its own line.
            errorMessage.append("%n%nFound problems:%n%s".formatted(String.join("\n", errorMessages)));
            // The exception carries whether suppression is possible and whether the chosen
            // scenario matched any group, so callers can decide what to offer the user.
            throw new B2BScenarioManualTestCaseCreationException(
                errorMessage.toString(),
                canBeSuppressed,
                !matchedMessageGroups.isEmpty()
            );
        }
    }

    /**
     * For OUTBOUND scenarios, returns the only message of the first outbound list, in map
     * iteration order, that is non-null and holds exactly one message. Example: entries a with two
     * messages and b with one message return b's message; lists all longer than one give null.
     */
    private Message extractSingleOutboundMessageIfPossible(Pair<List<Message>, Map<String, List<Message>>> messagesGroup, B2BScenarioMetadata.Direction b2bScenarioDirection) {
        Message singleOutboundMessage = null;
        if (b2bScenarioDirection == B2BScenarioMetadata.Direction.OUTBOUND) {
            singleOutboundMessage = messagesGroup.getValue()
                .values()
                .stream()
                .filter(Objects::nonNull)
                .filter(list -> list.size() == 1)
                .map(list -> list.get(0))
                .findFirst()
                .orElse(null);
        }
        return singleOutboundMessage;
    }

    /**
     * The lookup uses the current user's organization, not the chosen scenario's; the two boolean
     * flags are passed through as they stand.
     */
    private IntegrationObject findDefaultAgentB2BScenarioIntegrationObject(CreateTestcasesManuallyRequest createTestcasesManuallyRequest, UserShortInfo currentUser) {
        if (createTestcasesManuallyRequest.getDefaultAgentB2BScenarioIntegrationObjectId() == null) {
            return null;
        }
        return integrationObjectSearchService.getIntegrationObjectById(
            createTestcasesManuallyRequest.getDefaultAgentB2BScenarioIntegrationObjectId(),
            currentUser.getOrganizationId(),
            true,
            false
        );
    }

    /**
     * Returns a suffix that is placed right after "chosen B2B scenario" in the not-matched texts,
     * or nothing when no default scenario is given.
     */
    private String createDefaultB2BScenarioWillBeUsedMessage(IntegrationObject defaultAgentB2BScenarioIntegrationObject) {
        if (defaultAgentB2BScenarioIntegrationObject == null) {
            return "";
        }
        return ", default scenario will be used instead";
    }

    /**
     * Any direction other than INBOUND, including null, is shown as "[Out]".
     */
    private String getB2BScenarioDirectionForLog(IntegrationObject b2bScenarioIntegrationObject) {
        B2BScenarioMetadata.Direction direction = b2bScenarioIntegrationObject.getCpiIntegrationObjectData()
            .getDeserializedAdditionalData()
            .getB2BScenarioObjectData()
            .getDirection();
        return direction == B2BScenarioMetadata.Direction.INBOUND ? "[In]" : "[Out]";
    }
}
