// Stands in for AgreementTasksClient of the maker's Trading Partner Management client library; changes the life cycle kept in the agreement files.
package com.garravan.integration.tpm.client;

import com.fasterxml.jackson.databind.node.ObjectNode;
import com.garravan.integration.common.entity.RequestContext;
import com.garravan.integration.common.exception.ClientIntegrationException;
import com.garravan.integration.common.factory.HttpClientsFactory;

import java.util.List;
import java.util.function.Predicate;

public class AgreementTasksClient extends AbstractTpmClient {

    public AgreementTasksClient(HttpClientsFactory httpClientsFactory) {
        super(httpClientsFactory);
    }

    // Activates the agreement with all its B2B scenarios.
    public void activateAgreement(RequestContext requestContext, String agreementId) {
        setLifeCycle(requestContext, agreementId, true, transaction -> true);
    }

    public void deactivateAgreement(RequestContext requestContext, String agreementId) {
        setLifeCycle(requestContext, agreementId, false, transaction -> true);
    }

    // Brings an active agreement up to date; the listed B2B scenarios are activated as edited.
    public void updateAgreement(RequestContext requestContext, String agreementId, List<String> b2bScenarioTransactionIds) {
        ObjectNode agreement = require(requestContext, AgreementClient.KIND, agreementId);
        if (!agreement.path(AgreementClient.LIFE_CYCLE).path("Activated").asBoolean(false)) {
            throw new ClientIntegrationException(String.format("Agreement %s is not activated", agreementId));
        }
        setLifeCycle(requestContext, agreementId, true, transaction -> b2bScenarioTransactionIds.contains(text(transaction, ID)));
    }

    public void deleteAgreement(RequestContext requestContext, String agreementId) {
        ObjectNode agreement = require(requestContext, AgreementClient.KIND, agreementId);
        String detailsId = text(agreement, "B2BScenarioDetailsId");
        if (detailsId != null) {
            delete(requestContext, B2BScenarioDetails.KIND, detailsId);
        }
        delete(requestContext, AgreementClient.KIND, agreementId);
    }

    private void setLifeCycle(RequestContext requestContext, String agreementId, boolean activated, Predicate<ObjectNode> affectedTransactions) {
        ObjectNode agreement = require(requestContext, AgreementClient.KIND, agreementId);
        ObjectNode lifeCycle = agreement.putObject(AgreementClient.LIFE_CYCLE);
        lifeCycle.put("Activated", activated);
        lifeCycle.put("UpdatedStatus", activated ? "UPDATED" : "NONE");
        stamp(requestContext, agreement);
        write(requestContext, AgreementClient.KIND, agreementId, agreement);

        String detailsId = text(agreement, "B2BScenarioDetailsId");
        ObjectNode details = read(requestContext, B2BScenarioDetails.KIND, detailsId);
        if (details != null) {
            for (ObjectNode transaction : B2BScenarioDetails.transactions(details)) {
                if (affectedTransactions.test(transaction)) {
                    transaction.put("Activated", activated);
                    transaction.put("UpdateStatus", activated ? "UPDATED" : "NONE");
                }
            }
            write(requestContext, B2BScenarioDetails.KIND, detailsId, details);
        }
    }
}
