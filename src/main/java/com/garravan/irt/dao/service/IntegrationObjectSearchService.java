/*
 * Looks up integration objects and adds related data to them: their CPI or PRO data row, default
 * test and recording configurations, their agent, and, for PRO data, the other objects of the same
 * tracked object group. The criteria search is the base. The single-object lookups narrow it to
 * one id and turn zero or several matches into ApplicationExceptions, and the lookup with related
 * objects builds on the id lookup. initObjectData attaches object data by gathering the data ids
 * of the whole list and loading each data kind with one DAO call.
 */
package com.garravan.irt.dao.service;

import com.garravan.irt.common.dto.criteria.IntegrationObjectSearchCriteria;
import com.garravan.irt.common.dto.filter.IntegrationObjectFilter;
import com.garravan.irt.common.exception.ApplicationException;
import com.garravan.irt.common.model.CpiIntegrationObjectData;
import com.garravan.irt.common.model.IntegrationObject;
import com.garravan.irt.common.model.ProIntegrationObjectData;
import com.garravan.irt.common.model.TestCase;
import com.garravan.irt.common.model.testingtool.dto.GetIntegrationObjectsByFilterResponse;
import com.garravan.irt.dao.daowrapper.AgentDao;
import com.garravan.irt.dao.daowrapper.CpiIntegrationObjectDataDao;
import com.garravan.irt.dao.daowrapper.IntegrationObjectDao;
import com.garravan.irt.dao.daowrapper.ProIntegrationObjectDataDao;
import com.garravan.irt.dao.daowrapper.TestCaseDao;

import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Function;
import java.util.stream.Collectors;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Service;

@Slf4j
@Service
@RequiredArgsConstructor
public class IntegrationObjectSearchService {

    private final IntegrationObjectDao integrationObjectDao;
    private final CpiIntegrationObjectDataDao cpiIntegrationObjectDataDao;
    private final ProIntegrationObjectDataDao proIntegrationObjectDataDao;
    private final AgentDao agentDao;
    private final TestCaseDao testCaseDao;

    /**
     * Same search outside batch mode.
     */
    public List<IntegrationObject> searchByCriteria(IntegrationObjectSearchCriteria integrationObjectSearchCriteria) {
        return searchByCriteria(integrationObjectSearchCriteria, false);
    }

    /**
     * With initObjectData the CPI or PRO data row of each object is attached.
     */
    public List<IntegrationObject> searchByCriteria(IntegrationObjectSearchCriteria integrationObjectSearchCriteria, boolean batchMode) {
        List<IntegrationObject> integrationObjects = integrationObjectDao.searchByCriteria(integrationObjectSearchCriteria, batchMode);
        // Object data is attached only when the criteria ask for it; otherwise the objects stay as
        // the DAO returned them.
        if (integrationObjectSearchCriteria.isInitObjectData()) {
            initObjectData(integrationObjects, batchMode);
        }
        return integrationObjects;
    }

    /**
     * The single match, or null; with throwIfNotFound a missing object is an error.
     */
    public IntegrationObject getSingleObjectByCriteria(IntegrationObjectSearchCriteria integrationObjectSearchCriteria,
                                                       boolean throwIfNotFound,
                                                       boolean batchMode) {
        // The full search runs first, and its size is checked afterwards.
        List<IntegrationObject> integrationObjects = searchByCriteria(integrationObjectSearchCriteria, batchMode);
        // Several matches are an error whether or not throwIfNotFound is set; e.g. 2 matches throw
        // "2 integration objects match where one was expected".
        if (integrationObjects.size() > 1) {
            throw new ApplicationException(String.format("%d integration objects match where one was expected", integrationObjects.size()));
        }
        if (integrationObjects.isEmpty()) {
            // throwIfNotFound only decides the empty case: an exception, or null for the caller to
            // handle.
            if (throwIfNotFound) {
                throw new ApplicationException("Cannot find the integration object");
            }
            return null;
        }
        return integrationObjects.get(0);
    }

    /**
     * Without agent and outside batch mode.
     */
    public IntegrationObject getIntegrationObjectById(String integrationObjectId, String organizationId) {
        return getIntegrationObjectById(integrationObjectId, organizationId, false, false);
    }

    /**
     * Without agent.
     */
    public IntegrationObject getIntegrationObjectById(String integrationObjectId, String organizationId, boolean batchMode) {
        return getIntegrationObjectById(integrationObjectId, organizationId, false, batchMode);
    }

    /**
     * The object with its data and configurations; with initAgent its agent is attached too.
     */
    public IntegrationObject getIntegrationObjectById(String integrationObjectId, String organizationId, boolean initAgent, boolean batchMode) {
        IntegrationObjectSearchCriteria integrationObjectSearchCriteria = new IntegrationObjectSearchCriteria(organizationId);
        integrationObjectSearchCriteria.setIntegrationObjectIds(List.of(integrationObjectId));
        // Object data and both configurations are requested for the single id.
        integrationObjectSearchCriteria.setInitObjectData(true);
        integrationObjectSearchCriteria.setInitTestConfiguration(true);
        integrationObjectSearchCriteria.setInitRecordingConfiguration(true);
        // throwIfNotFound is false so that the error below can name the missing id, instead of the
        // generic message.
        IntegrationObject integrationObject = getSingleObjectByCriteria(integrationObjectSearchCriteria, false, batchMode);
        if (integrationObject == null) {
            throw new ApplicationException(String.format("Cannot find integration object with id %s", integrationObjectId));
        }
        // An object whose configurations were never saved has the default ones.
        if (integrationObject.getTestConfiguration() == null) {
            integrationObject.setTestConfiguration(new IntegrationObject.TestConfiguration());
        }
        if (integrationObject.getRecordingConfiguration() == null) {
            integrationObject.setRecordingConfiguration(new IntegrationObject.RecordingConfiguration());
        }
        if (initAgent) {
            // The agent is looked up in the caller's organizationId, and whatever the DAO returns,
            // null included, is set as is.
            integrationObject.setAgent(agentDao.getByIdAndOrganizationId(integrationObject.getAgentId(), organizationId, batchMode));
        }
        return integrationObject;
    }

