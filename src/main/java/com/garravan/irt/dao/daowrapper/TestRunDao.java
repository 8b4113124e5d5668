/*
 * Wraps TestRunMapper queries for test runs, choosing the plain or batch mapper for each call
 * through getMapperWithCurrentContext, either from an explicit batchMode flag or from the current
 * context. Queries that take one id list hand it, with a mapper method reference, to the inherited
 * applyMethodWithStringCollection... helpers. Search, filter and count queries whose criteria can
 * carry long id lists go through performPartialOperation: one mutable copy of the criteria is
 * given each sublist in turn, and the mapper results are appended to one list or added to one
 * running total.
 */
package com.garravan.irt.dao.daowrapper;

import com.garravan.irt.common.dto.criteria.TestRunSearchCriteria;
import com.garravan.irt.common.dto.filter.TestRunFilter;
import com.garravan.irt.common.model.TestRun;
import com.garravan.irt.common.model.projection.PairOfStringAndInteger;
import com.garravan.irt.common.model.projection.TripleOfStringAndResultStatusAndInteger;
import com.garravan.irt.common.model.testcaserunning.TestMessageGroupData;
import com.garravan.irt.dao.TestRunMapper;
import com.garravan.irt.dao.config.DaoComponent;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.mutable.MutableInt;
import org.apache.ibatis.session.SqlSessionFactory;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

@Component
@DaoComponent
public class TestRunDao extends AbstractDao<TestRunMapper> {

	/**
	 * The plain mapper and the one qualified as batchTestRunMapper both go to AbstractDao; every
	 * method below reaches them only through getMapperWithCurrentContext.
	 */
	public TestRunDao(TestRunMapper mapper, @Qualifier("batchTestRunMapper") TestRunMapper batchMapper,
			SqlSessionFactory sqlSessionFactory) {
		super(mapper, batchMapper, sqlSessionFactory);
	}

	/**
	 * The caller fixes the mapper choice with batchMode; the overload below leaves the choice to
	 * the no-argument getMapperWithCurrentContext.
	 */
	public TestRun getById(String testRunId, boolean batchMode) {
		TestRunMapper mapper = getMapperWithCurrentContext(batchMode);
		return mapper.getById(testRunId);
	}

	public TestRun getById(String testRunId) {
		TestRunMapper mapper = getMapperWithCurrentContext();
		return mapper.getById(testRunId);
	}

	public TestRun getByIdAndOrganizationId(String testRunId, String organizationId) {
		TestRunMapper mapper = getMapperWithCurrentContext();
		return mapper.getByIdAndOrganizationId(testRunId, organizationId);
	}

	public TestRun getByIdAndOrganizationId(String testRunId, String organizationId, boolean batchMode) {
		TestRunMapper mapper = getMapperWithCurrentContext(batchMode);
		return mapper.getByIdAndOrganizationId(testRunId, organizationId);
	}

	public List<String> selectTestRunIdsByTestObjectIds(List<String> testObjectIds, boolean batchMode) {
		TestRunMapper mapper = getMapperWithCurrentContext(batchMode);
		// The id list and the mapper method go to the shared helper, so list handling is the same
		// as in the other list queries of this class.
		return applyMethodWithStringCollectionArgumentAndThatReturnList(testObjectIds, mapper::selectTestRunIdsByTestObjectIds);
	}

	/**
	 * Nulls are dropped and duplicates collapse in the Set, and list order is lost: [a, null, a,
	 * b] becomes {a, b}.
	 */
	public Set<String> selectTestSuiteRunIdsByTestRunIdsAndFilterNullValues(List<String> testRunIds) {
		TestRunMapper mapper = getMapperWithCurrentContext();
		List<String> testSuiteRunIds = applyMethodWithStringCollectionArgumentAndThatReturnList(testRunIds, mapper::selectTestSuiteRunIdsByTestRunIds);
		return testSuiteRunIds.stream()
				.filter(Objects::nonNull)
				.collect(Collectors.toSet());
	}

