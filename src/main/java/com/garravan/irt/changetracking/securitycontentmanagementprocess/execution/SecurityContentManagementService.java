/*
 * Creates, updates and deletes security-content objects received as a Camel message body, and
 * records a credential against the newest tracked version of an object. Submit and delete both
 * load the agent by id, build a RequestContext from it and hand the work to
 * SecurityContentObjectsService. Submit first turns the DTO into a typed request for its object
 * type, decrypting the secret field, then writes a NEW_VERSION change record dated with the
 * deployment date the service returns. The credential update runs in a transaction: it looks up
 * the latest tracked version of the named object and inserts a SecurityContentCredential linked to
 * that version's id.
 */
package com.garravan.irt.changetracking.securitycontentmanagementprocess.execution;

import com.garravan.integration.common.entity.RequestContext;
import com.garravan.integration.cpi.entity.security.SecurityContent;
import com.garravan.integration.cpi.entity.security.request.OAuth2ClientCredentialsRequest;
import com.garravan.integration.cpi.entity.security.request.SecureParameterRequest;
import com.garravan.integration.cpi.entity.security.request.SecurityContentRequest;
import com.garravan.integration.cpi.entity.security.request.UserCredentialsRequest;
import com.garravan.irt.changetracking.securitycontentmanagementprocess.api.dto.OAuth2ClientCredentialsRequestDto;
import com.garravan.irt.changetracking.securitycontentmanagementprocess.api.dto.SecureParameterRequestDto;
import com.garravan.irt.changetracking.securitycontentmanagementprocess.api.dto.SecurityContentManagementProcessRequest;
import com.garravan.irt.changetracking.securitycontentmanagementprocess.api.dto.SecurityContentRequestDto;
import com.garravan.irt.changetracking.securitycontentmanagementprocess.api.dto.SecurityContentSubmissionRequestDto;
import com.garravan.irt.changetracking.securitycontentmanagementprocess.api.dto.UserCredentialsRequestDto;
import com.garravan.irt.changetracking.securitycontentmanagementprocess.domain.SecurityContentManagementProcess;
import com.garravan.irt.changetracking.synchronization.execution.handler.ObjectVersionChangedByGarravanHandler;
import com.garravan.irt.common.dto.criteria.TrackedObjectSearchCriteria;
import com.garravan.irt.common.exception.ApplicationException;
import com.garravan.irt.common.integration.RequestContextCreationService;
import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.SecurityContentCredential;
import com.garravan.irt.common.model.TrackedObject;
import com.garravan.irt.common.model.ctt.ObjectVersionChangedByGarravan;
import com.garravan.irt.common.model.enumeration.TrackedObjectType;
import com.garravan.irt.dao.daowrapper.AgentDao;
import com.garravan.irt.dao.daowrapper.SecurityContentCredentialDao;
import com.garravan.irt.dao.service.TrackedObjectSearchService;
import com.garravan.irt.service.SecurityContentObjectsService;
import com.garravan.irt.util.cipher.GarravanCipher;

import java.util.Collections;
import java.util.Date;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.experimental.FieldDefaults;
import lombok.extern.slf4j.Slf4j;

import org.apache.camel.Body;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * The collaborators are final and are injected through the Lombok-generated all-args constructor,
 * so the class holds no mutable state of its own.
 */
@Slf4j
@Service
@FieldDefaults(level = AccessLevel.PRIVATE, makeFinal = true)
@AllArgsConstructor
public class SecurityContentManagementService {

    AgentDao agentDao;
    SecurityContentCredentialDao securityContentCredentialDao;
    RequestContextCreationService requestContextCreationService;
    TrackedObjectSearchService trackedObjectSearchService;
    /**
     * Receives the NEW_VERSION change record that submitSecurityContentObject writes after each
     * successful create or update.
     */
    ObjectVersionChangedByGarravanHandler objectVersionChangedByGarravanHandler;
    /**
     * Performs the tenant-side create, update and delete; this class only prepares the request
     * context and the typed requests it needs.
     */
    SecurityContentObjectsService securityContentObjectsService;

