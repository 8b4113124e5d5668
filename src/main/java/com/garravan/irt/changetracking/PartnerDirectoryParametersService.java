/*
 * Keeps the partner directory entries of one agent in step with a remote partner directory. It
 * reads them from locally tracked objects and pushes creates, updates and deletes for string
 * parameters, binary parameters and alternative partners through PartnerDirectoryClient. The
 * organization-scoped entry points check the license end date and that the agent belongs to the
 * organization, then validate the request. They build a RequestContext from the agent and dispatch
 * on TrackedObjectType to private create or update helpers. After each create or update succeeds,
 * the helpers insert a NEW_VERSION change record whose timestamp comes from the remote response,
 * or from a re-read after the write. Batch submission first reads the remote binary parameter
 * metadata for a pid, so it can choose between update and create for each request.
 */
package com.garravan.irt.changetracking;

import com.garravan.commons.XSLUtils;
import com.garravan.integration.common.entity.RequestContext;
import com.garravan.integration.common.exception.ClientIntegrationException;
import com.garravan.integration.cpi.client.PartnerDirectoryClient;
import com.garravan.integration.cpi.entity.partner_directory.AlternativePartner;
import com.garravan.integration.cpi.entity.partner_directory.AlternativePartnerCreationRequest;
import com.garravan.integration.cpi.entity.partner_directory.AlternativePartnerUpdateRequest;
import com.garravan.integration.cpi.entity.partner_directory.BinaryParameterCreationRequest;
import com.garravan.integration.cpi.entity.partner_directory.BinaryParameterUpdateRequest;
import com.garravan.integration.cpi.entity.partner_directory.PartnerDirectoryParameterFilterRequest;
import com.garravan.integration.cpi.entity.partner_directory.StringParameterCreationRequest;
import com.garravan.integration.cpi.entity.partner_directory.StringParameterUpdateRequest;
import com.garravan.irt.changetracking.partnerdirectory.domain.PartnerDirectoryParameterValidator;
import com.garravan.irt.common.dto.criteria.TrackedObjectSearchCriteria;
import com.garravan.irt.common.exception.ApplicationException;
import com.garravan.irt.common.facade.PartnerDirectoryParametersServiceFacade;
import com.garravan.irt.common.integration.RequestContextCreationService;
import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.BlobStoreEntry;
import com.garravan.irt.common.model.Landscape;
import com.garravan.irt.common.model.TrackedObject;
import com.garravan.irt.common.model.ctt.ObjectVersionChangedByGarravan;
import com.garravan.irt.common.model.enumeration.RegistryType;
import com.garravan.irt.common.model.enumeration.TrackedObjectType;
import com.garravan.irt.common.model.partnerdirectory.PartnerDirectoryParameter;
import com.garravan.irt.common.model.partnerdirectory.PartnerDirectoryParameterBatchRequest;
import com.garravan.irt.common.model.partnerdirectory.PartnerDirectoryParameterKey;
import com.garravan.irt.common.model.partnerdirectory.PartnerDirectoryParameterMetadata;
import com.garravan.irt.common.model.partnerdirectory.PartnerDirectoryParameterRequest;
import com.garravan.irt.common.model.partnerdirectory.utils.PartnerDirectoryUtils;
import com.garravan.irt.dao.daowrapper.BlobStoreEntryDao;
import com.garravan.irt.dao.daowrapper.ObjectVersionChangedByGarravanDao;
import com.garravan.irt.dao.daowrapper.TrackedObjectDao;
import com.garravan.irt.dao.service.AgentSearchService;
import com.garravan.irt.service.LicenseService;
import com.google.common.collect.ImmutableList;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Function;
import java.util.stream.Collectors;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.RequiredArgsConstructor;
import lombok.ToString;
import lombok.experimental.FieldDefaults;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Holds no state beyond the injected collaborators: FieldDefaults makes every field private and
 * final, and RequiredArgsConstructor injects them all through the constructor.
 */
@Slf4j
@Service
@RequiredArgsConstructor
@FieldDefaults(level = AccessLevel.PRIVATE, makeFinal = true)
public class PartnerDirectoryParametersService implements PartnerDirectoryParametersServiceFacade {

    /**
     * Content types whose payload createPartnerDirectoryParameterRequest stores as a String value
     * instead of raw bytes, for example "crt" goes to value while "xml" goes to valueBytes.
     */
    public static final List<String> CONTENT_TYPES_WITHOUT_COMPRESSION = ImmutableList.of("zip", "gz", "zlib", "crt");
    /**
     * Substring looked for in a ClientIntegrationException message on alternative partner
     * creation; when found, the existing partner is fetched so its pid can be reported.
     */
    private static final String ERROR_DUPLICATE_KEY_PK = "itpd_alternative_pids_pk";
    /**
     * Second substring looked for in the same message; this case reports the request's own values
     * without a remote lookup.
     */
    private static final String ERROR_DUPLICATE_KEY_PID_PHASH_INDEX = "itpd_alternative_pids_phash_index";
    /**
     * Format arguments in order: agency, scheme, id, then pid, all taken from the partner already
     * stored remotely.
     */
    private static final String CUSTOM_ALTERNATIVE_PARTNER_PK_KEY_VIOLATION_MESSAGE = "Cannot create alternative partner with agency: %s, scheme: %s, and id: %s because an entity with the same values already exists in Partner with id: %s.";
    /**
     * Format arguments in order: agency, scheme, id, then pid, taken from the creation request
     * that was refused.
     */
    private static final String CUSTOM_ALTERNATIVE_PARTNER_PID_PHASH_INDEX_VIOLATION_MESSAGE = "Cannot create alternative partner with agency: %s, scheme: %s, and id: %s because an entity with the same agency and scheme values already exists in Partner with id: %s and it is forbidden.";

    TrackedObjectDao trackedObjectDao;
    BlobStoreEntryDao blobStoreEntryDao;
    AgentSearchService agentSearchService;
    PartnerDirectoryClient partnerDirectoryClient;
    RequestContextCreationService requestContextCreationService;
    ObjectVersionChangedByGarravanDao objectVersionChangedByGarravanDao;
    LicenseService licenseService;


