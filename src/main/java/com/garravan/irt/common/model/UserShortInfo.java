package com.garravan.irt.common.model;

import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

/**
 * The current user as the services need it: who acts, for which organization.
 */
@Getter
@Setter
@ToString
@NoArgsConstructor
@AllArgsConstructor
public class UserShortInfo implements Serializable {

    /**
     * The class implements Serializable, so any field added here must be serializable too.
     */
    private String name;

    private String organizationId;
}
