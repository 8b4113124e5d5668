/*
 * Holds the parameters for attaching tracked objects to a ticket: the ticket and organization,
 * object ids, source group ids and flags selecting validations and version handling. Lombok
 * generates accessors, a builder and both constructors.
 */
package com.garravan.irt.devops.ticket.dto.request;

import java.io.Serializable;
import java.util.List;
import java.util.Set;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

public @Getter
@Setter
@Builder
@NoArgsConstructor
@AllArgsConstructor
class AttachTrackedObjectsRequest implements Serializable {
    private String organizationId;
    private String ticketId;
    private List<String> trackedObjectIds;
    private Set<String> sourceTrackedObjectGroupIds;
    /**
     * Unset flags are false, whether built or constructed empty.
     */
    private boolean validateTicketStatus;
    private boolean validateObjectLicense;
    private boolean useLatestVersions;
    private boolean useLatestVersionsForIntegrationAdvisoryObjects;
    private boolean objectsToAttachAreFromTargetTransportItems;

    private boolean addSourceTrackedObjectGroupIdsToTicket;
    private boolean addAllRelatedTpmTrackedObjectsIfRequired;
}