    /**
     * Lists the latest, non-deleted partner directory objects of one agent as parameters; the
     * agent lookup's return value is unused and is called only for its membership check. The
     * batchMode flag is passed to both the search and the per-object blob lookups.
     */
    public List<PartnerDirectoryParameter> retrievePartnerDirectoryParameters(boolean fetchSapTpmPid, String agentId, String organizationId, boolean batchMode) {
        log.debug("#retrievePartnerDirectoryParameters: agentId={}, organizationId={}", agentId, organizationId);
        agentSearchService.retrieveAgentIfBelongsToOrganization(agentId, organizationId);
        List<TrackedObject> trackedObjects = trackedObjectDao.searchByCriteria(
                createTrackedObjectSearchCriteria(agentId, organizationId),
                batchMode
        );
        // Mapping happens before filtering, so blob lookups for string values run even for entries
        // that the pid prefix filter then drops; with fetchSapTpmPid true nothing is filtered.
        return trackedObjects.stream()
                .map(trackedObject -> createParameterFromTrackedObject(trackedObject, batchMode))
                .filter(partnerDirectoryParameter -> fetchSapTpmPid || !partnerDirectoryParameter.getPid().startsWith("SAP_TPM"))
                .collect(Collectors.toList());
    }

    /**
     * Each of these retrieve methods builds a fresh RequestContext from the agent and returns the
     * client's Optional as is; update and confirmed create use them to re-read what the remote
     * side stored.
     */
    @Override
    public Optional<com.garravan.integration.cpi.entity.partner_directory.PartnerDirectoryParameter> retrieveBinaryParameter(String paramId, String pid, Agent agent) {
        return partnerDirectoryClient.retrieveBinaryParameter(
                paramId,
                pid,
                requestContextCreationService.createRequestContext(agent)
        );
    }

    public Optional<com.garravan.integration.cpi.entity.partner_directory.PartnerDirectoryParameter> retrieveStringParameter(String paramId, String pid, Agent agent) {
        return partnerDirectoryClient.retrieveStringParameter(
                paramId,
                pid,
                requestContextCreationService.createRequestContext(agent)
        );
    }

    public Optional<AlternativePartner> retrieveAlternativePartner(String agency, String scheme, String id, Agent agent) {
        return partnerDirectoryClient.retrieveAlternativePartner(
                agency,
                scheme,
                id,
                requestContextCreationService.createRequestContext(agent)
        );
    }

    /**
     * Builds a request from a tracked object and raw payload; the content type decides whether the
     * payload goes into value (as text) or into valueBytes.
     */
    public PartnerDirectoryParameterRequest createPartnerDirectoryParameterRequest(
            String paramId,
            String pid,
            byte[] payload,
            TrackedObject trackedObject,
            String agentId
    ) {
        PartnerDirectoryParameterRequest partnerDirectoryParameterRequest = new PartnerDirectoryParameterRequest();
        PartnerDirectoryParameterMetadata partnerDirectoryParameterMetadata = createPartnerDirectoryParameterMetadata(trackedObject, pid, paramId, agentId);
        // The content type is read from the tracked object's additional data for every object
        // type, while the metadata carries it only for binary parameters.
        if (CONTENT_TYPES_WITHOUT_COMPRESSION.contains(trackedObject.getDeserializedAdditionalData().getContentType())) {
            partnerDirectoryParameterRequest.setValue(new String(payload));
        } else {
            partnerDirectoryParameterRequest.setValueBytes(payload);
        }
        partnerDirectoryParameterRequest.setPartnerDirectoryParameterMetadata(partnerDirectoryParameterMetadata);
        return partnerDirectoryParameterRequest;
    }

    /**
     * Convenience overload that derives the request context and organization from the agent; it
     * performs no license, membership or validation step before creating.
     */
    public void createAlternativePartner(
            PartnerDirectoryParameterRequest partnerDirectoryParameterRequest,
            Agent agent,
            String userTechnicalId,
            boolean batchMode
    ) {
        createAlternativePartner(
                partnerDirectoryParameterRequest,
                requestContextCreationService.createRequestContext(agent),
                userTechnicalId,
                agent.getOrganizationId(),
                batchMode
        );
    }

    /**
     * Update path for callers that already hold the target agent: it validates and goes straight
     * to the binary or string update, without the license or membership checks of the
     * organization-scoped overload.
     */
    @Transactional
    public com.garravan.integration.cpi.entity.partner_directory.PartnerDirectoryParameter updatePartnerDirectoryParameter(
            PartnerDirectoryParameterRequest partnerDirectoryParameterRequest,
            Agent targetAgent,
            String userTechnicalId,
            boolean batchMode
    ) {
        log.debug("#updatePartnerDirectoryParameter: partnerDirectoryParameterUpdateRequest={}, targetAgent={}", partnerDirectoryParameterRequest, targetAgent);
        PartnerDirectoryParameterValidator.validateParameter(partnerDirectoryParameterRequest);
        return updatePartnerDirectoryParameterAccordingToObjectType(partnerDirectoryParameterRequest, userTechnicalId, targetAgent, batchMode);
    }

    /**
     * Order matters: the license is checked first, then the agent is resolved from the metadata's
     * agentId within the organization, then the request is validated before any remote call.
     */
    @Transactional
    public void updatePartnerDirectoryParameter(PartnerDirectoryParameterRequest partnerDirectoryParameterRequest,
                                                String userTechnicalId,
                                                String organizationId,
                                                boolean batchMode) {
        log.debug("#updatePartnerDirectoryParameter: partnerDirectoryParameterRequest={}, organizationId={}", partnerDirectoryParameterRequest, organizationId);
        licenseService.validateDevOpsLicenseEndDate(organizationId, batchMode);
        Agent targetAgent = agentSearchService.retrieveAgentIfBelongsToOrganization(partnerDirectoryParameterRequest.getPartnerDirectoryParameterMetadata().getAgentId(), organizationId);
        PartnerDirectoryParameterValidator.validateParameter(partnerDirectoryParameterRequest);
        // Alternative partners have their own update call, which only carries a pid; every other
        // type goes through the binary or string update.
        if (partnerDirectoryParameterRequest.getPartnerDirectoryParameterMetadata().getType().equals(TrackedObjectType.ALTERNATIVE_PARTNER)) {
            updateAlternativePartner(partnerDirectoryParameterRequest, userTechnicalId, targetAgent, batchMode);
        } else {
            updatePartnerDirectoryParameterAccordingToObjectType(partnerDirectoryParameterRequest, userTechnicalId, targetAgent, batchMode);
        }
    }

    /**
     * Creates a binary or string parameter, then re-reads it from the remote side and returns that
     * stored copy; an empty re-read raises ApplicationException.
     */
    @Transactional
    public com.garravan.integration.cpi.entity.partner_directory.PartnerDirectoryParameter createPartnerDirectoryParameter(
            PartnerDirectoryParameterRequest partnerDirectoryParameterRequest,
            Agent targetAgent,
            String userTechnicalId,
            boolean batchMode
    ) {
        log.debug("#createPartnerDirectoryParameter: partnerDirectoryParameterRequest={}, targetAgent={}", partnerDirectoryParameterRequest, targetAgent);
        PartnerDirectoryParameterValidator.validateParameter(partnerDirectoryParameterRequest);
        // Value and bytes both come from the request itself; the creation helpers prefer non-empty
        // bytes over the String value.
        return createParameterWithTargetSystemConfirmation(partnerDirectoryParameterRequest, partnerDirectoryParameterRequest.getValue(), partnerDirectoryParameterRequest.getValueBytes(), targetAgent, userTechnicalId, batchMode);

    }

