package com.garravan.irt.common.progress;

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
}
