package com.garravan.irt.common.model;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

/**
 * The secret of a security content tracked object (user credentials, OAuth client, secure
 * parameter), kept apart from the object; the credential is stored encrypted.
 */
@Getter
@Setter
@NoArgsConstructor
@ToString(callSuper = true, of = {"trackedObjectId"})
public class SecurityContentCredential extends AbstractEntity {

    private String trackedObjectId;

    // Holds the stored secret. It is left out of toString, which prints only trackedObjectId.
    private String credential;
}
