package com.garravan.irt.pro.integration.util;

import com.garravan.integration.directory.dto.IntegratedConfiguration;
import com.garravan.integration.directory.dto.IntegratedConfiguration750;

import lombok.Getter;

/**
 * An integrated configuration in either of its Integration Directory forms: the 7.50 form or the
 * older one; exactly one of them is set.
 */
@Getter
public class CommonIntegratedConfiguration {

    private final IntegratedConfiguration750 integratedConfiguration750;
    private final IntegratedConfiguration integratedConfiguration;

    /**
     * Callers tell the forms apart by which getter returns non-null. Neither constructor checks
     * its argument, so passing null leaves both fields null.
     */
    public CommonIntegratedConfiguration(IntegratedConfiguration750 integratedConfiguration750) {
        this.integratedConfiguration750 = integratedConfiguration750;
        this.integratedConfiguration = null;
    }

    public CommonIntegratedConfiguration(IntegratedConfiguration integratedConfiguration) {
        this.integratedConfiguration750 = null;
        this.integratedConfiguration = integratedConfiguration;
    }
}
