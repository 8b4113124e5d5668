/*
 * MyBatis mapper for testing template runs: insert, update, criteria search, lookup by id within
 * an organization, and the last run of a testing template.
 */
package com.garravan.irt.dao;

import com.garravan.irt.common.dto.criteria.TestingTemplateRunSearchCriteria;
import com.garravan.irt.common.model.TestingTemplateRun;

import java.util.List;

import org.apache.ibatis.annotations.Mapper;

@Mapper
public interface TestingTemplateRunMapper {

    TestingTemplateRun getByIdAndOrganizationId(String id, String organizationId);

    List<TestingTemplateRun> searchByCriteria(TestingTemplateRunSearchCriteria testingTemplateRunSearchCriteria);

    /**
     * Gives one object or null; MyBatis throws if the statement yields more than one row.
     */
    TestingTemplateRun getLastByTestingTemplateId(String testingTemplateId, String organizationId);

    int insert(TestingTemplateRun testingTemplateRun);

    int update(TestingTemplateRun testingTemplateRun);
}
