/*
 * Shared base of the Cloud Integration import and rollback services. It reads the target tenant's
 * state: a package by technical name and the current data of an artifact. It also decides and
 * starts iflow deployment, compares iflow configurations, copies package tags from a stored
 * payload, finds, deletes and uploads package documents, sets custom tags, and builds security
 * content requests. Every tenant call first builds a request context from the agent through
 * requestContextCreationService. The document and custom tag methods catch each failure and write
 * it to the transport process progress. Reading package metadata and finding the iflow name to
 * deploy throw ApplicationException instead.
 */
package com.garravan.irt.devops.transport.transportprocess.execution.cpi;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.dataformat.xml.XmlMapper;
import com.garravan.diff.core.dto.DiffReport;
import com.garravan.integration.common.entity.RequestContext;
import com.garravan.integration.cpi.client.CpiIntegrationDocumentClient;
import com.garravan.integration.cpi.client.CpiIntegrationFlowClient;
import com.garravan.integration.cpi.client.CpiIntegrationFlowExternalConfigurationsClient;
import com.garravan.integration.cpi.client.CpiMessageMappingClient;
import com.garravan.integration.cpi.client.CpiRuntimeArtifactClient;
import com.garravan.integration.cpi.client.CpiScriptCollectionClient;
import com.garravan.integration.cpi.client.CpiValueMappingClient;
import com.garravan.integration.cpi.client.CustomTagsConfigurationClient;
import com.garravan.integration.cpi.client.IntegrationContentClient;
import com.garravan.integration.cpi.client.IntegrationPackageClient;
import com.garravan.integration.cpi.client.IntegrationPackageCustomTagsClient;
import com.garravan.integration.cpi.entity.designtime_artifacts.CreateOrUpdatePackageRequest;
import com.garravan.integration.cpi.entity.designtime_artifacts.IntegrationPackage;
import com.garravan.integration.cpi.entity.runtime_artifacts.CpiExternalConfiguration;
import com.garravan.integration.cpi.entity.security.request.OAuth2ClientCredentialsRequest;
import com.garravan.integration.cpi.entity.security.request.SecureParameterRequest;
import com.garravan.integration.cpi.entity.security.request.SecurityContentRequest;
import com.garravan.integration.cpi.entity.security.request.UserCredentialsRequest;
import com.garravan.integration.cpi.entity.tags.CustomTag;
import com.garravan.irt.common.dto.criteria.TrackedObjectSearchCriteria;
import com.garravan.irt.common.exception.ApplicationException;
import com.garravan.irt.common.facade.SecurityContentObjectsServiceFacade;
import com.garravan.irt.common.facade.TrackedObjectsComparisonServiceFacade;
import com.garravan.irt.common.integration.RequestContextCreationService;
import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.BlobStoreEntry;
import com.garravan.irt.common.model.CpiIntegrationObjectData;
import com.garravan.irt.common.model.LandscapeItem;
import com.garravan.irt.common.model.SecurityContentCredential;
import com.garravan.irt.common.model.TrackedObject;
import com.garravan.irt.common.model.enumeration.TrackedObjectType;
import com.garravan.irt.common.model.transport.TransportItem;
import com.garravan.irt.cpi.integration.CpiIntegrationObjectDataRuntimeLoader;
import com.garravan.irt.dao.AgentMapper;
import com.garravan.irt.dao.BlobStoreEntryMapper;
import com.garravan.irt.dao.TicketMapper;
import com.garravan.irt.dao.TrackedObjectsMapper;
import com.garravan.irt.dao.TransportConfigurationMapper;
import com.garravan.irt.dao.daowrapper.AgentDao;
import com.garravan.irt.dao.daowrapper.BlobStoreEntryDao;
import com.garravan.irt.dao.daowrapper.SecurityContentCredentialDao;
import com.garravan.irt.dao.daowrapper.TicketDao;
import com.garravan.irt.dao.daowrapper.TrackedObjectDao;
import com.garravan.irt.dao.daowrapper.TransportDao;
import com.garravan.irt.devops.landscape.LandscapeService;
import com.garravan.irt.devops.transport.AbstractTransportService;
import com.garravan.irt.devops.transport.transportconfiguration.TransportConfigurationSimpleService;
import com.garravan.irt.devops.transport.transportprocess.domain.TransportProcess;
import com.garravan.irt.devops.transport.transportprocess.execution.TargetTransportItemHandler;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.List;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.json.JSONObject;

