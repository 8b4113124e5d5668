/*
 * Edits the testing settings of integration objects within an organization. Recording and test
 * configurations are loaded together with the object and saved through two helpers. Each helper
 * gives a configuration an id on its first save and only then updates the object so that it
 * references that id. CPI and PI data are edited by changing their deserialized additional data,
 * serializing it again and updating the data row. The remaining methods read or unlink data
 * related to an object only after looking that object up in the caller's organization.
 */
package com.garravan.irt.testing.integrationobject;

import com.garravan.integration.directory.dto.DesignObjectID;
import com.garravan.integration.directory.dto.ReceiverInterfaces;
import com.garravan.irt.common.dto.criteria.IntegrationObjectSearchCriteria;
import com.garravan.irt.common.dto.criteria.RecordingRequestSearchCriteria;
import com.garravan.irt.common.dto.response.ReceiverMetadataResponse;
import com.garravan.irt.common.exception.ApplicationException;
import com.garravan.irt.common.facade.IntegrationObjectServiceFacade;
import com.garravan.irt.common.model.CpiIntegrationObjectData;
import com.garravan.irt.common.model.IntegrationObject;
import com.garravan.irt.common.model.ProIntegrationObjectData;
import com.garravan.irt.common.model.RecordingRequest;
import com.garravan.irt.common.model.TestCase;
import com.garravan.irt.common.model.TrackedObject;
import com.garravan.irt.common.model.util.MessageMappingObject;
import com.garravan.irt.dao.daowrapper.CpiIntegrationObjectDataDao;
import com.garravan.irt.dao.daowrapper.IntegrationObjectDao;
import com.garravan.irt.dao.daowrapper.ProIntegrationObjectDataDao;
import com.garravan.irt.dao.daowrapper.RecordingRequestDao;
import com.garravan.irt.dao.daowrapper.TestCaseDao;
import com.garravan.irt.dao.daowrapper.TrackedObjectDao;
import com.garravan.irt.dao.service.IntegrationObjectSearchService;
import com.garravan.irt.testing.integrationobject.dto.UpdateCpiIntegrationObjectAdditionalDataRequest;
import com.garravan.irt.testing.integrationobject.dto.UpdateRecordingAndTestConfigOrderExpressionsRequest;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.collections4.CollectionUtils;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Changes the testing settings of integration objects: recording and test configuration, the
 * testing part of their CPI/PI data and their links to test cases.
 */
@Slf4j
@Service
@RequiredArgsConstructor
public class IntegrationObjectService implements IntegrationObjectServiceFacade {

    private final IntegrationObjectSearchService integrationObjectSearchService;
    private final IntegrationObjectDao integrationObjectDao;
    /**
     * The two data DAOs write the serialized CPI and PI additional data rows.
     */
    private final CpiIntegrationObjectDataDao cpiIntegrationObjectDataDao;
    private final ProIntegrationObjectDataDao proIntegrationObjectDataDao;
    private final RecordingRequestDao recordingRequestDao;
    private final TestCaseDao testCaseDao;
    private final TrackedObjectDao trackedObjectDao;

    /**
     * The configuration gets an id on its first save; the integration object is updated only then,
     * to link it.
     */
    @Override
    public void saveTestConfigurationAndUpdateIntegrationObjectIfNecessary(
        IntegrationObject integrationObject,
        IntegrationObject.TestConfiguration testConfiguration,
        boolean batchMode
    ) {
        // The configuration is put on the object first because the DAO is handed the object, not
        // the configuration.
        integrationObject.setTestConfiguration(testConfiguration);
        // The check has to run before the id is assigned below; afterwards the id is never null.
        boolean newConfiguration = integrationObject.getTestConfigurationId() == null;
        if (newConfiguration) {
            integrationObject.setTestConfigurationId(UUID.randomUUID().toString());
        }
        // The configuration is written first, then the object update stores the new id; a
        // configuration that already had an id is saved without touching the object.
        integrationObjectDao.saveTestConfiguration(integrationObject, batchMode);
        if (newConfiguration) {
            integrationObjectDao.update(integrationObject, batchMode);
        }
    }

    @Transactional
    public void updateRecordingConfiguration(String integrationObjectId, String organizationId, IntegrationObject.RecordingConfiguration recordingConfiguration) {
        // The object is loaded with its object data and both configurations through the search
        // criteria of getWithConfigurations.
        IntegrationObject integrationObject = getWithConfigurations(integrationObjectId, organizationId);
        saveRecordingConfigurationAndUpdateIntegrationObjectIfNecessary(integrationObject, recordingConfiguration);
    }

