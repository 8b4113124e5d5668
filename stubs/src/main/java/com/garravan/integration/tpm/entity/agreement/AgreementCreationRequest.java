// Stands in for AgreementCreationRequest of the maker's Trading Partner Management client library (the request to create an agreement from a template).
package com.garravan.integration.tpm.entity.agreement;

import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
public class AgreementCreationRequest {

    private String name;

    private String description;

    private String version;

    private String ownerId;

    private boolean shared;

    // Id of the agreement template.
    private String parentId;

    private TransactionOption transactionOption;

    private CompanyData companyData;

    private TradingPartnerData tradingPartnerData;

    private TradingPartnerDetails tradingPartnerDetails;
}