    /**
     * Organization-scoped create: license check, agent resolution from the metadata's agentId,
     * validation, then dispatch by type without the confirming re-read.
     */
    @Transactional
    public void createPartnerDirectoryParameter(PartnerDirectoryParameterRequest partnerDirectoryParameterRequest,
                                                String userTechnicalId,
                                                String organizationId,
                                                boolean batchMode) {
        PartnerDirectoryParameterMetadata partnerDirectoryParameterMetadata = partnerDirectoryParameterRequest.getPartnerDirectoryParameterMetadata();
        log.debug("#createPartnerDirectoryParameter: partnerDirectoryParameterRequest={}, agentId={}, organizationId={}", partnerDirectoryParameterRequest, partnerDirectoryParameterMetadata.getAgentId(), organizationId);
        licenseService.validateDevOpsLicenseEndDate(organizationId, batchMode);
        Agent targetAgent = agentSearchService.retrieveAgentIfBelongsToOrganization(partnerDirectoryParameterMetadata.getAgentId(), organizationId);
        PartnerDirectoryParameterValidator.validateParameter(partnerDirectoryParameterRequest);
        createParameter(partnerDirectoryParameterRequest, partnerDirectoryParameterRequest.getValue(), partnerDirectoryParameterRequest.getValueBytes(), requestContextCreationService.createRequestContext(targetAgent), userTechnicalId, organizationId, batchMode);
    }

    @Transactional
    public void submitPartnerDirectoryParameters(
            PartnerDirectoryParameterBatchRequest partnerDirectoryParameterBatchRequest,
            String userTechnicalId,
            String agentId,
            String organizationId,
            boolean batchMode
    ) {
        log.debug("#submitPartnerDirectoryParameters: partnerDirectoryParameterBatchRequest={}, agentId={}, organizationId={}", partnerDirectoryParameterBatchRequest, agentId, organizationId);
        licenseService.validateDevOpsLicenseEndDate(organizationId, batchMode);
        Agent targetAgent = agentSearchService.retrieveAgentIfBelongsToOrganization(agentId, organizationId);
        RequestContext targetRequestContext = requestContextCreationService.createRequestContext(targetAgent);
        // Only binary parameter metadata is fetched, so only binary requests can take the update
        // branch; string parameters and alternative partners in the batch are always sent as
        // creates.
        List<com.garravan.integration.cpi.entity.partner_directory.PartnerDirectoryParameter> partnerDirectoryParameters = partnerDirectoryClient.retrieveBinaryParametersMetadata(
                targetRequestContext,
                new PartnerDirectoryParameterFilterRequest(partnerDirectoryParameterBatchRequest.getPid())
        );
        // List of (pid, id) pairs; contains below matches a newly built pair because
        // PartnerDirectoryIdentifiers has value-based equals and hashCode.
        List<PartnerDirectoryIdentifiers> partnerDirectoryIdentifiers = partnerDirectoryParameters
                .stream()
                .map(partnerDirectoryParameter -> new PartnerDirectoryIdentifiers(
                        partnerDirectoryParameter.getPid(),
                        partnerDirectoryParameter.getId())
                )
                .toList();


        // Requests run in list order; an exception from one stops the rest of the batch, and the
        // remote writes made before it remain.
        partnerDirectoryParameterBatchRequest.getPartnerDirectoryParameterRequests().forEach(partnerDirectoryParameterRequest -> {
            PartnerDirectoryParameterMetadata partnerDirectoryParameterMetadata = partnerDirectoryParameterRequest.getPartnerDirectoryParameterMetadata();
            String paramValueToSubmit = partnerDirectoryParameterRequest.getValue();
            if (partnerDirectoryParameterMetadata.getType().equals(TrackedObjectType.BINARY_PARAMETER)) {
                // Binary values may be blank in the request and are then filled from the source
                // blob or set to an empty string; see finalizeValueForSubmission.
                paramValueToSubmit = finalizeValueForSubmission(partnerDirectoryParameterRequest.getValue(), partnerDirectoryParameterMetadata.getPayloadId(), partnerDirectoryParameterBatchRequest.isCopyFromSource(), organizationId);
                if (partnerDirectoryIdentifiers.contains(new PartnerDirectoryIdentifiers(partnerDirectoryParameterMetadata.getPid(), partnerDirectoryParameterMetadata.getId()))) {
                    // The finalized value is written back into the request because the update
                    // helpers read the value from the request, not from a separate argument.
                    partnerDirectoryParameterRequest.setValue(paramValueToSubmit);
                    updatePartnerDirectoryParameterAccordingToObjectType(partnerDirectoryParameterRequest, userTechnicalId, targetAgent, batchMode);
                    log.debug("partnerDirectoryParameterRequest {} was successfully updated", partnerDirectoryParameterRequest);
                    // Returning from the lambda skips to the next request, so an existing binary
                    // parameter is never also created.
                    return;
                }
            }
            // Bytes are passed as null, so the creation helpers fall back to paramValueToSubmit;
            // for non-binary types that is the request's value unchanged.
            createParameter(partnerDirectoryParameterRequest, paramValueToSubmit, null, targetRequestContext, userTechnicalId, organizationId, batchMode);
            log.debug("getPartnerDirectoryParameterRequest {} was successfully created", partnerDirectoryParameterRequest);
        });

    }


    /**
     * Rewrites interface determination URLs in a model payload using the landscape's name-mapping
     * rules. An empty or null URL list, or any exception while mapping or rewriting, returns the
     * original model unchanged.
     */
    public byte[] updateInterfaceDeterminationParamPayloadByLandscapeRule(Landscape landscape, byte[] model, List<String> interfaceDeterminationUrls) {
        try {
            log.debug("#updateInterfaceDeterminationParamPayloadByLandscapeRule: landscape={}, interfaceDeterminationUrls={}", landscape.getName(), interfaceDeterminationUrls);
            if (CollectionUtils.isEmpty(interfaceDeterminationUrls)) {
                log.warn("interfaceDeterminationUrls list is empty");
                return model;
            }
            // Maps each old URL to its target path. Collectors.toMap throws on a repeated URL or a
            // null mapped value, for example ["a", "a"] raises IllegalStateException; the catch
            // below turns that into returning the model as it was.
            Map<String, String> oldInterfaceDeterminationToNew = interfaceDeterminationUrls.stream()
                    .collect(Collectors.toMap(
                            Function.identity(),
                            interfaceDeterminationUrl -> landscape.getDeserializedAdditionalData()
                                    .getCommonObjectNameMappingRules()
                                    .getTargetUrlPath(interfaceDeterminationUrl, null))
                    );
            return XSLUtils.updatePayloadWithMultipleValues(model, oldInterfaceDeterminationToNew);
        } catch (Exception e) {
            log.error(e.getMessage(), e);
        }
        return model;
    }

