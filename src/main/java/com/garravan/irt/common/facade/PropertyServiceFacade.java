/*
 * Reads and writes named settings of an organization and sends a test e-mail with given settings.
 */
package com.garravan.irt.common.facade;

import com.garravan.irt.common.model.Property;
import com.garravan.irt.rest.dto.TestEmailDto;
import com.garravan.irt.rest.dto.TestEmailResponseDto;

import java.util.List;
import java.util.Map;

/**
 * Settings of an organization. Implemented by PropertyService.
 */
public interface PropertyServiceFacade {

    /**
     * The caller supplies a defaultValue along with the setting name.
     */
    Property getByOrganizationIdAndName(String organizationId, String name, String defaultValue);

    List<Property> getByOrganizationIdAndNames(String organizationId, List<String> names);

    /**
     * Takes settings as a name-to-value map, so several are added or updated in one call.
     */
    void addOrUpdate(String organizationId, Map<String, String> properties);

    TestEmailResponseDto testEmail(TestEmailDto testEmailDto, String organizationId);
}
