package com.garravan.irt.common.model;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

/**
 * A certificate with its private key, kept as blob store entries (e.g. the SAP Passport
 * certificate of an agent).
 */
@Getter
@Setter
@NoArgsConstructor
@ToString(callSuper = true)
public class Certificate extends AbstractEntity {

    private String organizationId;

    private String name;

    /**
     * Ids of blob store entries, not the certificate or key content itself.
     */
    private String certificateEntryId;

    private String privateKeyEntryId;
}