    /**
     * Deletes remote entries for the given keys after the license, membership and key validation
     * steps; no change record is written for deletions.
     */
    public void deletePartnerDirectoryParameters(List<PartnerDirectoryParameterKey> partnerDirectoryParameterKeys, String agentId, String organizationId, boolean batchMode) {
        log.debug("#deletePartnerDirectoryParameters: partnerDirectoryParameterIdentifiers={}, agentId={}, organizationId={}", partnerDirectoryParameterKeys, agentId, organizationId);
        licenseService.validateDevOpsLicenseEndDate(organizationId, batchMode);
        Agent targetAgent = agentSearchService.retrieveAgentIfBelongsToOrganization(agentId, organizationId);
        PartnerDirectoryParameterValidator.validatePartnerDirectoryParameterKeys(partnerDirectoryParameterKeys);
        RequestContext targetRequestContext = requestContextCreationService.createRequestContext(targetAgent);
        // Keys are dispatched by type: alternative partners by agency, scheme and id, binary
        // parameters by id and pid, and every other type as a string parameter by id and pid.
        partnerDirectoryParameterKeys.forEach(partnerDirectoryKey -> {
            if (partnerDirectoryKey.getType().equals(TrackedObjectType.ALTERNATIVE_PARTNER)) {
                partnerDirectoryClient.deleteAlternativePartner(partnerDirectoryKey.getAgency(), partnerDirectoryKey.getScheme(), partnerDirectoryKey.getId(), targetRequestContext);
            } else if (partnerDirectoryKey.getType().equals(TrackedObjectType.BINARY_PARAMETER)) {
                partnerDirectoryClient.deleteBinaryParameter(partnerDirectoryKey.getId(), partnerDirectoryKey.getPid(), targetRequestContext);
            } else {
                partnerDirectoryClient.deleteStringParameter(partnerDirectoryKey.getId(), partnerDirectoryKey.getPid(), targetRequestContext);
            }
            log.debug("partnerDirectory parameter {} was successfully deleted", partnerDirectoryKey);
        });
    }

    /**
     * Resolves the value of a binary parameter in a batch. A non-blank value is returned
     * unchanged; a blank value is loaded from the source blob when copyFromSource is true,
     * otherwise an empty string is returned. For example, "  " with copyFromSource true triggers
     * the blob lookup.
     */
    private String finalizeValueForSubmission(String paramValueToSubmit, String payloadId, boolean copyFromSource, String organizationId) {
        if (!StringUtils.isBlank(paramValueToSubmit)) {
            return paramValueToSubmit;
        } else {
            if (copyFromSource) {
                return populateParamValueFromSourceObject(payloadId, organizationId);
            }
        }
        return "";
    }

    /**
     * Loads the blob by payload id within the organization and Base64-encodes its decompressed
     * bytes, so the binary content travels as text in the value field.
     */
    private String populateParamValueFromSourceObject(String payloadId, String organizationId) {
        BlobStoreEntry blobStoreEntry = blobStoreEntryDao.getByIdAndOrganizationId(payloadId, organizationId);
        return Base64.getEncoder().encodeToString(blobStoreEntry.getDecompressedPayload());
    }

    /**
     * Routes a create by metadata type; the alternative partner branch ignores both value
     * arguments because its request carries only identifiers and pid.
     */
    private void createParameter(PartnerDirectoryParameterRequest partnerDirectoryParameterRequest, String valueToSubmit, byte[] valueToSubmitBytes, RequestContext requestContext, String userTechnicalId, String organizationId, boolean batchMode) {
        if (partnerDirectoryParameterRequest.getPartnerDirectoryParameterMetadata().getType().equals(TrackedObjectType.ALTERNATIVE_PARTNER)) {
            createAlternativePartner(partnerDirectoryParameterRequest, requestContext, userTechnicalId, organizationId, batchMode);
        } else {
            createPartnerDirectoryParameter(partnerDirectoryParameterRequest, valueToSubmit, valueToSubmitBytes, requestContext, userTechnicalId, organizationId, batchMode);
        }
    }

    /**
     * Creates an alternative partner, checks the response, and records the new version. Client
     * errors whose message contains a known duplicate-key substring are rethrown with a readable
     * message that wraps the original exception as cause.
     */
    private void createAlternativePartner(
            PartnerDirectoryParameterRequest partnerDirectoryParameterRequest,
            RequestContext requestContext,
            String userTechnicalId,
            String organizationId,
            boolean batchMode
    ) {
        AlternativePartnerCreationRequest alternativePartnerCreationRequest = initializeAlternativePartnerCreationRequest(partnerDirectoryParameterRequest);

        try {
            AlternativePartner createdAlternativePartner = partnerDirectoryClient.createAlternativePartner(alternativePartnerCreationRequest, requestContext);
            // Validation and the change record run inside the try, but only
            // ClientIntegrationException is translated; an ApplicationException from a null
            // response passes through unchanged.
            validateAlternativePartnerResponseObject(createdAlternativePartner, partnerDirectoryParameterRequest);
            createObjectVersionChangedByGarravan(partnerDirectoryParameterRequest, createdAlternativePartner, userTechnicalId, organizationId, batchMode);
            log.debug("createdAlternativePartner ={} was created", createdAlternativePartner);
        } catch (ClientIntegrationException clientIntegrationException) {
            if (clientIntegrationException.getMessage().contains(ERROR_DUPLICATE_KEY_PK)) {
                // Looks up the conflicting partner by the request's agency, scheme and id, so the
                // message can name the pid that already owns those values.
                AlternativePartner alternativePartner = partnerDirectoryClient.retrieveAlternativePartner(
                        alternativePartnerCreationRequest.getAgency(),
                        alternativePartnerCreationRequest.getScheme(),
                        alternativePartnerCreationRequest.getId(),
                        requestContext).get();
                String format = String.format(
                        CUSTOM_ALTERNATIVE_PARTNER_PK_KEY_VIOLATION_MESSAGE,
                        alternativePartner.getAgency(),
                        alternativePartner.getScheme(),
                        alternativePartner.getId(),
                        alternativePartner.getPid()
                );
                throw new ClientIntegrationException(format, clientIntegrationException);
            } else if (clientIntegrationException.getMessage().contains(ERROR_DUPLICATE_KEY_PID_PHASH_INDEX)) {
                String format = String.format(
                        CUSTOM_ALTERNATIVE_PARTNER_PID_PHASH_INDEX_VIOLATION_MESSAGE,
                        alternativePartnerCreationRequest.getAgency(),
                        alternativePartnerCreationRequest.getScheme(),
                        alternativePartnerCreationRequest.getId(),
                        alternativePartnerCreationRequest.getPid()
                );
                throw new ClientIntegrationException(format, clientIntegrationException);
            } else {
                // Any other client error is rethrown as the same exception object.
                throw clientIntegrationException;
            }
        }
    }

