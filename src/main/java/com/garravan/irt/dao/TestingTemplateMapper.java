/*
 * MyBatis mapper for testing templates: insert, criteria search, and a test suite listing by
 * TestSuiteFilter with a count query.
 */
package com.garravan.irt.dao;

import com.garravan.irt.common.dto.criteria.TestingTemplateSearchCriteria;
import com.garravan.irt.common.dto.filter.TestSuiteFilter;
import com.garravan.irt.common.model.TestingTemplate;

import java.util.List;

import org.apache.ibatis.annotations.Mapper;

@Mapper
public interface TestingTemplateMapper {

    List<TestingTemplate> searchByCriteria(TestingTemplateSearchCriteria testingTemplateSearchCriteria);

    List<TestingTemplate> selectTestSuitesByFilter(TestSuiteFilter testSuiteFilter);

    /**
     * The primitive int return needs a non-null value from the statement, or MyBatis throws.
     */
    int getCountOfTestSuitesByFilter(TestSuiteFilter testSuiteFilter);

    int insert(TestingTemplate testingTemplate);
}
