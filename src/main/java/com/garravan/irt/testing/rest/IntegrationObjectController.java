/*
 * Serves the REST endpoints under /api/integration-object for reading, searching, filtering,
 * configuring, detaching and deleting integration objects, downloading PI reports, and creating
 * iflow chains and event mesh integrations. Almost every handler first asks userSearchService for
 * the caller's organization id and passes it to the service call, so each lookup and change is
 * scoped to one organization. Read handlers run their results through substituteUserNameValues
 * before wrapping them in a ResponseDto, and several add the
 * forciblyUseOnlyAlphanumericOrderNumbers flag as a custom property. Scenario updates and module
 * removal hand back a request id; a client then polls the result endpoint, which reads the
 * Hazelcast map "scenarioPreparationResultMap" by that id.
 */
package com.garravan.irt.testing.rest;

import com.garravan.integration.directory.exception.DirectoryOperationException;
import com.garravan.irt.common.dto.criteria.IntegrationObjectSearchCriteria;
import com.garravan.irt.common.dto.response.ReceiverMetadataResponse;
import com.garravan.irt.common.exception.ApplicationException;
import com.garravan.irt.common.exception.LicenseException;
import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.AuthorizedUser;
import com.garravan.irt.common.model.CpiIntegrationObjectData;
import com.garravan.irt.common.model.IntegrationObject;
import com.garravan.irt.common.model.ProIntegrationObjectData;
import com.garravan.irt.common.model.enumeration.ChannelDirection;
import com.garravan.irt.common.model.enumeration.IntegrationObjectType;
import com.garravan.irt.common.model.enumeration.Platform;
import com.garravan.irt.common.model.testingtool.dto.GetIntegrationObjectsByFilterResponse;
import com.garravan.irt.common.model.util.MessageMappingObject;
import com.garravan.irt.dao.daowrapper.UserDao;
import com.garravan.irt.dao.service.AgentSearchService;
import com.garravan.irt.dao.service.IntegrationObjectSearchService;
import com.garravan.irt.dao.service.UserSearchService;
import com.garravan.irt.rest.dto.ResponseDto;
import com.garravan.irt.rest.request.IntegrationObjectFilterRequest;
import com.garravan.irt.testing.api.scenariopreparation.ScenarioUpdateRequestList;
import com.garravan.irt.testing.eventmesh.application.EventMeshIntegrationService;
import com.garravan.irt.testing.eventmesh.infrastructure.dto.CreateEventMeshIntegrationObjectRequest;
import com.garravan.irt.testing.integrationobject.IntegrationObjectDeletionService;
import com.garravan.irt.testing.integrationobject.IntegrationObjectService;
import com.garravan.irt.testing.integrationobject.cpi.CpiRunStepsFilterService;
import com.garravan.irt.testing.integrationobject.cpi.IFlowChainService;
import com.garravan.irt.testing.integrationobject.cpi.dto.CreateIFlowChainRequest;
import com.garravan.irt.testing.integrationobject.dto.UpdateCpiIntegrationObjectAdditionalDataRequest;
import com.garravan.irt.testing.integrationobject.dto.UpdateRecordingAndTestConfigOrderExpressionsRequest;
import com.garravan.irt.testing.integrationobject.dto.UpdateRecordingConfigurationRequest;
import com.garravan.irt.testing.integrationobject.dto.UpdateTestConfigurationRequest;
import com.garravan.irt.testing.integrationobject.pi.PiIntegrationObjectsReportService;
import com.garravan.irt.testing.rest.dto.mapper.RecordingConfigurationDtoMapper;
import com.garravan.irt.testing.rest.publicapi.v1.dto.integrationobject.IntegrationObjectsSearchRequestV1;
import com.garravan.irt.testing.scenariopreparation.ScenarioPreparationResult;
import com.garravan.irt.testing.scenariopreparation.cpi.TestIFlowsDeletionService;
import com.garravan.irt.testing.scenariopreparation.cpi.dto.DeleteTestIFlowsRequest;
import com.garravan.irt.testing.scenariopreparation.pi.report.PiModuleManagementReportBuilder;
import com.garravan.irt.testing.scenariopreparation.pi.report.dto.BuildModuleManagementReportRequest;
import com.garravan.irt.testing.scenariopreparation.pi.report.dto.ModuleManagementReport;
import com.hazelcast.core.HazelcastInstance;
import com.hazelcast.map.IMap;

import jakarta.servlet.http.HttpServletResponse;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;

import lombok.extern.slf4j.Slf4j;

import org.apache.camel.ProducerTemplate;
import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.time.FastDateFormat;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.http.HttpStatus;
import org.springframework.security.access.annotation.Secured;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseStatus;
import org.springframework.web.bind.annotation.RestController;

import static org.springframework.http.MediaType.APPLICATION_JSON_VALUE;
import static org.springframework.http.MediaType.APPLICATION_OCTET_STREAM_VALUE;

@Slf4j
@RestController
@RequestMapping("/api/integration-object")
public class IntegrationObjectController extends AbstractIntegrationObjectController {

    /**
     * Handles the bulk delete endpoint, which removes the given objects together with their
     * related objects.
     */
    private final IntegrationObjectDeletionService integrationObjectDeletionService;

