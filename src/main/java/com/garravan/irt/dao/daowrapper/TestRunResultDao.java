/*
 * Gives the service layer typed access to test run results by forwarding each call to a
 * TestRunResultMapper obtained from the base AbstractDao. The constructor hands the default
 * mapper, the mapper qualified as the batch one and the session factory to the base class. Most
 * methods pass their batchMode flag to getMapperWithCurrentContext, so the base class decides
 * which mapper serves the call. Calls that take a list of ids go through the base class helpers
 * instead of calling the mapper directly.
 */
package com.garravan.irt.dao.daowrapper;

import com.garravan.irt.common.dto.criteria.TestRunResultSearchCriteria;
import com.garravan.irt.common.dto.filter.TestRunResultFilter;
import com.garravan.irt.common.model.TestRunResult;
import com.garravan.irt.common.model.projection.Counter;
import com.garravan.irt.dao.TestRunResultMapper;
import com.garravan.irt.dao.config.DaoComponent;

import java.util.List;

import org.apache.ibatis.session.SqlSessionFactory;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

@Component
@DaoComponent
public class TestRunResultDao extends AbstractDao<TestRunResultMapper> {

    public TestRunResultDao(TestRunResultMapper testRunResultMapper, @Qualifier("batchTestRunResultMapper") TestRunResultMapper batchTestRunResultMapper, SqlSessionFactory sqlSessionFactory) {
        super(testRunResultMapper, batchTestRunResultMapper, sqlSessionFactory);
    }

    /**
     * Unlike the other methods here, insert takes no batchMode flag and uses the no-argument form
     * of getMapperWithCurrentContext.
     */
    public int insert(TestRunResult testRunResult) {
        return getMapperWithCurrentContext().insert(testRunResult);
    }

    public List<TestRunResult> searchByCriteria(TestRunResultSearchCriteria testRunResultSearchCriteria, boolean batchMode) {
        return getMapperWithCurrentContext(batchMode).searchByCriteria(testRunResultSearchCriteria);
    }

    public List<Counter> selectNotReceivedCountByTestRunIds(List<String> testRunIds, boolean batchMode) {
        // The mapper is picked before the helper runs. A bound method reference evaluates
        // getMapperWithCurrentContext(batchMode) once, when it is created, and the helper then
        // calls that same mapper with the id list.
        return applyMethodWithStringCollectionArgumentAndThatReturnList(testRunIds, getMapperWithCurrentContext(batchMode)::selectNotReceivedCountByTestRunIds);
    }

    public int update(TestRunResult testRunResult, boolean batchMode) {
        return getMapperWithCurrentContext(batchMode).update(testRunResult);
    }

    public int updateInboundMsgIdAndExpectedOutbMsgIdWithNullValuesByMessageIds(List<String> messageIds, boolean batchMode) {
        return applyMethodWithStringCollectionArgumentAndThatReturnInt(messageIds, getMapperWithCurrentContext(batchMode)::updateInboundMsgIdAndExpectedOutbMsgIdWithNullValuesByMessageIds);
    }

    public List<TestRunResult> selectByFilter(TestRunResultFilter testRunResultFilter, boolean batchMode) {
        return getMapperWithCurrentContext(batchMode).selectByFilter(testRunResultFilter);
    }

    public long getCountByFilter(TestRunResultFilter testRunResultFilter, boolean batchMode) {
        return getMapperWithCurrentContext(batchMode).getCountByFilter(testRunResultFilter);
    }

    public TestRunResult getById(String id, boolean batchMode) {
        return getMapperWithCurrentContext(batchMode).getById(id);
    }

    public int deleteByTestRunIds(List<String> testRunIds, boolean batchMode) {
        return applyMethodWithStringCollectionArgumentAndThatReturnInt(testRunIds, getMapperWithCurrentContext(batchMode)::deleteByTestRunIds);
    }
}
