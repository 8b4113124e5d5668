/*
 * Search criteria for the license items of one organization, by license id, agent system id and a
 * list of hashes, all set through setters.
 */
package com.garravan.irt.common.dto.criteria;

import java.util.List;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@ToString(callSuper = true)
public class IrtLicenseItemSearchCriteria extends AbstractEntitySearchCriteria {

    private String licenseId;
    private String agentSystemId;
    private List<String> hashes;

    public IrtLicenseItemSearchCriteria(String organizationId) {
        super(organizationId);
    }
}