    /**
     * The DTO's runtime class must match its declared object type, because that type alone chooses
     * the cast and the builder below.
     */
    public void submitSecurityContentObject(@Body SecurityContentManagementProcess securityContentManagementProcess) {
        log.debug("submitSecurityContentObject: submitSecurityContentObject = {}", securityContentManagementProcess);
        SecurityContentManagementProcessRequest securityContentManagementProcessRequest = securityContentManagementProcess.getSecurityContentManagementProcessRequest();
        SecurityContentRequestDto securityContentRequestDto = securityContentManagementProcessRequest.getSecurityContentRequestDto();
        // The request context is derived from the agent named in the process request, so the
        // remote call is made for that agent.
        Agent agent = agentDao.getById(securityContentManagementProcessRequest.getAgentId());
        RequestContext requestContext = requestContextCreationService.createRequestContext(agent);

        SecurityContent securityContent;
        TrackedObjectType objectType = securityContentRequestDto.getObjectType();
        SecurityContentRequest securityContentRequest;
        // For example, SECURE_PARAMETER casts to SecureParameterRequestDto, so a DTO of another
        // subclass with that type fails with ClassCastException before any remote call; a type
        // outside the three cases raises ApplicationException, and a null type throws
        // NullPointerException from the switch.
        switch (objectType) {
            case USER_CREDENTIALS: securityContentRequest = buildUserCredentialsRequest((UserCredentialsRequestDto) securityContentRequestDto);
                break;
            case OAUTH2_CLIENT_CREDENTIALS: securityContentRequest = buildOAuth2ClientCredentialsRequest((OAuth2ClientCredentialsRequestDto) securityContentRequestDto);
                break;
            case SECURE_PARAMETER: securityContentRequest = buildSecureParameterRequest((SecureParameterRequestDto) securityContentRequestDto);
                break;
            default:
                throw new ApplicationException(String.format("Unexpected object type: %s", objectType));
        }

        // The request is built before the operation is checked, so a bad object type is reported
        // first; only CREATE and UPDATE are accepted, since deletion has its own method.
        switch (securityContentRequestDto.getOperation()) {
            case CREATE: securityContent = securityContentObjectsService.createSecurityContentObject(requestContext, securityContentRequest, objectType);
                break;
            case UPDATE: securityContent = securityContentObjectsService.updateSecurityContentObject(requestContext, securityContentRequest, objectType);
                break;
            default:
                throw new ApplicationException(String.format("Unexpected operation: %s", securityContentRequestDto.getOperation()));
        }

        // Reached only after the remote call has returned; its deployedOn date becomes the change
        // date, so an exception above leaves no change record.
        createObjectVersionChangedByGarravan(securityContentManagementProcessRequest, securityContent.getDeployedOn());
    }

    /**
     * Needs only the name and type from the DTO: no typed request is built, nothing is decrypted
     * and, unlike submit, no change record is written.
     */
    public void deleteSecurityContentObject(@Body SecurityContentManagementProcess securityContentManagementProcess) {
        log.debug("deleteSecurityContentObject: securityContentManagementProcess = {}", securityContentManagementProcess);
        SecurityContentManagementProcessRequest securityContentManagementProcessRequest = securityContentManagementProcess.getSecurityContentManagementProcessRequest();
        SecurityContentRequestDto securityContentRequestDto = securityContentManagementProcessRequest.getSecurityContentRequestDto();
        Agent agent = agentDao.getById(securityContentManagementProcessRequest.getAgentId());
        RequestContext requestContext = requestContextCreationService.createRequestContext(agent);

        securityContentObjectsService.deleteSecurityContentObject(requestContext, securityContentRequestDto.getName(), securityContentRequestDto.getObjectType());
    }

