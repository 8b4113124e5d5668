/*
 * Fills in the sender scenario of an integration object by looking it up through
 * IntegrationObjectSearchService, within the organization of that same object.
 */
package com.garravan.irt.dao.initialization;

import com.garravan.irt.common.dto.criteria.IntegrationObjectSearchCriteria;
import com.garravan.irt.common.model.IntegrationObject;
import com.garravan.irt.dao.service.IntegrationObjectSearchService;

import java.util.List;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Service;

@Slf4j
@Service
@RequiredArgsConstructor
public class IntegrationObjectModelInitializationService {

    private final IntegrationObjectSearchService integrationObjectSearchService;

    /**
     * Attaches the sender scenario when the object's test configuration runs on one.
     */
    public void initSenderScenarioIfNeeds(IntegrationObject integrationObject) {
        IntegrationObject.TestConfiguration testConfiguration = integrationObject.getTestConfiguration();
        // If any of the three checks fails, the object is left untouched, so a sender scenario set
        // earlier stays in place.
        if (testConfiguration == null || !testConfiguration.isRunOnSenderScenario() || testConfiguration.getSenderScenarioId() == null) {
            return;
        }
        IntegrationObjectSearchCriteria integrationObjectSearchCriteria = new IntegrationObjectSearchCriteria(integrationObject.getOrganizationId());
        integrationObjectSearchCriteria.setIntegrationObjectIds(List.of(testConfiguration.getSenderScenarioId()));
        integrationObjectSearchCriteria.setInitObjectData(true);
        // The search uses the object's organization and only the one scenario id, and it asks for
        // object data. An empty result sets the field to null, and if several objects match, the
        // first is used.
        List<IntegrationObject> senderScenarios = integrationObjectSearchService.searchByCriteria(integrationObjectSearchCriteria, false);
        integrationObject.setSenderScenario(senderScenarios.isEmpty() ? null : senderScenarios.get(0));
    }
}