    public IntegrationObject getIntegrationObjectWithRelatedObjects(String integrationObjectId, String organizationId) {
        return getIntegrationObjectWithRelatedObjects(integrationObjectId, organizationId, false);
    }

    /**
     * The object with agent and data, and, for a PRO object, the objects its data refers to.
     */
    public IntegrationObject getIntegrationObjectWithRelatedObjects(String integrationObjectId, String organizationId, boolean batchMode) {
        // The agent is always loaded here.
        IntegrationObject integrationObject = getIntegrationObjectById(integrationObjectId, organizationId, true, batchMode);
        ProIntegrationObjectData proIntegrationObjectData = integrationObject.getProIntegrationObjectData();
        // When there is no PRO data, for example for a CPI object, no related search is made.
        if (proIntegrationObjectData != null) {
            IntegrationObjectSearchCriteria relatedObjectsCriteria = new IntegrationObjectSearchCriteria(organizationId);
            // Related objects are the non-deleted objects of the same tracked object group, loaded
            // with their object data.
            relatedObjectsCriteria.setTrackedObjectGroupIds(List.of(integrationObject.getTrackedObjectGroupId()));
            relatedObjectsCriteria.setDeleted(false);
            relatedObjectsCriteria.setInitObjectData(true);
            // The object itself is filtered out by id; e.g. a group holding A, B and C, queried
            // for A, gives [B, C].
            proIntegrationObjectData.setRelatedObjects(
                searchByCriteria(relatedObjectsCriteria, batchMode).stream()
                    .filter(relatedObject -> !relatedObject.getId().equals(integrationObjectId))
                    .toList()
            );
        }
        return integrationObject;
    }

    /**
     * The integration object that the test case was recorded on.
     */
    public IntegrationObject getAgentIntegrationObject(String testCaseId, String organizationId) {
        // This lookup takes no batchMode argument.
        TestCase testCase = testCaseDao.getByIdAndOrganizationId(testCaseId, organizationId);
        if (testCase == null) {
            throw new ApplicationException(String.format("Cannot find test case with id %s", testCaseId));
        }
        // The test case's agent object id is loaded with its agent, outside batch mode.
        return getIntegrationObjectById(testCase.getAgentObjectId(), organizationId, true, false);
    }

    public GetIntegrationObjectsByFilterResponse getIntegrationObjectsByFilter(IntegrationObjectFilter integrationObjectFilter) {
        // The list and the count come from two separate queries over the same filter; the total is
        // not derived from the list.
        List<IntegrationObject> integrationObjects = integrationObjectDao.selectByFilter(integrationObjectFilter, false);
        // Object data is always attached here, unlike in searchByCriteria where the criteria
        // decide.
        initObjectData(integrationObjects, false);
        long totalCount = integrationObjectDao.getCountByFilter(integrationObjectFilter, false);
        return new GetIntegrationObjectsByFilterResponse(integrationObjects, totalCount);
    }

    private void initObjectData(List<IntegrationObject> integrationObjects, boolean batchMode) {
        // The id lists are not deduplicated; repeated ids are passed to the DAO as they are.
        List<String> cpiDataIds = integrationObjects.stream().map(IntegrationObject::getHcpObjectDataId).filter(Objects::nonNull).toList();
        List<String> proDataIds = integrationObjects.stream().map(IntegrationObject::getProObjectDataId).filter(Objects::nonNull).toList();
        // Collectors.toMap needs the data rows returned for each kind to have unique ids.
        Map<String, CpiIntegrationObjectData> cpiDataById = cpiIntegrationObjectDataDao.selectByIds(cpiDataIds, batchMode)
            .stream()
            .collect(Collectors.toMap(CpiIntegrationObjectData::getId, Function.identity()));
        Map<String, ProIntegrationObjectData> proDataById = proIntegrationObjectDataDao.selectByIds(proDataIds, batchMode)
            .stream()
            .collect(Collectors.toMap(ProIntegrationObjectData::getId, Function.identity()));
        // An object with a CPI data id gets CPI data even if it also has a PRO id; an id whose row
        // was not returned gives null object data, and an object with neither id is left
        // unchanged.
        for (IntegrationObject integrationObject : integrationObjects) {
            if (integrationObject.getHcpObjectDataId() != null) {
                integrationObject.setObjectData(cpiDataById.get(integrationObject.getHcpObjectDataId()));
            } else if (integrationObject.getProObjectDataId() != null) {
                integrationObject.setObjectData(proDataById.get(integrationObject.getProObjectDataId()));
            }
        }
    }
}
