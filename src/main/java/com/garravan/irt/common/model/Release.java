/*
 * Plain entity for a release of an organization, with a title and a status; the id and base fields
 * come from AbstractEntity.
 */
package com.garravan.irt.common.model;

import com.garravan.irt.common.model.enumeration.ReleaseStatus;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@NoArgsConstructor
@ToString(callSuper = true)
public class Release extends AbstractEntity {

    private String organizationId;

    private String title;

    private ReleaseStatus status;
}
