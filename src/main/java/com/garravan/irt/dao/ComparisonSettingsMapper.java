/*
 * MyBatis mapper that reads comparison settings by test case id and updates their settings data.
 */
package com.garravan.irt.dao;

import com.garravan.irt.common.model.ComparisonSettings;
import com.garravan.irt.common.model.ComparisonSettingsData;

import org.apache.ibatis.annotations.Mapper;

@Mapper
public interface ComparisonSettingsMapper {

    int updateComparisonSettingsData(ComparisonSettingsData comparisonSettingsData);

    ComparisonSettings selectByTestCaseId(String testCaseId);
}
