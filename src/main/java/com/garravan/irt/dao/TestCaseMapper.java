/*
 * MyBatis mapper for test cases and their links to test objects and testing templates. Test cases
 * are inserted and updated, read by id with or without an organization id, searched by criteria,
 * or paged by a TestCaseFilter with a separate count. Links are added and removed one pair at a
 * time or cleared in bulk for a list of test case ids.
 */
package com.garravan.irt.dao;

import com.garravan.irt.common.dto.criteria.TestCaseSearchCriteria;
import com.garravan.irt.common.dto.filter.TestCaseFilter;
import com.garravan.irt.common.model.TestCase;
import com.garravan.irt.common.model.TestObjectToTestCaseLink;

import java.util.List;
import java.util.Set;

import org.apache.ibatis.annotations.Mapper;

@Mapper
public interface TestCaseMapper {

    int addLinkToTestObject(String testCaseId, String testObjectId);

    int addLinkToTestingTemplate(String testCaseId, String testingTemplateId);

    int deleteByIds(List<String> ids);

    int deleteLinkToTestObject(String testCaseId, String testObjectId);

    int deleteLinkToTestObjectByTestCaseIds(List<String> testCaseIds);

    int deleteLinkToTestingTemplate(String testCaseId, String testingTemplateId);

    int deleteLinkToTestingTemplateByTestCaseIds(List<String> testCaseIds);

    TestCase getById(String id);

    TestCase getByIdAndOrganizationId(String id, String organizationId);

    List<TestCase> searchByCriteria(TestCaseSearchCriteria testCaseSearchCriteria);

    List<String> selectTestCaseIdsByAgentObjectIdsAndOrganizationId(List<String> agentObjectIds, String organizationId);

    List<String> selectTestCaseIdsByTestingTemplateId(String testingTemplateId);

    List<TestObjectToTestCaseLink> selectTestObjectIdToTestCaseIdLinksByTestCaseIdsAndOrganizationId(List<String> testCaseIds, String organizationId);

    /**
     * Returned as a Set, so MyBatis collapses duplicate test object ids into one entry.
     */
    Set<String> selectTestObjectIdsByTestCaseIdAndOrganizationId(String testCaseId, String organizationId);

    int update(TestCase testCase);

    List<TestCase> selectByFilter(TestCaseFilter testCaseFilter);

    /**
     * The primitive long return means a null result from the statement makes MyBatis throw instead
     * of yielding 0.
     */
    long getCountByFilter(TestCaseFilter testCaseFilter);

    int insert(TestCase testCase);
}
