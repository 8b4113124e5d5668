/*
 * Deletes integration objects and everything that refers to them in one transaction.
 * deleteWithRelatedObjects first reloads the objects by id within the organization, so later steps
 * use only ids that actually resolved. It then removes dependants before the objects: test cases,
 * recording requests (stopped), test runs, monitored steps, send-message requests, B2B migration
 * items and test-case links. Last, it deletes the data rows, external configuration store entries
 * and API proxy credentials collected from the loaded objects. For event mesh objects it also
 * removes their integration through EventMeshIntegrationService.
 */
package com.garravan.irt.testing.integrationobject;

import com.garravan.commons.Utils;
import com.garravan.irt.common.dto.criteria.IntegrationObjectSearchCriteria;
import com.garravan.irt.common.model.AbstractEntity;
import com.garravan.irt.common.model.CpiIntegrationObjectData;
import com.garravan.irt.common.model.IntegrationObject;
import com.garravan.irt.common.model.ProIntegrationObjectData;
import com.garravan.irt.common.model.enumeration.IntegrationObjectType;
import com.garravan.irt.common.model.testingtool.messagesending.dto.SendMessageRequestDeletionRequest;
import com.garravan.irt.dao.daowrapper.CpiIntegrationObjectDataDao;
import com.garravan.irt.dao.daowrapper.CredentialDao;
import com.garravan.irt.dao.daowrapper.ExternalConfigurationStoreEntryDao;
import com.garravan.irt.dao.daowrapper.IntegrationObjectDao;
import com.garravan.irt.dao.daowrapper.ProIntegrationObjectDataDao;
import com.garravan.irt.dao.daowrapper.RecordingRequestDao;
import com.garravan.irt.dao.daowrapper.TestCaseDao;
import com.garravan.irt.dao.daowrapper.TestRunDao;
import com.garravan.irt.dao.service.B2BMigrationItemDeletionService;
import com.garravan.irt.dao.service.IntegrationObjectSearchService;
import com.garravan.irt.monitoring.dao.daowrapper.CpiMonitoredMessageRunStepDao;
import com.garravan.irt.testing.eventmesh.application.EventMeshIntegrationService;
import com.garravan.irt.testing.messagesending.application.SendMessageRequestManagementService;
import com.garravan.irt.testing.testcase.TestCaseManagementService;
import com.garravan.irt.testing.testcase.recording.RecordingRequestService;
import com.garravan.irt.testing.testcase.run.TestRunService;

import java.util.ArrayList;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.collections4.CollectionUtils;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Slf4j
@Service
@AllArgsConstructor
public class IntegrationObjectDeletionService {

    private final ExternalConfigurationStoreEntryDao externalConfigurationStoreEntryDao;
    private final TestCaseDao testCaseDao;
    private final RecordingRequestDao recordingRequestDao;
    private final TestRunDao testRunDao;
    private final IntegrationObjectDao integrationObjectDao;
    private final CpiIntegrationObjectDataDao cpiIntegrationObjectDataDao;
    private final ProIntegrationObjectDataDao proIntegrationObjectDataDao;
    private final CpiMonitoredMessageRunStepDao cpiMonitoredMessageRunStepDao;
    private final CredentialDao credentialDao;

    private final TestCaseManagementService testCaseManagementService;
    private final TestRunService testRunService;
    private final IntegrationObjectSearchService integrationObjectSearchService;
    private final RecordingRequestService recordingRequestService;
    private final EventMeshIntegrationService eventMeshIntegrationService;
    private final SendMessageRequestManagementService sendMessageRequestManagementService;
    private final B2BMigrationItemDeletionService b2BMigrationItemDeletionService;


