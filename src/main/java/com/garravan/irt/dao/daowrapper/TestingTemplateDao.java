/*
 * Reads and writes testing templates, called test suites in the filter and response types, through
 * a TestingTemplateMapper that the base class picks from the batchMode flag. A paged lookup runs a
 * page query and, when asked, a separate count query, then works out the page count itself.
 */
package com.garravan.irt.dao.daowrapper;

import com.garravan.irt.common.dto.criteria.TestingTemplateSearchCriteria;
import com.garravan.irt.common.dto.filter.TestSuiteFilter;
import com.garravan.irt.common.dto.response.GetTestSuitesByFilterResponse;
import com.garravan.irt.common.model.TestingTemplate;
import com.garravan.irt.dao.TestingTemplateMapper;
import com.garravan.irt.dao.config.DaoComponent;

import java.util.List;

import org.apache.ibatis.session.SqlSessionFactory;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

@Component
@DaoComponent
public class TestingTemplateDao extends AbstractDao<TestingTemplateMapper> {

    public TestingTemplateDao(TestingTemplateMapper testingTemplateMapper, @Qualifier("batchTestingTemplateMapper") TestingTemplateMapper batchTestingTemplateMapper, SqlSessionFactory sqlSessionFactory) {
        super(testingTemplateMapper, batchTestingTemplateMapper, sqlSessionFactory);
    }

    /**
     * Without a flag, the batch mode comes from isBatchContext() in the base class.
     */
    public List<TestingTemplate> searchByCriteria(TestingTemplateSearchCriteria testingTemplateSearchCriteria) {
        return searchByCriteria(testingTemplateSearchCriteria, isBatchContext());
    }

    public List<TestingTemplate> searchByCriteria(TestingTemplateSearchCriteria testingTemplateSearchCriteria, boolean batchMode) {
        return getMapperWithCurrentContext(batchMode).searchByCriteria(testingTemplateSearchCriteria);
    }

    public int insert(TestingTemplate testingTemplate, boolean batchMode) {
        return getMapperWithCurrentContext(batchMode).insert(testingTemplate);
    }

    /**
     * One page of test suites; with countPages the total count and the number of pages are
     * filled in as well.
     */
    public GetTestSuitesByFilterResponse selectByFilter(TestSuiteFilter testSuiteFilter, boolean countPages, boolean batchMode) {
        List<TestingTemplate> testSuites = getMapperWithCurrentContext(batchMode).selectTestSuitesByFilter(testSuiteFilter);
        // Skipping the count query means the response describes only the fetched rows. Four rows
        // give 1 page and a total of 4, and no rows give 0 pages and a total of 0.
        if (!countPages) {
            return new GetTestSuitesByFilterResponse(testSuites, testSuites.isEmpty() ? 0 : 1, testSuites.size());
        }
        int totalCountOfObjects = getMapperWithCurrentContext(batchMode).getCountOfTestSuitesByFilter(testSuiteFilter);
        Integer pageSize = testSuiteFilter.getCountOfObjectsOnPage();
        // This is ceiling division: 25 objects with a page size of 10 give (25 + 9) / 10 = 3
        // pages. A missing or non-positive page size counts everything as one page, or as none
        // when the total is 0.
        int countOfPages = pageSize == null || pageSize <= 0 ? (totalCountOfObjects > 0 ? 1 : 0) : (totalCountOfObjects + pageSize - 1) / pageSize;
        return new GetTestSuitesByFilterResponse(testSuites, countOfPages, totalCountOfObjects);
    }
}