    @Transactional
    public void updateTestConfiguration(String integrationObjectId, String organizationId, IntegrationObject.TestConfiguration testConfiguration) {
        // Test configurations saved through this method are never batched.
        IntegrationObject integrationObject = getWithConfigurations(integrationObjectId, organizationId);
        saveTestConfigurationAndUpdateIntegrationObjectIfNecessary(integrationObject, testConfiguration, false);
    }

    /**
     * Recording and testing must order the messages of a group the same way, so both
     * configurations get the same expressions; a missing configuration is created for it.
     */
    @Transactional
    public void updateRecordingAndTestConfigOrderExpressions(
        String integrationObjectId,
        String organizationId,
        UpdateRecordingAndTestConfigOrderExpressionsRequest request
    ) {
        // Existing configurations are reused, so only their order expressions change and their
        // other settings stay. Example: for an object with a recording configuration but no test
        // configuration, the recording one is saved in place. The test one is created, gets a new
        // id and updates the object once.
        IntegrationObject integrationObject = getWithConfigurations(integrationObjectId, organizationId);
        IntegrationObject.RecordingConfiguration recordingConfiguration = integrationObject.getRecordingConfiguration() != null
            ? integrationObject.getRecordingConfiguration()
            : new IntegrationObject.RecordingConfiguration();
        recordingConfiguration.setOrderExpressions(request.getOrderExpressions());
        // Saving the recording configuration may already update the object; the test save that
        // follows updates it again only if its own configuration is new.
        saveRecordingConfigurationAndUpdateIntegrationObjectIfNecessary(integrationObject, recordingConfiguration);

        IntegrationObject.TestConfiguration testConfiguration = integrationObject.getTestConfiguration() != null
            ? integrationObject.getTestConfiguration()
            : new IntegrationObject.TestConfiguration();
        testConfiguration.setOrderExpressions(request.getOrderExpressions());
        // Both saves run in this one transaction, the recording configuration first.
        saveTestConfigurationAndUpdateIntegrationObjectIfNecessary(integrationObject, testConfiguration, false);
    }

    public void updateProIntegrationObjectData(
        String integrationObjectId,
        ProIntegrationObjectData.AdditionalData additionalData,
        String organizationId,
        boolean batchMode
    ) {
        // batchMode is passed on to both the read and the update.
        IntegrationObject integrationObject = integrationObjectSearchService.getIntegrationObjectById(integrationObjectId, organizationId, batchMode);
        ProIntegrationObjectData proIntegrationObjectData = integrationObject.getProIntegrationObjectData();
        // Only objects carrying PI/PO data can be edited here; for any other object the method
        // throws before anything is written.
        if (proIntegrationObjectData == null) {
            throw new ApplicationException(String.format("Integration object %s is not a PI/PO object", integrationObjectId));
        }
        // only the testing settings come from the user; channels and findings come from synchronization
        ProIntegrationObjectData.AdditionalData storedData = proIntegrationObjectData.getDeserializedAdditionalData();
        storedData.setMessageInterfacesWhichShouldBePolled(additionalData.getMessageInterfacesWhichShouldBePolled());
        storedData.setScenarioProcessingType(additionalData.getScenarioProcessingType());
        storedData.setUpdateChannelsWithPassword(additionalData.getUpdateChannelsWithPassword());
        // Serialized again after the edits and before the update, as in every write of additional
        // data in this class.
        proIntegrationObjectData.serializeAdditionalData();
        proIntegrationObjectDataDao.update(proIntegrationObjectData, batchMode);
    }

