package com.garravan.irt.changetracking.synchronization.execution.trackedobject.integrationsuite.partnerdirectory.version;

import com.garravan.irt.changetracking.synchronization.execution.trackedobject.integrationsuite.partnerdirectory.version.dto.VersionsPairCreationRequest;
import com.garravan.irt.common.dto.synchronization.ObjectVersionsPair;

import java.util.List;

/**
 * Pairs the partner directory objects of one type read from the tenant with their stored
 * versions.
 */
public interface VersionsPairCreator {

    /**
     * One pair per object of the request's type. Stored versions that match no object read from
     * the tenant count as deleted.
     */
    List<ObjectVersionsPair> createObjectVersionsPairs(VersionsPairCreationRequest versionsPairCreationRequest);
}
