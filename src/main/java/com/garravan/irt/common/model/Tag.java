/*
 * Named tag owned by one organization; the id and base fields come from AbstractEntity.
 */
package com.garravan.irt.common.model;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@NoArgsConstructor
@ToString(callSuper = true)
public class Tag extends AbstractEntity {

    private String organizationId;

    private String name;
}
