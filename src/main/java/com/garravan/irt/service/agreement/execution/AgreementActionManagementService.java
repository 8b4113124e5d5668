/*
 * Carries out an agreement action request by dispatching on its action: activate and deactivate
 * share one loop that acts only on agreements whose stored activation flag differs from the
 * target, while update and delete each have their own loop. Every branch first searches the
 * agent's CLOUD_AGREEMENT tracked objects by name and throws if none match. Each branch then
 * reports per-agreement processing, success, skip and failure to an
 * AgreementActionProgressTracker. A failure on one agreement is recorded and the loop moves on,
 * and each branch returns the tracker's anyActionAttempted after logging its summary. The actual
 * state changes are delegated to AgreementTaskService.
 */
package com.garravan.irt.service.agreement.execution;

import com.garravan.commons.Utils;
import com.garravan.irt.common.dto.criteria.TrackedObjectSearchCriteria;
import com.garravan.irt.common.exception.ApplicationException;
import com.garravan.irt.common.model.AbstractEntity;
import com.garravan.irt.common.model.TrackedObject;
import com.garravan.irt.common.model.enumeration.TrackedObjectType;
import com.garravan.irt.common.util.ErrorMessageCollector;
import com.garravan.irt.dao.service.TrackedObjectSearchService;
import com.garravan.irt.service.agreement.api.dto.AgreementAction;
import com.garravan.irt.service.agreement.api.dto.AgreementActionProcessRequest;
import com.garravan.irt.service.agreement.domain.AgreementActionProcessContext;
import com.garravan.irt.service.agreement.execution.records.EditedB2BScenario;
import com.garravan.irt.util.TpmUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import lombok.AllArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.camel.Body;
import org.springframework.stereotype.Service;

@Service
@AllArgsConstructor
@Slf4j
public class AgreementActionManagementService {

    /**
     * Update status that marks a B2B scenario as one to send to updateAgreement; any other status
     * counts as already updated.
     */
    public static final String STATUS_EDITED = "EDITED";

    private final TrackedObjectSearchService trackedObjectSearchService;
    private final AgreementTaskService agreementTaskService;

    public boolean performAgreementAction(@Body AgreementActionProcessContext agreementActionProcessContext) {
        log.debug("#performAgreementAction: agreementActionProcessContext = {}", agreementActionProcessContext);
        AgreementAction agreementAction = agreementActionProcessContext.getRequest().getAgreementAction();
        return switch (agreementAction) {
            case ACTIVATE -> validateAndActivateAgreement(agreementActionProcessContext);
            case DEACTIVATE -> validateAndDeactivateAgreement(agreementActionProcessContext);
            case UPDATE -> validateAndUpdateAgreement(agreementActionProcessContext);
            case DELETE -> validateAndDeleteAgreement(agreementActionProcessContext);
        };
    }

    private boolean validateAndActivateAgreement(AgreementActionProcessContext agreementActionProcessContext) {
        log.debug("#validateAndActivateAgreement: agreementActionProcessContext = {}", agreementActionProcessContext);
        // Passes the target state and the matching executor; processAgreementAction uses the flag
        // to choose which agreements need the action and the executor to perform it.
        return processAgreementAction(agreementActionProcessContext, true, this::handleAgreementActivation);
    }

    private boolean validateAndDeactivateAgreement(AgreementActionProcessContext agreementActionProcessContext) {
        log.debug("#validateAndDeactivateAgreement: agreementActionProcessContext = {}", agreementActionProcessContext);
        return processAgreementAction(agreementActionProcessContext, false, this::handleAgreementDeactivation);
    }

