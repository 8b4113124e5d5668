/*
 * A single operation that saves a test configuration and updates its integration object when
 * needed.
 */
package com.garravan.irt.common.facade;

import com.garravan.irt.common.model.IntegrationObject;

public interface IntegrationObjectServiceFacade {

    void saveTestConfigurationAndUpdateIntegrationObjectIfNecessary(
        IntegrationObject integrationObject,
        IntegrationObject.TestConfiguration testConfiguration,
        boolean batchMode
    );
}