    /**
     * Produces the binary body of the pi-agent-report download.
     */
    private final PiIntegrationObjectsReportService piIntegrationObjectsReportService;

    /**
     * Supplies the licensed test systems that the two deprecated listing endpoints loop over.
     */
    private final AgentSearchService agentSearchService;

    /**
     * Deletes and undeploys test iflows for one agent and returns a message that is passed
     * straight back to the client.
     */
    private final TestIFlowsDeletionService testIFlowsDeletionService;

    private final IFlowChainService iflowChainService;

    /**
     * Builds the CSV module management report together with the file name used in the
     * Content-Disposition header.
     */
    private final PiModuleManagementReportBuilder piModuleManagementReportBuilder;

    /**
     * Comes from the property irt.testing.use-only-alphanumeric-order-numbers and defaults to
     * false when it is unset. In this class it is only echoed to clients as a custom response
     * property, on the single-object, search, filter and recording-request reads.
     */
    private final boolean forciblyUseOnlyAlphanumericOrderNumbers;

    /**
     * Gives access to the cluster map that holds scenario preparation results. This class only
     * reads from that map and never writes to it.
     */
    private final HazelcastInstance hazelcastInstance;

    private final EventMeshIntegrationService eventMeshIntegrationService;

    /**
     * The same instance is also passed to the superclass constructor. Handlers here call it
     * through this field.
     */
    private final IntegrationObjectSearchService integrationObjectSearchService;

    /**
     * Used only by substituteUserNameValues, to load the user name mapping for one organization.
     */
    private final UserDao userDao;

    /**
     * Spring injects every dependency. The first five services go to the superclass, which exposes
     * integrationObjectService, cpiRunStepsFilterService, userSearchService and producerTemplate
     * to the handlers below. userDao is the first parameter but the last field assigned; the order
     * of assignment has no effect.
     */
    public IntegrationObjectController(UserDao userDao,
                                       IntegrationObjectService integrationObjectService,
                                       CpiRunStepsFilterService cpiRunStepsFilterService,
                                       UserSearchService userSearchService,
                                       ProducerTemplate producerTemplate,
                                       IntegrationObjectDeletionService integrationObjectDeletionService,
                                       PiIntegrationObjectsReportService piIntegrationObjectsReportService,
                                       AgentSearchService agentSearchService,
                                       TestIFlowsDeletionService testIFlowsDeletionService,
                                       IFlowChainService iflowChainService,
                                       PiModuleManagementReportBuilder piModuleManagementReportBuilder,
                                       @Value("${irt.testing.use-only-alphanumeric-order-numbers:false}") boolean forciblyUseOnlyAlphanumericOrderNumbers,
                                       HazelcastInstance hazelcastInstance,
                                       EventMeshIntegrationService eventMeshIntegrationService,
                                       IntegrationObjectSearchService integrationObjectSearchService) {
        // The super call has to be the first statement in a Java constructor. It must run before
        // any handler can use the inherited services.
        super(integrationObjectService, cpiRunStepsFilterService, userSearchService, producerTemplate, integrationObjectSearchService);
        this.integrationObjectDeletionService = integrationObjectDeletionService;
        this.piIntegrationObjectsReportService = piIntegrationObjectsReportService;
        this.agentSearchService = agentSearchService;
        this.testIFlowsDeletionService = testIFlowsDeletionService;
        this.iflowChainService = iflowChainService;
        this.piModuleManagementReportBuilder = piModuleManagementReportBuilder;
        this.forciblyUseOnlyAlphanumericOrderNumbers = forciblyUseOnlyAlphanumericOrderNumbers;
        this.hazelcastInstance = hazelcastInstance;
        this.eventMeshIntegrationService = eventMeshIntegrationService;
        this.integrationObjectSearchService = integrationObjectSearchService;
        this.userDao = userDao;
    }

    /**
     * Loads one object by id inside the caller's organization. The two true flags are passed to
     * the search service as they stand. The object then goes through the run-step-id check and the
     * user-name substitution before it is returned together with the order-number flag.
     */
    @GetMapping(value = "/{id}", produces = APPLICATION_JSON_VALUE, consumes = APPLICATION_JSON_VALUE)
    @ResponseStatus(HttpStatus.OK)
    public ResponseDto getIntegrationObject(@PathVariable("id") String integrationObjectId) {
        log.debug("GET /api/integration-object/{}", integrationObjectId);
        String organizationId = userSearchService.retrieveOrganizationId();
        IntegrationObject integrationObject = integrationObjectSearchService.getIntegrationObjectById(integrationObjectId, organizationId, true, true);
        // Runs the iflow run-step-id check on the freshly loaded object before it is serialized.
        // Whatever the check changes on the object shows up in the response.
        cpiRunStepsFilterService.checkIFlowRunStepIds(integrationObject, false);

        // The shared helper takes a list, so the single object is wrapped in an immutable
        // singleton list. This works because the helper only changes the elements and never adds
        // to or removes from the list.
        substituteUserNameValues(Collections.singletonList(integrationObject), organizationId);

        return ResponseDto.create()
            .data(integrationObject)
            .customProperty("forciblyUseOnlyAlphanumericOrderNumbers", forciblyUseOnlyAlphanumericOrderNumbers);
    }

