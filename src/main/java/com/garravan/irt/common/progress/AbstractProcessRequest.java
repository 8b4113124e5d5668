package com.garravan.irt.common.progress;

import com.garravan.irt.common.util.Validator;

import java.io.Serializable;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * Request that starts a long running process. The user fields are filled by the controller from
 * the logged-in user, never taken from the request body.
 */
@Getter
@Setter
@ToString
public abstract class AbstractProcessRequest implements Serializable {

    private String organizationId;

    private String currentUserName;

    private String currentUserTechnicalId;

    private boolean skipInitialSynchronization;

    private boolean useBatchSqlSession;

    /**
     * The fields the controller fills from the logged-in user; a request without them cannot be
     * run under any organization.
     */
    protected void validateCommonParams(Validator<?> validator) {
        // A collecting validator only registers these failures, so its caller must still call
        // throwIfAtLeastOneErrorRegistered. currentUserTechnicalId is not required.
        validator.requireStringIsNotBlank(organizationId, "organizationId must be defined");
        validator.requireStringIsNotBlank(currentUserName, "currentUserName must be defined");
    }
}
