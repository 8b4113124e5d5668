// Stands in for CpiEntityIsLockedException of the maker's Cloud Integration client library: the artifact is locked by an edit on the tenant.
package com.garravan.integration.cpi.entity.lock.exception;

import com.garravan.integration.common.exception.ClientIntegrationException;

import lombok.Getter;

@Getter
public class CpiEntityIsLockedException extends ClientIntegrationException {

    private final String lockInfo;

    private final String artifactExternalId;

    public CpiEntityIsLockedException(String artifactExternalId, String lockInfo) {
        super(String.format("Artifact %s is locked: %s", artifactExternalId, lockInfo));
        this.artifactExternalId = artifactExternalId;
        this.lockInfo = lockInfo;
    }
}
