// Stands in for TpmObjectReference of the maker's Trading Partner Management client library (a link from one TPM object to another).
package com.garravan.integration.tpm.entity;

import com.garravan.integration.tpm.enumtypes.TpmObjectType;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
public class TpmObjectReference {

    private TpmObjectType tpmObjectType;

    private String objectId;

    private String objectVersionId;
}