	public List<PairOfStringAndInteger> selectCountOfTestCaseRunsByTestCaseIds(List<String> testCaseIds, boolean batchMode) {
		TestRunMapper mapper = getMapperWithCurrentContext(batchMode);
		return applyMethodWithStringCollectionArgumentAndThatReturnList(testCaseIds, mapper::selectCountOfTestCaseRunsByTestCaseIds);
	}

	public List<TripleOfStringAndResultStatusAndInteger> selectLastTestRunStatusAndLastTestRunDurationByTestCaseIds(List<String> testCaseIds,
																													boolean batchMode) {
		TestRunMapper mapper = getMapperWithCurrentContext(batchMode);
		return applyMethodWithStringCollectionArgumentAndThatReturnList(testCaseIds, mapper::selectLastTestRunStatusAndLastTestRunDurationByTestCaseIds);
	}

	public List<TestMessageGroupData> selectMessagesForRegressionTestRunning(List<String> testRunIds, boolean batchMode) {
		TestRunMapper mapper = getMapperWithCurrentContext(batchMode);
		return applyMethodWithStringCollectionArgumentAndThatReturnList(testRunIds, mapper::selectMessagesForRegressionTestRunning);
	}

	public int deleteByIds(List<String> ids, boolean batchMode) {
		TestRunMapper mapper = getMapperWithCurrentContext(batchMode);
		// The int returned is whatever the helper builds from the mapper's deleteByIds results.
		return applyMethodWithStringCollectionArgumentAndThatReturnInt(ids, mapper::deleteByIds);
	}

	public void insert(TestRun testRun) {
		// With no flag given, isBatchContext() decides which mapper the insert uses.
		insert(testRun, isBatchContext());
	}

	public void insert(TestRun testRun, boolean batchMode) {
		TestRunMapper mapper = getMapperWithCurrentContext(batchMode);
		mapper.insert(testRun);
	}

	public void update(TestRun testRun, boolean batchMode) {
		TestRunMapper mapper = getMapperWithCurrentContext(batchMode);
		mapper.update(testRun);
	}

	public List<TestRun> searchByCriteria(TestRunSearchCriteria searchCriteria) {
		return searchByCriteria(searchCriteria, isBatchContext());
	}

	/**
	 * Only one of the three id lists is split, chosen in this order: testCaseIds if over the
	 * limit, else testingTemplateRunIds if over the limit, else testRunIds. The results of all
	 * mapper calls are concatenated in call order.
	 */
	public List<TestRun> searchByCriteria(TestRunSearchCriteria searchCriteria, boolean batchMode) {
		// This total counts all three lists, not only the list being split. With 3 test case ids,
		// no template run ids and 5 test run ids it is 8.
		int numberOfElementsInAllLists = getNumberOfElementsInAllLists(searchCriteria);

		List<TestRun> testRuns = new ArrayList<>();
		// One copy is reused for every call. Each callback overwrites one id list on it, while the
		// lists of searchCriteria itself are only read.
		TestRunSearchCriteria partialTestRunSearchCriteria = TestRunSearchCriteria.copyTestRunSearchCriteria(searchCriteria);

		if (CollectionUtils.size(searchCriteria.getTestCaseIds()) > MAX_NUMBER_OF_PARAMS_IN_LIST) {
			performPartialOperation(
					numberOfElementsInAllLists,
					searchCriteria.getTestCaseIds(),
					sublist -> {
						partialTestRunSearchCriteria.setTestCaseIds(sublist);
						testRuns.addAll(getMapperWithCurrentContext(batchMode).searchByCriteria(partialTestRunSearchCriteria));
					}
			);
		} else if (CollectionUtils.size(searchCriteria.getTestingTemplateRunIds()) > MAX_NUMBER_OF_PARAMS_IN_LIST) {
			performPartialOperation(
					numberOfElementsInAllLists,
					searchCriteria.getTestingTemplateRunIds(),
					sublist -> {
						partialTestRunSearchCriteria.setTestingTemplateRunIds(sublist);
						testRuns.addAll(getMapperWithCurrentContext(batchMode).searchByCriteria(partialTestRunSearchCriteria));
					}
			);
		} else {
			performPartialOperation(
					numberOfElementsInAllLists,
					searchCriteria.getTestRunIds(),
					sublist -> {
						partialTestRunSearchCriteria.setTestRunIds(sublist);
						testRuns.addAll(getMapperWithCurrentContext(batchMode).searchByCriteria(partialTestRunSearchCriteria));
					}
			);
		}

		return testRuns;
	}

