/*
 * Search criteria for the integration objects of one organization. They filter by agent, type,
 * technical name, several id and hash lists, and a nullable deleted state, and carry three flags
 * for the parts of an object to load. They are built with builder(String) or with the constructor
 * and setters.
 */
package com.garravan.irt.common.dto.criteria;

import com.garravan.irt.common.model.enumeration.IntegrationObjectType;

import java.util.List;

import lombok.Builder;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@ToString(callSuper = true)
public class IntegrationObjectSearchCriteria extends AbstractEntitySearchCriteria {

    private String agentId;
    private IntegrationObjectType objectType;
    private String technicalName;
    private List<String> integrationObjectIds;
    private List<String> integrationObjectHashes;
    private List<String> scenarioIds;
    private List<String> trackedObjectGroupIds;
    /**
     * Boxed, so it can be left null, unlike the primitive flags below, which default to false.
     */
    private Boolean deleted;
    private boolean initObjectData;
    private boolean initRecordingConfiguration;
    private boolean initTestConfiguration;

    public IntegrationObjectSearchCriteria(String organizationId) {
        super(organizationId);
    }

    /**
     * Reached through builder(String), so that no criteria are built without an organization.
     */
    @Builder(builderMethodName = "hiddenBuilder")
    private IntegrationObjectSearchCriteria(
        String organizationId,
        String agentId,
        IntegrationObjectType objectType,
        String technicalName,
        List<String> integrationObjectIds,
        List<String> integrationObjectHashes,
        List<String> scenarioIds,
        List<String> trackedObjectGroupIds,
        Boolean deleted,
        boolean initObjectData,
        boolean initRecordingConfiguration,
        boolean initTestConfiguration
    ) {
        super(organizationId);
        this.agentId = agentId;
        this.objectType = objectType;
        this.technicalName = technicalName;
        this.integrationObjectIds = integrationObjectIds;
        this.integrationObjectHashes = integrationObjectHashes;
        this.scenarioIds = scenarioIds;
        this.trackedObjectGroupIds = trackedObjectGroupIds;
        this.deleted = deleted;
        this.initObjectData = initObjectData;
        this.initRecordingConfiguration = initRecordingConfiguration;
        this.initTestConfiguration = initTestConfiguration;
    }

    /**
     * Returns the builder with the organization already set; fields not given stay null, or false
     * for the three init flags.
     */
    public static IntegrationObjectSearchCriteriaBuilder builder(String organizationId) {
        return hiddenBuilder().organizationId(organizationId);
    }
}