    /**
     * Checks a recording configuration sent in the body, which may differ from the stored one,
     * against the stored integration object. The warning string the filter service returns becomes
     * the response data. Nothing is saved by this endpoint.
     */
    @PostMapping(value = "/{id}/recording-config/check-iflow-run-step-ids", produces = APPLICATION_JSON_VALUE, consumes = APPLICATION_JSON_VALUE)
    @ResponseStatus(HttpStatus.OK)
    public ResponseDto checkIFlowRunStepIds(
            @PathVariable("id") String integrationObjectId,
            @RequestBody IntegrationObject.RecordingConfiguration usedRecordingConfiguration
    ) {
        log.debug("POST /api/integration-object/{}/recording-config/check-iflow-run-step-ids. Request body: {}", integrationObjectId, usedRecordingConfiguration);
        // Uses the two-argument lookup, unlike getIntegrationObject, which passes extra flags.
        IntegrationObject integrationObject = integrationObjectSearchService.getIntegrationObjectById(integrationObjectId, userSearchService.retrieveOrganizationId());
        String warningAboutNotFoundRunStepIdsForRecordingConfig = cpiRunStepsFilterService.getWarningAboutNotFoundRunStepIdsForRecordingConfig(
            integrationObject,
            usedRecordingConfiguration,
            false);
        return ResponseDto.create().data(warningAboutNotFoundRunStepIdsForRecordingConfig);
    }

    /**
     * Returns the object with its related objects attached. The attached agent is passed through
     * Agent.replacePasswordByStub before user names are substituted and the object is returned.
     */
    @GetMapping(value = "/{id}/with-related-objects", produces = APPLICATION_JSON_VALUE, consumes = APPLICATION_JSON_VALUE)
    @ResponseStatus(HttpStatus.OK)
    public ResponseDto getIntegrationObjectWithRelatedObjects(@PathVariable("id") String integrationObjectId) {
        log.debug("GET /api/integration-object/{}/with-related-objects", integrationObjectId);
        String organizationId = userSearchService.retrieveOrganizationId();
        IntegrationObject integrationObject = integrationObjectSearchService.getIntegrationObjectWithRelatedObjects(integrationObjectId, organizationId, true);

        // Must run before the object is put into the ResponseDto, so that what the helper does to
        // the agent's password applies to the data sent back.
        Agent.replacePasswordByStub(integrationObject.getAgent());
        substituteUserNameValues(Collections.singletonList(integrationObject), organizationId);

        return ResponseDto.create()
            .data(integrationObject)
            .customProperty("forciblyUseOnlyAlphanumericOrderNumbers", forciblyUseOnlyAlphanumericOrderNumbers);
    }

    /**
     * Converts the public V1 search request into search criteria tied to the caller's
     * organization. The matches are searched with the flag false, their user names are
     * substituted, and they are returned with the order-number flag.
     */
    @PostMapping(value = "/search", produces = APPLICATION_JSON_VALUE, consumes = APPLICATION_JSON_VALUE)
    @ResponseStatus(HttpStatus.OK)
    public ResponseDto getIntegrationObjects(@RequestBody IntegrationObjectsSearchRequestV1 integrationObjectRequest) {
        log.debug("POST /api/integration-object/search Request body: {}", integrationObjectRequest);
        String organizationId = userSearchService.retrieveOrganizationId();
        List<IntegrationObject> integrationObjects = integrationObjectSearchService.searchByCriteria(
                integrationObjectRequest.toIntegrationObjectSearchCriteria(organizationId), false);

        substituteUserNameValues(integrationObjects, organizationId);

        return ResponseDto.create()
            .data(integrationObjects)
            .customProperty("forciblyUseOnlyAlphanumericOrderNumbers", forciblyUseOnlyAlphanumericOrderNumbers);
    }

    /**
     * Builds a filter from the request and the organization id. The service response carries the
     * matching objects, which get name substitution before the whole response object is returned
     * as data.
     */
    @PostMapping(value = "/filter", produces = APPLICATION_JSON_VALUE, consumes = APPLICATION_JSON_VALUE)
    @ResponseStatus(HttpStatus.OK)
    public ResponseDto getIntegrationObjectsByFilter(@RequestBody IntegrationObjectFilterRequest integrationObjectFilterRequest) {

        log.debug("POST /api/integration-object/filter Request body: {}", integrationObjectFilterRequest);

        String organizationId = userSearchService.retrieveOrganizationId();
        GetIntegrationObjectsByFilterResponse getIntegrationObjectsByFilterResponse = integrationObjectSearchService.getIntegrationObjectsByFilter(integrationObjectFilterRequest.toIntegrationObjectFilter(organizationId));

        // Names are substituted on the objects returned by getIntegrationObjects() before the
        // response wrapper is serialized, so the substituted names appear in the output.
        substituteUserNameValues(getIntegrationObjectsByFilterResponse.getIntegrationObjects(), organizationId);
        return ResponseDto.create()
            .data(getIntegrationObjectsByFilterResponse)
            .customProperty("forciblyUseOnlyAlphanumericOrderNumbers", forciblyUseOnlyAlphanumericOrderNumbers);
    }

