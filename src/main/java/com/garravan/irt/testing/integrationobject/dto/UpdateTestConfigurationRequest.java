package com.garravan.irt.testing.integrationobject.dto;

import com.garravan.irt.common.model.IntegrationObject;

import lombok.NoArgsConstructor;
import lombok.ToString;

/**
 * The whole test configuration of an integration object as the UI edits it.
 */
@NoArgsConstructor
@ToString(callSuper = true)
public class UpdateTestConfigurationRequest extends IntegrationObject.TestConfiguration {

    public IntegrationObject.TestConfiguration toTestConfiguration() {
        return toBuilder().build();
    }
}