    public void updateCpiIntegrationObjectData(
        String integrationObjectId,
        UpdateCpiIntegrationObjectAdditionalDataRequest request,
        String organizationId
    ) {
        CpiIntegrationObjectData cpiIntegrationObjectData = getCpiIntegrationObjectData(integrationObjectId, organizationId);
        CpiIntegrationObjectData.AdditionalData additionalData = cpiIntegrationObjectData.getDeserializedAdditionalData();
        // Each field changes only when the request carries a value; null leaves the stored value
        // as it is, so this method cannot clear a field. Example: a request with only
        // apiProxyBaseUrl set changes that field and keeps the other six.
        if (request.getUseOAuthForTesting() != null) {
            additionalData.setUseOAuthForTesting(request.getUseOAuthForTesting());
        }
        if (request.getApiProxyBaseUrl() != null) {
            additionalData.setApiProxyBaseUrl(request.getApiProxyBaseUrl());
        }
        if (request.getApiProxyTokenUrl() != null) {
            additionalData.setApiProxyTokenUrl(request.getApiProxyTokenUrl());
        }
        if (request.getApiProxyClientId() != null) {
            additionalData.setApiProxyClientId(request.getApiProxyClientId());
        }
        if (request.getShouldUseMplCorrelationId() != null) {
            additionalData.setShouldUseMplCorrelationId(request.getShouldUseMplCorrelationId());
        }
        if (request.getInitInboundMessageOrderNumberFromSapApplicationId() != null) {
            additionalData.setInitInboundMessageOrderNumberFromSapApplicationId(request.getInitInboundMessageOrderNumberFromSapApplicationId());
        }
        if (request.getIgnoreMplsFromNotStandardSenderAdapters() != null) {
            additionalData.setIgnoreMplsFromNotStandardSenderAdapters(request.getIgnoreMplsFromNotStandardSenderAdapters());
        }
        cpiIntegrationObjectData.serializeAdditionalData();
        // Not transactional and never batched: a single update of the data row.
        cpiIntegrationObjectDataDao.update(cpiIntegrationObjectData, false);
    }

    public void updateCpiIntegrationObjectDataMessageMappingObjects(
        String integrationObjectId,
        List<MessageMappingObject> messageMappingObjects,
        String organizationId
    ) {
        CpiIntegrationObjectData cpiIntegrationObjectData = getCpiIntegrationObjectData(integrationObjectId, organizationId);
        // Unlike the field-by-field update above, the whole mapping list is replaced by the given
        // one.
        cpiIntegrationObjectData.getDeserializedAdditionalData().setMessageMappingObjects(messageMappingObjects);
        cpiIntegrationObjectData.serializeAdditionalData();
        cpiIntegrationObjectDataDao.update(cpiIntegrationObjectData, false);
    }

    /**
     * Test cases of another organization are not touched.
     */
    @Transactional
    public void detachTestCases(String integrationObjectId, List<String> testCaseIds, String organizationId) {
        // The lookup's result is not used; it runs before any link is removed.
        integrationObjectSearchService.getIntegrationObjectById(integrationObjectId, organizationId);
        // An empty id list removes nothing. A test case id not found in the organization throws
        // and stops the loop at that id, after the links of earlier ids were already deleted in
        // this transaction.
        for (String testCaseId : testCaseIds) {
            TestCase testCase = testCaseDao.getByIdAndOrganizationId(testCaseId, organizationId);
            if (testCase == null) {
                throw new ApplicationException(String.format("Cannot find test case with id %s", testCaseId));
            }
            testCaseDao.deleteLinkToTestObject(testCaseId, integrationObjectId);
        }
    }

    /**
     * Receivers come from the synchronized tracked object of the PI object: each receiver with
     * each interface determined for it.
     */
    public List<ReceiverMetadataResponse> retrieveReceiversFromIntegrationDirectory(String integrationObjectId, String organizationId) {
        IntegrationObject integrationObject = integrationObjectSearchService.getIntegrationObjectById(integrationObjectId, organizationId);
        ProIntegrationObjectData proIntegrationObjectData = integrationObject.getProIntegrationObjectData();
        // A PI object without a tracked object id has nothing to read receivers from, and non-PI
        // objects fail the same check.
        if (proIntegrationObjectData == null || proIntegrationObjectData.getDeserializedAdditionalData().getTrackedObjectId() == null) {
            throw new ApplicationException(String.format("Integration object %s has no PI directory object to read receivers from", integrationObjectId));
        }
        TrackedObject trackedObject = trackedObjectDao.getByIdAndOrganizationId(proIntegrationObjectData.getDeserializedAdditionalData().getTrackedObjectId(), organizationId);
        if (trackedObject == null) {
            throw new ApplicationException(String.format("Cannot find tracked object of integration object %s", integrationObjectId));
        }
        List<ReceiverMetadataResponse> receivers = new ArrayList<>();
        List<ReceiverInterfaces> receiverInterfacesList = trackedObject.getDeserializedAdditionalData().getReceiverInterfaces();
        // A tracked object without receiver data gives an empty list, not an error.
        if (receiverInterfacesList == null) {
            return receivers;
        }
        for (ReceiverInterfaces receiverInterfaces : receiverInterfacesList) {
            // A missing receiver leaves party and component null in every row of that entry.
            String party = receiverInterfaces.getReceiver() != null ? receiverInterfaces.getReceiver().getPartyID() : null;
            String component = receiverInterfaces.getReceiver() != null ? receiverInterfaces.getReceiver().getComponentID() : null;
            // Example: a receiver with party P, component C and two interfaces gives two rows (P,
            // C, name, namespace); with no interfaces it gives one row whose interface name and
            // namespace are null.
            if (CollectionUtils.isEmpty(receiverInterfaces.getReceiverInterface())) {
                receivers.add(new ReceiverMetadataResponse(party, component, null, null));
                continue;
            }
            for (DesignObjectID receiverInterface : receiverInterfaces.getReceiverInterface()) {
                receivers.add(new ReceiverMetadataResponse(party, component, receiverInterface.getName(), receiverInterface.getNamespace()));
            }
        }
        return receivers;
    }

