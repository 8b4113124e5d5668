package com.garravan.irt.devops.transport.transportconfiguration.cpi;

public class CpiTransportConfigurationUtils {
}
