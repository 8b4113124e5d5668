/*
 * Carries the public search fields for integration objects and turns them into the internal search
 * criteria. The criteria are always scoped to the organization id passed in.
 */
package com.garravan.irt.testing.rest.publicapi.v1.dto.integrationobject;

import com.garravan.irt.common.dto.criteria.IntegrationObjectSearchCriteria;
import com.garravan.irt.common.model.enumeration.IntegrationObjectType;

import java.util.List;

import lombok.Data;

/**
 * Search of integration objects of the caller's organization; every given field narrows the result.
 */
@Data
public class IntegrationObjectsSearchRequestV1 {

    private String agentId;
    private IntegrationObjectType objectType;
    private String technicalName;
    private List<String> integrationObjectIds;
    /**
     * Primitive flags: if they are absent from the JSON body they are false, so recording and test
     * configuration are loaded only on request.
     */
    private boolean initRecordingConfiguration;
    private boolean initTestConfiguration;

    public IntegrationObjectSearchCriteria toIntegrationObjectSearchCriteria(String organizationId) {
        IntegrationObjectSearchCriteria searchCriteria = new IntegrationObjectSearchCriteria(organizationId);
        searchCriteria.setAgentId(agentId);
        searchCriteria.setObjectType(objectType);
        searchCriteria.setTechnicalName(technicalName);
        searchCriteria.setIntegrationObjectIds(integrationObjectIds);
        // Whatever the request holds, deleted is always false and object data is always
        // initialised; the two init flags are the only loading options the caller controls.
        searchCriteria.setDeleted(false);
        searchCriteria.setInitObjectData(true);
        searchCriteria.setInitRecordingConfiguration(initRecordingConfiguration);
        searchCriteria.setInitTestConfiguration(initTestConfiguration);
        return searchCriteria;
    }
}
