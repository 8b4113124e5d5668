// Stands in for TpmObjectMetadata of the maker's Trading Partner Management client library (the metadata of one TPM object).
package com.garravan.integration.tpm.entity;

import com.garravan.integration.tpm.enumtypes.TpmObjectType;

import java.util.ArrayList;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
public class TpmObjectMetadata {

    private String objectId;

    private String displayedName;

    private String version;

    private TpmObjectType tpmObjectType;

    private AdministrativeData administrativeData;

    // The object as the tenant stores it (JSON).
    private String payload;

    private List<TpmObjectReference> tpmObjectReferences = new ArrayList<>();

    private String b2bScenarioDetailsId;

    private AgreementLifeCycleMetadata agreementLifeCycleMetadata;

    @Data
    @NoArgsConstructor
    @AllArgsConstructor
    public static class AgreementLifeCycleMetadata {

        private boolean activated;

        // NONE (never activated), EDITED (changed since activation) or UPDATED (active as edited).
        private String updatedStatus;
    }
}