    /**
     * Collects integration objects from every licensed test system that is not marked as a
     * production system, across the platforms allowed for creating and testing integration
     * objects. For example, with three licensed systems of which one is production, two searches
     * run and their results are concatenated in the order of the systems. With no licensed systems
     * the response data is an empty list.
     */
    @Deprecated
    @GetMapping(value = "/test-objects", produces = APPLICATION_JSON_VALUE, consumes = APPLICATION_JSON_VALUE)
    @ResponseStatus(HttpStatus.OK)
    public ResponseDto getTestIntegrationObjects() throws LicenseException {
        log.debug("POST /api/integration-object/test-objects");
        String organizationId = userSearchService.retrieveOrganizationId();
        // A failing license check surfaces as the declared LicenseException. The list it returns
        // decides which agents are searched below.
        List<Agent> licensedTestSystems = agentSearchService.getLicensedTestSystems(Platform.getAvailablePlatformsForCreatingAndTestingIntegrationObjects(), organizationId, false);
        List<IntegrationObject> integrationObjects = new ArrayList<>();
        // CollectionUtils.isNotEmpty is false for null as well as for an empty list, so both cases
        // skip the search and leave the result empty.
        if (CollectionUtils.isNotEmpty(licensedTestSystems)) {
            // A single criteria object is reused for every system and only its agentId changes.
            // This is sound because each search finishes before forEach moves on and sets the next
            // id.
            IntegrationObjectSearchCriteria integrationObjectSearchCriteria = new IntegrationObjectSearchCriteria(organizationId);
            integrationObjectSearchCriteria.setInitObjectData(true);
            licensedTestSystems.forEach(testSystem -> {
                if (!testSystem.getDeserializedAdditionalData().isProductionSystem()) {
                    integrationObjectSearchCriteria.setAgentId(testSystem.getId());
                    integrationObjects.addAll(
                        integrationObjectSearchService.searchByCriteria(integrationObjectSearchCriteria, false)
                    );
                }
            });
        }

        substituteUserNameValues(integrationObjects, organizationId);
        return ResponseDto.create()
            .data(integrationObjects);
    }

    /**
     * Like the test-objects listing, but only for PRO systems, and production systems are not
     * excluded. After collecting, the list is narrowed to the objects usable for creating test
     * cases by hand.
     */
    @Deprecated
    @GetMapping(value = "/agent-objects", produces = APPLICATION_JSON_VALUE, consumes = APPLICATION_JSON_VALUE)
    @ResponseStatus(HttpStatus.OK)
    public ResponseDto getAgentIntegrationObjectsForTestCaseManualCreation() throws LicenseException {
        log.debug("POST /api/integration-object/agent-objects");
        String organizationId = userSearchService.retrieveOrganizationId();
        List<Agent> licensedTestSystems = agentSearchService.getLicensedTestSystems(Collections.singletonList(Platform.PRO), organizationId, false);
        List<IntegrationObject> integrationObjects = new ArrayList<>();
        if (CollectionUtils.isNotEmpty(licensedTestSystems)) {
            IntegrationObjectSearchCriteria integrationObjectSearchCriteria = new IntegrationObjectSearchCriteria(organizationId);
            integrationObjectSearchCriteria.setInitObjectData(true);
            licensedTestSystems.forEach(testSystem -> {
                integrationObjectSearchCriteria.setAgentId(testSystem.getId());
                integrationObjects.addAll(
                    integrationObjectSearchService.searchByCriteria(integrationObjectSearchCriteria, false)
                );
            });
        }
        // Keeps sender agreements, and keeps ICOs only when they are not wildcard or when their
        // wildcard side is RECEIVER. For example, a wildcard ICO with side SENDER is dropped, a
        // wildcard ICO with side RECEIVER is kept, and an object of any other type is always
        // dropped. CollectionUtils.filter removes the rejected items from the ArrayList in place.
        CollectionUtils.filter(integrationObjects, integrationObject -> integrationObject.getObjectType().equals(IntegrationObjectType.SENDER_AGREEMENT) ||
            (integrationObject.getObjectType().equals(IntegrationObjectType.ICO) &&
                (!integrationObject.getConcreteObjectData(ProIntegrationObjectData.class).getDeserializedAdditionalData().getWildcard() ||
                    integrationObject.getConcreteObjectData(ProIntegrationObjectData.class).getDeserializedAdditionalData().getWildcardSide().equals(ChannelDirection.RECEIVER))
                )
        );

        substituteUserNameValues(integrationObjects, organizationId);
        return ResponseDto.create().data(integrationObjects);
    }

    /**
     * Restricted to configurator and admin roles. The update requests go to the inherited route
     * helper, and the request id it returns becomes the response data, which the client later
     * passes to the result endpoint.
     */
    @PostMapping(value = "/update-integration-scenario", produces = APPLICATION_JSON_VALUE, consumes = APPLICATION_JSON_VALUE)
    @Secured({"ROLE_IRTConfigurator", "ROLE_IRTAdmin"})
    @ResponseStatus(HttpStatus.OK)
    public ResponseDto updateIntegrationScenario(@RequestBody ScenarioUpdateRequestList scenarioUpdateRequests) {
        log.debug("POST /api/integration-object/update-integration-scenario. Request body: {}", scenarioUpdateRequests);
        return ResponseDto.create().data(
                sendRequestToIntegrationScenarioPreparationRouteAndReturnRequestId(scenarioUpdateRequests)
        );
    }

