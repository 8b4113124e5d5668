/*
 * Serves business entity data and changes under /api/business-entities, always scoped to the
 * caller's organization taken from UserSearchService. Read endpoints pass the agent id and
 * organization id straight to BusinessEntityService and wrap the result in a ResponseDto. Create,
 * delete and create-communications are limited to three admin and configurator roles: each first
 * stamps the request with the caller's name, technical id and organization through
 * attachCurrentUserInfo, then hands it to BusinessEntityProcessApi, which returns a process id. A
 * client polls /result/{processId}, which loads the process context from
 * BusinessEntityProcessManager and returns it only if it belongs to the caller's organization.
 */
package com.garravan.irt.rest;

import com.garravan.integration.tpm.entity.trading.SystemType;
import com.garravan.integration.tpm.entity.trading.TypeSystemVersion;
import com.garravan.irt.common.exception.ApplicationException;
import com.garravan.irt.common.model.AuthorizedUser;
import com.garravan.irt.common.model.enumeration.TrackedObjectType;
import com.garravan.irt.dao.service.UserSearchService;
import com.garravan.irt.rest.dto.ResponseDto;
import com.garravan.irt.service.b2b.BusinessEntityService;
import com.garravan.irt.service.b2b.api.AbstractBusinessEntityRequest;
import com.garravan.irt.service.b2b.api.BusinessEntityProcessApi;
import com.garravan.irt.service.b2b.api.CreateBusinessEntityWithComponentsRequest;
import com.garravan.irt.service.b2b.api.CreateCommunicationsBusinessEntityRequest;
import com.garravan.irt.service.b2b.api.DeleteBusinessEntityRequest;
import com.garravan.irt.service.b2b.domain.AbstractBusinessEntityProcessContext;
import com.garravan.irt.service.b2b.dto.BusinessEntitiesData;
import com.garravan.irt.service.b2b.dto.BusinessEntitySystemWithCommunications;
import com.garravan.irt.service.b2b.dto.CreateSystemTypeRequest;
import com.garravan.irt.service.b2b.dto.GetBusinessEntitiesCommunicationsRequest;
import com.garravan.irt.service.b2b.process.BusinessEntityProcessManager;

import java.util.List;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.security.access.annotation.Secured;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

import static com.garravan.irt.common.model.enumeration.TrackedObjectType.CLOUD_COMMUNICATION_PARTNER;
import static com.garravan.irt.common.model.enumeration.TrackedObjectType.CLOUD_SUBSIDIARY;
import static java.util.Arrays.asList;

@Slf4j
@RestController
@RequestMapping("/api/business-entities")
@RequiredArgsConstructor
public class BusinessEntityController {

    /**
     * Starts the create, delete and create-communications processes, each returning the process id
     * string sent back to the client.
     */
    private final BusinessEntityProcessApi businessEntityProcessApi;

    /**
     * Used only to look up a process context by id for the result endpoint.
     */
    private final BusinessEntityProcessManager businessEntityProcessManager;

    private final BusinessEntityService businessEntityService;

    /**
     * Source of the caller's organization id for every endpoint and of the full user for
     * attachCurrentUserInfo.
     */
    private final UserSearchService userSearchService;

    /**
     * The two tracked object types passed here choose which entities come back; the
     * company-and-subsidiaries endpoint below makes the same service call with
     * CLOUD_COMPANY_PROFILE and CLOUD_SUBSIDIARY instead.
     */
    @GetMapping(path = "/agent/{agentId}/partner-profiles")
    public ResponseDto getPartnerProfilesData(@PathVariable String agentId) {
        log.debug("GET /api/business-entities/agent/{}/partner-profiles", agentId);
        BusinessEntitiesData businessEntitiesData = businessEntityService.getBusinessEntitiesData(
            agentId,
            asList(TrackedObjectType.CLOUD_TRADING_PARTNER, CLOUD_COMMUNICATION_PARTNER),
            userSearchService.retrieveOrganizationId()
        );
        return ResponseDto.create().data(businessEntitiesData);
    }

    @GetMapping(path = "/agent/{agentId}/company-and-subsidiaries")
    public ResponseDto getCompanyAndSubsidiariesData(@PathVariable String agentId) {
        log.debug("GET /api/business-entities/agent/{}/company-and-subsidiaries", agentId);
        BusinessEntitiesData businessEntitiesData = businessEntityService.getBusinessEntitiesData(
            agentId,
            asList(TrackedObjectType.CLOUD_COMPANY_PROFILE, CLOUD_SUBSIDIARY),
            userSearchService.retrieveOrganizationId()
        );
        return ResponseDto.create().data(businessEntitiesData);
    }

    /**
     * Lists the system types known for the agent within the caller's organization.
     */
    @GetMapping(path = "/agent/{agentId}/system-types")
    public ResponseDto getSystemTypes(@PathVariable String agentId) {
        log.debug("GET /api/business-entities/agent/{}/system-types", agentId);
        List<SystemType> systemTypes = businessEntityService.getSystemTypes(
            agentId,
            userSearchService.retrieveOrganizationId()
        );
        return ResponseDto.create().data(systemTypes);
    }

