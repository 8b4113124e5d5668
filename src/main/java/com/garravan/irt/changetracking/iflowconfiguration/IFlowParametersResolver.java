package com.garravan.irt.changetracking.iflowconfiguration;

import com.garravan.irt.common.exception.ApplicationException;

import java.util.List;
import java.util.Map;

/**
 * Replaces the externalized parameters ("{{name}}") of an iFlow value with the configured
 * values.
 */
public final class IFlowParametersResolver {

    private IFlowParametersResolver() {
    }

    public static String resolveIFlowParameters(String valueToResolve, List<String> properties, Map<String, String> parameterNameToValueMap) {
        String resolvedValue = valueToResolve;
        for (String property : properties) {
            String value = parameterNameToValueMap.get(property);
            if (value == null) {
                throw new ApplicationException(String.format("Parameter %s of value %s is not configured", property, valueToResolve));
            }
            resolvedValue = resolvedValue.replace("{{" + property + "}}", value);
        }
        return resolvedValue;
    }
}