    /**
     * The agent id and the integration object ids both come from the body. The organization id is
     * added here, and the result is returned as a message rather than as data.
     */
    @DeleteMapping(value = "/delete-test-iflows", produces = APPLICATION_JSON_VALUE, consumes = APPLICATION_JSON_VALUE)
    @Secured({"ROLE_IRTConfigurator", "ROLE_IRTAdmin"})
    @ResponseStatus(HttpStatus.OK)
    public ResponseDto deleteTestIFlows(@RequestBody DeleteTestIFlowsRequest deleteTestIFlowsRequest) {
        log.debug("POST /api/integration-object/delete-test-iflows. Request body: {}", deleteTestIFlowsRequest);
        String resultMessage = testIFlowsDeletionService.deleteAndUndeployTestIFlows(
            deleteTestIFlowsRequest.getAgentId(),
            deleteTestIFlowsRequest.getIntegrationObjectIds(),
            userSearchService.retrieveOrganizationId()
        );
        return ResponseDto.create().message(resultMessage);
    }

    /**
     * Delegates to the inherited doRemoveAllModules for the given agent and returns the request id
     * it produces. That id can be polled like a scenario update id.
     */
    @DeleteMapping(value = "/remove-all-modules/{agentId}", produces = APPLICATION_JSON_VALUE, consumes = APPLICATION_JSON_VALUE)
    @Secured({"ROLE_IRTConfigurator", "ROLE_IRTAdmin"})
    @ResponseStatus(HttpStatus.OK)
    public ResponseDto removeAllModules(@PathVariable("agentId") String agentId) {
        String requestId = doRemoveAllModules(agentId);
        return ResponseDto.create()
                .data(requestId);
    }

    /**
     * Polls the outcome of an asynchronous scenario update or module removal. This endpoint has no
     * role restriction and relies on the default 200 status, but it only returns results that
     * belong to the caller's organization.
     */
    @GetMapping(value = "/update-integration-scenario/result/{requestId}", produces = APPLICATION_JSON_VALUE)
    public ResponseDto getIntegrationScenarioUpdateResult(@PathVariable("requestId") String requestId) {
        log.info("GET /api/integration-object/update-integration-scenario/result/{}", requestId);
        String organizationId = userSearchService.retrieveOrganizationId();
        // The map is looked up by name on each call. The same name has to be used by whatever code
        // stores the results, or every poll fails.
        IMap<String, ScenarioPreparationResult> scenarioPreparationResultMap = hazelcastInstance.getMap("scenarioPreparationResultMap");
        ScenarioPreparationResult scenarioPreparationResult = scenarioPreparationResultMap.get(requestId);
        // A missing id and an id owned by another organization raise the same
        // ApplicationException. The caller therefore cannot tell whether a result exists in
        // another organization.
        if (scenarioPreparationResult == null || !organizationId.equals(scenarioPreparationResult.getOrganizationId())) {
            throw new ApplicationException(String.format("Modules update result %s wasn't found!", requestId));
        }
        // Elapsed time in milliseconds from the recorded start to now. For example, a start 5,250
        // ms before the poll gives 5250. The value is set only on the object in hand; nothing here
        // puts it back into the map, so each poll computes it again.
        scenarioPreparationResult.setTimePassed(new Date().getTime() - scenarioPreparationResult.getStartTime().getTime());
        return ResponseDto.create()
                .data(scenarioPreparationResult);
    }

    /**
     * Validates the request before building the report, so invalid input fails without any report
     * work. The CSV bytes are returned as an octet stream, with the report's own file name sent as
     * an attachment header.
     */
    @PostMapping(value = "/pi-module-management-report", produces = APPLICATION_OCTET_STREAM_VALUE)
    @ResponseStatus(HttpStatus.OK)
    public byte[] buildModuleManagementReport(@RequestBody BuildModuleManagementReportRequest request, HttpServletResponse httpServletResponse) {
        log.info("/api/integration-object/pi-module-management-report, request body: {}", request);
        request.validate();
        ModuleManagementReport moduleManagementReport = piModuleManagementReportBuilder.buildReport(request, userSearchService.retrieveOrganizationId());
        String headerKey = "Content-Disposition";
        String headerValue = String.format("attachment; filename=\"%s\"", moduleManagementReport.getReportFileName());
        // The header has to be set before the method returns, because the byte array is written to
        // the response body afterwards.
        httpServletResponse.setHeader(headerKey, headerValue);
        return moduleManagementReport.getCsvReport();
    }

    /**
     * The MapStruct-style mapper turns the request DTO into the recording configuration model. The
     * inherited doUpdateRecordingConfiguration then applies it to the object with this id.
     */
    @PutMapping(value = "/{id}/recording-config", produces = APPLICATION_JSON_VALUE, consumes = APPLICATION_JSON_VALUE)
    @ResponseStatus(HttpStatus.OK)
    @Secured({"ROLE_IRTConfigurator", "ROLE_IRTAdmin"})
    public ResponseDto updateRecordingConfiguration(@PathVariable("id") String integrationObjectId, @RequestBody UpdateRecordingConfigurationRequest request) {
        log.debug("PUT /api/integration-object/{}/recording-config Request body: {}", integrationObjectId, request);
        doUpdateRecordingConfiguration(
                integrationObjectId,
                RecordingConfigurationDtoMapper.INSTANCE.updateRecordingConfigurationRequestToRecordingConfiguration(request)
        );
        return ResponseDto.create().message("Recording configuration was successfully updated");
    }

