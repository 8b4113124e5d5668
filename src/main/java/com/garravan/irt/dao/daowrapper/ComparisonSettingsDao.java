/*
 * Updates and loads comparison settings, each through the regular or batch mapper chosen by the
 * caller's batchMode flag. The update takes only the ComparisonSettingsData part, while the read
 * is keyed by test case id and returns a whole ComparisonSettings.
 */
package com.garravan.irt.dao.daowrapper;

import com.garravan.irt.common.model.ComparisonSettings;
import com.garravan.irt.common.model.ComparisonSettingsData;
import com.garravan.irt.dao.ComparisonSettingsMapper;
import com.garravan.irt.dao.config.DaoComponent;

import org.apache.ibatis.session.SqlSessionFactory;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

@Component
@DaoComponent
public class ComparisonSettingsDao extends AbstractDao<ComparisonSettingsMapper> {

    public ComparisonSettingsDao(ComparisonSettingsMapper comparisonSettingsMapper, @Qualifier("batchComparisonSettingsMapper") ComparisonSettingsMapper batchComparisonSettingsMapper, SqlSessionFactory sqlSessionFactory) {
        super(comparisonSettingsMapper, batchComparisonSettingsMapper, sqlSessionFactory);
    }

    public int updateComparisonSettingsData(ComparisonSettingsData comparisonSettingsData, boolean batchMode) {
        return getMapperWithCurrentContext(batchMode).updateComparisonSettingsData(comparisonSettingsData);
    }

    /**
     * Returns the mapper's single result for the test case id as is, with no check for a missing
     * row.
     */
    public ComparisonSettings selectByTestCaseId(String testCaseId, boolean batchMode) {
        return getMapperWithCurrentContext(batchMode).selectByTestCaseId(testCaseId);
    }
}
