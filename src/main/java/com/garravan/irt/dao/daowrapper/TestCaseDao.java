/*
 * Manages test cases and their links to test objects and testing templates through a
 * TestCaseMapper. Single-link writes and a few reads use the no-argument
 * getMapperWithCurrentContext. The other methods pass batchMode to the flag-taking variant, and
 * the shorter overloads fill it from isBatchContext(). The bulk deletes by id list bind the chosen
 * mapper into a method reference and run it through the inherited int helper. The filter query and
 * count share one filter type.
 */
package com.garravan.irt.dao.daowrapper;

import com.garravan.irt.common.dto.criteria.TestCaseSearchCriteria;
import com.garravan.irt.common.dto.filter.TestCaseFilter;
import com.garravan.irt.common.model.TestCase;
import com.garravan.irt.common.model.TestObjectToTestCaseLink;
import com.garravan.irt.dao.TestCaseMapper;
import com.garravan.irt.dao.config.DaoComponent;

import java.util.List;
import java.util.Set;

import org.apache.ibatis.session.SqlSessionFactory;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

@Component
@DaoComponent
public class TestCaseDao extends AbstractDao<TestCaseMapper> {

    public TestCaseDao(TestCaseMapper testCaseMapper, @Qualifier("batchTestCaseMapper") TestCaseMapper batchTestCaseMapper, SqlSessionFactory sqlSessionFactory) {
        super(testCaseMapper, batchTestCaseMapper, sqlSessionFactory);
    }

    /**
     * Single-link writes take no flag, while the bulk link deletions by test case ids further down
     * do take one.
     */
    public int addLinkToTestObject(String testCaseId, String testObjectId) {
        return getMapperWithCurrentContext().addLinkToTestObject(testCaseId, testObjectId);
    }

    public int addLinkToTestingTemplate(String testCaseId, String testingTemplateId) {
        return getMapperWithCurrentContext().addLinkToTestingTemplate(testCaseId, testingTemplateId);
    }

    /**
     * The mapper is fixed when the method reference is created, before the int helper receives the
     * id list.
     */
    public int deleteByIds(List<String> ids, boolean batchMode) {
        return applyMethodWithStringCollectionArgumentAndThatReturnInt(ids, getMapperWithCurrentContext(batchMode)::deleteByIds);
    }

    public int deleteLinkToTestObject(String testCaseId, String testObjectId) {
        return getMapperWithCurrentContext().deleteLinkToTestObject(testCaseId, testObjectId);
    }

    /**
     * Clears the test object links of the listed test cases through the int helper, with the
     * mapper bound when the method reference is created.
     */
    public int deleteLinkToTestObjectByTestCaseIds(List<String> testCaseIds, boolean batchMode) {
        return applyMethodWithStringCollectionArgumentAndThatReturnInt(testCaseIds, getMapperWithCurrentContext(batchMode)::deleteLinkToTestObjectByTestCaseIds);
    }

    public int deleteLinkToTestingTemplate(String testCaseId, String testingTemplateId) {
        return getMapperWithCurrentContext().deleteLinkToTestingTemplate(testCaseId, testingTemplateId);
    }

    /**
     * The counterpart of deleteLinkToTestObjectByTestCaseIds for testing template links, built the
     * same way.
     */
    public int deleteLinkToTestingTemplateByTestCaseIds(List<String> testCaseIds, boolean batchMode) {
        return applyMethodWithStringCollectionArgumentAndThatReturnInt(testCaseIds, getMapperWithCurrentContext(batchMode)::deleteLinkToTestingTemplateByTestCaseIds);
    }

    /**
     * Fills the flag from isBatchContext() and delegates to the overload below.
     */
    public TestCase getByIdAndOrganizationId(String id, String organizationId) {
        return getByIdAndOrganizationId(id, organizationId, isBatchContext());
    }

    public TestCase getByIdAndOrganizationId(String id, String organizationId, boolean batchMode) {
        return getMapperWithCurrentContext(batchMode).getByIdAndOrganizationId(id, organizationId);
    }

    public List<TestCase> searchByCriteria(TestCaseSearchCriteria testCaseSearchCriteria, boolean batchMode) {
        return getMapperWithCurrentContext(batchMode).searchByCriteria(testCaseSearchCriteria);
    }

    /**
     * Passes the agent object id list straight to the mapper rather than through the collection
     * helper that the delete methods use.
     */
    public List<String> selectTestCaseIdsByAgentObjectIdsAndOrganizationId(List<String> agentObjectIds, String organizationId, boolean batchMode) {
        return getMapperWithCurrentContext(batchMode).selectTestCaseIdsByAgentObjectIdsAndOrganizationId(agentObjectIds, organizationId);
    }

    public List<String> selectTestCaseIdsByTestingTemplateId(String testingTemplateId) {
        return getMapperWithCurrentContext().selectTestCaseIdsByTestingTemplateId(testingTemplateId);
    }

    /**
     * Returns link objects that pair test object ids with test case ids, so callers get both sides
     * of each link rather than ids alone.
     */
    public List<TestObjectToTestCaseLink> selectTestObjectIdToTestCaseIdLinksByTestCaseIdsAndOrganizationId(List<String> testCaseIds, String organizationId, boolean batchMode) {
        return getMapperWithCurrentContext(batchMode).selectTestObjectIdToTestCaseIdLinksByTestCaseIdsAndOrganizationId(testCaseIds, organizationId);
    }

    /**
     * The result is a Set, so a test object id that the mapper returns more than once appears only
     * once.
     */
    public Set<String> selectTestObjectIdsByTestCaseIdAndOrganizationId(String testCaseId, String organizationId) {
        return getMapperWithCurrentContext().selectTestObjectIdsByTestCaseIdAndOrganizationId(testCaseId, organizationId);
    }

    /**
     * Fills batchMode from isBatchContext() before delegating to the overload below.
     */
    public int update(TestCase testCase) {
        return update(testCase, isBatchContext());
    }

    public int update(TestCase testCase, boolean batchMode) {
        return getMapperWithCurrentContext(batchMode).update(testCase);
    }

    /**
     * Takes the same TestCaseFilter as getCountByFilter, so the result list and its count can come
     * from one filter object.
     */
    public List<TestCase> selectByFilter(TestCaseFilter testCaseFilter, boolean batchMode) {
        return getMapperWithCurrentContext(batchMode).selectByFilter(testCaseFilter);
    }

    /**
     * The count comes back as a long, unlike the int results of the write methods.
     */
    public long getCountByFilter(TestCaseFilter testCaseFilter, boolean batchMode) {
        return getMapperWithCurrentContext(batchMode).getCountByFilter(testCaseFilter);
    }

    public int insert(TestCase testCase, boolean batchMode) {
        return getMapperWithCurrentContext(batchMode).insert(testCase);
    }
}