	public List<TestRun> selectByFilter(TestRunFilter testRunFilter, boolean batchMode) {
		int numberOfElementsInAllLists = CollectionUtils.size(testRunFilter.getTestCaseIds());
		// CollectionUtils.size returns 0 for a null list, so a filter without test case ids takes
		// this single-query path.
		if (numberOfElementsInAllLists <= MAX_NUMBER_OF_PARAMS_IN_LIST) {
			return getMapperWithCurrentContext(batchMode).selectByFilter(testRunFilter);
		}

		List<TestRun> testRuns = new ArrayList<>();
		TestRunFilter partialTestRunFilter = TestRunFilter.copyTestRunFilter(testRunFilter);

		performPartialOperation(
				numberOfElementsInAllLists,
				partialTestRunFilter.getTestCaseIds(),
				sublist -> {
					partialTestRunFilter.setTestCaseIds(sublist);
					testRuns.addAll(getMapperWithCurrentContext(batchMode).selectByFilter(partialTestRunFilter));
				}
		);

		return testRuns;
	}

	public Integer getCountOfTestRunsByFilter(TestRunFilter testRunFilter, boolean batchMode) {
		int numberOfElementsInAllLists = CollectionUtils.size(testRunFilter.getTestCaseIds());
		if (numberOfElementsInAllLists <= MAX_NUMBER_OF_PARAMS_IN_LIST) {
			return getMapperWithCurrentContext(batchMode).getCountOfTestRunsByFilter(testRunFilter);
		}

		// The lambda cannot reassign a local int, so the per-sublist counts are summed in a
		// MutableInt. Counts of 40 and 15 return 55.
		MutableInt countOfTestRuns = new MutableInt(0);
		TestRunFilter partialTestRunFilter = TestRunFilter.copyTestRunFilter(testRunFilter);

		performPartialOperation(
				numberOfElementsInAllLists,
				partialTestRunFilter.getTestCaseIds(),
				sublist -> {
					partialTestRunFilter.setTestCaseIds(sublist);
					countOfTestRuns.add(getMapperWithCurrentContext(batchMode).getCountOfTestRunsByFilter(partialTestRunFilter));
				}
		);

		return countOfTestRuns.getValue();
	}

	public List<String> selectTestRunIdsForReportGeneration(
			Date rightBoundForUnfinishedRegressionTestRuns,
			Date rightBoundForUnfinishedBaselineTestRuns,
			String organizationId,
			boolean batchMode
	) {
		// No list is split here; the two date bounds and the organization id go to the mapper
		// unchanged.
		return getMapperWithCurrentContext(batchMode).selectTestRunIdsForReportGeneration(
				rightBoundForUnfinishedRegressionTestRuns,
				rightBoundForUnfinishedBaselineTestRuns,
				organizationId
		);
	}

	/**
	 * Null lists count as 0, so criteria with only 5 test run ids give 5.
	 */
	private int getNumberOfElementsInAllLists(TestRunSearchCriteria testRunSearchCriteria) {
		int numberOfElementsInAllLists = 0;
		numberOfElementsInAllLists += CollectionUtils.size(testRunSearchCriteria.getTestCaseIds());
		numberOfElementsInAllLists += CollectionUtils.size(testRunSearchCriteria.getTestingTemplateRunIds());
		numberOfElementsInAllLists += CollectionUtils.size(testRunSearchCriteria.getTestRunIds());
		return numberOfElementsInAllLists;
	}
}