    /**
     * Creates a binary or string parameter without re-reading it. A null response raises
     * ApplicationException before any change record is inserted; otherwise the record uses the
     * created time from the create response.
     */
    private void createPartnerDirectoryParameter(PartnerDirectoryParameterRequest partnerDirectoryParameterRequest, String valueToSubmit, byte[] valueToSubmitBytes, RequestContext requestContext, String userTechnicalId, String organizationId, boolean batchMode) {
        com.garravan.integration.cpi.entity.partner_directory.PartnerDirectoryParameter createdPartnerDirectoryParameter;
        if (partnerDirectoryParameterRequest.getPartnerDirectoryParameterMetadata().getType().equals(TrackedObjectType.BINARY_PARAMETER)) {
            BinaryParameterCreationRequest binaryParameterCreationRequest = initializeBinaryParameterCreationRequest(partnerDirectoryParameterRequest, valueToSubmit, valueToSubmitBytes);
            createdPartnerDirectoryParameter = partnerDirectoryClient.createBinaryParameter(binaryParameterCreationRequest, requestContext);
        } else {
            StringParameterCreationRequest stringParameterCreationRequest = initializeStringParameterCreationRequest(partnerDirectoryParameterRequest, valueToSubmit, valueToSubmitBytes);
            createdPartnerDirectoryParameter = partnerDirectoryClient.createStringParameter(stringParameterCreationRequest, requestContext);
        }
        validatePartnerDirectoryParameterResponseObject(createdPartnerDirectoryParameter, partnerDirectoryParameterRequest);
        createObjectVersionChangedByGarravan(partnerDirectoryParameterRequest, createdPartnerDirectoryParameter, userTechnicalId, organizationId, batchMode);
        log.debug("createdPartnerDirectoryParameter ={} was created", createdPartnerDirectoryParameter);
    }

    /**
     * Creates a binary or string parameter and re-reads it, using the id and pid returned by the
     * create call rather than those in the request. The change record and the return value both
     * come from the re-read copy.
     */
    private com.garravan.integration.cpi.entity.partner_directory.PartnerDirectoryParameter createParameterWithTargetSystemConfirmation(PartnerDirectoryParameterRequest partnerDirectoryParameterRequest, String valueToSubmit, byte[] valueToSubmitBytes, Agent agent, String userTechnicalId, boolean batchMode) {
        RequestContext targetRequestContext = requestContextCreationService.createRequestContext(agent);
        Optional<com.garravan.integration.cpi.entity.partner_directory.PartnerDirectoryParameter> createdPartnerDirectoryParameter;
        if (partnerDirectoryParameterRequest.getPartnerDirectoryParameterMetadata().getType().equals(TrackedObjectType.BINARY_PARAMETER)) {
            BinaryParameterCreationRequest binaryParameterCreationRequest = initializeBinaryParameterCreationRequest(partnerDirectoryParameterRequest, valueToSubmit, valueToSubmitBytes);
            com.garravan.integration.cpi.entity.partner_directory.PartnerDirectoryParameter partnerDirectoryParameter = partnerDirectoryClient.createBinaryParameter(binaryParameterCreationRequest, targetRequestContext);
            createdPartnerDirectoryParameter = retrieveBinaryParameter(partnerDirectoryParameter.getId(), partnerDirectoryParameter.getPid(), agent);
        } else {
            StringParameterCreationRequest stringParameterCreationRequest = initializeStringParameterCreationRequest(partnerDirectoryParameterRequest, valueToSubmit, valueToSubmitBytes);
            com.garravan.integration.cpi.entity.partner_directory.PartnerDirectoryParameter partnerDirectoryParameter = partnerDirectoryClient.createStringParameter(stringParameterCreationRequest, targetRequestContext);
            createdPartnerDirectoryParameter = retrieveStringParameter(partnerDirectoryParameter.getId(), partnerDirectoryParameter.getPid(), agent);
        }
        // An empty re-read is treated as a failed create, even though the create call itself
        // returned.
        if (createdPartnerDirectoryParameter.isEmpty()) {
            String errorMsg = String.format("Couldn't create parameter with pid %s and id %s",
                    partnerDirectoryParameterRequest.getPartnerDirectoryParameterMetadata().getPid(),
                    partnerDirectoryParameterRequest.getPartnerDirectoryParameterMetadata().getId());
            throw new ApplicationException(errorMsg);
        }
        createObjectVersionChangedByGarravan(partnerDirectoryParameterRequest, createdPartnerDirectoryParameter.get(), userTechnicalId, agent.getOrganizationId(), batchMode);
        log.debug("createdPartnerDirectoryParameter ={} was created", createdPartnerDirectoryParameter.get());
        return createdPartnerDirectoryParameter.get();
    }

    /**
     * Writes the NEW_VERSION change record for a created binary or string parameter, naming the
     * object from pid and id through PartnerDirectoryUtils so it matches the tracked object
     * naming.
     */
    private void createObjectVersionChangedByGarravan(PartnerDirectoryParameterRequest partnerDirectoryParameterRequest, com.garravan.integration.cpi.entity.partner_directory.PartnerDirectoryParameter createdPartnerDirectoryParameter, String userTechnicalId, String organizationId, boolean batchMode) {
        PartnerDirectoryParameterMetadata partnerDirectoryParameterMetadata = partnerDirectoryParameterRequest.getPartnerDirectoryParameterMetadata();
        String objectName = PartnerDirectoryUtils.createTrackedObjectNameFromPdIdentifiers(partnerDirectoryParameterMetadata.getPid(), partnerDirectoryParameterMetadata.getId());
        ObjectVersionChangedByGarravan objectVersionChangedByGarravan = new ObjectVersionChangedByGarravan(
                organizationId,
                partnerDirectoryParameterMetadata.getAgentId(),
                ObjectVersionChangedByGarravan.ChangeType.NEW_VERSION,
                partnerDirectoryParameterMetadata.getType(),
                objectName,
                createdPartnerDirectoryParameter.getCreatedTime(),
                userTechnicalId
        );
        objectVersionChangedByGarravanDao.insert(objectVersionChangedByGarravan, batchMode);
    }