    private boolean validateAndUpdateAgreement(AgreementActionProcessContext agreementActionProcessContext) {
        log.debug("#validateAndUpdateAgreement: agreementActionProcessContext = {}", agreementActionProcessContext);
        AgreementActionProcessRequest agreementActionProcessContextRequest = agreementActionProcessContext.getRequest();
        String agentId = agreementActionProcessContextRequest.getAgentId();
        String organizationId = agreementActionProcessContextRequest.getOrganizationId();
        List<String> agreementIds = agreementActionProcessContextRequest.getAgreementIds().stream().toList();
        Map<String, List<String>> agreementIdToB2BScenarioTrackedObjectIds = agreementActionProcessContextRequest.getAgreementIdToB2BScenarioTrackedObjectIds();

        List<TrackedObject> agreementTrackedObjects = findAgreementTrackedObjects(agentId, agreementIds, organizationId);
        // Throws only when the search found none of the requested agreements, aborting before a
        // tracker exists; a partial match passes and the missing ones are handled in the loop.
        validateAgreementTrackedObjects(agreementTrackedObjects, agreementIds);

        // The total given to the tracker is the size of agreementIds, while the loop below walks
        // the keys of the scenario map; validate does not require the two to line up.
        AgreementActionProgressTracker progressTracker = AgreementActionProgressTracker.create(
            agreementActionProcessContext, agreementIds.size(), "update"
        );

        // Flattens every agreement's scenario ids so all are fetched in one search, for example
        // {A: [s1, s2], B: [s3]} becomes [s1, s2, s3].
        List<String> b2bScenarioTrackedObjectIds = agreementIdToB2BScenarioTrackedObjectIds.values()
            .stream()
            .flatMap(Collection::stream)
            .toList();

        List<TrackedObject> b2bScenarioTrackedObjects = findB2bScenarioTrackedObjects(agentId, b2bScenarioTrackedObjectIds, organizationId);

        // Scenarios are keyed by tracked object id to match the ids in the request map, whereas
        // agreements are keyed by name because the agreement search matches request ids against
        // object names.
        Map<String, TrackedObject> b2bScenarioIdToB2BScenarioTrackedObject = Utils.buildIdToObjectMap(b2bScenarioTrackedObjects, AbstractEntity::getId);
        Map<String, TrackedObject> agreementIdToAgreementTrackedObject = Utils.buildIdToObjectMap(agreementTrackedObjects, TrackedObject::getName);

        for (Map.Entry<String, List<String>> entry : agreementIdToB2BScenarioTrackedObjectIds.entrySet()) {
            String agreementId = entry.getKey();
            List<String> b2bScenarioIds = entry.getValue();
            // Null if the agreement was not found by the search, since validation only rejects a
            // fully empty result; such an agreement is reported as skipped.
            TrackedObject agreementTrackedObject = agreementIdToAgreementTrackedObject.get(agreementId);
            if (agreementTrackedObject == null) {
                progressTracker.logItemSkipped(agreementId, "Agreement not found");
                continue;
            }

            progressTracker.logItemProcessing(agreementTrackedObject.getDisplayedName(), "analyzing B2B scenario status");

            List<EditedB2BScenario> editedB2BScenarios = new ArrayList<>();
            List<String> alreadyUpdatedScenarioNames = new ArrayList<>();

            for (String b2bScenarioId : b2bScenarioIds) {
                // Null for a scenario id the search did not return, for example one that was
                // deleted, which is then ignored.
                TrackedObject b2bScenarioTrackedObject = b2bScenarioIdToB2BScenarioTrackedObject.get(b2bScenarioId);
                if (b2bScenarioTrackedObject == null) {
                    log.warn("B2B scenario '{}' not found for agreement '{}'", b2bScenarioId, agreementId);
                    continue;
                }
                // The constant is on the left of equals, so a null update status is treated as
                // already updated rather than throwing. The transaction id sent later is extracted
                // from the scenario object's name, not from its tracked object id.
                if (STATUS_EDITED.equals(b2bScenarioTrackedObject.getDeserializedAdditionalData().getUpdateStatus())) {
                    editedB2BScenarios.add(new EditedB2BScenario(
                        TpmUtils.extractTransactionIdFromSource(b2bScenarioTrackedObject.getName()),
                        b2bScenarioTrackedObject.getDisplayedName()
                    ));
                } else {
                    alreadyUpdatedScenarioNames.add(b2bScenarioTrackedObject.getDisplayedName());
                }
            }

            // Only informational; the agreement's outcome is still recorded below as success,
            // failure or skip.
            if (!alreadyUpdatedScenarioNames.isEmpty()) {
                progressTracker.logB2BScenariosAlreadyUpdated(agreementTrackedObject.getDisplayedName(), alreadyUpdatedScenarioNames);
            }

            if (!editedB2BScenarios.isEmpty()) {
                try {
                    long startTime = System.currentTimeMillis();
                    // One call per agreement sends all its edited scenario transaction ids
                    // together, and the measured time covers only this call.
                    agreementTaskService.updateAgreement(agentId, agreementId, Utils.getValuesList(editedB2BScenarios, EditedB2BScenario::id), organizationId);
                    long processingTime = System.currentTimeMillis() - startTime;
                    // Quotes and joins the scenario names, for example Orders and Invoices give
                    // 'Orders', 'Invoices'.
                    String b2bScenarioNames = Utils.getValuesList(editedB2BScenarios, EditedB2BScenario::name)
                        .stream()
                        .map(name -> "'" + name + "'")
                        .collect(Collectors.joining(", "));

                    progressTracker.logB2BScenarioUpdate(agreementTrackedObject.getDisplayedName(), editedB2BScenarios.size(), b2bScenarioNames);
                    progressTracker.logItemSuccess(agreementTrackedObject.getDisplayedName(), processingTime);
                    log.debug(
                        String.format(
                            "Agreement '%s' updated with %d %s: %s.",
                            agreementTrackedObject.getDisplayedName(),
                            editedB2BScenarios.size(),
                            (editedB2BScenarios.size() > 1 ? "B2B Scenarios" : "B2B Scenario"),
                            b2bScenarioNames
                        )
                    );
                } catch (Exception e) {
                    // The failure is recorded for this agreement only and the loop continues. The
                    // message names the requested agreement id while the tracker entry uses the
                    // displayed name.
                    String errorMessage = String.format("Update failed for %s. Error: %s", agreementId, ErrorMessageCollector.collectAndConsolidateErrorMessages(e));
                    progressTracker.logItemFailed(agreementTrackedObject.getDisplayedName(), errorMessage);
                    log.error("Failed to update agreement '{}'", agreementTrackedObject.getDisplayedName(), e);
                }
            } else {
                // Reached when every listed scenario was missing or not EDITED, or when the
                // agreement's list was empty.
                progressTracker.logItemSkipped(agreementTrackedObject.getDisplayedName(), "No B2B scenarios require update");
            }
        }
        progressTracker.logSummary();
        return progressTracker.anyActionAttempted();
    }

