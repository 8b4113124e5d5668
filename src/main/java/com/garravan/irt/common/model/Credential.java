package com.garravan.irt.common.model;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

/**
 * A secret stored for the organization, referred to by id (e.g. an API proxy client secret).
 */
@Getter
@Setter
@NoArgsConstructor
@ToString(callSuper = true, of = {"name"})
public class Credential extends AbstractEntity {

    private String organizationId;

    private String name;

    // Kept out of toString, which prints only name plus the superclass output.
    private String value;
}