    /**
     * Passes the request DTO unchanged to the inherited doUpdateTestConfiguration. Any failure
     * there propagates, and the success message is not sent.
     */
    @PutMapping(value = "/{id}/test-config", produces = APPLICATION_JSON_VALUE, consumes = APPLICATION_JSON_VALUE)
    @ResponseStatus(HttpStatus.OK)
    @Secured({"ROLE_IRTConfigurator", "ROLE_IRTAdmin"})
    public ResponseDto updateTestConfiguration(@PathVariable("id") String integrationObjectId, @RequestBody UpdateTestConfigurationRequest request) {
        log.debug("PUT /api/integration-object/{}/test-config Request body: {}", integrationObjectId, request);
        doUpdateTestConfiguration(integrationObjectId, request);
        return ResponseDto.create().message("Test configuration was successfully updated");
    }

    /**
     * Updates the order expressions of both the recording and the test configuration in one
     * service call, within the caller's organization.
     */
    @PutMapping(value = "/{id}/order-expressions", produces = APPLICATION_JSON_VALUE, consumes = APPLICATION_JSON_VALUE)
    @ResponseStatus(HttpStatus.OK)
    @Secured({"ROLE_IRTConfigurator", "ROLE_IRTAdmin"})
    public ResponseDto updateRecordingAndTestConfiguration(
            @PathVariable("id") String integrationObjectId,
            @RequestBody UpdateRecordingAndTestConfigOrderExpressionsRequest request
    ) {
        log.debug("PUT /api/integration-object/{}/order-expressions Request body: {}", integrationObjectId, request);
        integrationObjectService.updateRecordingAndTestConfigOrderExpressions(integrationObjectId, userSearchService.retrieveOrganizationId(), request);
        return ResponseDto.create().message("Recording and Test configuration order Expressions were successfully updated");
    }

    /**
     * Replaces the PRO additional data of one object with the body.
     */
    @PutMapping(value = "/{id}/pro-object-data-additional-data", produces = APPLICATION_JSON_VALUE, consumes = APPLICATION_JSON_VALUE)
    @ResponseStatus(HttpStatus.OK)
    @Secured({"ROLE_IRTConfigurator", "ROLE_IRTAdmin"})
    public ResponseDto updateProObjectDataAdditionalData(@PathVariable("id") String integrationObjectId, @RequestBody ProIntegrationObjectData.AdditionalData proIntegrationObjectDataAdditionalData) {
        log.debug("PUT /api/integration-object/{}/pro-object-data-additional-data Request body: {}", integrationObjectId, proIntegrationObjectDataAdditionalData);
        // The named local documents what the service's last argument means. Requests from this
        // endpoint are always handled with batchMode false.
        boolean batchMode = false;
        integrationObjectService.updateProIntegrationObjectData(integrationObjectId, proIntegrationObjectDataAdditionalData, userSearchService.retrieveOrganizationId(), batchMode);
        return ResponseDto.create().message("Data was successfully updated.");
    }

    /**
     * Updates the CPI additional data through a dedicated request DTO, while the PRO counterpart
     * takes the model class directly.
     */
    @PutMapping(value = "/{id}/cpi-object-data-additional-data", produces = APPLICATION_JSON_VALUE, consumes = APPLICATION_JSON_VALUE)
    @ResponseStatus(HttpStatus.OK)
    @Secured({"ROLE_IRTConfigurator", "ROLE_IRTAdmin"})
    public ResponseDto updateCpiObjectDataAdditionalData(@PathVariable("id") String integrationObjectId, @RequestBody UpdateCpiIntegrationObjectAdditionalDataRequest request) {
        log.debug("PUT /api/integration-object/{}/cpi-object-data-additional-data Request body: {}", integrationObjectId, request);
        integrationObjectService.updateCpiIntegrationObjectData(integrationObjectId, request, userSearchService.retrieveOrganizationId());
        return ResponseDto.create().message("Data was successfully updated.");
    }

    /**
     * Replaces only the message mapping objects inside the CPI additional data. The body is a
     * plain list of them.
     */
    @PutMapping(value = "/{id}/cpi-object-data-additional-data/message-mapping-objects", produces = APPLICATION_JSON_VALUE, consumes = APPLICATION_JSON_VALUE)
    @ResponseStatus(HttpStatus.OK)
    @Secured({"ROLE_IRTConfigurator", "ROLE_IRTAdmin"})
    public ResponseDto updateCpiObjectDataAdditionalDataMessageMappingObjects(
            @PathVariable("id") String integrationObjectId,
            @RequestBody List<MessageMappingObject> messageMappingObjects
    ) {
        log.debug("PUT /api/integration-object/{}/cpi-object-data-additional-data/message-mapping-objects. Request body: {}", integrationObjectId, messageMappingObjects);
        integrationObjectService.updateCpiIntegrationObjectDataMessageMappingObjects(integrationObjectId, messageMappingObjects, userSearchService.retrieveOrganizationId());
        return ResponseDto.create().message("Data was successfully updated.");
    }