    private boolean validateAndDeleteAgreement(AgreementActionProcessContext agreementActionProcessContext) {
        log.debug("#validateAndDeleteAgreement: agreementActionProcessContext = {}", agreementActionProcessContext);
        AgreementActionProcessRequest agreementActionProcessContextRequest = agreementActionProcessContext.getRequest();
        String agentId = agreementActionProcessContextRequest.getAgentId();
        String organizationId = agreementActionProcessContextRequest.getOrganizationId();
        List<String> agreementIds = agreementActionProcessContextRequest.getAgreementIds().stream().toList();

        List<TrackedObject> agreementTrackedObjects = findAgreementTrackedObjects(agentId, agreementIds, organizationId);
        validateAgreementTrackedObjects(agreementTrackedObjects, agreementIds);

        AgreementActionProgressTracker progressTracker = AgreementActionProgressTracker.create(
            agreementActionProcessContext, agreementIds.size(), "delete"
        );

        Map<String, TrackedObject> agreementIdToAgreementTrackedObject = Utils.buildIdToObjectMap(agreementTrackedObjects, TrackedObject::getName);

        // Unlike activation, this loops over the requested ids, so an id with no tracked object
        // gives a null lookup and is reported as skipped.
        for (String agreementId : agreementIds) {
            TrackedObject agreementTrackedObject = agreementIdToAgreementTrackedObject.get(agreementId);
            if (agreementTrackedObject == null) {
                progressTracker.logItemSkipped(agreementId, "Agreement not found");
                continue;
            }
            progressTracker.logItemProcessing(agreementTrackedObject.getDisplayedName(), "deleting Agreement");

            try {
                long startTime = System.currentTimeMillis();
                // Delete is attempted for every found agreement whatever its activation status,
                // unlike activate and deactivate, which check the stored flag first.
                agreementTaskService.deleteAgreement(agentId, agreementId, organizationId);
                long processingTime = System.currentTimeMillis() - startTime;
                progressTracker.logItemSuccess(agreementTrackedObject.getDisplayedName(), processingTime);
                log.debug("Agreement '{}' deleted.", agreementTrackedObject.getDisplayedName());
            } catch (Exception e) {
                String errorMessage = String.format("Delete failed for %s. Error: %s", agreementId, ErrorMessageCollector.collectAndConsolidateErrorMessages(e));
                progressTracker.logItemFailed(agreementTrackedObject.getDisplayedName(), errorMessage);
                log.error("Failed to delete agreement '{}'", agreementTrackedObject.getDisplayedName(), e);
            }
        }
        progressTracker.logSummary();
        return progressTracker.anyActionAttempted();
    }

