// Stands in for the 7.50 integrated configuration mapper of the maker's PI Integration Directory client library.
package com.garravan.integration.directory.mapper;

import com.garravan.integration.directory.dto.IntegratedConfiguration;
import com.garravan.integration.directory.dto.IntegratedConfiguration750;
import com.garravan.integration.directory.dto.Receivers750;

import java.util.ArrayList;

public final class IntegratedConfiguration750ToIntegratedConfigurationMapper {

    private IntegratedConfiguration750ToIntegratedConfigurationMapper() {
    }

    // The form before 7.50 knows no receiver rules, so the 7.50 form gets empty ones.
    public static IntegratedConfiguration750 integratedConfigurationToIntegratedConfiguration750(IntegratedConfiguration integratedConfiguration) {
        if (integratedConfiguration == null) {
            return null;
        }
        IntegratedConfiguration750 result = new IntegratedConfiguration750();
        result.setIntegratedConfigurationID(integratedConfiguration.getIntegratedConfigurationID());
        result.setInboundProcessing(integratedConfiguration.getInboundProcessing());
        result.setOutboundProcessing(new ArrayList<>(integratedConfiguration.getOutboundProcessing()));
        result.setReceivers(new Receivers750());
        return result;
    }
}
