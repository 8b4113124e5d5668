package com.garravan.irt.devops.transport.transportconfiguration;

public abstract class CommonTransportConfigurationService {
}