/**
 * What the import and the rollback of Cloud Integration objects share: the tenant clients and the
 * package, document, tag, configuration and deployment steps.
 */
@Slf4j
public abstract class AbstractCpiTransportService extends AbstractTransportService {

    /**
     * The object types treated as package documents; both document searches use this list as their
     * object type filter.
     */
    private static final List<TrackedObjectType> DOCUMENT_TYPES = List.of(TrackedObjectType.FILE_DOCUMENT, TrackedObjectType.URL_DOCUMENT);

    /**
     * Unknown properties are ignored, so package XML holding elements that IntegrationPackage does
     * not map still deserializes. The cast is needed because configure returns the ObjectMapper
     * type. One static instance is shared by all subclasses.
     */
    private static final XmlMapper PACKAGE_METADATA_MAPPER = (XmlMapper) new XmlMapper().configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

    protected final SecurityContentCredentialDao securityContentCredentialDao;
    protected final IntegrationContentClient integrationContentClient;
    protected final CpiIntegrationFlowExternalConfigurationsClient cpiIntegrationFlowExternalConfigurationsClient;
    protected final CpiIntegrationFlowClient cpiIntegrationFlowClient;
    protected final CpiValueMappingClient cpiValueMappingClient;
    protected final CpiScriptCollectionClient cpiScriptCollectionClient;
    protected final CpiMessageMappingClient cpiMessageMappingClient;
    protected final CpiIntegrationObjectDataRuntimeLoader cpiIntegrationObjectDataRuntimeLoader;
    protected final IntegrationPackageClient integrationPackageClient;
    protected final CpiRuntimeArtifactClient cpiRuntimeArtifactClient;
    protected final TargetTransportItemHandler targetTransportItemHandler;
    protected final CpiIntegrationDocumentClient cpiIntegrationDocumentClient;
    protected final IntegrationPackageCustomTagsClient integrationPackageCustomTagsClient;
    protected final CustomTagsConfigurationClient customTagsConfigurationClient;
    protected final RequestContextCreationService requestContextCreationService;
    protected final TrackedObjectsComparisonServiceFacade trackedObjectsComparisonServiceFacade;
    protected final SecurityContentObjectsServiceFacade securityContentObjectsServiceFacade;

