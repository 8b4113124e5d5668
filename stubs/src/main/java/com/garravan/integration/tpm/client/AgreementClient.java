// Stands in for AgreementClient of the maker's Trading Partner Management client library; agreements are <system folder>/tpm/TradingPartnerAgreementV2/<id>.json.
package com.garravan.integration.tpm.client;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.garravan.integration.common.entity.RequestContext;
import com.garravan.integration.common.factory.HttpClientsFactory;
import com.garravan.integration.tpm.entity.AdministrativeData;
import com.garravan.integration.tpm.entity.TpmObjectMetadata;
import com.garravan.integration.tpm.entity.TpmObjectReference;
import com.garravan.integration.tpm.entity.agreement.AgreementCreationRequest;
import com.garravan.integration.tpm.entity.agreement.AgreementUpdateRequest;
import com.garravan.integration.tpm.enumtypes.TpmObjectType;

import java.util.List;

/**
 * An agreement file holds the creation request's fields plus "Id", "B2BScenarioDetailsId" and
 * "AgreementLifeCycleMetadata" {Activated, UpdatedStatus}; its B2B scenarios are the business
 * transactions of its B2B scenario details file.
 */
public class AgreementClient extends AbstractTpmClient {

    static final String KIND = "TradingPartnerAgreementV2";

    static final String LIFE_CYCLE = "AgreementLifeCycleMetadata";

    public AgreementClient(HttpClientsFactory httpClientsFactory) {
        super(httpClientsFactory);
    }

    public List<TpmObjectMetadata> getAllMetadata(RequestContext requestContext) {
        return readAll(requestContext, KIND).stream().map(AgreementClient::toMetadata).toList();
    }

    public TpmObjectMetadata getSingleMetadata(RequestContext requestContext, String agreementId) {
        return toMetadata(require(requestContext, KIND, agreementId));
    }

    // The agreement gets copies of the template's B2B scenarios that the transaction option names.
    public TpmObjectMetadata createAgreement(RequestContext requestContext, AgreementCreationRequest request) {
        ObjectNode template = require(requestContext, AgreementTemplateClient.KIND, request.getParentId());
        ObjectNode templateDetails = read(requestContext, B2BScenarioDetails.KIND, text(template, "B2BScenarioDetailsId"));
        List<String> transactionIds = request.getTransactionOption() != null ? request.getTransactionOption().getTransactionIds() : List.of();

        String detailsId = newId();
        ObjectNode details = TPM_JSON.createObjectNode();
        details.put("id", detailsId);
        ArrayNode transactions = details.putArray("BusinessTransactions");
        B2BScenarioDetails.transactions(templateDetails).stream()
            .filter(transaction -> transactionIds.contains(text(transaction, ID)))
            .forEach(transaction -> transactions.add(transaction.deepCopy()));
        stamp(requestContext, details);
        write(requestContext, B2BScenarioDetails.KIND, detailsId, details);

        ObjectNode agreement = TPM_JSON.valueToTree(request);
        String agreementId = newId();
        agreement.put(ID, agreementId);
        agreement.put("B2BScenarioDetailsId", detailsId);
        agreement.set(LIFE_CYCLE, TPM_JSON.valueToTree(new TpmObjectMetadata.AgreementLifeCycleMetadata(false, "NONE")));
        stamp(requestContext, agreement);
        write(requestContext, KIND, agreementId, agreement);
        return toMetadata(agreement);
    }

    // Replaces the agreement; its B2B scenarios and life cycle stay, an active agreement becomes EDITED.
    public void updateAgreement(RequestContext requestContext, String agreementId, AgreementUpdateRequest request) {
        ObjectNode existing = require(requestContext, KIND, agreementId);
        ObjectNode agreement = TPM_JSON.valueToTree(request);
        agreement.put(ID, agreementId);
        agreement.remove("UniqueId");
        agreement.put("B2BScenarioDetailsId", text(existing, "B2BScenarioDetailsId"));
        agreement.set(ADMINISTRATIVE_DATA, existing.get(ADMINISTRATIVE_DATA));
        agreement.set(LIFE_CYCLE, existing.get(LIFE_CYCLE));
        markEdited(agreement);
        stamp(requestContext, agreement);
        write(requestContext, KIND, agreementId, agreement);
    }

    static void markEdited(ObjectNode agreement) {
        if (agreement.path(LIFE_CYCLE).path("Activated").asBoolean(false)) {
            ((ObjectNode) agreement.get(LIFE_CYCLE)).put("UpdatedStatus", "EDITED");
        }
    }

    static TpmObjectMetadata toMetadata(ObjectNode agreement) {
        TpmObjectMetadata metadata = new TpmObjectMetadata();
        metadata.setObjectId(text(agreement, ID));
        metadata.setDisplayedName(text(agreement, agreement.hasNonNull("DisplayName") ? "DisplayName" : "Name"));
        metadata.setVersion(text(agreement, "Version"));
        metadata.setTpmObjectType(TpmObjectType.CLOUD_AGREEMENT);
        metadata.setPayload(raw(agreement));
        metadata.setB2bScenarioDetailsId(text(agreement, "B2BScenarioDetailsId"));
        if (agreement.hasNonNull(ADMINISTRATIVE_DATA)) {
            metadata.setAdministrativeData(convert(agreement.get(ADMINISTRATIVE_DATA), AdministrativeData.class));
        }
        if (agreement.hasNonNull(LIFE_CYCLE)) {
            metadata.setAgreementLifeCycleMetadata(convert(agreement.get(LIFE_CYCLE), TpmObjectMetadata.AgreementLifeCycleMetadata.class));
        }
        addReference(metadata, TpmObjectType.CLOUD_AGREEMENT_TEMPLATE, agreement.path(PARENT_ID));
        JsonNode companyData = agreement.path("CompanyData");
        TpmObjectType companyType = "SUBSIDIARY".equals(companyData.path("SelectedProfileType").asText())
            ? TpmObjectType.CLOUD_SUBSIDIARY
            : TpmObjectType.CLOUD_COMPANY_PROFILE;
        addReference(metadata, companyType, companyData.path(ID));
        addReference(metadata, TpmObjectType.CLOUD_TRADING_PARTNER, agreement.path("TradingPartnerDetails").path("IdForTradingPartner").path(ID));
        return metadata;
    }

    private static void addReference(TpmObjectMetadata metadata, TpmObjectType type, JsonNode id) {
        if (id.isTextual() && !id.asText().isBlank()) {
            metadata.getTpmObjectReferences().add(new TpmObjectReference(type, id.asText(), null));
        }
    }
}
