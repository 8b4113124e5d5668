package com.garravan.irt.common.facade;

import java.util.List;

/**
 * Agreement actions on a Trading Partner Management tenant, for the DevOps part. Implemented by
 * AgreementTaskService.
 */
public interface AgreementTaskServiceFacade {

    /**
     * Both calls act on one agreement of the tenant that agentId names, within organizationId.
     */
    void activateAgreement(String agentId, String agreementId, String organizationId);

    void updateAgreement(String agentId, String agreementId, List<String> b2bScenarioIds, String organizationId);
}
