package com.garravan.irt.common.model;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

/**
 * Links comparison settings to the test case they apply to.
 */
@Getter
@Setter
@NoArgsConstructor
@ToString(callSuper = true)
public class ComparisonSettings extends AbstractEntity {

    private String testCaseId;

    private String comparisonSettingsDataId;

    /**
     * Loaded form of comparisonSettingsDataId; this class does not keep the two in step.
     */
    private ComparisonSettingsData comparisonSettingsData;
}