    public List<RecordingRequest> getRecordingRequestsByIntegrationObjectId(String integrationObjectId, String organizationId) {
        integrationObjectSearchService.getIntegrationObjectById(integrationObjectId, organizationId);
        // Recording request ids are found through the object id first, then loaded by a search
        // limited to the organization.
        List<String> recordingRequestIds = recordingRequestDao.selectRecordingRequestIdsByAgentObjectIds(Collections.singletonList(integrationObjectId), false);
        // Returning early keeps the search from running with an empty id list; the caller gets a
        // new mutable list.
        if (recordingRequestIds.isEmpty()) {
            return new ArrayList<>();
        }
        RecordingRequestSearchCriteria searchCriteria = new RecordingRequestSearchCriteria(organizationId);
        searchCriteria.setRecordingRequestIds(recordingRequestIds);
        return recordingRequestDao.searchByCriteria(searchCriteria, false);
    }

    /**
     * Same steps as the test configuration helper, but recording configurations are always saved
     * and linked outside batch mode.
     */
    private void saveRecordingConfigurationAndUpdateIntegrationObjectIfNecessary(
        IntegrationObject integrationObject,
        IntegrationObject.RecordingConfiguration recordingConfiguration
    ) {
        integrationObject.setRecordingConfiguration(recordingConfiguration);
        boolean newConfiguration = integrationObject.getRecordingConfigurationId() == null;
        if (newConfiguration) {
            integrationObject.setRecordingConfigurationId(UUID.randomUUID().toString());
        }
        integrationObjectDao.saveRecordingConfiguration(integrationObject, false);
        if (newConfiguration) {
            integrationObjectDao.update(integrationObject, false);
        }
    }

    private IntegrationObject getWithConfigurations(String integrationObjectId, String organizationId) {
        IntegrationObjectSearchCriteria searchCriteria = new IntegrationObjectSearchCriteria(organizationId);
        searchCriteria.setIntegrationObjectIds(Collections.singletonList(integrationObjectId));
        // Object data and both configurations are initialized on the loaded object, which the
        // configuration updates above read and replace.
        searchCriteria.setInitObjectData(true);
        searchCriteria.setInitRecordingConfiguration(true);
        searchCriteria.setInitTestConfiguration(true);
        List<IntegrationObject> integrationObjects = integrationObjectSearchService.searchByCriteria(searchCriteria, false);
        // No match in the organization throws, which includes an object that belongs to another
        // organization; otherwise the first result is returned.
        if (integrationObjects.isEmpty()) {
            throw new ApplicationException(String.format("Cannot find integration object with id %s", integrationObjectId));
        }
        return integrationObjects.get(0);
    }

    private CpiIntegrationObjectData getCpiIntegrationObjectData(String integrationObjectId, String organizationId) {
        IntegrationObject integrationObject = integrationObjectSearchService.getIntegrationObjectById(integrationObjectId, organizationId);
        CpiIntegrationObjectData cpiIntegrationObjectData = integrationObject.getCpiIntegrationObjectData();
        // Objects without CPI data are refused here, before any change is made.
        if (cpiIntegrationObjectData == null) {
            throw new ApplicationException(String.format("Integration object %s is not a Cloud Integration object", integrationObjectId));
        }
        return cpiIntegrationObjectData;
    }
}
