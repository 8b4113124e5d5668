package com.garravan.irt.common.model.devops.parametermappingrules;

import com.garravan.irt.common.model.LandscapeItem;
import com.garravan.irt.common.model.enumeration.Platform;
import com.garravan.irt.common.model.enumeration.TrackedObjectType;

import java.io.Serializable;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * The name mapping rules of a landscape: technical names per object type, sender URL paths and
 * JMS queue names. A missing rule keeps the source value.
 */
@Data
@NoArgsConstructor
public class ParameterMappingRules implements Serializable {

    private Map<TrackedObjectType, ParameterMappingRule> objectTypeToTechnicalNameMappingRuleMap = new HashMap<>();

    private ParameterMappingRule urlPathMappingRule;

    private ParameterMappingRule queueNameMappingRule;

    /**
     * Transports between two systems keep every name. A binary landscape copies objects inside
     * one API Management system, so the copies get the virtual object prefix there.
     */
    public static ParameterMappingRules createDefaultParameterMappingRules(Platform platform, String apiManagementVirtualObjectPrefix, boolean binary) {
        ParameterMappingRules parameterMappingRules = new ParameterMappingRules();
        // Any platform other than API Management, null included, gets the CPI types.
        List<TrackedObjectType> objectTypes = Platform.API_MANAGEMENT.equals(platform)
            ? TrackedObjectType.getApiManagementTypesAllowedForTransport()
            : TrackedObjectType.getCpiTypesAllowedForTransport();
        // Only a binary API Management landscape gets a prefix; a binary landscape on the other
        // platform keeps every name.
        boolean addPrefix = binary && Platform.API_MANAGEMENT.equals(platform);
        for (TrackedObjectType objectType : objectTypes) {
            parameterMappingRules.getObjectTypeToTechnicalNameMappingRuleMap().put(
                objectType,
                addPrefix
                    ? new ParameterMappingRule(RuleType.ADD_PREFIX, apiManagementVirtualObjectPrefix, null)
                    : new ParameterMappingRule(RuleType.NO_ACTION, null, null)
            );
        }
        // Explicit NO_ACTION rules instead of null; the getters treat both the same and return the
        // source value.
        parameterMappingRules.setUrlPathMappingRule(new ParameterMappingRule(RuleType.NO_ACTION, null, null));
        parameterMappingRules.setQueueNameMappingRule(new ParameterMappingRule(RuleType.NO_ACTION, null, null));
        return parameterMappingRules;
    }

    /**
     * The rule applies to the path without its leading slash, so a prefix lands inside the path:
     * "/orders" with prefix "qa_" gives "/qa_orders".
     */
    public String getTargetUrlPath(String sourceUrlPath, String systemDescription) {
        // A null path is returned as it is, and so is every path when no rule exists.
        if (urlPathMappingRule == null || sourceUrlPath == null) {
            return sourceUrlPath;
        }
        // Only one leading slash is stripped: "//a" with prefix "p_" gives "/p_/a".
        boolean leadingSlash = sourceUrlPath.startsWith("/");
        String path = leadingSlash ? sourceUrlPath.substring(1) : sourceUrlPath;
        String targetPath = urlPathMappingRule.apply(path, systemDescription);
        return leadingSlash ? "/" + targetPath : targetPath;
    }

    public String getTargetUrlPathUsingLandscapeItem(String sourceUrlPath, LandscapeItem targetLandscapeItem) {
        return getTargetUrlPath(sourceUrlPath, targetLandscapeItem != null ? targetLandscapeItem.getSystemDescription() : null);
    }

    public String getTargetQueueName(String sourceQueueName) {
        // Always uses the configured value, never a system description.
        return queueNameMappingRule != null ? queueNameMappingRule.apply(sourceQueueName, null) : sourceQueueName;
    }

    public String getTargetQueueNameUsingLandscapeItem(String sourceQueueName, LandscapeItem targetLandscapeItem) {
        if (queueNameMappingRule == null) {
            return sourceQueueName;
        }
        // A missing target item passes null, so the configured value is used instead of a
        // description.
        return queueNameMappingRule.apply(sourceQueueName, targetLandscapeItem != null ? targetLandscapeItem.getSystemDescription() : null);
    }
}
