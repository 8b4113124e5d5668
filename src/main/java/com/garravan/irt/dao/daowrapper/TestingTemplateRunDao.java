/*
 * Looks up, lists, inserts and updates testing template runs by forwarding each call to a
 * TestingTemplateRunMapper that the base AbstractDao picks from the batchMode flag. Every method
 * here takes that flag explicitly and returns the mapper's result unchanged, so the row counts
 * from insert and update come straight from the mapper.
 */
package com.garravan.irt.dao.daowrapper;

import com.garravan.irt.common.dto.criteria.TestingTemplateRunSearchCriteria;
import com.garravan.irt.common.model.TestingTemplateRun;
import com.garravan.irt.dao.TestingTemplateRunMapper;
import com.garravan.irt.dao.config.DaoComponent;

import java.util.List;

import org.apache.ibatis.session.SqlSessionFactory;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

@Component
@DaoComponent
public class TestingTemplateRunDao extends AbstractDao<TestingTemplateRunMapper> {

    public TestingTemplateRunDao(TestingTemplateRunMapper testingTemplateRunMapper, @Qualifier("batchTestingTemplateRunMapper") TestingTemplateRunMapper batchTestingTemplateRunMapper, SqlSessionFactory sqlSessionFactory) {
        super(testingTemplateRunMapper, batchTestingTemplateRunMapper, sqlSessionFactory);
    }

    public TestingTemplateRun getByIdAndOrganizationId(String id, String organizationId, boolean batchMode) {
        return getMapperWithCurrentContext(batchMode).getByIdAndOrganizationId(id, organizationId);
    }

    public List<TestingTemplateRun> searchByCriteria(TestingTemplateRunSearchCriteria testingTemplateRunSearchCriteria, boolean batchMode) {
        return getMapperWithCurrentContext(batchMode).searchByCriteria(testingTemplateRunSearchCriteria);
    }

    /**
     * The organization id is passed along with the template id, as in getByIdAndOrganizationId.
     * Which run counts as the last one is settled by the mapper's query.
     */
    public TestingTemplateRun getLastByTestingTemplateId(String testingTemplateId, String organizationId, boolean batchMode) {
        return getMapperWithCurrentContext(batchMode).getLastByTestingTemplateId(testingTemplateId, organizationId);
    }

    public int insert(TestingTemplateRun testingTemplateRun, boolean batchMode) {
        return getMapperWithCurrentContext(batchMode).insert(testingTemplateRun);
    }

    public int update(TestingTemplateRun testingTemplateRun, boolean batchMode) {
        return getMapperWithCurrentContext(batchMode).update(testingTemplateRun);
    }
}
