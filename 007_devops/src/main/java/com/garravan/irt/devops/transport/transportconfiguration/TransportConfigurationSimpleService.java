package com.garravan.irt.devops.transport.transportconfiguration;

import org.springframework.stereotype.Service;

@Service
public class TransportConfigurationSimpleService {
}