    /**
     *
     * @param agreementActionProcessContext
     * @param isAgreementActivation if true, will activate the agreement, if false - will deactivate agreement
     * @param agreementActionExecutor method to execute activation or deactivation
     * */
    private boolean processAgreementAction(
        AgreementActionProcessContext agreementActionProcessContext,
        boolean isAgreementActivation,
        AgreementActionExecutor agreementActionExecutor
    ) {
        AgreementActionProcessRequest agreementActionProcessContextRequest = agreementActionProcessContext.getRequest();
        String agentId = agreementActionProcessContextRequest.getAgentId();
        String organizationId = agreementActionProcessContextRequest.getOrganizationId();
        List<String> agreementIds = agreementActionProcessContextRequest.getAgreementIds().stream().toList();

        List<TrackedObject> agreementTrackedObjects = findAgreementTrackedObjects(agentId, agreementIds, organizationId);
        validateAgreementTrackedObjects(agreementTrackedObjects, agreementIds);

        String actionName = isAgreementActivation ? "activate" : "deactivate";
        AgreementActionProgressTracker progressTracker = AgreementActionProgressTracker.create(
            agreementActionProcessContext, agreementIds.size(), actionName
        );

        // Keyed by tracked object id and iterated over found objects only, so a requested name
        // with no tracked object is never reported. For example, 3 requested and 2 found creates a
        // tracker for 3 but logs only 2 items.
        Map<String, TrackedObject> agreementTrackedObjectIdToAgreementTrackedObject = Utils.buildIdToObjectMap(agreementTrackedObjects, AbstractEntity::getId);

        for (Map.Entry<String, TrackedObject> entry : agreementTrackedObjectIdToAgreementTrackedObject.entrySet()) {
            TrackedObject agreementTrackedObject = entry.getValue();
            progressTracker.logItemProcessing(agreementTrackedObject.getDisplayedName(), "analyzing Agreement status");

            boolean isAgreementActivated = agreementTrackedObject.getDeserializedAdditionalData().isActivated();
            // True only when the stored flag differs from the target: activating an inactive
            // agreement or deactivating an active one. For example, target activate with flag true
            // is skipped as already activated.
            boolean shouldAttemptAction = (isAgreementActivated && !isAgreementActivation) ||
                (!isAgreementActivated && isAgreementActivation);

            if (shouldAttemptAction) {
                try {
                    long startTime = System.currentTimeMillis();
                    // The executor wraps any service failure in ApplicationException, which lands
                    // in the catch below; the time logged on success covers only the executor
                    // call.
                    agreementActionExecutor.execute(agreementActionProcessContext, agreementTrackedObject);
                    progressTracker.logItemSuccess(agreementTrackedObject.getDisplayedName(), System.currentTimeMillis() - startTime);
                } catch (Exception e) {
                    String errorMessage = String.format("%s failed for %s. Error: %s", actionName, agreementTrackedObject.getDisplayedName(), ErrorMessageCollector.collectAndConsolidateErrorMessages(e));
                    progressTracker.logItemFailed(agreementTrackedObject.getDisplayedName(), errorMessage);
                    log.error("Failed to {} agreement '{}'", actionName, agreementTrackedObject.getDisplayedName(), e);
                }
            } else {
                String skipReason = isAgreementActivation ? "already activated" : "already deactivated";
                progressTracker.logItemSkipped(agreementTrackedObject.getDisplayedName(), skipReason);
                log.debug("Agreement '{}' is {}.", agreementTrackedObject.getDisplayedName(), skipReason);
            }
        }
        progressTracker.logSummary();
        return progressTracker.anyActionAttempted();
    }