    @SuppressWarnings("java:S107")
    protected AbstractCpiTransportService(
        TicketMapper ticketMapper,
        TrackedObjectsMapper trackedObjectsMapper,
        BlobStoreEntryMapper blobStoreEntryMapper,
        TransportConfigurationMapper transportConfigurationMapper,
        AgentMapper agentMapper,
        TransportDao transportDao,
        TicketDao ticketDao,
        BlobStoreEntryDao blobStoreEntryDao,
        AgentDao agentDao,
        LandscapeService landscapeService,
        SecurityContentCredentialDao securityContentCredentialDao,
        IntegrationContentClient integrationContentClient,
        CpiIntegrationFlowExternalConfigurationsClient cpiIntegrationFlowExternalConfigurationsClient,
        ObjectMapper jsonObjectMapper,
        CpiIntegrationFlowClient cpiIntegrationFlowClient,
        CpiValueMappingClient cpiValueMappingClient,
        CpiScriptCollectionClient cpiScriptCollectionClient,
        CpiMessageMappingClient cpiMessageMappingClient,
        CpiIntegrationObjectDataRuntimeLoader cpiIntegrationObjectDataRuntimeLoader,
        IntegrationPackageClient integrationPackageClient,
        TransportConfigurationSimpleService transportConfigurationSimpleService,
        TrackedObjectDao trackedObjectDao,
        CpiRuntimeArtifactClient cpiRuntimeArtifactClient,
        TargetTransportItemHandler targetTransportItemHandler,
        CpiIntegrationDocumentClient cpiIntegrationDocumentClient,
        IntegrationPackageCustomTagsClient integrationPackageCustomTagsClient,
        CustomTagsConfigurationClient customTagsConfigurationClient,
        RequestContextCreationService requestContextCreationService,
        TrackedObjectsComparisonServiceFacade trackedObjectsComparisonServiceFacade,
        SecurityContentObjectsServiceFacade securityContentObjectsServiceFacade
    ) {
        // The base class takes the mappers, DAOs, landscape service, JSON mapper and configuration
        // service. The Cloud Integration clients and facades are kept in this class as protected
        // final fields for subclasses.
        super(
            ticketMapper,
            trackedObjectsMapper,
            blobStoreEntryMapper,
            transportConfigurationMapper,
            agentMapper,
            landscapeService,
            jsonObjectMapper,
            trackedObjectDao,
            transportDao,
            ticketDao,
            blobStoreEntryDao,
            transportConfigurationSimpleService,
            agentDao
        );
        this.securityContentCredentialDao = securityContentCredentialDao;
        this.integrationContentClient = integrationContentClient;
        this.cpiIntegrationFlowExternalConfigurationsClient = cpiIntegrationFlowExternalConfigurationsClient;
        this.cpiIntegrationFlowClient = cpiIntegrationFlowClient;
        this.cpiValueMappingClient = cpiValueMappingClient;
        this.cpiScriptCollectionClient = cpiScriptCollectionClient;
        this.cpiMessageMappingClient = cpiMessageMappingClient;
        this.cpiIntegrationObjectDataRuntimeLoader = cpiIntegrationObjectDataRuntimeLoader;
        this.integrationPackageClient = integrationPackageClient;
        this.cpiRuntimeArtifactClient = cpiRuntimeArtifactClient;
        this.targetTransportItemHandler = targetTransportItemHandler;
        this.cpiIntegrationDocumentClient = cpiIntegrationDocumentClient;
        this.integrationPackageCustomTagsClient = integrationPackageCustomTagsClient;
        this.customTagsConfigurationClient = customTagsConfigurationClient;
        this.requestContextCreationService = requestContextCreationService;
        this.trackedObjectsComparisonServiceFacade = trackedObjectsComparisonServiceFacade;
        this.securityContentObjectsServiceFacade = securityContentObjectsServiceFacade;
    }

    /**
     * Null when the package does not exist on the system.
     */
    protected IntegrationPackage getIntegrationPackageIfExists(Agent agent, String packageTechnicalName) {
        // A new request context is built for the agent on each call. The client's result is
        // returned unchanged, with no extra check here.
        return integrationPackageClient.getIntegrationPackageByTechnicalName(requestContextCreationService.createRequestContext(agent), packageTechnicalName, false);
    }

    /**
     * The artifact as the system shows it now; null when it or its package does not exist.
     */
    protected CpiIntegrationObjectData getArtifactData(Agent agent, IntegrationPackage integrationPackage, String artifactTechnicalName, TrackedObjectType artifactType) {
        // A missing package short-circuits, so the result of getIntegrationPackageIfExists can be
        // passed in directly and no lookup runs without package names.
        if (integrationPackage == null) {
            return null;
        }
        // The loader gets the package's technical name, displayed name and external id together
        // with the artifact's name and type; its result is returned as is.
        return cpiIntegrationObjectDataRuntimeLoader.getCpiArtifact(
            agent,
            integrationPackage.getTechnicalName(),
            integrationPackage.getDisplayedName(),
            integrationPackage.getExternalId(),
            artifactTechnicalName,
            artifactType
        );
    }

