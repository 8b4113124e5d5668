package com.garravan.irt.testing.integrationobject;

import com.garravan.irt.common.facade.IntegrationObjectServiceFacade;
import org.springframework.stereotype.Service;

@Service
public class IntegrationObjectService implements IntegrationObjectServiceFacade {
}
