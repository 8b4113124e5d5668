package com.garravan.irt.common.model;

import java.util.Date;
import java.util.List;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

/**
 * An OAuth client registered with the program's own authorization server; only the hash of its
 * secret is kept.
 */
@Getter
@Setter
@NoArgsConstructor
@ToString(callSuper = true, of = {"clientId", "clientName"})
public class IrtOauthClient extends AbstractEntity {

    private String organizationId;

    private String clientId;

    private String clientName;

    // Only the hash is held, so the plain secret can't be read back from this object. toString
    // prints only clientId and clientName.
    private String clientSecretHash;

    private List<String> scopes;

    private Date creationDate;

    private String createdBy;
}