    /**
     * Deploys the iflow when the target landscape item asks for deployment after transport and the
     * iflow or its configuration changed; returns whether a deployment was started.
     */
    protected boolean deployIFlowIfNecessary(
        IntegrationPackage targetPackage,
        LandscapeItem targetLandscapeItem,
        TransportItem targetTransportItem,
        RequestContext targetRequestContext,
        CpiIntegrationObjectData changedIFlow,
        boolean iFlowConfigurationApplied
    ) {
        // Deployment is skipped when the landscape item does not deploy after transport, or when
        // there is no changed iflow and no applied configuration. Example: deploy flag true,
        // changedIFlow null, iFlowConfigurationApplied true passes this check and later deploys by
        // name through the public API.
        if (!targetLandscapeItem.getDeserializedAdditionalData().isDeployAfterTransport() || (changedIFlow == null && !iFlowConfigurationApplied)) {
            return false;
        }
        // The name is taken in order from the changed iflow's technical name, then the transport
        // item's object name, then the name of its tracked object.
        String iFlowName = changedIFlow != null ? changedIFlow.getTechnicalName() : targetTransportItem.getObjectName();
        if (iFlowName == null && targetTransportItem.getTrackedObject() != null) {
            iFlowName = targetTransportItem.getTrackedObject().getName();
        }
        // When none of the three sources gives a name, the method throws rather than starting a
        // deployment without a name.
        if (iFlowName == null) {
            throw new ApplicationException(String.format("The iflow of transport item %s to deploy is not known", targetTransportItem.getId()));
        }
        // The package-scoped deploy needs the package and iflow external ids, so it runs only when
        // both the changed iflow data and the target package are present. A configuration-only
        // change deploys by name.
        if (changedIFlow != null && targetPackage != null) {
            cpiIntegrationFlowClient.deployIFlow(targetRequestContext, targetPackage.getExternalId(), changedIFlow.getExternalId(), iFlowName);
        } else {
            cpiIntegrationFlowClient.deployIFlowViaPublicApi(targetRequestContext, iFlowName);
        }
        log.debug("Deployment of iflow {} was triggered", iFlowName);
        // True is returned once the client call returns without an exception; an exception from
        // either deploy call propagates to the caller.
        return true;
    }

    /**
     * Loads the iflow's current external configurations from the target tenant by name. It hands
     * the new list first and the existing list second to the comparison facade, which produces the
     * report.
     */
    protected DiffReport compareIFlowConfigurations(Agent targetAgent, String iFlowName, List<CpiExternalConfiguration> newCpiExternalConfigurations) {
        List<CpiExternalConfiguration> existingCpiExternalConfigurations = cpiIntegrationFlowExternalConfigurationsClient.getCpiExternalConfigurations(
            requestContextCreationService.createRequestContext(targetAgent),
            iFlowName
        );
        return trackedObjectsComparisonServiceFacade.compareIFlowConfigurations(newCpiExternalConfigurations, existingCpiExternalConfigurations);
    }

    /**
     * The tags of a package (keywords, products, countries, industries, lines of business) are
     * part of its stored payload, which is the package metadata (XML) as the system returned it.
     */
    protected void enrichCreateOrUpdatePackageRequestWithTagsFromPrevPackagePayload(
        CreateOrUpdatePackageRequest createOrUpdatePackageRequest, TrackedObject prevPackage, boolean batchMode
    ) {
        // With no payload id, or with no blob entry for it, nothing is copied and the request
        // keeps its own tag values.
        if (prevPackage.getPayloadId() == null) {
            return;
        }
        // batchMode is passed through to the DAO unchanged.
        BlobStoreEntry payloadEntry = blobStoreEntryDao.getById(prevPackage.getPayloadId(), batchMode);
        if (payloadEntry == null) {
            return;
        }
        IntegrationPackage packageMetadata;
        try {
            // The decompressed payload is parsed as XML into IntegrationPackage; only the tag
            // getters are read from the result.
            packageMetadata = PACKAGE_METADATA_MAPPER.readValue(payloadEntry.getDecompressedPayload(), IntegrationPackage.class);
        } catch (IOException ex) {
            // A parse failure becomes an ApplicationException that names the package and keeps the
            // original exception as its cause.
            throw new ApplicationException(String.format("Metadata of package %s cannot be read", prevPackage.getName()), ex);
        }
        // All five tag fields are overwritten with what the stored metadata holds, including null
        // values.
        createOrUpdatePackageRequest.setKeywords(packageMetadata.getKeywords());
        createOrUpdatePackageRequest.setProducts(packageMetadata.getProducts());
        createOrUpdatePackageRequest.setCountries(packageMetadata.getCountries());
        createOrUpdatePackageRequest.setIndustries(packageMetadata.getIndustries());
        createOrUpdatePackageRequest.setLineOfBusiness(packageMetadata.getLineOfBusiness());
    }

