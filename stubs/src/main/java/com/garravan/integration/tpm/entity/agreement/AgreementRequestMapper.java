// Stands in for AgreementRequestMapper of the maker's Trading Partner Management client library (turns a creation request into an update request).
package com.garravan.integration.tpm.entity.agreement;

public class AgreementRequestMapper {

    public static final AgreementRequestMapper INSTANCE = new AgreementRequestMapper();

    // The update request starts as a copy of the creation request; the caller adds ids and metadata.
    public AgreementUpdateRequest toUpdateRequest(AgreementCreationRequest creationRequest) {
        AgreementUpdateRequest updateRequest = new AgreementUpdateRequest();
        updateRequest.setName(creationRequest.getName());
        updateRequest.setDescription(creationRequest.getDescription());
        updateRequest.setVersion(creationRequest.getVersion());
        updateRequest.setOwnerId(creationRequest.getOwnerId());
        updateRequest.setShared(creationRequest.isShared());
        updateRequest.setParentId(creationRequest.getParentId());
        updateRequest.setTransactionOption(creationRequest.getTransactionOption());
        updateRequest.setCompanyData(creationRequest.getCompanyData());
        updateRequest.setTradingPartnerData(creationRequest.getTradingPartnerData());
        updateRequest.setTradingPartnerDetails(creationRequest.getTradingPartnerDetails());
        return updateRequest;
    }
}