    /**
     * Alternative partner variant: the object name is built from agency, scheme and id instead of
     * pid and id, and the timestamp is the partner's created time.
     */
    private void createObjectVersionChangedByGarravan(PartnerDirectoryParameterRequest partnerDirectoryParameterRequest, AlternativePartner createdAlternativePartner, String userTechnicalId, String organizationId, boolean batchMode) {
        PartnerDirectoryParameterMetadata partnerDirectoryParameterMetadata = partnerDirectoryParameterRequest.getPartnerDirectoryParameterMetadata();
        String objectName = PartnerDirectoryUtils.createTrackedObjectNameFromAlternativePartnerIdentifiers(
                partnerDirectoryParameterMetadata.getAgency(),
                partnerDirectoryParameterMetadata.getScheme(),
                partnerDirectoryParameterMetadata.getId()
        );
        ObjectVersionChangedByGarravan objectVersionChangedByGarravan = new ObjectVersionChangedByGarravan(
                organizationId,
                partnerDirectoryParameterMetadata.getAgentId(),
                ObjectVersionChangedByGarravan.ChangeType.NEW_VERSION,
                partnerDirectoryParameterMetadata.getType(),
                objectName,
                createdAlternativePartner.getCreatedTime(),
                userTechnicalId
        );
        objectVersionChangedByGarravanDao.insert(objectVersionChangedByGarravan, batchMode);
    }

    /**
     * Guard for a null create response; the message names the pid and id from the request, since
     * the response has none to offer.
     */
    private void validatePartnerDirectoryParameterResponseObject(com.garravan.integration.cpi.entity.partner_directory.PartnerDirectoryParameter createdPartnerDirectoryParameter, PartnerDirectoryParameterRequest partnerDirectoryParameterRequest) {
        if (createdPartnerDirectoryParameter == null) {
            String errorMsg = String.format("Couldn't create parameter with pid %s and id %s",
                    partnerDirectoryParameterRequest.getPartnerDirectoryParameterMetadata().getPid(),
                    partnerDirectoryParameterRequest.getPartnerDirectoryParameterMetadata().getId());
            throw new ApplicationException(errorMsg);
        }
    }

    /**
     * Same guard for alternative partners, naming agency, scheme and id from the request.
     */
    private void validateAlternativePartnerResponseObject(AlternativePartner createdAlternativePartner, PartnerDirectoryParameterRequest partnerDirectoryParameterRequest) {
        if (createdAlternativePartner == null) {
            String errorMsg = String.format("Couldn't create alternative partner with agency %s, scheme %s and id %s",
                    partnerDirectoryParameterRequest.getPartnerDirectoryParameterMetadata().getAgency(),
                    partnerDirectoryParameterRequest.getPartnerDirectoryParameterMetadata().getScheme(),
                    partnerDirectoryParameterRequest.getPartnerDirectoryParameterMetadata().getId()
            );
            throw new ApplicationException(errorMsg);
        }
    }

    /**
     * Search criteria for the retrieve listing: only the latest version of each object, not
     * deleted, for this agent, in the partner directory registry, with PD_PARTNER objects
     * excluded.
     */
    private TrackedObjectSearchCriteria createTrackedObjectSearchCriteria(String agentId, String organizationId) {
        TrackedObjectSearchCriteria trackedObjectSearchCriteria = new TrackedObjectSearchCriteria(organizationId);
        trackedObjectSearchCriteria.setIsLastObjects(true);
        trackedObjectSearchCriteria.setIsDeleted(false);
        trackedObjectSearchCriteria.setAgentId(agentId);
        trackedObjectSearchCriteria.setRegistryTypes(Collections.singletonList(RegistryType.PARTNER_DIRECTORY));
        trackedObjectSearchCriteria.setExcludedTrackedObjectTypes(Collections.singletonList(TrackedObjectType.PD_PARTNER));
        return trackedObjectSearchCriteria;
    }

    /**
     * Turns a tracked object into a parameter view. Binary parameters get only their content type,
     * alternative partners get agency and scheme from the name, and every other type gets its text
     * value loaded from the blob store.
     */
    private PartnerDirectoryParameter createParameterFromTrackedObject(TrackedObject trackedObject, boolean batchMode) {
        PartnerDirectoryParameter partnerDirectoryParameter = new PartnerDirectoryParameter();
        partnerDirectoryParameter.setType(trackedObject.getObjectType());
        partnerDirectoryParameter.setPayloadId(trackedObject.getPayloadId());
        partnerDirectoryParameter.setTrackedObjectId(trackedObject.getId());
        partnerDirectoryParameter.setAgentId(trackedObject.getAgentId());
        if (partnerDirectoryParameter.getType().equals(TrackedObjectType.BINARY_PARAMETER)) {
            partnerDirectoryParameter.setContentType(trackedObject.getDeserializedAdditionalData().getContentType());
        } else if (!partnerDirectoryParameter.getType().equals(TrackedObjectType.ALTERNATIVE_PARTNER)) {
            // String values are loaded eagerly here, one blob lookup per string parameter, using
            // the same batchMode flag as the search.
            BlobStoreEntry blobStoreEntry = blobStoreEntryDao.getByIdAndOrganizationId(trackedObject.getPayloadId(),
                    trackedObject.getOrganizationId(),
                    batchMode);
            // stringifyPayload must run before getStringifiedPayload, which reads what it
            // prepares.
            blobStoreEntry.stringifyPayload();
            partnerDirectoryParameter.setValue(blobStoreEntry.getStringifiedPayload());
        }
        if (partnerDirectoryParameter.getType().equals(TrackedObjectType.ALTERNATIVE_PARTNER)) {
            // The tracked object name is split on "|", for example "AG|SC|ID" gives agency "AG"
            // and scheme "SC". StringUtils.split drops empty tokens, so "AG||ID" yields ["AG",
            // "ID"] and the scheme would read "ID".
            partnerDirectoryParameter.setAgency(StringUtils.split(trackedObject.getName(), "|")[0]);
            partnerDirectoryParameter.setScheme(StringUtils.split(trackedObject.getName(), "|")[1]);
        }
        partnerDirectoryParameter.setPid(PartnerDirectoryUtils.retrievePid(trackedObject));
        partnerDirectoryParameter.setId(PartnerDirectoryUtils.retrieveParamIdFromName(trackedObject));
        partnerDirectoryParameter.setChangeBy(trackedObject.getChangeBy());
        partnerDirectoryParameter.setLastChangeDate(trackedObject.getLastChangeDate());
        return partnerDirectoryParameter;
    }