    /**
     * Runs in one Spring transaction, so if the lookup or the insert throws a runtime exception,
     * the insert is rolled back.
     */
    @Transactional
    public void updateSecurityContentCredentialObject(@Body SecurityContentManagementProcess securityContentManagementProcess) {
        log.debug("updateSecurityContentCredentialObject: securityContentManagementProcess = {}", securityContentManagementProcess);
        SecurityContentManagementProcessRequest securityContentManagementProcessRequest = securityContentManagementProcess.getSecurityContentManagementProcessRequest();
        // This path requires a SecurityContentSubmissionRequestDto, which carries its own agent id
        // and the credential; the agent id used below comes from this DTO, not from the process
        // request.
        SecurityContentSubmissionRequestDto requestDto = (SecurityContentSubmissionRequestDto) securityContentManagementProcessRequest.getSecurityContentRequestDto();

        TrackedObjectSearchCriteria trackedObjectSearchCriteria = new TrackedObjectSearchCriteria(securityContentManagementProcessRequest.getOrganizationId());
        trackedObjectSearchCriteria.setAgentId(requestDto.getAgentId());
        trackedObjectSearchCriteria.setObjectNames(Collections.singletonList(requestDto.getName()));
        trackedObjectSearchCriteria.setObjectTypes(Collections.singletonList(requestDto.getObjectType()));
        trackedObjectSearchCriteria.setIsLastObjects(true);
        trackedObjectSearchCriteria.setIsDeleted(false);

        // The credential is tied to the id of the latest version found by name, type, DTO agent id
        // and organization; if the lookup returns null, getId() throws NullPointerException and
        // the transaction rolls back.
        TrackedObject securityObject = trackedObjectSearchService.getLastVersionOfObjectByNameTypeAndAgentId(requestDto.getName(),
            requestDto.getObjectType(),
            requestDto.getAgentId(),
            securityContentManagementProcessRequest.getOrganizationId()
        );

        SecurityContentCredential securityContentCredential = new SecurityContentCredential();
        securityContentCredential.setTrackedObjectId(securityObject.getId());
        securityContentCredential.setCredential(requestDto.getCredential());
        // Each call inserts a new row with the credential exactly as it arrives in the DTO; no
        // existing row is looked up or replaced here.
        securityContentCredentialDao.insert(securityContentCredential);
    }

    /**
     * The password arrives encrypted and is decrypted with GarravanCipher just before it is handed to
     * the tenant request. All other fields are copied unchanged.
     */
    private UserCredentialsRequest buildUserCredentialsRequest(UserCredentialsRequestDto requestDto) {
        UserCredentialsRequest request = new UserCredentialsRequest();
        request.setName(requestDto.getName());
        request.setDescription(requestDto.getDescription());
        request.setKind(requestDto.getKind());
        request.setUser(requestDto.getUser());
        request.setPassword(GarravanCipher.create().decrypt(requestDto.getPassword()));
        request.setCompanyId(requestDto.getCompanyId());
        return request;
    }

    /**
     * Only the client secret passes through decrypt; the token URL, client id, authentication
     * mode, scope with its content type, resource and audience are copied as given.
     */
    private OAuth2ClientCredentialsRequest buildOAuth2ClientCredentialsRequest(OAuth2ClientCredentialsRequestDto requestDto) {
        OAuth2ClientCredentialsRequest request = new OAuth2ClientCredentialsRequest();
        request.setName(requestDto.getName());
        request.setDescription(requestDto.getDescription());
        request.setTokenServiceUrl(requestDto.getTokenServiceUrl());
        request.setClientId(requestDto.getClientId());
        request.setClientSecret(GarravanCipher.create().decrypt(requestDto.getClientSecret()));
        request.setClientAuthentication(requestDto.getClientAuthentication());
        request.setScope(requestDto.getScope());
        request.setScopeContentType(requestDto.getScopeContentType());
        request.setResource(requestDto.getResource());
        request.setAudience(requestDto.getAudience());
        return request;
    }

    /**
     * Only the name, the description and the decrypted parameter are carried over.
     */
    private SecureParameterRequest buildSecureParameterRequest(SecureParameterRequestDto requestDto) {
        SecureParameterRequest request = new SecureParameterRequest();
        request.setName(requestDto.getName());
        request.setDescription(requestDto.getDescription());
        request.setSecureParam(GarravanCipher.create().decrypt(requestDto.getSecureParam()));
        return request;
    }

    /**
     * Keys the change record by organization, agent, object type and name from the process
     * request, stamps it with the given date and the current user's technical id, and hands it to
     * the handler for insertion.
     */
    private void createObjectVersionChangedByGarravan(SecurityContentManagementProcessRequest securityContentManagementProcessRequest, Date lastChangeDate) {
        ObjectVersionChangedByGarravan objectVersionChangedByGarravan = new ObjectVersionChangedByGarravan(
            securityContentManagementProcessRequest.getOrganizationId(),
            securityContentManagementProcessRequest.getAgentId(),
            ObjectVersionChangedByGarravan.ChangeType.NEW_VERSION,
            securityContentManagementProcessRequest.getSecurityContentRequestDto().getObjectType(),
            securityContentManagementProcessRequest.getSecurityContentRequestDto().getName(),
            lastChangeDate,
            securityContentManagementProcessRequest.getCurrentUserTechnicalId()
        );
        objectVersionChangedByGarravanHandler.insert(objectVersionChangedByGarravan);
    }
}
