/*
 * Creates recording requests from a public API request and stops them by id. Creation looks up the
 * agent object of each model, builds a STARTED request with a positive message count and the
 * configuration it used, checks the license once for all platforms involved, and only then inserts
 * every request. Stopping sets each found request that is not yet FINISHED to FINISHED.
 */
package com.garravan.irt.testing.testcase.recording;

import com.garravan.irt.common.dto.criteria.RecordingRequestSearchCriteria;
import com.garravan.irt.common.exception.ApplicationException;
import com.garravan.irt.common.model.IntegrationObject;
import com.garravan.irt.common.model.RecordingRequest;
import com.garravan.irt.common.model.enumeration.Platform;
import com.garravan.irt.common.model.enumeration.RecordingStatus;
import com.garravan.irt.dao.daowrapper.RecordingRequestDao;
import com.garravan.irt.dao.service.IntegrationObjectSearchService;
import com.garravan.irt.service.LicenseService;
import com.garravan.irt.testing.rest.publicapi.v1.dto.integrationobject.RecordingConfigurationStructMapperV1;
import com.garravan.irt.testing.rest.publicapi.v1.dto.recordingrequest.RecordingRequestCreationRequestV1;
import com.garravan.irt.testing.rest.publicapi.v1.dto.recordingrequest.RecordingRequestModelV1;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.collections4.CollectionUtils;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Starts and stops recording requests; polling collects the messages of started requests.
 */
@Slf4j
@Service
@RequiredArgsConstructor
public class RecordingRequestService {

    private final RecordingRequestDao recordingRequestDao;
    private final IntegrationObjectSearchService integrationObjectSearchService;
    private final LicenseService licenseService;

    @Transactional
    public List<RecordingRequest> createRecordingRequests(RecordingRequestCreationRequestV1 creationRequest, String organizationId) {
        log.debug("#createRecordingRequests: {}, {}", creationRequest, organizationId);
        List<RecordingRequest> recordingRequests = new ArrayList<>();
        Set<Platform> platforms = new HashSet<>();
        // Each model yields one request; if any model fails the message count check, the method
        // throws before any insert, so the whole batch fails together.
        for (RecordingRequestModelV1 model : creationRequest.getRecordingRequestModels()) {
            IntegrationObject agentObject = integrationObjectSearchService.getIntegrationObjectById(model.getAgentObjectId(), organizationId, true, true);
            // Platforms are gathered in a set so the license check sees each platform once; three
            // models on two platforms give a set of two.
            platforms.add(agentObject.getAgent().getPlatform());

            RecordingRequest recordingRequest = new RecordingRequest();
            recordingRequest.setOrganizationId(organizationId);
            recordingRequest.setAgentId(agentObject.getAgentId());
            recordingRequest.setAgentObjectId(agentObject.getId());
            recordingRequest.setTestRunId(model.getTestRunId());
            recordingRequest.setHasConfidentialData(agentObject.getAgent().isHasConfidentialData());
            recordingRequest.setCreationDate(new Date());
            recordingRequest.setState(RecordingStatus.STARTED);

            // A configuration given on the model wins over the one stored on the agent object; the
            // chosen one supplies messageCount and is saved in the additional data.
            IntegrationObject.RecordingConfiguration recordingConfiguration = model.getRecordingConfiguration() != null
                ? RecordingConfigurationStructMapperV1.INSTANCE.recordingConfigurationV1ToRecordingConfiguration(model.getRecordingConfiguration())
                : agentObject.getRecordingConfiguration();
            // Rejects a missing configuration, a missing count, and a count of zero or less.
            if (recordingConfiguration == null || recordingConfiguration.getMessageCount() == null || recordingConfiguration.getMessageCount() <= 0) {
                throw new ApplicationException(String.format("Message count of the recording on %s must be positive", agentObject.getId()));
            }
            recordingRequest.setMessageCount(recordingConfiguration.getMessageCount());

            // Edits go to the deserialized additional data; serializeAdditionalData right after
            // writes them back into the request, and it runs before the insert below.
            RecordingRequest.AdditionalData additionalData = recordingRequest.getDeserializedAdditionalData();
            additionalData.setAgentId(agentObject.getAgentId());
            additionalData.setFetchPolicy(model.getFetchPolicy());
            additionalData.setUsedRecordingConfiguration(recordingConfiguration);
            recordingRequest.serializeAdditionalData();
            recordingRequests.add(recordingRequest);
        }
        // Runs after every request is built and before any insert, so a refused license leaves no
        // request stored.
        licenseService.validateRecordingCreation(organizationId, platforms, true);
        recordingRequests.forEach(recordingRequest -> recordingRequestDao.insert(recordingRequest, true));
        return recordingRequests;
    }

    /**
     * Stopped requests are kept as finished, so the messages recorded so far stay usable for test
     * case creation.
     */
    @Transactional
    public void stopRecording(List<String> recordingRequestIds, String organizationId) {
        // A null or empty id list does nothing.
        if (CollectionUtils.isEmpty(recordingRequestIds)) {
            return;
        }
        RecordingRequestSearchCriteria criteria = new RecordingRequestSearchCriteria(organizationId);
        criteria.setRecordingRequestIds(recordingRequestIds);
        // Requests are looked up by criteria holding the organization id and the given ids; ids
        // with no match are simply not in the result.
        for (RecordingRequest recordingRequest : recordingRequestDao.searchByCriteria(criteria, false)) {
            // Finished requests are skipped so they are not updated again; every other state,
            // STARTED included, becomes FINISHED.
            if (RecordingStatus.FINISHED.equals(recordingRequest.getState())) {
                continue;
            }
            recordingRequest.setState(RecordingStatus.FINISHED);
            recordingRequestDao.update(recordingRequest, false);
        }
    }
}