    /**
     * Returns the latest, non-deleted file and URL documents of the agent whose software component
     * name equals the package technical name.
     */
    protected List<TrackedObject> retrieveDocumentsFromPackageTechnicalName(String packageTechnicalName, Agent agent, boolean batchMode) {
        return trackedObjectDao.searchByCriteria(
            TrackedObjectSearchCriteria.builder(agent.getOrganizationId())
                .agentId(agent.getId())
                .objectTypes(DOCUMENT_TYPES)
                .swcNames(List.of(packageTechnicalName))
                .isLastObjects(true)
                .isDeleted(false)
                .build(),
            batchMode
        );
    }

    /**
     * Runs the same search as retrieveDocumentsFromPackageTechnicalName, but takes the
     * organization, agent and package name from the tracked package rather than from an agent.
     */
    protected List<TrackedObject> getDocumentsOfPackage(TrackedObject integrationPackage, boolean batchMode) {
        return trackedObjectDao.searchByCriteria(
            TrackedObjectSearchCriteria.builder(integrationPackage.getOrganizationId())
                .agentId(integrationPackage.getAgentId())
                .objectTypes(DOCUMENT_TYPES)
                .swcNames(List.of(integrationPackage.getName()))
                .isLastObjects(true)
                .isDeleted(false)
                .build(),
            batchMode
        );
    }

    /**
     * A document that cannot be deleted is reported in the progress and the others are still
     * deleted.
     */
    protected void executeDocumentDeletionToTargetPackage(List<TrackedObject> documents, Agent targetAgent, TransportProcess transportProcess) {
        // One request context is built and reused for every document in the loop.
        RequestContext requestContext = requestContextCreationService.createRequestContext(targetAgent);
        for (TrackedObject document : documents) {
            try {
                // The package is looked up for each document by its own swcName, so documents of
                // different packages can be deleted in one call. This costs one tenant lookup per
                // document.
                IntegrationPackage integrationPackage = getIntegrationPackageIfExists(targetAgent, document.getSwcName());
                if (integrationPackage == null) {
                    // A document whose package is no longer on the target is skipped with no
                    // progress entry.
                    continue;
                }
                cpiRuntimeArtifactClient.deleteArtifact(integrationPackage.getExternalId(), document.getExternalId(), document.getName(), requestContext);
                transportProcess.logProgress(String.format("Document %s was deleted from package %s", document.getDisplayedName(), document.getSwcName()));
            } catch (Exception ex) {
                transportProcess.logProgress(String.format("Document %s couldn't be deleted: %s", document.getDisplayedName(), ExceptionUtils.getMessage(ex)));
            }
        }
    }

    /**
     * File documents are uploaded with their stored content, URL documents with their URL.
     */
    protected void uploadDocumentsToTargetPackage(
        IntegrationPackage targetPackage,
        TrackedObjectSearchCriteria documentsSearchCriteria,
        TransportProcess transportProcess,
        Agent targetAgent,
        boolean batchMode
    ) {
        // The caller's search criteria choose which documents are uploaded; one request context
        // serves all of them.
        RequestContext requestContext = requestContextCreationService.createRequestContext(targetAgent);
        for (TrackedObject document : trackedObjectDao.searchByCriteria(documentsSearchCriteria, batchMode)) {
            try {
                // Content stays null for URL documents and for file documents without a payload
                // id, and the upload receives that null.
                byte[] content = null;
                if (TrackedObjectType.FILE_DOCUMENT.equals(document.getObjectType()) && document.getPayloadId() != null) {
                    // The stored payload is read through the base class, using the document's
                    // organization and payload id.
                    content = getPayloadById(document.getOrganizationId(), document.getPayloadId(), batchMode);
                }
                // The object type is sent as its enum name, and the URL from the additional data
                // is passed for every document, whatever its type.
                cpiIntegrationDocumentClient.uploadDocument(
                    requestContext,
                    targetPackage.getExternalId(),
                    document.getName(),
                    document.getDisplayedName(),
                    document.getObjectType().name(),
                    content,
                    document.getDeserializedAdditionalData().getUrl()
                );
                transportProcess.logProgress(String.format("Document %s was uploaded to package %s", document.getDisplayedName(), targetPackage.getTechnicalName()));
            } catch (Exception ex) {
                // A failed upload is written to progress, and the remaining documents are still
                // uploaded.
                transportProcess.logProgress(String.format("Document %s couldn't be uploaded: %s", document.getDisplayedName(), ExceptionUtils.getMessage(ex)));
            }
        }
    }

