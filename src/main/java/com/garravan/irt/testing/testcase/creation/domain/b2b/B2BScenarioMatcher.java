/*
 * Decides whether an inbound message's B2B parameters fit a stored B2B scenario, and picks the
 * first scenario that fits. The list search takes each scenario's B2BScenarioObjectData and passes
 * it, with the parameters, to the per-scenario check. That check runs one of two chains of
 * validator rules, chosen by the scenario's direction, and wraps the collected error messages in a
 * B2BScenarioMatchResult. No state is kept, and every method is static.
 */
package com.garravan.irt.testing.testcase.creation.domain.b2b;

import com.garravan.integration.tpm.entity.B2BScenarioMetadata;
import com.garravan.irt.common.model.B2BScenarioObjectData;
import com.garravan.irt.common.model.IntegrationObject;
import com.garravan.irt.common.util.Validator;

import java.util.List;
import java.util.Optional;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.Strings;

@Slf4j
public class B2BScenarioMatcher {

    /**
     * Searches without excluding any scenario. Passing null as the id to skip works because
     * equals(null) is false for every non-null scenario id, so the skip filter keeps every
     * element.
     */
    public static Optional<IntegrationObject> findMatchingB2BScenario(
        List<IntegrationObject> b2bScenarioIntegrationObjects,
        B2BParameters inboundMessageB2BParameters
    ) {
        return findMatchingB2BScenario(b2bScenarioIntegrationObjects, inboundMessageB2BParameters, null);
    }

    /**
     * Returns the first scenario, in list order, whose data passes the check. When several
     * scenarios fit, the caller's ordering decides which one wins. An empty list, or a list with
     * no fitting scenario, gives an empty Optional. The scenario whose id equals
     * b2bScenarioIdToSkip is left out, so a caller can look for a match other than one it already
     * holds.
     */
    public static Optional<IntegrationObject> findMatchingB2BScenario(
        List<IntegrationObject> b2bScenarioIntegrationObjects,
        B2BParameters inboundMessageB2BParameters,
        String b2bScenarioIdToSkip
    ) {
        // Each scenario that is not skipped is unwrapped down to its B2B scenario data before
        // checking, so every element reaching the second filter must carry that data. Only
        // matches() is used here, and the error messages are dropped.
        return b2bScenarioIntegrationObjects
            .stream()
            .filter(b2bScenarioIntegrationObject -> !b2bScenarioIntegrationObject.getId().equals(b2bScenarioIdToSkip))
            .filter(b2bScenarioIntegrationObject -> checkIfB2BParametersMatchB2BScenario(
                b2bScenarioIntegrationObject.getCpiIntegrationObjectData()
                    .getDeserializedAdditionalData()
                    .getB2BScenarioObjectData(),
                inboundMessageB2BParameters
            ).matches())
            .findFirst();
    }