    /**
     * Updates an alternative partner, whose update request carries only the pid, then re-reads it
     * to get the stored modification time for the change record. An empty re-read raises
     * ApplicationException.
     */
    private AlternativePartner updateAlternativePartner(PartnerDirectoryParameterRequest partnerDirectoryParameterRequest, String userTechnicalId, Agent agent, boolean batchMode) {
        RequestContext targetRequestContext = requestContextCreationService.createRequestContext(agent);
        PartnerDirectoryParameterMetadata partnerDirectoryParameterMetadata = partnerDirectoryParameterRequest.getPartnerDirectoryParameterMetadata();
        // Builds the same "agency|scheme|id" name shape that createParameterFromTrackedObject
        // splits when listing.
        String objectName = String.format("%s|%s|%s", partnerDirectoryParameterMetadata.getAgency(), partnerDirectoryParameterMetadata.getScheme(), partnerDirectoryParameterMetadata.getId());
        AlternativePartnerUpdateRequest alternativePartnerUpdateRequest = createAlternativePartnerUpdateRequest(partnerDirectoryParameterRequest);
        partnerDirectoryClient.updateAlternativePartner(
                partnerDirectoryParameterMetadata.getAgency(),
                partnerDirectoryParameterMetadata.getScheme(),
                partnerDirectoryParameterMetadata.getId(),
                alternativePartnerUpdateRequest,
                targetRequestContext);

        Optional<AlternativePartner> updatedAlternativePartnerOpt =
                retrieveAlternativePartner(partnerDirectoryParameterMetadata.getAgency(), partnerDirectoryParameterMetadata.getScheme(), partnerDirectoryParameterMetadata.getId(), agent);

        if (updatedAlternativePartnerOpt.isEmpty()) {
            String errorMsg = String.format("Couldn't update alternative partner  with agency %s, scheme %s, and id %s", partnerDirectoryParameterMetadata.getAgency(), partnerDirectoryParameterMetadata.getScheme(), partnerDirectoryParameterMetadata.getId());
            throw new ApplicationException(errorMsg);
        }

        AlternativePartner updatedAlternativePartner = updatedAlternativePartnerOpt.get();

        ObjectVersionChangedByGarravan objectVersionChangedByGarravan = new ObjectVersionChangedByGarravan(
                agent.getOrganizationId(),
                partnerDirectoryParameterMetadata.getAgentId(),
                ObjectVersionChangedByGarravan.ChangeType.NEW_VERSION,
                partnerDirectoryParameterMetadata.getType(),
                objectName,
                updatedAlternativePartner.getLastModifiedTime(),
                userTechnicalId
        );
        objectVersionChangedByGarravanDao.insert(objectVersionChangedByGarravan, batchMode);

        log.debug("updatedAlternativePartner={} was updated", updatedAlternativePartner);
        return updatedAlternativePartner;
    }

    /**
     * Updates a binary or string parameter by id and pid, re-reads it, and records a NEW_VERSION
     * change using the re-read copy's modification date. An empty re-read raises
     * ApplicationException, and no record is written in that case.
     */
    private com.garravan.integration.cpi.entity.partner_directory.PartnerDirectoryParameter updatePartnerDirectoryParameterAccordingToObjectType(PartnerDirectoryParameterRequest partnerDirectoryParameterRequest, String userTechnicalId, Agent agent, boolean batchMode) {
        RequestContext targetRequestContext = requestContextCreationService.createRequestContext(agent);
        PartnerDirectoryParameterMetadata partnerDirectoryParameterMetadata = partnerDirectoryParameterRequest.getPartnerDirectoryParameterMetadata();
        String objectName = PartnerDirectoryUtils.createTrackedObjectNameFromPdIdentifiers(partnerDirectoryParameterMetadata.getPid(), partnerDirectoryParameterMetadata.getId());
        Optional<com.garravan.integration.cpi.entity.partner_directory.PartnerDirectoryParameter> updatedPartnerDirectoryParameterOpt;
        if (partnerDirectoryParameterMetadata.getType().equals(TrackedObjectType.BINARY_PARAMETER)) {
            BinaryParameterUpdateRequest binaryParameterUpdateRequest = createBinaryParameterUpdateRequest(partnerDirectoryParameterRequest);
            partnerDirectoryClient.updateBinaryParameter(
                    partnerDirectoryParameterMetadata.getId(),
                    partnerDirectoryParameterMetadata.getPid(),
                    binaryParameterUpdateRequest,
                    targetRequestContext);
            updatedPartnerDirectoryParameterOpt = retrieveBinaryParameter(partnerDirectoryParameterMetadata.getId(), partnerDirectoryParameterMetadata.getPid(), agent);
        } else {
            StringParameterUpdateRequest stringParameterUpdateRequest = createStringParameterUpdateRequest(partnerDirectoryParameterRequest);
            partnerDirectoryClient.updateStringParameter(
                    partnerDirectoryParameterMetadata.getId(),
                    partnerDirectoryParameterMetadata.getPid(),
                    stringParameterUpdateRequest,
                    targetRequestContext);
            updatedPartnerDirectoryParameterOpt = retrieveStringParameter(partnerDirectoryParameterMetadata.getId(), partnerDirectoryParameterMetadata.getPid(), agent);
        }

        if (updatedPartnerDirectoryParameterOpt.isEmpty()) {
            String errorMsg = String.format("Couldn't update parameter with pid %s and id %s", partnerDirectoryParameterMetadata.getPid(), partnerDirectoryParameterMetadata.getId());
            throw new ApplicationException(errorMsg);
        }

        com.garravan.integration.cpi.entity.partner_directory.PartnerDirectoryParameter updatedPartnerDirectoryParameter = updatedPartnerDirectoryParameterOpt.get();

        ObjectVersionChangedByGarravan objectVersionChangedByGarravan = new ObjectVersionChangedByGarravan(
                agent.getOrganizationId(),
                partnerDirectoryParameterMetadata.getAgentId(),
                ObjectVersionChangedByGarravan.ChangeType.NEW_VERSION,
                partnerDirectoryParameterMetadata.getType(),
                objectName,
                updatedPartnerDirectoryParameter.getModificationDate(),
                userTechnicalId
        );
        objectVersionChangedByGarravanDao.insert(objectVersionChangedByGarravan, batchMode);

        log.debug("updatedPartnerDirectoryParameter={} was updated", updatedPartnerDirectoryParameter);
        return updatedPartnerDirectoryParameter;
    }

