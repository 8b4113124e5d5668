/*
 * Search criteria for the external configuration store entries of one organization, by an
 * ExternalConfigurationStoreEntryType that is null until set.
 */
package com.garravan.irt.common.dto.criteria;

import com.garravan.irt.common.model.enumeration.ExternalConfigurationStoreEntryType;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@ToString(callSuper = true)
public class ExternalConfigurationStoreEntrySearchCriteria extends AbstractEntitySearchCriteria {

    private ExternalConfigurationStoreEntryType entryType;

    public ExternalConfigurationStoreEntrySearchCriteria(String organizationId) {
        super(organizationId);
    }
}