    /**
     * Wider role list than the other write endpoints, because operators and managers may also
     * detach test cases. The body lists the ids of the linked test cases to detach from this
     * object.
     */
    @DeleteMapping(value = "/{id}/detach-test-cases", produces = APPLICATION_JSON_VALUE, consumes = APPLICATION_JSON_VALUE)
    @ResponseStatus(HttpStatus.OK)
    @Secured({"ROLE_IRTOperator", "ROLE_IRTManager", "ROLE_IRTConfigurator", "ROLE_IRTAdmin"})
    public ResponseDto detachTestCases(@PathVariable("id") String integrationObjectId, @RequestBody List<String> linkedTestCaseIds) {
        log.debug("DELETE /api/integration-object/{}/detach-test-cases. Request body: {}", integrationObjectId, linkedTestCaseIds);
        integrationObjectService.detachTestCases(integrationObjectId, linkedTestCaseIds, userSearchService.retrieveOrganizationId());
        log.debug("DELETE /api/integration-object/{}/detach-test-cases successfully done", integrationObjectId);
        return ResponseDto.create().message("Test Cases were successfully detached");
    }

    /**
     * Mapped to the bare base path with DELETE and restricted to manager and admin roles, not
     * configurator. The ids come in the body, and related recordings, test cases, messages and
     * results are removed along with each object.
     */
    @DeleteMapping(produces = APPLICATION_JSON_VALUE, consumes = APPLICATION_JSON_VALUE)
    @ResponseStatus(HttpStatus.OK)
    @Secured({"ROLE_IRTManager", "ROLE_IRTAdmin"})
    public ResponseDto deleteIntegrationObjects(@RequestBody List<String> integrationObjectIds) {
        log.debug("DELETE /api/integration-object. Request body: {}", integrationObjectIds);
        integrationObjectDeletionService.deleteWithRelatedObjects(integrationObjectIds, userSearchService.retrieveOrganizationId());
        log.debug("DELETE /api/integration-object successfully done. Request body: {}", integrationObjectIds);
        return ResponseDto.create().message("Integration objects with all related objects (recordings, test cases, messages, testing results) were deleted");
    }

    /**
     * Reads the receivers from the integration directory for this object. A
     * DirectoryOperationException is not caught and goes back to the caller unchanged.
     */
    @GetMapping(value = "/{id}/receivers", produces = APPLICATION_JSON_VALUE, consumes = APPLICATION_JSON_VALUE)
    @ResponseStatus(HttpStatus.OK)
    public ResponseDto getReceiversForIntegrationObject(@PathVariable("id") String integrationObjectId) throws DirectoryOperationException {
        log.debug("GET /api/integration-object/{}/receivers", integrationObjectId);
        List<ReceiverMetadataResponse> receiverMetadataResponses = integrationObjectService.retrieveReceiversFromIntegrationDirectory(integrationObjectId, userSearchService.retrieveOrganizationId());
        log.debug("GET /api/integration-object/{}/receivers. Response: {}", integrationObjectId, receiverMetadataResponses);
        return ResponseDto.create().data(receiverMetadataResponses);
    }

    /**
     * Returns the object's recording requests together with the order-number flag, like the other
     * main reads.
     */
    @GetMapping(value = "/{id}/recording-requests", produces = APPLICATION_JSON_VALUE, consumes = APPLICATION_JSON_VALUE)
    @ResponseStatus(HttpStatus.OK)
    public ResponseDto getRecordingRequestsByIntegrationObjectId(@PathVariable("id") String integrationObjectId) {
        log.debug("GET /api/integration-object/{}/recording-requests", integrationObjectId);
        return ResponseDto.create().data(
                integrationObjectService.getRecordingRequestsByIntegrationObjectId(integrationObjectId, userSearchService.retrieveOrganizationId())
        ).customProperty("forciblyUseOnlyAlphanumericOrderNumbers", forciblyUseOnlyAlphanumericOrderNumbers);
    }

    /**
     * The path segment here is a test case id, not an integration object id. The service resolves
     * the agent's integration object from that test case within the caller's organization.
     */
    @GetMapping(value = "/{testCaseId}/agent-integration-object", produces = APPLICATION_JSON_VALUE, consumes = APPLICATION_JSON_VALUE)
    @ResponseStatus(HttpStatus.OK)
    public ResponseDto getAgentIntegrationObject(@PathVariable("testCaseId") String testCaseId) {
        log.debug("GET /api/integration-object/{}/agent-integration-object.", testCaseId);
        return ResponseDto.create().data(
                integrationObjectSearchService.getAgentIntegrationObject(testCaseId, userSearchService.retrieveOrganizationId())
        );
    }