    /**
     * Non-null, non-empty bytes win over the String value. For example, valueBytes of length 0
     * with value "abc" sends "abc", and both travel with the metadata's content type.
     */
    private BinaryParameterUpdateRequest createBinaryParameterUpdateRequest(PartnerDirectoryParameterRequest partnerDirectoryParameterRequest) {
        if (Optional.ofNullable(partnerDirectoryParameterRequest.getValueBytes()).isPresent() && partnerDirectoryParameterRequest.getValueBytes().length > 0) {
            return new BinaryParameterUpdateRequest(partnerDirectoryParameterRequest.getValueBytes(),
                    partnerDirectoryParameterRequest.getPartnerDirectoryParameterMetadata().getContentType());
        }
        return new BinaryParameterUpdateRequest(partnerDirectoryParameterRequest.getValue(),
                partnerDirectoryParameterRequest.getPartnerDirectoryParameterMetadata().getContentType());
    }

    /**
     * Same preference as the binary builder; bytes are decoded as UTF-8 before being sent as a
     * string value.
     */
    private StringParameterUpdateRequest createStringParameterUpdateRequest(PartnerDirectoryParameterRequest partnerDirectoryParameterRequest) {
        if (Optional.ofNullable(partnerDirectoryParameterRequest.getValueBytes()).isPresent() && partnerDirectoryParameterRequest.getValueBytes().length > 0) {
            return new StringParameterUpdateRequest(new String(partnerDirectoryParameterRequest.getValueBytes(), StandardCharsets.UTF_8));
        }
        return new StringParameterUpdateRequest(partnerDirectoryParameterRequest.getValue());
    }

    /**
     * Only the pid is sent; agency, scheme and id identify the partner in the update call's path
     * arguments.
     */
    private AlternativePartnerUpdateRequest createAlternativePartnerUpdateRequest(PartnerDirectoryParameterRequest partnerDirectoryParameterRequest) {
        return new AlternativePartnerUpdateRequest(partnerDirectoryParameterRequest.getPartnerDirectoryParameterMetadata().getPid());
    }

    /**
     * Chooses the bytes constructor when bytes are non-null and non-empty, otherwise the String
     * constructor, keeping the id, pid and content type from the metadata.
     */
    private BinaryParameterCreationRequest initializeBinaryParameterCreationRequest(PartnerDirectoryParameterRequest partnerDirectoryParameterRequest, String valueToSubmit, byte[] valueToSubmitBytes) {
        PartnerDirectoryParameterMetadata partnerDirectoryParameterMetadata = partnerDirectoryParameterRequest.getPartnerDirectoryParameterMetadata();
        if (Optional.ofNullable(valueToSubmitBytes).isPresent() && valueToSubmitBytes.length > 0) {
            return new BinaryParameterCreationRequest(
                    partnerDirectoryParameterMetadata.getId(),
                    partnerDirectoryParameterMetadata.getPid(),
                    valueToSubmitBytes,
                    partnerDirectoryParameterMetadata.getContentType()
            );
        }
        return new BinaryParameterCreationRequest(
                partnerDirectoryParameterMetadata.getId(),
                partnerDirectoryParameterMetadata.getPid(),
                valueToSubmit,
                partnerDirectoryParameterMetadata.getContentType()
        );
    }

    /**
     * Copies type, payload id and the given identifiers into new metadata; the content type is set
     * only for binary parameters and stays unset for other types.
     */
    private static PartnerDirectoryParameterMetadata createPartnerDirectoryParameterMetadata(TrackedObject trackedObject, String pid, String paramId, String agentId) {
        PartnerDirectoryParameterMetadata partnerDirectoryParameterMetadata = new PartnerDirectoryParameterMetadata();
        partnerDirectoryParameterMetadata.setType(trackedObject.getObjectType());
        partnerDirectoryParameterMetadata.setPayloadId(trackedObject.getPayloadId());
        partnerDirectoryParameterMetadata.setPid(pid);
        partnerDirectoryParameterMetadata.setId(paramId);
        partnerDirectoryParameterMetadata.setAgentId(agentId);
        if (partnerDirectoryParameterMetadata.getType().equals(TrackedObjectType.BINARY_PARAMETER)) {
            partnerDirectoryParameterMetadata.setContentType(trackedObject.getDeserializedAdditionalData().getContentType());
        }
        return partnerDirectoryParameterMetadata;
    }

    /**
     * Same bytes-first rule as the binary builder; here new String(byte[]) decodes with the
     * platform default charset, unlike the UTF-8 decoding in the string update builder.
     */
    private StringParameterCreationRequest initializeStringParameterCreationRequest(PartnerDirectoryParameterRequest partnerDirectoryParameterRequest, String valueToSubmit, byte[] valueToSubmitBytes) {
        PartnerDirectoryParameterMetadata partnerDirectoryParameterMetadata = partnerDirectoryParameterRequest.getPartnerDirectoryParameterMetadata();
        if (Optional.ofNullable(valueToSubmitBytes).isPresent() && valueToSubmitBytes.length > 0) {
            return new StringParameterCreationRequest(
                    partnerDirectoryParameterMetadata.getId(),
                    partnerDirectoryParameterMetadata.getPid(),
                    new String(valueToSubmitBytes)
            );
        }
        return new StringParameterCreationRequest(
                partnerDirectoryParameterMetadata.getId(),
                partnerDirectoryParameterMetadata.getPid(),
                valueToSubmit
        );
    }

    /**
     * Constructor arguments in order: agency, scheme, id, pid, all from the request metadata.
     */
    private AlternativePartnerCreationRequest initializeAlternativePartnerCreationRequest(PartnerDirectoryParameterRequest partnerDirectoryParameterRequest) {
        PartnerDirectoryParameterMetadata partnerDirectoryParameterMetadata = partnerDirectoryParameterRequest.getPartnerDirectoryParameterMetadata();
        return new AlternativePartnerCreationRequest(
                partnerDirectoryParameterMetadata.getAgency(),
                partnerDirectoryParameterMetadata.getScheme(),
                partnerDirectoryParameterMetadata.getId(),
                partnerDirectoryParameterMetadata.getPid()
        );
    }

    /**
     * A (pid, id) pair with value-based equals and hashCode generated by Lombok, used so that
     * List.contains in submitPartnerDirectoryParameters matches by content.
     */
    @AllArgsConstructor
    @Getter
    @EqualsAndHashCode
    @ToString
    public static class PartnerDirectoryIdentifiers {
        private String pid;
        private String id;
    }

}