    /**
     * Because the whole sequence runs in one transaction, an exception in a later step rolls back
     * the database deletions already made in it.
     */
    @Transactional
    public void deleteWithRelatedObjects(List<String> integrationObjectsIds, String organizationId) {
        log.debug("#deleteWithRelatedObjects(List<String> integrationObjectsIds, String organizationId): {}, {}", integrationObjectsIds, organizationId);
        boolean batchMode = false;

        // A null or empty id list returns before any query runs.
        if (CollectionUtils.isEmpty(integrationObjectsIds)) {
            return;
        }

        IntegrationObjectSearchCriteria integrationObjectSearchCriteria = new IntegrationObjectSearchCriteria(organizationId);
        integrationObjectSearchCriteria.setIntegrationObjectIds(integrationObjectsIds);
        integrationObjectSearchCriteria.setInitObjectData(true);
        // Object data is loaded here because the loop below reads the Pro and CPI data from these
        // instances after their rows have been deleted.
        List<IntegrationObject> integrationObjects = integrationObjectSearchService.searchByCriteria(integrationObjectSearchCriteria, false);

        // Replaces the caller's ids with those actually found. For example, [a, b, x] where x does
        // not exist in this organization becomes [a, b], so later steps never act on unknown ids.
        integrationObjectsIds = Utils.getValuesList(integrationObjects, AbstractEntity::getId);

        // Dependants are handled before the objects themselves, so no reference to a deleted
        // object is left behind.
        List<String> testCaseIds = testCaseDao.selectTestCaseIdsByAgentObjectIdsAndOrganizationId(integrationObjectsIds, organizationId, false);
        if (CollectionUtils.isNotEmpty(testCaseIds)) {
            testCaseManagementService.deleteTestCases(testCaseIds, organizationId);
        }

        List<String> recordingRequestIds = recordingRequestDao.selectRecordingRequestIdsByAgentObjectIds(integrationObjectsIds, false);
        if (CollectionUtils.isNotEmpty(recordingRequestIds)) {
            // Recording requests are stopped through RecordingRequestService rather than deleted
            // directly here.
            recordingRequestService.stopRecording(recordingRequestIds, organizationId);
        }

        List<String> testRunIds = testRunDao.selectTestRunIdsByTestObjectIds(integrationObjectsIds, false);
        if (CollectionUtils.isNotEmpty(testRunIds)) {
            testRunService.deleteByIds(testRunIds, organizationId);
        }

        cpiMonitoredMessageRunStepDao.deleteByIntegrationObjectIds(integrationObjectsIds, false);

        sendMessageRequestManagementService.delete(SendMessageRequestDeletionRequest.builder().integrationObjectIds(integrationObjectsIds).build(), organizationId, false);

        b2BMigrationItemDeletionService.deleteByIntegrationObjectIds(integrationObjectsIds, organizationId, false);

        // Test-case links are removed just before the objects that they point to.
        integrationObjectDao.deleteLinkToTestCaseByTestObjectIds(integrationObjectsIds, false);

        integrationObjectDao.deleteByIds(integrationObjectsIds, false);

        // These lists are filled from the objects loaded earlier, since the integration object
        // rows are already gone at this point.
        List<String> proObjectDataIds = new ArrayList<>();
        List<String> hcpObjectDataIds = new ArrayList<>();
        List<ProIntegrationObjectData> proIntegrationObjectDataList = new ArrayList<>();
        List<String> apiProxyClientSecretCredentialIds = new ArrayList<>();
        for (IntegrationObject integrationObject : integrationObjects) {
            // Pro data takes precedence: an object with both data ids goes only through this
            // branch, so its CPI data, credential and event mesh handling are not touched.
            if (integrationObject.getProObjectDataId() != null) {
                proObjectDataIds.add(integrationObject.getProObjectDataId());
                proIntegrationObjectDataList.add(integrationObject.getProIntegrationObjectData());
            } else if (integrationObject.getHcpObjectDataId() != null) {
                hcpObjectDataIds.add(integrationObject.getHcpObjectDataId());

                if (integrationObject.getObjectType() == IntegrationObjectType.API_PROXY) {
                    CpiIntegrationObjectData cpiIntegrationObjectData = integrationObject.getCpiIntegrationObjectData();
                    // The credential id comes from the deserialized additional data of the API
                    // proxy's CPI data. A null id is skipped.
                    String apiProxyClientSecretCredentialId = cpiIntegrationObjectData.getDeserializedAdditionalData().getApiProxyClientSecretCredentialId();
                    if (apiProxyClientSecretCredentialId != null) {
                        apiProxyClientSecretCredentialIds.add(apiProxyClientSecretCredentialId);
                    }
                }

                // Event mesh integrations are removed object by object, using the object's own
                // agent id.
                if (integrationObject.getObjectType() == IntegrationObjectType.EVENT_MESH) {
                    eventMeshIntegrationService.deleteGarravanEventMeshIntegration(integrationObject, integrationObject.getAgentId());
                }
            }
        }

        // Data rows are deleted after the objects that reference them.
        proIntegrationObjectDataDao.deleteByIds(proObjectDataIds, false);

        cpiIntegrationObjectDataDao.deleteByIds(hcpObjectDataIds, false);

        // Configuration store entries come from three sources: Pro sender module process ids, plus
        // each object's recording and test configuration ids.
        List<String> extConfigStoreEntriesIds = Utils.getValuesList(proIntegrationObjectDataList, ProIntegrationObjectData::getSerializedSenderModuleProcessId);
        extConfigStoreEntriesIds.addAll(Utils.getValuesList(integrationObjects, IntegrationObject::getRecordingConfigurationId));
        extConfigStoreEntriesIds.addAll(Utils.getValuesList(integrationObjects, IntegrationObject::getTestConfigurationId));

        externalConfigurationStoreEntryDao.deleteByIds(extConfigStoreEntriesIds, false);

        // Credentials are deleted last, once no object references them.
        credentialDao.deleteByIds(apiProxyClientSecretCredentialIds, false);
    }
}
