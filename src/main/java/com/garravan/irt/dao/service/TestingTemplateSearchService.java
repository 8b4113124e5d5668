/*
 * Searches testing templates by criteria, passing them unchanged to the template DAO with batch
 * mode off. No extra loading and no not-found handling is done.
 */
package com.garravan.irt.dao.service;

import com.garravan.irt.common.dto.criteria.TestingTemplateSearchCriteria;
import com.garravan.irt.common.model.TestingTemplate;
import com.garravan.irt.dao.daowrapper.TestingTemplateDao;

import java.util.List;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Service;

@Slf4j
@Service
@RequiredArgsConstructor
public class TestingTemplateSearchService {

    private final TestingTemplateDao testingTemplateDao;

    public List<TestingTemplate> searchTestingTemplates(TestingTemplateSearchCriteria testingTemplateSearchCriteria) {
        return testingTemplateDao.searchByCriteria(testingTemplateSearchCriteria, false);
    }
}
