package com.garravan.irt.devops.transport.transportconfiguration.apimgmt;

import org.springframework.stereotype.Service;

@Service
public class ApiProxyTransportConfigurationValidator {
}
