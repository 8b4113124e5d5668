/*
 * Describes one agreement action run: the agent, the agreement ids (matched against object names
 * downstream), the action to perform, and, for updates, the B2B scenario tracked object ids per
 * agreement. Fields are exposed through Lombok getters, and validate checks that the fields the
 * chosen action relies on are present.
 */
package com.garravan.irt.service.agreement.api.dto;

import com.garravan.irt.common.progress.AbstractProcessRequest;
import com.garravan.irt.common.util.Validator;

import java.util.List;
import java.util.Map;
import java.util.Set;

import lombok.Getter;
import lombok.ToString;

@Getter
@ToString
public class AgreementActionProcessRequest extends AbstractProcessRequest {

    private String agentId;

    /**
     * IDs of {@link com.garravan.irt.common.model.enumeration.TrackedObjectType#CLOUD_AGREEMENT} {@link com.garravan.irt.common.model.TrackedObject}s
     */

    private Set<String> agreementIds;

    /**
     * Map<agreementId, list of {@link com.garravan.irt.common.model.enumeration.TrackedObjectType#CLOUD_B2B_SCENARIO} {@link com.garravan.irt.common.model.TrackedObject} ids>
     */
    private Map<String, List<String>> agreementIdToB2BScenarioTrackedObjectIds;

    private AgreementAction agreementAction;

    /**
     * All checks run before the final call decides whether to throw, so several missing fields can
     * be reported together; the scenario map is required only for UPDATE and may be null or empty
     * for the other actions.
     */
    public void validate() {
        Validator<IllegalArgumentException> validator = new Validator<>(IllegalArgumentException::new, true, "AgreementActionProcessRequest is not valid: ");
        validator.requireStringIsNotBlank(agentId, "agentId is required");
        validator.requireCollectionIsNotEmpty(agreementIds, "agreementIds  must be defined");
        validator.requireObjectIsNotNull(agreementAction, "agreementAction is required");
        if (AgreementAction.UPDATE.equals(agreementAction)) {
            validator.requireMapIsNotEmpty(agreementIdToB2BScenarioTrackedObjectIds, "agreementIdToB2BScenarioTrackedObjectIds must be defined");
        }
        validator.throwIfAtLeastOneErrorRegistered();
    }
}