    /**
     * The typeSystem path segment is passed through as a raw string, with no lookup or check here.
     */
    @GetMapping(path = "/agent/{agentId}/type-system-versions/{typeSystem}")
    public ResponseDto getTypeSystemVersions(
        @PathVariable String agentId,
        @PathVariable String typeSystem
    ) {
        log.debug("GET /api/business-entities/agent/{}/type-system-versions/{}", agentId, typeSystem);
        List<TypeSystemVersion> typeSystemVersions = businessEntityService.getTypeSystemVersions(
            agentId,
            typeSystem,
            userSearchService.retrieveOrganizationId()
        );
        return ResponseDto.create().data(typeSystemVersions);
    }

    /**
     * A read mapped as POST because its criteria arrive in a JSON body, not in the path.
     */
    @PostMapping(path = "/communications")
    public ResponseDto getBusinessEntityCommunications(@RequestBody GetBusinessEntitiesCommunicationsRequest request) {
        log.debug("POST /api/business-entities/communications. Request body: {}", request);
        List<BusinessEntitySystemWithCommunications> communications = businessEntityService.getBusinessEntityCommunications(
            request,
            userSearchService.retrieveOrganizationId()
        );
        return ResponseDto.create().data(communications);
    }

    @PostMapping
    @Secured({"ROLE_IRTAdmin", "ROLE_IRTConfigurator", "ROLE_IRTDevOpsConfigurator"})
    public ResponseDto createBusinessEntity(@RequestBody CreateBusinessEntityWithComponentsRequest request) {
        log.debug("POST /api/business-entities. Request body: {}", request);
        // Must run before the process call so the request carries the caller's identity; any name,
        // technical id or organization id the client put in the body is overwritten.
        attachCurrentUserInfo(request);
        // The returned id is the value the /result/{processId} endpoint accepts.
        String processId = businessEntityProcessApi.createBusinessEntity(request);
        return ResponseDto.create()
            .data(processId)
            .message("The creation process for Partner Profiles was successfully started.");
    }

    @DeleteMapping
    @Secured({"ROLE_IRTAdmin", "ROLE_IRTConfigurator", "ROLE_IRTDevOpsConfigurator"})
    public ResponseDto deleteTradingPartner(@RequestBody DeleteBusinessEntityRequest partnerProfileActionProcessRequest) {
        log.debug("DELETE /api/business-entities Request body: {}", partnerProfileActionProcessRequest);
        attachCurrentUserInfo(partnerProfileActionProcessRequest);
        // The delete request travels in the body of the DELETE call and is stamped with the
        // current user like a create.
        String processId = businessEntityProcessApi.deleteBusinessEntity(partnerProfileActionProcessRequest);
        return ResponseDto.create()
            .data(processId)
            .message("The deletion process for Partner Profiles was successfully started.");
    }

    @PostMapping(
        path = "/create-communications"
    )
    @Secured({"ROLE_IRTAdmin", "ROLE_IRTConfigurator", "ROLE_IRTDevOpsConfigurator"})
    public ResponseDto createNewCommunications(@RequestBody CreateCommunicationsBusinessEntityRequest request) {
        log.debug("POST /api/business-entities/create-communications. Request body: {}", request);
        attachCurrentUserInfo(request);
        String processId = businessEntityProcessApi.createCommunications(request);
        // Returns only the process id, with no message, unlike create and delete.
        return ResponseDto.create().data(processId);
    }

    @PostMapping(path = "/system-type")
    @Secured({"ROLE_IRTAdmin", "ROLE_IRTConfigurator", "ROLE_IRTDevOpsConfigurator"})
    public ResponseDto createSystemType(@RequestBody CreateSystemTypeRequest createSystemTypeRequest) {
        log.debug("POST /api/business-entities/system-type. Request body: {}", createSystemTypeRequest);
        // Handled directly by BusinessEntityService instead of through a process, so the response
        // carries the new system type id rather than a process id, and the request is not stamped
        // with user info.
        String systemTypeId = businessEntityService.createSystemType(createSystemTypeRequest, userSearchService.retrieveOrganizationId());
        return ResponseDto.create().data(systemTypeId).message("System Type created successfully");
    }

    /**
     * The process id is the value returned by the create, delete or create-communications
     * endpoints. A process of another organization is reported as not found, the same as a
     * missing one.
     */
    @GetMapping(path = "/result/{processId}")
    @Secured({"ROLE_IRTAdmin", "ROLE_IRTConfigurator", "ROLE_IRTDevOpsConfigurator"})
    public ResponseDto getBusinessEntityProcess(@PathVariable String processId) {
        log.debug("GET /api/business-entities/result/{}", processId);
        AbstractBusinessEntityProcessContext processContext = businessEntityProcessManager.getBusinessEntityProcessContext(processId);
        // The caller's organization id is on the left of equals, so a context whose organization
        // id is null compares unequal and is rejected.
        if (!userSearchService.retrieveOrganizationId().equals(processContext.getOrganizationId())) {
            throw new ApplicationException(String.format("BusinessEntityProcessContext with processId %s is null", processId));
        }
        return ResponseDto.create().data(processContext);
    }

    /**
     * Takes the shared base type so all three process requests use it; the organization id here
     * comes from the AuthorizedUser, whereas the read endpoints call retrieveOrganizationId.
     */
    private void attachCurrentUserInfo(AbstractBusinessEntityRequest abstractBusinessEntityRequest) {
        AuthorizedUser currentUser = userSearchService.retrieveCurrentUser();
        abstractBusinessEntityRequest.setCurrentUserName(currentUser.getName());
        abstractBusinessEntityRequest.setCurrentUserTechnicalId(currentUser.getTechnicalId());
        abstractBusinessEntityRequest.setOrganizationId(currentUser.getOrganizationId());
    }

}
