// Stands in for AgreementTemplateMetadata of the maker's Trading Partner Management client library (the metadata of an agreement template).
package com.garravan.integration.tpm.entity;

import java.util.Arrays;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;
import lombok.ToString;

@Data
@NoArgsConstructor
@EqualsAndHashCode(callSuper = true)
@ToString(callSuper = true)
public class AgreementTemplateMetadata extends TpmObjectMetadata {

    // Administrative data of the B2B scenario details of the template.
    private AdministrativeData b2bScenarioDetailsAdministrativeData;

    // A change of the template's B2B scenarios counts as a change of the template.
    public AdministrativeData resolveLatestAdministrativeData() {
        return AdministrativeData.latest(Arrays.asList(getAdministrativeData(), b2bScenarioDetailsAdministrativeData));
    }
}