    /**
     * Streams an xlsx report for one agent. The optional interval-type parameter is passed on as
     * is, and may be null when it is absent.
     */
    @GetMapping(value = "/pi-agent-report/{agentId}", produces = APPLICATION_OCTET_STREAM_VALUE)
    @ResponseStatus(HttpStatus.OK)
    public byte[] getPiAgentReport(@PathVariable("agentId") String agentId,
                                   @RequestParam(value = "interval-type", required = false) String intervalType,
                                   HttpServletResponse httpServletResponse) {
        log.debug("GET /api/integration-object/pi-agent-report/{}?interval-type={}", agentId, intervalType);
        // FastDateFormat instances are thread-safe and cached by getInstance. Formatting the
        // server clock with this pattern gives an eight-digit date, a dash and a six-digit time,
        // which makes file names sortable by creation time.
        FastDateFormat dateFormat = FastDateFormat.getInstance("yyyyMMdd-HHmmss");
        String fileName = "pi-agent-report-" + dateFormat.format(new Date()) + ".xlsx";
        String headerKey = "Content-Disposition";
        String headerValue = String.format("attachment; filename=\"%s\"", fileName);
        // Set before the report is generated and returned, so the attachment name is in place when
        // the body is written.
        httpServletResponse.setHeader(headerKey, headerValue);
        return piIntegrationObjectsReportService.generateReport(agentId, intervalType, userSearchService.retrieveOrganizationId());
    }

    /**
     * Creates the chain with the organization id and the current user name, and returns the new
     * object both as data and with a success message.
     */
    @PostMapping(value = "/iflow-chain", produces = APPLICATION_JSON_VALUE, consumes = APPLICATION_JSON_VALUE)
    @ResponseStatus(HttpStatus.OK)
    @Secured({"ROLE_IRTConfigurator", "ROLE_IRTAdmin"})
    public ResponseDto createIFlowChain(@RequestBody CreateIFlowChainRequest createIFlowChainRequest) {
        log.debug("POST /api/integration-object/iflow-chain. Request body: {}", createIFlowChainRequest);
        IntegrationObject iflowChain = iflowChainService.createIFlowChain(
                createIFlowChainRequest,
                userSearchService.retrieveOrganizationId(),
                userSearchService.retrieveCurrentUserName()
        );
        return ResponseDto.create().data(iflowChain).message("IFlow Chain was successfully created");
    }

    /**
     * Reads the current user once and takes the organization id and technical id from that same
     * object. This keeps both ids consistent with each other, unlike two separate lookups.
     */
    @PostMapping(value = "/event-mesh", produces = APPLICATION_JSON_VALUE, consumes = APPLICATION_JSON_VALUE)
    @ResponseStatus(HttpStatus.OK)
    @Secured({"ROLE_IRTConfigurator", "ROLE_IRTAdmin"})
    public ResponseDto createEventMeshIntegration(@RequestBody CreateEventMeshIntegrationObjectRequest createEventMeshIntegrationObjectRequest) {
        log.debug("POST /api/integration-object/event-mesh. Request body: {}", createEventMeshIntegrationObjectRequest);
        AuthorizedUser authorizedUser = userSearchService.retrieveCurrentUser();
        IntegrationObject eventMeshIntegration = eventMeshIntegrationService.createEventMeshIntegrationObject(
                createEventMeshIntegrationObjectRequest,
                authorizedUser.getOrganizationId(),
                authorizedUser.getTechnicalId()
        );
        return ResponseDto.create().data(eventMeshIntegration).message("Event mesh integration was successfully created");
    }

    // Replaces SAP user names in CPI object data with the matching IRT user names, where known.
    private void substituteUserNameValues(List<IntegrationObject> integrationObjects, String organizationId) {
        // Loaded lazily. It stays null until the first object with CPI data needs it, so lists
        // without CPI objects never trigger the userDao query, and lists with several CPI objects
        // trigger it only once.
        Map<String, String> sapUserNameToIrtUserName = null;

        for (IntegrationObject integrationObject : integrationObjects) {
            // Objects without an hcp object data id are skipped before getConcreteObjectData is
            // asked for the CPI data.
            if (integrationObject.getHcpObjectDataId() == null) {
                continue;
            }

            CpiIntegrationObjectData cpiIntegrationObjectData = integrationObject.getConcreteObjectData(CpiIntegrationObjectData.class);
            // Covers objects that have the id but no CPI data of that class. Their fields are left
            // untouched.
            if (cpiIntegrationObjectData == null) {
                continue;
            }

            if (sapUserNameToIrtUserName == null) {
                sapUserNameToIrtUserName = userDao.getSapUserNameToIrtUserName(organizationId, false);
            }

            // Each of the three user fields is looked up on its own. For example, if createdBy
            // "A1" maps to "B1" and modifiedBy "A2" has no entry, createdBy becomes "B1" and
            // modifiedBy stays "A2".
            String createdBy = sapUserNameToIrtUserName.get(cpiIntegrationObjectData.getCreatedBy());
            String modifiedBy = sapUserNameToIrtUserName.get(cpiIntegrationObjectData.getModifiedBy());
            String deployedBy = sapUserNameToIrtUserName.get(cpiIntegrationObjectData.getDeployedBy());

            // A null lookup result keeps the stored value, so unmapped users still show their
            // original name. The changes are made on the in-memory objects that are about to be
            // returned, and nothing is saved here.
            if (createdBy != null) {
                cpiIntegrationObjectData.setCreatedBy(createdBy);
            }
            if (modifiedBy != null) {
                cpiIntegrationObjectData.setModifiedBy(modifiedBy);
            }
            if (deployedBy != null) {
                cpiIntegrationObjectData.setDeployedBy(deployedBy);
            }
        }
    }
}