    /**
     * This method and handleAgreementDeactivation are passed as AgreementActionExecutor method
     * references, each fixing the activation flag for executeAgreementAction.
     */
    private void handleAgreementActivation(AgreementActionProcessContext agreementActionProcessContext, TrackedObject agreementTrackedObject) {
        executeAgreementAction(agreementActionProcessContext, agreementTrackedObject, true);
    }

    private void handleAgreementDeactivation(AgreementActionProcessContext agreementActionProcessContext, TrackedObject agreementTrackedObject) {
        executeAgreementAction(agreementActionProcessContext, agreementTrackedObject, false);
    }

    /**
     * The tracked object's name is used as the agreement id for the task service, consistent with
     * the name-based search. Any exception is rethrown as ApplicationException carrying the
     * displayed name and the original cause.
     */
    private void executeAgreementAction(AgreementActionProcessContext agreementActionProcessContext, TrackedObject agreementTrackedObject, boolean isAgreementActivation) {
        try {
            String agentId = agreementActionProcessContext.getRequest().getAgentId();
            String organizationId = agreementActionProcessContext.getRequest().getOrganizationId();
            String agreementId = agreementTrackedObject.getName();
            if (isAgreementActivation) {
                agreementTaskService.activateAgreement(agentId, agreementId, organizationId);
            } else {
                agreementTaskService.deactivateAgreement(agentId, agreementId, organizationId);
            }
            log.debug("Agreement '{}' is {}.", agreementTrackedObject.getDisplayedName(), (isAgreementActivation ? "activated" : "deactivated"));
        } catch (Exception exception) {
            throw new ApplicationException(
                String.format("Failed to %s agreement '%s'.", (isAgreementActivation ? "activate" : "deactivate"), agreementTrackedObject.getDisplayedName()),
                exception
            );
        }
    }

    /**
     * agreementIds only feeds the error message; no per-id comparison is made.
     */
    private void validateAgreementTrackedObjects(List<TrackedObject> trackedObjects, List<String> agreementIds) {
        if (trackedObjects.isEmpty()) {
            throw new ApplicationException(
                String.format("No tracked objects found for agreement Ids: '%s'.", agreementIds)
            );
        }
    }

    /**
     * Agreements are matched by name against the requested ids, while
     * findB2bScenarioTrackedObjects matches scenarios by tracked object id. Both apply the same
     * agent, organization, isLastObjects and isDeleted filters.
     */
    private List<TrackedObject> findAgreementTrackedObjects(String agentId, List<String> agreementIds, String organizationId) {
        TrackedObjectSearchCriteria searchCriteria = TrackedObjectSearchCriteria.builder(organizationId)
            .agentId(agentId)
            .objectTypes(List.of(TrackedObjectType.CLOUD_AGREEMENT))
            .objectNames(agreementIds)
            .isLastObjects(true)
            .isDeleted(false)
            .build();
        return trackedObjectSearchService.searchByCriteria(searchCriteria, false, false);
    }

    private List<TrackedObject> findB2bScenarioTrackedObjects(String agentId, List<String> trackedObjectIds, String organizationId) {
        TrackedObjectSearchCriteria searchCriteria = TrackedObjectSearchCriteria.builder(organizationId)
            .agentId(agentId)
            .objectTypes(List.of(TrackedObjectType.CLOUD_B2B_SCENARIO))
            .trackedObjectIds(trackedObjectIds)
            .isLastObjects(true)
            .isDeleted(false)
            .build();
        return trackedObjectSearchService.searchByCriteria(searchCriteria, false, false);
    }
}
