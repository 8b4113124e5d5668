// Stands in for AgreementUpdateRequest of the maker's Trading Partner Management client library (the request to replace an agreement).
package com.garravan.integration.tpm.entity.agreement;

import com.garravan.integration.tpm.entity.AdministrativeData;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;
import lombok.ToString;

@Data
@NoArgsConstructor
@EqualsAndHashCode(callSuper = true)
@ToString(callSuper = true)
public class AgreementUpdateRequest extends AgreementCreationRequest {

    private String id;

    private String uniqueId;

    private String displayName;

    private String b2bScenarioDetailsId;

    private AdministrativeData administrativeData;
}
