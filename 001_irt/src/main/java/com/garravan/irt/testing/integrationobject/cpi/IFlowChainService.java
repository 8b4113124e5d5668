package com.garravan.irt.testing.integrationobject.cpi;

import com.garravan.irt.common.facade.IFlowChainServiceFacade;
import org.springframework.stereotype.Service;

@Service
public class IFlowChainService implements IFlowChainServiceFacade {
}
