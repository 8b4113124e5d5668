package com.garravan.irt.common.model.devops.parametermappingrules;

import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

import org.apache.commons.lang3.StringUtils;

/**
 * How a name or URL part of the source system becomes the one of the target system.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class ParameterMappingRule implements Serializable {

    private RuleType ruleType;

    // The prefix, suffix or replacement text.
    private String value;

    // For REPLACE: the text of the source value that is replaced.
    private String valueToReplace;

    /**
     * A given system description (of the target landscape item) takes the place of the
     * configured text.
     */
    public String apply(String sourceValue, String systemDescription) {
        // A null source stays null, and a missing rule type keeps the source unchanged.
        if (sourceValue == null || ruleType == null) {
            return sourceValue;
        }
        // Even an empty system description wins over value; a null value counts as empty text.
        String text = systemDescription != null ? systemDescription : StringUtils.defaultString(value);
        return switch (ruleType) {
            case NO_ACTION -> sourceValue;
            case ADD_PREFIX -> text + sourceValue;
            case ADD_SUFFIX -> sourceValue + text;
            // An empty valueToReplace keeps the source, because replacing "" would insert text
            // between every character: "ab" becomes "xaxbx".
            case REPLACE -> StringUtils.isEmpty(valueToReplace) ? sourceValue : sourceValue.replace(valueToReplace, text);
        };
    }
}