    protected void addCustomTagsToTargetPackage(List<CustomTag> customTags, IntegrationPackage targetPackage, TransportProcess transportProcess, Agent targetAgent) {
        try {
            // The tags are set on the package by its technical name. Any failure only adds a
            // progress message, so the transport goes on without the tags.
            integrationPackageCustomTagsClient.updateCustomTags(requestContextCreationService.createRequestContext(targetAgent), targetPackage.getTechnicalName(), customTags);
        } catch (Exception ex) {
            transportProcess.logProgress(String.format("Custom tags of package %s couldn't be set: %s", targetPackage.getTechnicalName(), ExceptionUtils.getMessage(ex)));
        }
    }

    /**
     * Builds the tenant request for a security content object from its stored description (the
     * non-secret fields) and the stored secret.
     */
    protected static final class SecurityContentRequestFactory {

        /**
         * Private constructor: the factory is used only through its static method.
         */
        private SecurityContentRequestFactory() {
        }

        /**
         * Picks the request class by object type. The non-secret fields come from description keys
         * through optString, and an absent key gives null, except Kind, which defaults to
         * "default". The stored credential fills the password, client secret or secure parameter.
         * Any other type throws. Example: USER_CREDENTIALS with description {"User":"u1"} gives
         * kind "default", user "u1", companyId null, password equal to the stored credential, and
         * description "".
         */
        public static SecurityContentRequest createSecurityContentRequest(
            TrackedObjectType objectType, String name, SecurityContentCredential credential, JSONObject description
        ) {
            SecurityContentRequest request;
            switch (objectType) {
                case USER_CREDENTIALS -> {
                    UserCredentialsRequest userCredentialsRequest = new UserCredentialsRequest();
                    userCredentialsRequest.setKind(description.optString("Kind", "default"));
                    userCredentialsRequest.setUser(description.optString("User", null));
                    userCredentialsRequest.setCompanyId(description.optString("CompanyId", null));
                    userCredentialsRequest.setPassword(credential.getCredential());
                    request = userCredentialsRequest;
                }
                case OAUTH2_CLIENT_CREDENTIALS -> {
                    OAuth2ClientCredentialsRequest oAuth2Request = new OAuth2ClientCredentialsRequest();
                    oAuth2Request.setTokenServiceUrl(description.optString("TokenServiceUrl", null));
                    oAuth2Request.setClientId(description.optString("ClientId", null));
                    oAuth2Request.setClientAuthentication(description.optString("ClientAuthentication", null));
                    oAuth2Request.setScope(description.optString("Scope", null));
                    oAuth2Request.setScopeContentType(description.optString("ScopeContentType", null));
                    oAuth2Request.setResource(description.optString("Resource", null));
                    oAuth2Request.setAudience(description.optString("Audience", null));
                    oAuth2Request.setClientSecret(credential.getCredential());
                    request = oAuth2Request;
                }
                case SECURE_PARAMETER -> {
                    SecureParameterRequest secureParameterRequest = new SecureParameterRequest();
                    secureParameterRequest.setSecureParam(credential.getCredential());
                    request = secureParameterRequest;
                }
                default -> throw new ApplicationException(String.format("%s is not a security content type", objectType));
            }
            request.setName(name);
            // defaultString turns an absent Description into an empty string instead of null.
            request.setDescription(StringUtils.defaultString(description.optString("Description", null)));
            return request;
        }
    }
}
