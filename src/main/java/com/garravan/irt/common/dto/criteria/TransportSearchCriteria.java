/*
 * Holds the search criteria for transports of one organization: transport ids, one landscape,
 * batch and group id, and a set of statuses. builder(String) gives the generated builder with the
 * organization id filled in, and the private constructor passes that id to the superclass before
 * storing the rest.
 */
package com.garravan.irt.common.dto.criteria;

import com.garravan.irt.common.model.enumeration.TransportStatus;

import java.util.List;
import java.util.Set;

import lombok.Builder;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@ToString(callSuper = true)
public class TransportSearchCriteria extends AbstractEntitySearchCriteria {

    private List<String> transportIds;
    private String landscapeId;
    private String batchId;
    private String groupId;
    /**
     * The statuses are a Set, so a status given twice counts once.
     */
    private Set<TransportStatus> transportStatuses;

    public TransportSearchCriteria(String organizationId) {
        super(organizationId);
    }

    /**
     * Reached through builder(String), so that no criteria are built without an organization.
     */
    @Builder(builderMethodName = "hiddenBuilder")
    private TransportSearchCriteria(
        String organizationId,
        List<String> transportIds,
        String landscapeId,
        String batchId,
        String groupId,
        Set<TransportStatus> transportStatuses
    ) {
        super(organizationId);
        this.transportIds = transportIds;
        this.landscapeId = landscapeId;
        this.batchId = batchId;
        this.groupId = groupId;
        this.transportStatuses = transportStatuses;
    }

    public static TransportSearchCriteriaBuilder builder(String organizationId) {
        // An organizationId set later on the same builder overwrites the one given here.
        return hiddenBuilder().organizationId(organizationId);
    }
}