    /**
     * Compares the parameters field by field against the scenario. It reports a match only when
     * the validator hands back no error messages. Each message puts the parameter value as Actual
     * and the scenario value as Expected. Every message string is built before its rule runs,
     * whether or not the rule fails.
     */
    public static B2BScenarioMatchResult checkIfB2BParametersMatchB2BScenario(
        B2BScenarioObjectData b2BScenarioObjectData,
        B2BParameters b2BParameters
    ) {
        List<String> errorMessages;
        // Inbound scenarios get seven rules: standard, type, a prefix test on the version, and the
        // sender and receiver identifiers with their qualifiers. Every other direction gets five
        // rules, with an exact version match and no qualifier checks.
        if (b2BScenarioObjectData.getDirection() == B2BScenarioMetadata.Direction.INBOUND) {
            // The version rule is the only inexact rule in this chain, and it is case-sensitive.
            // The scenario's sender version must start with the message version. For example,
            // scenario "D96A" with message "D96" passes, but scenario "D96" with message "D96A"
            // fails.
            errorMessages = Validator.argsValidator()
                .requireStringsAreEqual(
                    b2BParameters.documentStandard(),
                    b2BScenarioObjectData.getSenderDocumentStandard(),
                    "Sender document standard doesn't match. Actual: %s, expected: %s".formatted(
                        b2BParameters.documentStandard(),
                        b2BScenarioObjectData.getSenderDocumentStandard()
                    )
                )
                .requireStringsAreEqual(
                    b2BParameters.messageType(),
                    b2BScenarioObjectData.getSenderMessageType(),
                    "Sender message type doesn't match. Actual: %s, expected: %s".formatted(
                        b2BParameters.messageType(),
                        b2BScenarioObjectData.getSenderMessageType()
                    )
                )
                .requireConditionIsMet(
                    () -> Strings.CS.startsWith(
                        b2BScenarioObjectData.getSenderMessageVersion(),
                        b2BParameters.messageVersion()
                    ),
                    "Sender message version doesn't match (substring criteria). Actual: %s, expected: %s".formatted(
                        b2BParameters.messageVersion(),
                        b2BScenarioObjectData.getSenderMessageVersion()
                    )
                )
                .requireStringsAreEqual(
                    b2BParameters.senderIdentifier(),
                    b2BScenarioObjectData.getInitiatorSenderId(),
                    "Sender identifier on sender side doesn't match. Actual: %s, expected: %s".formatted(
                        b2BParameters.senderIdentifier(),
                        b2BScenarioObjectData.getInitiatorSenderId()
                    )
                )
                .requireStringsAreEqual(
                    b2BParameters.senderIdentifierQualifier(),
                    b2BScenarioObjectData.getInitiatorSenderQualifier(),
                    "Sender identifier qualifier on sender side doesn't match. Actual: %s, expected: %s".formatted(
                        b2BParameters.senderIdentifierQualifier(),
                        b2BScenarioObjectData.getInitiatorSenderQualifier()
                    )
                )
                .requireStringsAreEqual(
                    b2BParameters.receiverIdentifier(),
                    b2BScenarioObjectData.getInitiatorReceiverId(),
                    "Receiver identifier on sender side doesn't match. Actual: %s, expected: %s".formatted(
                        b2BParameters.receiverIdentifier(),
                        b2BScenarioObjectData.getInitiatorReceiverId()
                    )
                )
                .requireStringsAreEqual(
                    b2BParameters.receiverIdentifierQualifier(),
                    b2BScenarioObjectData.getInitiatorReceiverQualifier(),
                    "Receiver identifier qualifier on sender side doesn't match. Actual: %s, expected: %s".formatted(
                        b2BParameters.receiverIdentifierQualifier(),
                        b2BScenarioObjectData.getInitiatorReceiverQualifier()
                    )
                )
                .getErrorMessages();
        } else {
            // For any non-inbound direction, the message version must equal the scenario's sender
            // version exactly. Qualifiers are not compared, so two messages that differ only in
            // their qualifiers both match the same scenario.
            errorMessages = Validator.argsValidator()
                .requireStringsAreEqual(
                    b2BParameters.documentStandard(),
                    b2BScenarioObjectData.getSenderDocumentStandard(),
                    "Sender document standard doesn't match. Actual: %s, expected: %s".formatted(
                        b2BParameters.documentStandard(),
                        b2BScenarioObjectData.getSenderDocumentStandard()
                    )
                )
                .requireStringsAreEqual(
                    b2BParameters.messageType(),
                    b2BScenarioObjectData.getSenderMessageType(),
                    "Sender message type doesn't match. Actual: %s, expected: %s".formatted(
                        b2BParameters.messageType(),
                        b2BScenarioObjectData.getSenderMessageType()
                    )
                )
                .requireStringsAreEqual(
                    b2BParameters.messageVersion(),
                    b2BScenarioObjectData.getSenderMessageVersion(),
                    "Sender message version doesn't match. Actual: %s, expected: %s".formatted(
                        b2BParameters.messageVersion(),
                        b2BScenarioObjectData.getSenderMessageVersion()
                    )
                )
                .requireStringsAreEqual(
                    b2BParameters.senderIdentifier(),
                    b2BScenarioObjectData.getInitiatorSenderId(),
                    "Sender identifier on sender side doesn't match. Actual: %s, expected: %s".formatted(
                        b2BParameters.senderIdentifier(),
                        b2BScenarioObjectData.getInitiatorSenderId()
                    )
                )
                .requireStringsAreEqual(
                    b2BParameters.receiverIdentifier(),
                    b2BScenarioObjectData.getInitiatorReceiverId(),
                    "Receiver identifier on sender side doesn't match. Actual: %s, expected: %s".formatted(
                        b2BParameters.receiverIdentifier(),
                        b2BScenarioObjectData.getInitiatorReceiverId()
                    )
                )
                .getErrorMessages();
        }
        // The matched flag comes only from whether the message list is empty, so the flag and the
        // list can never disagree.
        return new B2BScenarioMatchResult(errorMessages.isEmpty(), errorMessages);
    }
}
