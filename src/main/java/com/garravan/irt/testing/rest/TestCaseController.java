/*
 * Each handler logs its body at debug level, gets the caller's organization from
 * UserSearchService, delegates to one service and wraps what comes back in a ResponseDto. The
 * recording and creation endpoints turn the created entities into their ids. The run endpoint
 * hands the service result through unchanged. The organization id that reaches every service comes
 * from UserSearchService, never from the request body, so a caller can't name another organization
 * in the JSON.
 */
package com.garravan.irt.testing.rest;

import com.garravan.irt.common.model.AbstractEntity;
import com.garravan.irt.common.model.UserShortInfo;
import com.garravan.irt.dao.service.UserSearchService;
import com.garravan.irt.rest.dto.ResponseDto;
import com.garravan.irt.testing.rest.publicapi.v1.dto.recordingrequest.RecordingRequestCreationRequestV1;
import com.garravan.irt.testing.rest.publicapi.v1.dto.testcase.CreateTestCaseFromRecordingRequestRequestV1;
import com.garravan.irt.testing.rest.publicapi.v1.dto.testcase.RunTestsRequestV1;
import com.garravan.irt.testing.testcase.creation.RecordingTestCaseCreationService;
import com.garravan.irt.testing.testcase.recording.RecordingRequestService;
import com.garravan.irt.testing.testcase.run.TestRunService;

import java.util.List;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.security.access.annotation.Secured;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

import static org.springframework.http.MediaType.APPLICATION_JSON_VALUE;

/**
 * Records messages of integration objects, makes test cases of the recordings and runs them; the
 * runs are sent and their answers polled and stored by the testing routes.
 */
@Slf4j
@RestController
@RequestMapping("/api/test-case")
@RequiredArgsConstructor
public class TestCaseController {

    private final RecordingRequestService recordingRequestService;
    private final RecordingTestCaseCreationService recordingTestCaseCreationService;
    private final TestRunService testRunService;
    /**
     * UserSearchService is only read here: it supplies the current organization id to all three
     * endpoints and the user name to test case creation.
     */
    private final UserSearchService userSearchService;

    /**
     * All three endpoints are restricted to callers that hold one of these two roles.
     */
    @PostMapping(value = "/recording-requests", produces = APPLICATION_JSON_VALUE, consumes = APPLICATION_JSON_VALUE)
    @Secured({"ROLE_IRTConfigurator", "ROLE_IRTAdmin"})
    public ResponseDto startRecording(@RequestBody RecordingRequestCreationRequestV1 request) {
        log.debug("POST /api/test-case/recording-requests. Request body: {}", request);
        // The list keeps the order in which the service returns the created recording requests.
        // toList() gives an unmodifiable list, and only ids reach the client.
        List<String> recordingRequestIds = recordingRequestService.createRecordingRequests(request, userSearchService.retrieveOrganizationId())
            .stream().map(AbstractEntity::getId).toList();
        return ResponseDto.create().data(recordingRequestIds);
    }

    @PostMapping(value = "/from-recording-requests", produces = APPLICATION_JSON_VALUE, consumes = APPLICATION_JSON_VALUE)
    @Secured({"ROLE_IRTConfigurator", "ROLE_IRTAdmin"})
    public ResponseDto createFromRecordingRequests(@RequestBody List<CreateTestCaseFromRecordingRequestRequestV1> requests) {
        log.debug("POST /api/test-case/from-recording-requests. Request body: {}", requests);
        // Only test case creation gets the user name besides the organization, so the created test
        // cases can be tied to the calling user.
        UserShortInfo currentUser = new UserShortInfo(userSearchService.retrieveCurrentUserName(), userSearchService.retrieveOrganizationId());
        List<String> testCaseIds = recordingTestCaseCreationService.createFromRecordingRequests(requests, currentUser)
            .stream().map(AbstractEntity::getId).toList();
        return ResponseDto.create().data(testCaseIds);
    }

    @PostMapping(value = "/run", produces = APPLICATION_JSON_VALUE, consumes = APPLICATION_JSON_VALUE)
    @Secured({"ROLE_IRTConfigurator", "ROLE_IRTAdmin"})
    public ResponseDto runTestCases(@RequestBody RunTestsRequestV1 request) {
        log.debug("POST /api/test-case/run. Request body: {}", request);
        // Unlike the other two endpoints, the result of runTestCases is put into the response as
        // it is, without being reduced to ids.
        return ResponseDto.create().data(testRunService.runTestCases(request, userSearchService.retrieveOrganizationId()));
    }
}
