package com.garravan.irt.common.model;

import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

/**
 * A user allowed to act on business entities; the technical id is the login name.
 */
@Getter
@Setter
@ToString
@NoArgsConstructor
@AllArgsConstructor
public class AuthorizedUser implements Serializable {

    private String technicalId;

    private String name;

    /**
     * No field is checked here, so any of the three may be null.
     */
    private String organizationId;
}
