package com.garravan.irt.devops.transport.transportconfiguration.cpi;

import org.springframework.stereotype.Service;

@Service
public class CpiIFlowTransportConfigurationService {
}
