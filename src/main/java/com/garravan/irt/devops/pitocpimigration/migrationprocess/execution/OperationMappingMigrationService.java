/*
 * Migrates an operation mapping and its child resources into a CPI integration flow, in two
 * phases. The check methods load the mapping tree and convert its message mappings, XSL and Java
 * programs, function libraries and imported archives. They then pack the inputs into an archive
 * and return a preview holding the logs, the processed CPI resources and, when asked, new BPMN
 * XML. buildIFlow later unpacks that archive, converts the inputs again and stores a bundled model
 * on the process context. The upload, create, deploy, B2B-object and activation steps fetch a
 * context by process id and read the bundled model and requests from it.
 */
package com.garravan.irt.devops.pitocpimigration.migrationprocess.execution;

import com.garravan.integration.common.entity.RequestContext;
import com.garravan.integration.cpi.client.CpiIntegrationFlowClient;
import com.garravan.integration.cpi.client.IntegrationPackageClient;
import com.garravan.integration.cpi.entity.designtime_artifacts.CreateIFlowRequest;
import com.garravan.integration.cpi.entity.designtime_artifacts.CreateOrUpdatePackageRequest;
import com.garravan.integration.cpi.entity.designtime_artifacts.IntegrationPackage;
import com.garravan.integration.cpi.entity.designtime_artifacts.UpdateIFlowRequest;
import com.garravan.integration.directory.dto.CommunicationChannelDirection;
import com.garravan.irt.common.exception.ApplicationException;
import com.garravan.irt.common.facade.AgreementTaskServiceFacade;
import com.garravan.irt.common.integration.RequestContextCreationService;
import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.BlobStoreEntry;
import com.garravan.irt.common.model.CpiIntegrationObjectData;
import com.garravan.irt.common.model.IntegrationObject;
import com.garravan.irt.common.model.MigrationTemplate;
import com.garravan.irt.common.model.TrackedObject;
import com.garravan.irt.common.model.cpiobjectmodel.IFlowModel;
import com.garravan.irt.common.model.devops.pitocpimigration.B2BMigrationItem;
import com.garravan.irt.common.model.devops.pitocpimigration.B2BMigrationRequestData;
import com.garravan.irt.common.model.devops.pitocpimigration.CpiResource;
import com.garravan.irt.common.model.devops.pitocpimigration.CpiScriptResource;
import com.garravan.irt.common.model.enumeration.AdapterType;
import com.garravan.irt.common.model.enumeration.TrackedObjectType;
import com.garravan.irt.common.util.ErrorMessageCollector;
import com.garravan.irt.cpi.integration.CpiIntegrationObjectDataRuntimeLoader;
import com.garravan.irt.dao.daowrapper.AgentDao;
import com.garravan.irt.dao.daowrapper.B2BMigrationItemDao;
import com.garravan.irt.dao.daowrapper.BlobStoreEntryDao;
import com.garravan.irt.dao.daowrapper.MigrationTemplateDao;
import com.garravan.irt.dao.daowrapper.TrackedObjectDao;
import com.garravan.irt.dao.service.IntegrationObjectSearchService;
import com.garravan.irt.dao.service.TrackedObjectSearchService;
import com.garravan.irt.devops.pitocpimigration.conversion.B2BIFlowCreator;
import com.garravan.irt.devops.pitocpimigration.conversion.ConversionException;
import com.garravan.irt.devops.pitocpimigration.conversion.embedintoexistingiflow.LocalProcessDuplicationException;
import com.garravan.irt.devops.pitocpimigration.conversion.embedintoexistingiflow.LocalProcessesEmbedder;
import com.garravan.irt.devops.pitocpimigration.conversion.xslt.XsltData;
import com.garravan.irt.devops.pitocpimigration.dto.MigrationOptions;
import com.garravan.irt.devops.pitocpimigration.dto.ProfileType;
import com.garravan.irt.devops.pitocpimigration.dto.response.OperationMappingMigrationPreview;
import com.garravan.irt.devops.pitocpimigration.exception.MissingLinkException;
import com.garravan.irt.devops.pitocpimigration.exception.SynchronousOperationMappingIsNotSupportedException;
import com.garravan.irt.devops.pitocpimigration.logging.MigrationLogData;
import com.garravan.irt.devops.pitocpimigration.logging.MigrationLogStage;
import com.garravan.irt.devops.pitocpimigration.logging.MigrationLogType;
import com.garravan.irt.devops.pitocpimigration.logging.MigrationLogger;
import com.garravan.irt.devops.pitocpimigration.mapping.B2BMessageMappingData;
import com.garravan.irt.devops.pitocpimigration.mapping.MessageMappingConversionResult;
import com.garravan.irt.devops.pitocpimigration.mapping.MessageMappingConverter;
import com.garravan.irt.devops.pitocpimigration.mapping.OperationMappingEnricher;
import com.garravan.irt.devops.pitocpimigration.migrationprocess.api.OperationMappingMigrationCheckRequest;
import com.garravan.irt.devops.pitocpimigration.migrationprocess.api.OperationMappingMigrationRequest;
import com.garravan.irt.devops.pitocpimigration.migrationprocess.domain.MigrationProcessAbstractContext;
import com.garravan.irt.devops.pitocpimigration.migrationprocess.domain.MigrationProcessStage;
import com.garravan.irt.devops.pitocpimigration.migrationprocess.domain.OperationMappingMigrationCheckProcessContext;
import com.garravan.irt.devops.pitocpimigration.migrationprocess.domain.OperationMappingMigrationProcessContext;
import com.garravan.irt.devops.pitocpimigration.migrationprocess.process.MigrationProcessManager;
import com.garravan.irt.devops.pitocpimigration.model.datapreparation.ConversionArchiveData;
import com.garravan.irt.devops.pitocpimigration.model.datapreparation.ImportedArchiveInputData;
import com.garravan.irt.devops.pitocpimigration.model.datapreparation.JavaProgramInputData;
import com.garravan.irt.devops.pitocpimigration.model.datapreparation.MessageMappingInputData;
import com.garravan.irt.devops.pitocpimigration.model.datapreparation.PayloadEntity;
import com.garravan.irt.devops.pitocpimigration.model.datapreparation.ResourceConversionInputData;
import com.garravan.irt.devops.pitocpimigration.model.datapreparation.XslProgramInputData;
import com.garravan.irt.devops.pitocpimigration.model.mapping.CpiFunctionLibraryEntity;
import com.garravan.irt.devops.pitocpimigration.model.mapping.ESRObject;
import com.garravan.irt.devops.pitocpimigration.model.mapping.ExternalDefinitionEntity;
import com.garravan.irt.devops.pitocpimigration.model.mapping.MessageTypeWithWsdl;
import com.garravan.irt.devops.pitocpimigration.model.mapping.PiFunctionLibrary;
import com.garravan.irt.devops.pitocpimigration.model.operation.OperationMappingEntity;
import com.garravan.irt.devops.pitocpimigration.resourceconversion.ImportedArchiveConversionResult;
import com.garravan.irt.devops.pitocpimigration.resourceconversion.ImportedArchiveConverter;
import com.garravan.irt.devops.pitocpimigration.resourceconversion.JavaProgramConversionResult;
import com.garravan.irt.devops.pitocpimigration.resourceconversion.JavaProgramConverter;
import com.garravan.irt.devops.pitocpimigration.resourceconversion.ResourceConversionResult;
import com.garravan.irt.devops.pitocpimigration.resourceconversion.ResourceConverter;
import com.garravan.irt.devops.pitocpimigration.resourceconversion.ResourceType;
import com.garravan.irt.devops.pitocpimigration.resourceconversion.XslProgramConversionResult;
import com.garravan.irt.devops.pitocpimigration.resourceconversion.XslProgramConverter;
import com.garravan.irt.devops.pitocpimigration.sharedartifacts.SharedArtifactRegistry;
import com.garravan.irt.devops.pitocpimigration.sharedartifacts.SharedArtifactRegistryFactory;
import com.garravan.irt.devops.pitocpimigration.utils.BundledModelUtils;
import com.garravan.irt.devops.pitocpimigration.utils.FileNameFormatter;
import com.garravan.irt.devops.pitocpimigration.utils.MigrationUtils;
import com.garravan.irt.pro.WsdlClient;
import com.garravan.irt.service.LicenseService;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import net.lingala.zip4j.ZipFile;

import org.apache.camel.Body;
import org.apache.camel.Header;
import org.apache.commons.collections4.MapUtils;
import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.core.io.Resource;
import org.springframework.stereotype.Service;

@Slf4j
@Service
public class OperationMappingMigrationService extends AbstractMigrationService {

    /**
     * Jar names compared with the name MigrationUtils builds from an imported archive's tracked
     * name. A match makes processImportedArchive return before its duplicate check. Such a jar is
     * never recorded as processed, never converted and never added to the archive inputs.
     */
    private static final List<String> JAR_FILES_TO_SKIP = Arrays.asList("TPMArchive.jar", "CPAServiceArchive.jar", "EJBJEEArchive.jar");

    /**
     * Looks up the per-process context by process id for the upload, create, deploy, B2B-object
     * and activation steps. Each of those reads the bundled model, requests and flags that earlier
     * steps left on it.
     */
    private final MigrationProcessManager migrationProcessManager;
    private final BlobStoreEntryDao blobStoreEntryDao;
    private final AgentDao agentDao;
    /**
     * Read only in use-generic B2B mode, to find the migration item whose flow, package and direct
     * URL are reused.
     */
    private final B2BMigrationItemDao b2BMigrationItemDao;
    /**
     * Downloads WSDL from the source agent for every message type, and for an external definition
     * only when it declares external imports.
     */
    private final WsdlClient wsdlClient;
    private final MigrationLogsTaggingRulesService migrationLogsTaggingRulesService;
    private final RequestContextCreationService requestContextCreationService;
    /**
     * Yields a fresh registry for each check or build call, seeded with that call's CPI resource
     * choices. Converters consult it, and it reports the processed resources back for the preview
     * and the request.
     */
    private final SharedArtifactRegistryFactory sharedArtifactRegistryFactory;
    /**
     * Supplies the archives folder and the object mapper used by buildIFlow to read an archive
     * back. It also supplies the two builders that write archives in the check phase.
     */
    private final ConversionArchiveDataComponent conversionArchiveDataComponent;
    /**
     * Looks up an existing flow by name inside a package on the target agent;
     * createOrUpdateIFlowAndPackage decides between update and create from its answer.
     */
    private final CpiIntegrationObjectDataRuntimeLoader cpiIntegrationObjectDataRuntimeLoader;
    private final CpiIntegrationFlowClient cpiIntegrationFlowClient;
    private final IntegrationPackageClient integrationPackageClient;
    /**
     * Template flow zip injected from the classpath. buildIFlow reads its bytes again through
     * getInputStream for each B2B bundle it builds.
     */
    private final Resource templateIFlowArchive;
    private final B2BMigrationService b2BMigrationService;
    /**
     * Supplies the organization's migration templates, from which the B2B check picks the default
     * sender XSLT.
     */
    private final MigrationTemplateDao migrationTemplateDao;
    private final IntegrationObjectSearchService integrationObjectSearchService;
    /**
     * Used only by activateAgreement to switch on an agreement in the target agent.
     */
    private final AgreementTaskServiceFacade agreementTaskServiceFacade;

    public OperationMappingMigrationService(
        LicenseService licenseService,
        BlobStoreEntryDao blobStoreEntryDao,
        MigrationProcessManager migrationProcessManager,
        AgentDao agentDao,
        WsdlClient wsdlClient,
        TrackedObjectDao trackedObjectDao,
        TrackedObjectSearchService trackedObjectSearchService,
        B2BMigrationItemDao b2BMigrationItemDao,
        MigrationLogsTaggingRulesService migrationLogsTaggingRulesService,
        RequestContextCreationService requestContextCreationService,
        SharedArtifactRegistryFactory sharedArtifactRegistryFactory,
        ConversionArchiveDataComponent conversionArchiveDataComponent,
        CpiIntegrationObjectDataRuntimeLoader cpiIntegrationObjectDataRuntimeLoader,
        CpiIntegrationFlowClient cpiIntegrationFlowClient,
        IntegrationPackageClient integrationPackageClient,
        @Value("classpath:pitocpimigration/iflow-template.zip") Resource templateIFlowArchive,
        B2BMigrationService b2BMigrationService,
        MigrationTemplateDao migrationTemplateDao,
        IntegrationObjectSearchService integrationObjectSearchService,
        AgreementTaskServiceFacade agreementTaskServiceFacade
    ) {
        // trackedObjectDao, trackedObjectSearchService and the license checks used below are not
        // declared in this class and come through this superclass. integrationObjectSearchService
        // is handed both to the superclass and to this class's own field.
        super(integrationObjectSearchService, trackedObjectSearchService, trackedObjectDao, licenseService);
        this.blobStoreEntryDao = blobStoreEntryDao;
        this.migrationProcessManager = migrationProcessManager;
        this.agentDao = agentDao;
        this.wsdlClient = wsdlClient;
        this.b2BMigrationItemDao = b2BMigrationItemDao;
        this.migrationLogsTaggingRulesService = migrationLogsTaggingRulesService;
        this.requestContextCreationService = requestContextCreationService;
        this.sharedArtifactRegistryFactory = sharedArtifactRegistryFactory;
        this.conversionArchiveDataComponent = conversionArchiveDataComponent;
        this.cpiIntegrationObjectDataRuntimeLoader = cpiIntegrationObjectDataRuntimeLoader;
        this.cpiIntegrationFlowClient = cpiIntegrationFlowClient;
        this.integrationPackageClient = integrationPackageClient;
        this.templateIFlowArchive = templateIFlowArchive;
        this.b2BMigrationService = b2BMigrationService;
        this.migrationTemplateDao = migrationTemplateDao;
        this.integrationObjectSearchService = integrationObjectSearchService;
        this.agreementTaskServiceFacade = agreementTaskServiceFacade;
    }

    /**
     * Validates the current selected operation mapping and all its children for migration from PI to CPI.
     *
     * @param operationMappingMigrationCheckProcessContext process context containing data for operation mapping.
     */
    public OperationMappingMigrationPreview checkAndPrepareDataForMigration(@Body OperationMappingMigrationCheckProcessContext operationMappingMigrationCheckProcessContext) {
        log.debug("#checkAndPrepareDataForMigration: operationMappingMigrationCheckProcessContext = {}", operationMappingMigrationCheckProcessContext);
        OperationMappingMigrationCheckRequest operationMappingMigrationCheckRequest = operationMappingMigrationCheckProcessContext.getOperationMappingMigrationCheckRequest();
        String organizationId = operationMappingMigrationCheckRequest.getOrganizationId();
        boolean batchMode = operationMappingMigrationCheckRequest.isUseBatchSqlSession();
        // Loads the mapping with its child tree attached, so the private processOperationMapping
        // can sort the children by type. The source agent is the one the mapping was tracked from,
        // and it serves the WSDL downloads.
        TrackedObject operationMappingTrackedObject = getOperationMappingWithInitializedChildren(operationMappingMigrationCheckRequest, organizationId, batchMode);
        Agent sourceAgent = agentDao.getById(operationMappingTrackedObject.getAgentId(), batchMode);
        TrackedObject iflowTrackedObject = trackedObjectDao.getByIdAndOrganizationId(operationMappingMigrationCheckRequest.getIflowTrackedObjectId(), organizationId, batchMode);
        // A missing target flow fails before the registry or any archive exists. Unlike later
        // failures, this one puts no preview on the context.
        if (iflowTrackedObject == null) {
            throw new ApplicationException(String.format("Can't find IFlow Tracked object by id %s", operationMappingMigrationCheckRequest.getIflowTrackedObjectId()));
        }
        // These accumulators are created outside the try block. The catch can then still build an
        // archive from whatever inputs were gathered before a failure.
        List<ResourceConversionResult> resourceConversionResults = new ArrayList<>();
        List<ResourceConversionInputData> resourceConversionInputDataList = new ArrayList<>();
        MigrationLogData migrationLogData = new MigrationLogData();
        // Seeded with the caller's CPI resource choices. After conversion its processed list
        // replaces the request's list and is also placed in the preview.
        SharedArtifactRegistry sharedArtifactRegistry = sharedArtifactRegistryFactory.createSharedArtifactRegistry(
            operationMappingMigrationCheckRequest.getCpiResources(),
            sourceAgent.getId(),
            operationMappingMigrationCheckRequest.getCpiAgentId(),
            migrationLogData,
            organizationId,
            batchMode
        );
        try {
            // Filled only for Java programs bound to an existing custom CPI script, keyed by
            // archive program name. Such programs are not converted, and the map is handed to the
            // local-process embedder.
            Map<String, CpiScriptResource> archiveProgramNameToCpiScriptResourceMap = new HashMap<>();
            // A fresh set tracks processed resources for this one call, so a resource shared by
            // several message mappings is converted once. b2bMode false lets synchronous mappings
            // through.
            OperationMappingEntity operationMappingEntity = processOperationMapping(
                operationMappingMigrationCheckProcessContext,
                sourceAgent,
                resourceConversionResults,
                resourceConversionInputDataList,
                migrationLogData,
                sharedArtifactRegistry,
                operationMappingTrackedObject,
                new HashSet<>(),
                archiveProgramNameToCpiScriptResourceMap,
                false
            );
            migrationLogsTaggingRulesService.addInformationAboutTaggingRuleTagsRelatedToOperationMappingAndItsChildren(migrationLogData, operationMappingTrackedObject);
            // Overwrites the caller's selections with the registry's processed resources, so the
            // request handed to the archive builder below carries them. buildIFlow later reseeds
            // its registry from the request it finds in that archive.
            operationMappingMigrationCheckRequest.setCpiResources(sharedArtifactRegistry.getProcessedCpiResources());
            String bpmnXml = null;
            // Only with the embed option: the current flow is downloaded from the target agent by
            // package external id and flow external id. The mapping is then inserted as a local
            // process into the BPMN XML, taken as the right element of the model XML pair. Without
            // the option bpmnXml stays null and the preview carries no BPMN.
            if (operationMappingMigrationCheckRequest.isEmbedOperationMappingAsLocalProcess()) {
                Agent targetAgent = agentDao.getById(iflowTrackedObject.getAgentId());
                byte[] bundledModel = cpiIntegrationFlowClient.downloadIFlow(
                    requestContextCreationService.createRequestContext(targetAgent),
                    iflowTrackedObject.getDeserializedAdditionalData().getPackageExternalId(),
                    iflowTrackedObject.getExternalId()
                );
                IFlowModel iflowModel = IFlowModel.create(iflowTrackedObject.getName(), bundledModel);
                bpmnXml = LocalProcessesEmbedder.embedOperationMappingIntoIFlow(
                    operationMappingTrackedObject.getName(),
                    operationMappingEntity,
                    archiveProgramNameToCpiScriptResourceMap,
                    iflowModel.getModelXml().getRight(),
                    operationMappingMigrationCheckRequest.isReplaceExistingLocalProcess()
                );
            }
            // On success the archive includes the parsed mapping entity and the new BPMN. The
            // preview is stored on the context as well as returned, because later steps may read
            // it there.
            OperationMappingMigrationPreview migrationPreview = buildArchiveAndReturnMigrationPreviewForStandardOperationMappingMigration(
                operationMappingMigrationCheckRequest,
                operationMappingTrackedObject,
                resourceConversionInputDataList,
                migrationLogData,
                sharedArtifactRegistry,
                operationMappingEntity,
                iflowTrackedObject,
                bpmnXml
            );
            operationMappingMigrationCheckProcessContext.setMigrationPreview(migrationPreview);
            return migrationPreview;
        } catch (Exception ex) {
            // On any failure the archive is still built, with a null entity and no BPMN, so the
            // stored preview keeps the logs and inputs gathered so far. MissingLinkException and
            // LocalProcessDuplicationException are rethrown with their own type, and every other
            // exception is wrapped in ApplicationException.
            OperationMappingMigrationPreview migrationPreview = buildArchiveAndReturnMigrationPreviewForStandardOperationMappingMigration(
                operationMappingMigrationCheckRequest,
                operationMappingTrackedObject,
                resourceConversionInputDataList,
                migrationLogData,
                sharedArtifactRegistry,
                null,
                iflowTrackedObject,
                null
            );
            operationMappingMigrationCheckProcessContext.setMigrationPreview(migrationPreview);
            if (ex instanceof MissingLinkException || ex instanceof LocalProcessDuplicationException) {
                throw ex;
            } else {
                throw new ApplicationException("Can't prepare data for operation mapping migration: ", ex);
            }
        }
    }

    /**
     * Validates the current selected operation mapping and all its children for migration from PI to CPI.
     *
     * @param operationMappingMigrationCheckProcessContext process context containing data for operation mapping.
     */
    public OperationMappingMigrationPreview checkAndPrepareDataForB2BMigration(@Body OperationMappingMigrationCheckProcessContext operationMappingMigrationCheckProcessContext) {
        log.debug("#checkAndPrepareDataForB2BMigration: operationMappingMigrationCheckProcessContext = {}", operationMappingMigrationCheckProcessContext);
        OperationMappingMigrationCheckRequest operationMappingMigrationCheckRequest = operationMappingMigrationCheckProcessContext.getOperationMappingMigrationCheckRequest();
        String organizationId = operationMappingMigrationCheckRequest.getOrganizationId();
        boolean batchMode = operationMappingMigrationCheckRequest.isUseBatchSqlSession();

        B2BMigrationRequestData b2bMigrationRequestData = operationMappingMigrationCheckRequest.getB2bMigrationRequestData();
        // The agreement template is the newest version in its group, with its payload loaded. Its
        // displayed name seeds the package, flow and agreement names below.
        TrackedObject agreementTemplate = trackedObjectSearchService.getLastVersionOfObjectByGroupIdAndInitializePayload(b2bMigrationRequestData.getSelectedAgreementTemplateGroupId(), organizationId);
        String agreementName = null;
        String packageName;
        String iflowName;
        String iflowProcessDirectUrl;
        // Create-generic mode names a shared flow after the template and the request's postfix.
        // For template Orders In and postfix v1, the package is Orders_In, the flow
        // Orders_In.generic_v1.mainflow and the direct URL /Orders_In/generic_v1/mainflow, since
        // each dot becomes a slash. No agreement name is set.
        if (b2bMigrationRequestData.isCreateGenericMapping()) {
            packageName = makeAlphanumericWithUnderscore(agreementTemplate.getDisplayedName());
            iflowName = makeAlphanumericWithUnderscore("%s.generic_%s.mainflow".formatted(agreementTemplate.getDisplayedName(), b2bMigrationRequestData.getGenericPostfix()));
            iflowProcessDirectUrl = "/%s".formatted(iflowName.replace(".", "/"));
        } else {
            // Use-generic mode derives the agreement name from the template and the partner
            // profile's short name. It reuses the package, flow name and URL recorded for the
            // migration item on which the generic mapping was created, read through that item's
            // CPI flow object. A missing item raises ApplicationException.
            if (b2bMigrationRequestData.isUseGenericMapping()) {
                TrackedObject partnerProfile = trackedObjectSearchService.getLastVersionOfObjectByGroupId(b2bMigrationRequestData.getSelectedPartnerProfileGroupId(), organizationId);
                agreementName = makeAlphanumericWithUnderscore("%s.%s".formatted(
                    agreementTemplate.getDisplayedName(),
                    partnerProfile.getDeserializedAdditionalData().getTpmBusinessEntityShortName()
                ));
                B2BMigrationItem b2BMigrationItem = b2BMigrationItemDao.selectById(b2bMigrationRequestData.getB2bMigrationItemIdForWhichGenericMappingWasCreated());
                if (b2BMigrationItem == null) {
                    throw new ApplicationException("Can't find B2B migration item by id %s".formatted(b2bMigrationRequestData.getB2bMigrationItemIdForWhichGenericMappingWasCreated()));
                }
                IntegrationObject iflowIntegrationObject = integrationObjectSearchService.getIntegrationObjectById(b2BMigrationItem.getCpiIflowIntegrationObjectId(), organizationId, batchMode);

                packageName = iflowIntegrationObject.getCpiIntegrationObjectData().getDeserializedAdditionalData().getPackageTechnicalName();
                iflowName = iflowIntegrationObject.getCpiIntegrationObjectData().getTechnicalName();
                iflowProcessDirectUrl = b2BMigrationItem.getIflowProcessDirectUrl();
            } else {
                // Per-partner mode: template Orders In with partner short name P1 gives agreement
                // Orders_In.P1, flow Orders_In.P1.mainflow, URL /Orders_In/P1/mainflow and package
                // Orders_In.
                TrackedObject partnerProfile = trackedObjectSearchService.getLastVersionOfObjectByGroupId(b2bMigrationRequestData.getSelectedPartnerProfileGroupId(), organizationId);
                agreementName = makeAlphanumericWithUnderscore("%s.%s".formatted(
                    agreementTemplate.getDisplayedName(),
                    partnerProfile.getDeserializedAdditionalData().getTpmBusinessEntityShortName()
                ));
                packageName = makeAlphanumericWithUnderscore(agreementTemplate.getDisplayedName());
                iflowName = makeAlphanumericWithUnderscore("%s.mainflow".formatted(agreementName));
                iflowProcessDirectUrl = "/%s".formatted(iflowName.replace(".", "/"));
            }
        }
        // Set only when a scenario is selected. A leading MAG is swapped once for CIF, so
        // MAG_Orders becomes CIF_Orders. Any other name is prefixed, so Orders becomes CIF:Orders.
        String b2bScenarioName = null;
        if (b2bMigrationRequestData.getSelectedB2BScenario() != null) {
            b2bScenarioName = b2bMigrationRequestData.getSelectedB2BScenario().getName();
            if (b2bScenarioName.startsWith("MAG")) {
                b2bScenarioName = b2bScenarioName.replaceFirst("MAG", "CIF");
            } else {
                b2bScenarioName = "CIF:%s".formatted(b2bScenarioName);
            }
        }

        // Underscores are dropped for the technical name, so Orders_In becomes OrdersIn. The
        // preview carries both this form and the display name.
        String packageTechnicalName = packageName.replace("_", "");

        //when a generic mapping is used, no cpi script, cpi mapping or cpi function library object is created,
        //so the data is not checked and prepared
        TrackedObject operationMappingTrackedObject = getOperationMappingWithInitializedChildren(operationMappingMigrationCheckRequest, organizationId, batchMode);
        Agent sourceAgent = agentDao.getById(operationMappingTrackedObject.getAgentId(), batchMode);
        MigrationLogData migrationLogData = new MigrationLogData();
        // The early return builds the archive with no inputs, no entity and no BPMN, yet still
        // sets every naming field on the preview. In this mode buildIFlow builds no bundle, and
        // the create and deploy steps return at once.
        if (b2bMigrationRequestData.isUseGenericMapping()) {
            OperationMappingMigrationPreview migrationPreview = buildArchiveAndReturnMigrationPreviewForB2BMigration(
                operationMappingMigrationCheckRequest,
                operationMappingTrackedObject,
                migrationLogData
            );
            migrationPreview.setPackageTechnicalName(packageTechnicalName);
            migrationPreview.setPackageName(packageName);
            migrationPreview.setAgreementName(agreementName);
            migrationPreview.setIflowName(iflowName);
            migrationPreview.setIflowProcessDirectUrl(iflowProcessDirectUrl);
            migrationPreview.setB2bScenarioName(b2bScenarioName);

            operationMappingMigrationCheckProcessContext.setMigrationPreview(migrationPreview);
            return migrationPreview;
        }

        List<ResourceConversionResult> resourceConversionResults = new ArrayList<>();
        List<ResourceConversionInputData> resourceConversionInputDataList = new ArrayList<>();
        // Created only after the early return, so use-generic mode never consults CPI resources.
        SharedArtifactRegistry sharedArtifactRegistry = sharedArtifactRegistryFactory.createSharedArtifactRegistry(
            operationMappingMigrationCheckRequest.getCpiResources(),
            sourceAgent.getId(),
            operationMappingMigrationCheckRequest.getCpiAgentId(),
            migrationLogData,
            organizationId,
            batchMode
        );
        try {
            Map<String, CpiScriptResource> archiveProgramNameToCpiScriptResourceMap = new HashMap<>();
            // b2bMode true makes a synchronous operation mapping fail with
            // SynchronousOperationMappingIsNotSupportedException. The same flag is passed on to
            // the enricher.
            OperationMappingEntity operationMappingEntity = processOperationMapping(
                operationMappingMigrationCheckProcessContext,
                sourceAgent,
                resourceConversionResults,
                resourceConversionInputDataList,
                migrationLogData,
                sharedArtifactRegistry,
                operationMappingTrackedObject,
                new HashSet<>(),
                archiveProgramNameToCpiScriptResourceMap,
                true
            );
            migrationLogsTaggingRulesService.addInformationAboutTaggingRuleTagsRelatedToOperationMappingAndItsChildren(migrationLogData, operationMappingTrackedObject);
            operationMappingMigrationCheckRequest.setCpiResources(sharedArtifactRegistry.getProcessedCpiResources());

            B2BIFlowCreator b2BIFlowCreator = new B2BIFlowCreator();
            // The first default template with SENDER direction and ANY adapter type feeds the
            // XSLT. If the organization has none, Optional.get throws NoSuchElementException, and
            // the catch below wraps it in ApplicationException.
            MigrationTemplate defaultSenderMigrationTemplate = migrationTemplateDao.selectMigrationTemplates(organizationId).stream()
                .filter(MigrationTemplate::isDefaultTemplate)
                .filter(migrationTemplate -> CommunicationChannelDirection.SENDER.equals(migrationTemplate.getDirection()) && AdapterType.ANY.equals(migrationTemplate.getAdapterType()))
                .findFirst()
                .get();
            XsltData xsltData = XsltData.of(
                defaultSenderMigrationTemplate.getId(),
                defaultSenderMigrationTemplate.getName(),
                defaultSenderMigrationTemplate.getXsltPayload()
            );
            // Only message-mapping results are kept, cast by their type tag and keyed by mapping
            // name without extension. Collectors.toMap throws IllegalStateException if two results
            // share that key. A mapping whose conversion failed has no result and so no entry
            // here.
            Map<String, B2BMessageMappingData> messageMappingNameToB2BMessageMappingDataMap = resourceConversionResults
                .stream()
                .filter(resourceConversionResult -> resourceConversionResult.getType() == ResourceType.MESSAGE_MAPPING)
                .map(resourceConversionResult -> (MessageMappingConversionResult) resourceConversionResult)
                .collect(Collectors.toMap(
                    MessageMappingConversionResult::getMessageMappingNameWithoutExtension,
                    MessageMappingConversionResult::getB2BMessageMappingData
                ));
            // The scenario BPMN is built from scratch from the entity, the custom-script map, the
            // mapping data, the sender XSLT and the direct URL. The standard path instead edits a
            // downloaded flow.
            String bpmnXml = b2BIFlowCreator.createB2BScenarioIFlow(
                operationMappingEntity,
                archiveProgramNameToCpiScriptResourceMap,
                messageMappingNameToB2BMessageMappingDataMap,
                xsltData,
                iflowProcessDirectUrl
            );
            // The naming fields are set only on this success path; the failure preview built in
            // the catch carries none of them.
            OperationMappingMigrationPreview migrationPreview = buildArchiveAndReturnMigrationPreviewForB2BMigration(
                operationMappingMigrationCheckRequest,
                operationMappingTrackedObject,
                resourceConversionInputDataList,
                migrationLogData,
                sharedArtifactRegistry,
                operationMappingEntity,
                bpmnXml
            );
            migrationPreview.setPackageTechnicalName(packageTechnicalName);
            migrationPreview.setPackageName(packageName);
            migrationPreview.setAgreementName(agreementName);
            migrationPreview.setIflowName(iflowName);
            migrationPreview.setIflowProcessDirectUrl(iflowProcessDirectUrl);
            migrationPreview.setB2bScenarioName(b2bScenarioName);

            operationMappingMigrationCheckProcessContext.setMigrationPreview(migrationPreview);
            return migrationPreview;
        } catch (Exception ex) {
            // As in the standard path, the archive is built from what was gathered.
            // SynchronousOperationMappingIsNotSupportedException joins the two exceptions passed
            // through without wrapping.
            OperationMappingMigrationPreview migrationPreview = buildArchiveAndReturnMigrationPreviewForB2BMigration(
                operationMappingMigrationCheckRequest,
                operationMappingTrackedObject,
                resourceConversionInputDataList,
                migrationLogData,
                sharedArtifactRegistry,
                null,
                null
            );
            operationMappingMigrationCheckProcessContext.setMigrationPreview(migrationPreview);
            if (ex instanceof MissingLinkException
                || ex instanceof LocalProcessDuplicationException
                || ex instanceof SynchronousOperationMappingIsNotSupportedException) {
                throw ex;
            } else {
                throw new ApplicationException("Can't prepare data for operation mapping migration: ", ex);
            }
        }
    }

    private TrackedObject getOperationMappingWithInitializedChildren(
        OperationMappingMigrationCheckRequest operationMappingMigrationCheckRequest,
        String organizationId,
        boolean batchMode
    ) {
        // No null check follows, so the id must exist in the organization. The child list found by
        // the search service is set on this same object, which is returned;
        // processOperationMapping reads it back through getChildObjects.
        TrackedObject operationMappingTrackedObject = trackedObjectDao.getByIdAndOrganizationId(operationMappingMigrationCheckRequest.getOperationMappingId(), organizationId, batchMode);
        operationMappingTrackedObject.setChildObjects(
            trackedObjectSearchService.getAllChildObjects(
                operationMappingTrackedObject.getId(),
                new HashSet<>(),
                organizationId,
                false,
                Collections.singletonList(TrackedObjectType.DATA_TYPE),
                batchMode
            )
        );
        return operationMappingTrackedObject;
    }

    /**
     * Builds the IFlow bundle with the resources (operation mapping, message mapping, etc.) converted from the prepared archive.
     *
     * @param operationMappingMigrationProcessContext process context containing data for IFlow archive building.
     */
    public void buildIFlow(@Body OperationMappingMigrationProcessContext operationMappingMigrationProcessContext) throws Exception {
        log.debug("#buildIFlow: operationMappingMigrationProcessContext: {}", operationMappingMigrationProcessContext);
        OperationMappingMigrationRequest operationMappingMigrationRequest = operationMappingMigrationProcessContext.getOperationMappingMigrationRequest();
        String organizationId = operationMappingMigrationRequest.getOrganizationId();
        boolean batchMode = operationMappingMigrationRequest.isUseBatchSqlSession();
        // For archive om1.zip under /data/archives, the zip is /data/archives/om1.zip and it
        // extracts into /data/archives/om1. String.replace removes every occurrence of .zip in the
        // path, not only a trailing one.
        String basePath = Paths.get(
            conversionArchiveDataComponent.getPiToCpiArchivesPath(),
            operationMappingMigrationRequest.getArchiveName()
        ).toString();
        String unzippedFolderPath = basePath.replace(".zip", "");
        // Both the zip path and the extraction folder must normalize to a place strictly inside
        // the archives folder. These checks run before the try block, so a rejected name leaves
        // nothing extracted and nothing for the finally block to delete.
        Path archivesFolder = Paths.get(conversionArchiveDataComponent.getPiToCpiArchivesPath()).toAbsolutePath().normalize();
        requirePathInsideFolder(archivesFolder, basePath, operationMappingMigrationRequest.getArchiveName());
        requirePathInsideFolder(archivesFolder, unzippedFolderPath, operationMappingMigrationRequest.getArchiveName());
        try {
            // zip4j writes every entry into the extraction folder. ConversionArchiveData then
            // parses that folder with the component's object mapper.
            ZipFile zipFile = new ZipFile(basePath);
            zipFile.extractAll(unzippedFolderPath);
            ConversionArchiveData conversionArchiveData = ConversionArchiveData.parseFolder(
                unzippedFolderPath,
                conversionArchiveDataComponent.getObjectMapper()
            );

            // The check request saved in the archive is put on the context. createB2BObjects and
            // activateAgreement read it from there later.
            OperationMappingMigrationCheckRequest operationMappingMigrationCheckRequest = conversionArchiveData.getOperationMappingMigrationCheckRequest();
            operationMappingMigrationProcessContext.setOperationMappingMigrationCheckRequest(operationMappingMigrationCheckRequest);

            MigrationLogData migrationLogData = new MigrationLogData();

            TrackedObject operationMappingTrackedObject = trackedObjectSearchService.getObjectByIdAndOrganizationId(
                operationMappingMigrationCheckRequest.getOperationMappingId(),
                organizationId,
                batchMode
            );

            // B2B mode checks the license against the scenario profile of the mapping's tracked
            // object; otherwise the check goes by mapping id. Both checks are superclass methods.
            if (operationMappingMigrationCheckRequest.isB2bMode()) {
                validateLicenseForB2BScenarioProfile(operationMappingTrackedObject, organizationId, batchMode);
            } else {
                validateLicenseByTrackedObjectId(operationMappingMigrationCheckRequest.getOperationMappingId(), organizationId, batchMode);
            }

            // The registry is reseeded from the resources saved during the check phase, with the
            // mapping's own agent id as source.
            SharedArtifactRegistry sharedArtifactRegistry = sharedArtifactRegistryFactory.createSharedArtifactRegistry(
                operationMappingMigrationCheckRequest.getCpiResources(),
                operationMappingTrackedObject.getAgentId(),
                operationMappingMigrationCheckRequest.getCpiAgentId(),
                migrationLogData,
                organizationId,
                batchMode
            );

            // Every saved input is converted again here. Results from the check phase are not
            // reused, so this phase depends only on the archive and the registry.
            List<ResourceConversionResult> resourceConversionResults = convertResources(conversionArchiveData, sharedArtifactRegistry, migrationLogData);
            if (operationMappingMigrationCheckRequest.isB2bMode()) {
                // The B2B BPMN comes from the request's original and calculated XML. In
                // use-generic mode nothing is built or stored, so the context's bundled model and
                // resources stay as they were.
                String bpmnXml = LocalProcessesEmbedder.replaceBpmnDiagram(
                    operationMappingMigrationRequest.getOriginalXml(),
                    operationMappingMigrationRequest.getCalculatedXml()
                );
                if (!operationMappingMigrationCheckRequest.getB2bMigrationRequestData().isUseGenericMapping()) {
                    // The bundle starts from the template zip and takes the BPMN as UTF-8 bytes,
                    // with the flow name in both name positions. It adds the converted resources
                    // and the custom-script collection names under the B2B scenario profile.
                    byte[] bundledModel = BundledModelUtils.buildBundledModel(
                        IOUtils.toByteArray(templateIFlowArchive.getInputStream()),
                        bpmnXml.getBytes(StandardCharsets.UTF_8),
                        operationMappingMigrationRequest.getIflowName(),
                        operationMappingMigrationRequest.getIflowName(),
                        new MigrationOptions(ProfileType.B2B_SCENARIO),
                        Collections.emptyMap(),
                        resourceConversionResults,
                        null,
                        getLinkedScriptCollectionNames(operationMappingMigrationCheckRequest),
                        Collections.emptyList()
                    );
                    operationMappingMigrationProcessContext.setBundledModel(bundledModel);
                    operationMappingMigrationProcessContext.setCpiResources(operationMappingMigrationCheckRequest.getCpiResources());
                    operationMappingMigrationProcessContext.logProgress("Converted operation mapping is added to the IFlow bundle");
                }
            } else {
                // Standard mode edits the live flow. It is downloaded from the target agent and
                // the converted resources are added. Only with the embed option is the BPMN
                // replaced; otherwise null is passed as the new BPMN.
                TrackedObject iflowTrackedObject = operationMappingMigrationProcessContext.getIflowTrackedObject();
                Agent targetAgent = operationMappingMigrationProcessContext.getTargetAgent();
                byte[] bundledModel = cpiIntegrationFlowClient.downloadIFlow(
                    requestContextCreationService.createRequestContext(targetAgent),
                    iflowTrackedObject.getDeserializedAdditionalData().getPackageExternalId(),
                    iflowTrackedObject.getExternalId()
                );
                String newBpmnXml = null;
                if (operationMappingMigrationCheckRequest.isEmbedOperationMappingAsLocalProcess()) {
                    newBpmnXml = LocalProcessesEmbedder.replaceBpmnDiagram(
                        operationMappingMigrationRequest.getOriginalXml(),
                        operationMappingMigrationRequest.getCalculatedXml()
                    );
                }
                byte[] newBundledModel = BundledModelUtils.addResourcesAndReplaceBpmnModelIfNecessary(
                    resourceConversionResults,
                    getLinkedScriptCollectionNames(operationMappingMigrationCheckRequest),
                    bundledModel,
                    newBpmnXml
                );
                operationMappingMigrationProcessContext.setBundledModel(newBundledModel);
                operationMappingMigrationProcessContext.setCpiResources(operationMappingMigrationCheckRequest.getCpiResources());
                operationMappingMigrationProcessContext.logProgress("Converted operation mapping is added to the IFlow bundle");
            }
        } finally {
            // Runs on success and failure alike and removes the extracted folder. The zip itself
            // is left in place.
            FileUtils.deleteDirectory(Paths.get(unzippedFolderPath).toFile());
        }
    }

    /**
     * Updates CPI IFlow with the built bundled model.
     *
     * @param processId process id of the IFLow migration
     */
    public void uploadIFlow(@Header("processId") String processId) {
        log.debug("#uploadIFlow: processId = {}", processId);
        // Needs a context under this process id whose bundled model was set by the build step. The
        // stage is set before any remote call.
        OperationMappingMigrationProcessContext operationMappingMigrationProcessContext = migrationProcessManager.getOperationMappingMigrationProcessContext(processId);
        operationMappingMigrationProcessContext.setStage(MigrationProcessStage.UPLOAD_IFLOW);
        Agent targetAgent = operationMappingMigrationProcessContext.getTargetAgent();
        RequestContext requestContext = requestContextCreationService.createRequestContext(targetAgent);

        TrackedObject iflowTrackedObject = operationMappingMigrationProcessContext.getIflowTrackedObject();
        // The update reuses the tracked flow's external id, name, description and package. Only
        // the bundled model comes from the build step.
        UpdateIFlowRequest updateIFlowRequest = UpdateIFlowRequest.builder()
            .id(iflowTrackedObject.getExternalId())
            .name(iflowTrackedObject.getName())
            .description(iflowTrackedObject.getDeserializedAdditionalData().getArtifactDescription())
            .packageExternalId(iflowTrackedObject.getDeserializedAdditionalData().getPackageExternalId())
            .packageTechnicalName(iflowTrackedObject.getDeserializedAdditionalData().getPackageTechnicalName())
            .bundledModel(operationMappingMigrationProcessContext.getBundledModel())
            .build();
        cpiIntegrationFlowClient.updateArtifact(requestContext, updateIFlowRequest);
        operationMappingMigrationProcessContext.logProgress(String.format("IFlow is uploaded to %s", targetAgent.getSystemId()));
    }

    /**
     * create or update IFlow in CPI Designtime repo
     *
     * @param processId process id of the IFLow migration
     */
    public void createOrUpdateIFlowAndPackage(@Header("processId") String processId) {
        log.debug("#createOrUpdateIFlowAndPackage: processId = {}", processId);
        OperationMappingMigrationProcessContext operationMappingMigrationProcessContext = migrationProcessManager.getOperationMappingMigrationProcessContext(processId);
        OperationMappingMigrationRequest request = operationMappingMigrationProcessContext.getOperationMappingMigrationRequest();
        // Use-generic mode relies on an existing flow, so nothing is created and only a progress
        // line is logged.
        if (request.isUseGenericMapping()) {
            operationMappingMigrationProcessContext.logProgress("IFlow is not created because 'Use Generic mapping' option is used");
            return;
        }
        operationMappingMigrationProcessContext.setStage(MigrationProcessStage.UPLOAD_IFLOW);
        Agent targetAgent = operationMappingMigrationProcessContext.getTargetAgent();
        RequestContext requestContext = requestContextCreationService.createRequestContext(targetAgent);
        // The package is looked up by technical name. When it is absent, it is created with a
        // description chosen by mode, for example Package for 'Orders_In.P1' agreement.
        IntegrationPackage integrationPackage = integrationPackageClient.getIntegrationPackageByTechnicalName(requestContext, request.getPackageTechnicalName(), false);
        if (integrationPackage == null) {
            String packageDescription = request.isCreateGenericMapping() ? "Package for generic mappings" : String.format("Package for '%s' agreement", request.getAgreementName());
            integrationPackage = createIntegrationPackage(targetAgent, request.getPackageTechnicalName(), request.getPackageName(), packageDescription);
            operationMappingMigrationProcessContext.logProgress(String.format("Integration package '%s' is created", request.getPackageName()));
        }
        // The flow is matched by name inside that package. An existing flow is updated under its
        // external id. A new one is created with the flow name as both id and name, and in either
        // case the bundle comes from the context.
        CpiIntegrationObjectData iflowData = cpiIntegrationObjectDataRuntimeLoader.getCpiIFlow(
            targetAgent,
            integrationPackage.getTechnicalName(),
            integrationPackage.getDisplayedName(),
            integrationPackage.getExternalId(),
            request.getIflowName()
        );
        if (iflowData != null) {
            UpdateIFlowRequest updateIFlowRequest = UpdateIFlowRequest.builder()
                .id(iflowData.getExternalId())
                .name(request.getIflowName())
                .packageExternalId(integrationPackage.getExternalId())
                .packageTechnicalName(integrationPackage.getTechnicalName())
                .bundledModel(operationMappingMigrationProcessContext.getBundledModel())
                .build();
            cpiIntegrationFlowClient.updateArtifact(requestContext, updateIFlowRequest);
            operationMappingMigrationProcessContext.logProgress(String.format("IFlow '%s' is updated", request.getIflowName()));
        } else {
            CreateIFlowRequest createIFlowRequest = CreateIFlowRequest.builder()
                .id(request.getIflowName())
                .name(request.getIflowName())
                .packageExternalId(integrationPackage.getExternalId())
                .packageTechnicalName(integrationPackage.getTechnicalName())
                .bundledModel(operationMappingMigrationProcessContext.getBundledModel())
                .build();
            cpiIntegrationFlowClient.createIFlow(requestContext, createIFlowRequest);
            operationMappingMigrationProcessContext.logProgress(String.format("IFlow '%s' is created", request.getIflowName()));
        }
    }

    /**
     * Deploys the flow named in the request through the public API, but only when B2B migration
     * and main-flow deployment are both enabled and generic mapping is not used.
     */
    public void deployMainIFlow(@Header("processId") String processId) {
        log.debug("#deployMainIFlow: processId = {}", processId);
        OperationMappingMigrationProcessContext operationMappingMigrationProcessContext = migrationProcessManager.getOperationMappingMigrationProcessContext(processId);
        OperationMappingMigrationRequest request = operationMappingMigrationProcessContext.getOperationMappingMigrationRequest();
        if (request.isUseGenericMapping()) {
            log.debug("IFlow deployment skipped due to 'Use Generic Mapping' configuration.");
            return;
        }
        if (operationMappingMigrationProcessContext.isEnableB2bMigration() && operationMappingMigrationProcessContext.isEnableDeployMainIflow()) {
            String iflowName = request.getIflowName();
            try {
                RequestContext targetRequestContext = requestContextCreationService.createRequestContext(operationMappingMigrationProcessContext.getTargetAgent());
                String iflowId = cpiIntegrationFlowClient.deployIFlowViaPublicApi(targetRequestContext, iflowName);
                operationMappingMigrationProcessContext.logProgress(String.format("IFlow with name: %s, id: %s, is triggered for deployment", iflowName, iflowId));
            } catch (Exception ex) {
                String errorMessage = String.format("IFlow %s is failed for deployment. Error: %s", iflowName, ErrorMessageCollector.collectAndConsolidateErrorMessages(ex));
                operationMappingMigrationProcessContext.logProgress(String.format("Failed to deploy IFlow '%s' - %s", iflowName, errorMessage));
            }
        }
    }

    /**
     * create agreement and, if a B2B scenario is selected, businessScenario object in CPI Designtime.
     *
     * @param processId process id of the migration
     */
    public String createB2BObjects(@Header("processId") String processId) {
        log.debug("#createB2BObjects: processId = {}", processId);
        OperationMappingMigrationProcessContext operationMappingMigrationProcessContext = migrationProcessManager.getOperationMappingMigrationProcessContext(processId);
        log.debug("operationMappingMigrationProcessContext = {}", operationMappingMigrationProcessContext);
        OperationMappingMigrationCheckRequest operationMappingMigrationCheckRequest = operationMappingMigrationProcessContext.getOperationMappingMigrationCheckRequest();
        B2BMigrationRequestData b2bMigrationRequestData = operationMappingMigrationCheckRequest.getB2bMigrationRequestData();
        // Create-generic mode returns null and logs a progress line. Otherwise the agreement is
        // created or updated and its id returned, and a scenario object is added only when one was
        // selected.
        if (b2bMigrationRequestData.isCreateGenericMapping()) {
            operationMappingMigrationProcessContext.logProgress("B2B objects are not created because 'Create generic mapping' option is used");
            return null;
        }
        operationMappingMigrationProcessContext.setStage(MigrationProcessStage.CREATE_B2B_OBJECTS);
        String agreementId = b2BMigrationService.createOrUpdateAgreement(operationMappingMigrationProcessContext);
        if (b2bMigrationRequestData.getSelectedB2BScenario() != null) {
            b2BMigrationService.createB2BScenario(operationMappingMigrationProcessContext, agreementId);
        }
        return agreementId;
    }

    /**
     * The agreement id arrives as the message body and the context is fetched by the process-id
     * header.
     */
    public void activateAgreement(@Body String agreementId, @Header("processId") String processId) {
        log.debug("#activateAgreement: agreementId ={}, processId = {}", agreementId, processId);
        OperationMappingMigrationProcessContext operationMappingMigrationProcessContext = migrationProcessManager.getOperationMappingMigrationProcessContext(processId);
        OperationMappingMigrationRequest operationMappingMigrationRequest = operationMappingMigrationProcessContext.getOperationMappingMigrationRequest();
        OperationMappingMigrationCheckRequest operationMappingMigrationCheckRequest = operationMappingMigrationProcessContext.getOperationMappingMigrationCheckRequest();
        B2BMigrationRequestData b2bMigrationRequestData = operationMappingMigrationCheckRequest.getB2bMigrationRequestData();
        // Create-generic mode is checked before the id, so the null that createB2BObjects returns
        // in that mode is not logged as an error. A null id in any other mode is logged, and
        // activation is skipped.
        if (b2bMigrationRequestData.isCreateGenericMapping()) {
            log.debug("Agreement activation skipped due to 'Create Generic Mapping' configuration.");
            return;
        }
        if (agreementId == null) {
            log.error("Unexpected null agreementId: 'Create Generic Mapping' is disabled, but no agreement was created for activation.");
            return;
        }
        // Activation needs both flags. Its failure becomes a progress message and the method
        // returns normally.
        if (operationMappingMigrationProcessContext.isEnableB2bMigration() && operationMappingMigrationProcessContext.isEnableActivateAgreement()) {
            String agreementName = operationMappingMigrationRequest.getAgreementName();
            String agentId = operationMappingMigrationProcessContext.getTargetAgent().getId();
            String organizationId = operationMappingMigrationProcessContext.getOrganizationId();
            try {
                agreementTaskServiceFacade.activateAgreement(agentId, agreementId, organizationId);
                operationMappingMigrationProcessContext.logProgress(String.format("Agreement '%s' is activated.", agreementName));
            } catch (Exception ex) {
                String errorMessage = String.format("Activation failed for %s. Error: %s", agreementName, ErrorMessageCollector.collectAndConsolidateErrorMessages(ex));
                operationMappingMigrationProcessContext.logProgress(String.format("Failed to activate agreement '%s' - %s", agreementName, errorMessage));
            }
        }
    }

    public OperationMappingEntity processOperationMapping(
        MigrationProcessAbstractContext migrationProcessAbstractContext,
        Agent sourceAgent,
        List<ResourceConversionResult> resourceConversionResults,
        List<ResourceConversionInputData> resourceConversionInputDataList,
        MigrationLogData migrationLogData,
        SharedArtifactRegistry sharedArtifactRegistry,
        TrackedObject operationMappingTrackedObject,
        Set<String> processedResourceTrackedObjectIds,
        Map<String, CpiScriptResource> archiveProgramNameToCpiScriptResourceMap,
        boolean b2bMode
    ) {
        // Payloads are read without batch mode here, whatever the request says. The payload must
        // be set on the tracked object before the private overload runs, because that overload
        // parses it through getPayloadEntry.
        boolean batchMode = false;
        migrationProcessAbstractContext.logProgress(String.format("Convert operation mapping %s", operationMappingTrackedObject.getName()));
        BlobStoreEntry operationMappingPayload = blobStoreEntryDao.getById(operationMappingTrackedObject.getPayloadId(), batchMode);
        operationMappingTrackedObject.setPayloadEntry(operationMappingPayload);
        OperationMappingEntity operationMappingEntity = processOperationMapping(
            operationMappingTrackedObject,
            sourceAgent,
            resourceConversionResults,
            resourceConversionInputDataList,
            processedResourceTrackedObjectIds,
            archiveProgramNameToCpiScriptResourceMap,
            migrationLogData,
            sharedArtifactRegistry,
            b2bMode
        );
        // Enrichment runs after every child resource is converted, writes into the same log data
        // and takes the B2B flag.
        OperationMappingEnricher operationMappingEnricher = new OperationMappingEnricher(
            operationMappingEntity,
            migrationLogData,
            operationMappingTrackedObject,
            b2bMode
        );
        operationMappingEnricher.enrich();
        return operationMappingEntity;
    }

    public List<ResourceConversionResult> convertResources(
        ConversionArchiveData conversionArchiveData,
        SharedArtifactRegistry sharedArtifactRegistry,
        MigrationLogData migrationLogData
    ) {
        // Creates one converter per saved input, in archive order, so results match inputs one to
        // one. An exception from any converter propagates and ends the loop.
        List<ResourceConversionResult> resourceConversionResults = new ArrayList<>();
        for (ResourceConversionInputData resourceConversionInputData : conversionArchiveData.getResourceConversionInputDataList()) {
            ResourceConverter resourceConverter = resourceConversionInputData.toResourceConverter(migrationLogData, sharedArtifactRegistry);
            ResourceConversionResult resourceConversionResult = resourceConverter.convert();
            resourceConversionResults.add(resourceConversionResult);
        }
        return resourceConversionResults;
    }

    private IntegrationPackage createIntegrationPackage(Agent agent, String packageTechnicalName, String packageName, String packageDescription) {
        // Creates the package with a fixed vendor and version 1.0. It then reads the package back
        // by technical name, since the caller needs its external id and names.
        RequestContext requestContext = requestContextCreationService.createRequestContext(agent);
        CreateOrUpdatePackageRequest createPackageRequest = new CreateOrUpdatePackageRequest();
        createPackageRequest.setTechnicalName(packageTechnicalName);
        createPackageRequest.setDisplayName(packageName);
        createPackageRequest.setShortDescription(packageDescription);
        createPackageRequest.setVendor("Garravan");
        createPackageRequest.setVersion("1.0");
        integrationPackageClient.createIntegrationPackage(requestContext, createPackageRequest);
        return integrationPackageClient.getIntegrationPackageByTechnicalName(requestContext, packageTechnicalName, true);
    }

    private OperationMappingMigrationPreview buildArchiveAndReturnMigrationPreviewForStandardOperationMappingMigration(
        OperationMappingMigrationCheckRequest operationMappingMigrationCheckRequest,
        TrackedObject operationMappingTrackedObject,
        List<ResourceConversionInputData> resourceConversionInputDataList,
        MigrationLogData migrationLogData,
        SharedArtifactRegistry sharedArtifactRegistry,
        OperationMappingEntity operationMappingEntity,
        TrackedObject iflowTrackedObject,
        String bpmnXml
    ) {
        try {
            // The standard archive also records the target flow's name. An IOException while
            // writing it becomes ApplicationException.
            String inputDataArchiveName = conversionArchiveDataComponent.buildArchiveForOperationMapping(
                operationMappingMigrationCheckRequest,
                iflowTrackedObject.getName(),
                resourceConversionInputDataList,
                operationMappingTrackedObject,
                operationMappingEntity
            );
            return new OperationMappingMigrationPreview(migrationLogData, inputDataArchiveName, sharedArtifactRegistry.getProcessedCpiResources(), bpmnXml);
        } catch (IOException ex) {
            throw new ApplicationException("Can't prepare data for operation mapping migration: ", ex);
        }
    }

    private OperationMappingMigrationPreview buildArchiveAndReturnMigrationPreviewForB2BMigration(
        OperationMappingMigrationCheckRequest operationMappingMigrationCheckRequest,
        TrackedObject operationMappingTrackedObject,
        List<ResourceConversionInputData> resourceConversionInputDataList,
        MigrationLogData migrationLogData,
        SharedArtifactRegistry sharedArtifactRegistry,
        OperationMappingEntity operationMappingEntity,
        String bpmnXml
    ) {
        try {
            // Same as the standard variant but without a flow name. Entity and BPMN are null when
            // called from a failure path.
            String inputDataArchiveName = conversionArchiveDataComponent.buildArchiveForB2BMigration(
                operationMappingMigrationCheckRequest,
                resourceConversionInputDataList,
                operationMappingTrackedObject,
                operationMappingEntity
            );
            return new OperationMappingMigrationPreview(migrationLogData, inputDataArchiveName, sharedArtifactRegistry.getProcessedCpiResources(), bpmnXml);
        } catch (IOException ex) {
            throw new ApplicationException("Can't prepare data for operation mapping migration: ", ex);
        }
    }

    private OperationMappingMigrationPreview buildArchiveAndReturnMigrationPreviewForB2BMigration(
        OperationMappingMigrationCheckRequest operationMappingMigrationCheckRequest,
        TrackedObject operationMappingTrackedObject,
        MigrationLogData migrationLogData
    ) {
        try {
            // Variant for use-generic mode: no inputs, no entity, no BPMN and an empty resource
            // list in the preview.
            String inputDataArchiveName = conversionArchiveDataComponent.buildArchiveForB2BMigration(
                operationMappingMigrationCheckRequest,
                Collections.emptyList(),
                operationMappingTrackedObject,
                null
            );
            return new OperationMappingMigrationPreview(migrationLogData, inputDataArchiveName, Collections.emptyList(), null);
        } catch (IOException ex) {
            throw new ApplicationException("Can't prepare data for operation mapping migration: ", ex);
        }
    }

    private Set<String> getLinkedScriptCollectionNames(OperationMappingMigrationCheckRequest operationMappingMigrationCheckRequest) {
        // Collects the script collections of resources bound to a custom script, skipping those
        // with no script chosen. The set drops repeats, so two scripts in collection C1 give just
        // C1.
        return operationMappingMigrationCheckRequest.getCpiResources().stream()
            .filter(cpiResource -> cpiResource.getMode() == CpiResource.Mode.USE_CUSTOM_SCRIPT)
            .map(CpiResource::getCpiScriptResource)
            .filter(Objects::nonNull)
            .map(CpiScriptResource::getScriptCollectionName)
            .collect(Collectors.toSet());
    }

    /**
     * Parses the operation mapping and converts its child resources
     *
     * @param operationMappingTrackedObject           the operation mapping to convert
     * @param resourceConversionResults               Accumulator of all conversion results.
     * @param resourceConversionInputData             Accumulator of input data of all converted resources
     * @param processedResourceTrackedObjectIds       Ids or names of child objects that have already been processed.
     */
    private OperationMappingEntity processOperationMapping(
        TrackedObject operationMappingTrackedObject,
        Agent sourceAgent,
        List<ResourceConversionResult> resourceConversionResults,
        List<ResourceConversionInputData> resourceConversionInputData,
        Set<String> processedResourceTrackedObjectIds,
        Map<String, CpiScriptResource> archiveProgramNameToCpiScriptResourceMap,
        MigrationLogData migrationLogData,
        SharedArtifactRegistry sharedArtifactRegistry,
        boolean b2bMode
    ) {
        // Parsing the decompressed payload yields the mapping type checked next. The sync check
        // runs before any child is touched, so nothing is converted for a rejected B2B mapping.
        OperationMappingEntity operationMappingEntity = new OperationMappingEntity(operationMappingTrackedObject.getPayloadEntry().getDecompressedPayload());

        if (b2bMode && operationMappingEntity.getOperationMappingType() == OperationMappingEntity.OperationMappingType.SYNC) {
            throw new SynchronousOperationMappingIsNotSupportedException("Synchronous operation mapping is not supported for B2B migration");
        }

        List<TrackedObject> operationMappingChildObjects = operationMappingTrackedObject.getChildObjects();
        // Archive programs are sorted by the third |-separated part of their name. A|B|xsl goes to
        // XSL, A|B|class goes to Java, and any other value is ignored. A name with fewer than
        // three parts throws ArrayIndexOutOfBoundsException.
        List<TrackedObject> archivePrograms = operationMappingChildObjects.stream()
            .filter(object -> TrackedObjectType.ARCHIVE_PROGRAM.equals(object.getObjectType()))
            .collect(Collectors.toList());
        List<TrackedObject> xsltMappings = archivePrograms.stream()
            .filter(object -> object.getName().split("\\|")[2].equals("xsl"))
            .collect(Collectors.toList());
        List<TrackedObject> javaMappings = archivePrograms.stream()
            .filter(object -> object.getName().split("\\|")[2].equals("class"))
            .collect(Collectors.toList());
        // Shared by the message-mapping and Java steps, which append the jars they depend on. It
        // is drained last.
        List<TrackedObject> importedArchiveTrackedObjects = new ArrayList<>();

        // Order matters: message mappings and Java programs add to the imported-archive list, so
        // that list is processed only after both have run. Repeats in it are dropped later by id.
        operationMappingChildObjects
            .stream()
            .filter(object -> TrackedObjectType.MESSAGE_MAPPING.equals(object.getObjectType()))
            .forEach(messageMappingTrackedObject -> processMessageMapping(
                sourceAgent,
                resourceConversionResults,
                resourceConversionInputData,
                importedArchiveTrackedObjects,
                migrationLogData,
                sharedArtifactRegistry,
                processedResourceTrackedObjectIds,
                messageMappingTrackedObject
            ));

        // XSL programs only feed the result and input lists; they add nothing to the
        // imported-archive list.
        xsltMappings.forEach(archiveProgramTrackedObject -> processXslProgram(
            resourceConversionResults,
            processedResourceTrackedObjectIds,
            archiveProgramTrackedObject,
            resourceConversionInputData,
            sharedArtifactRegistry
        ));

        List<String> javaMappingClassNamesWithoutCpiScriptResource = new ArrayList<>();
        javaMappings.forEach(archiveProgramTrackedObject -> processJavaProgram(
            resourceConversionResults,
            processedResourceTrackedObjectIds,
            archiveProgramTrackedObject,
            resourceConversionInputData,
            importedArchiveTrackedObjects,
            archiveProgramNameToCpiScriptResourceMap,
            javaMappingClassNamesWithoutCpiScriptResource,
            sharedArtifactRegistry,
            migrationLogData
        ));

        importedArchiveTrackedObjects.forEach(importedArchiveTrackedObject -> processImportedArchive(
            resourceConversionResults,
            processedResourceTrackedObjectIds,
            importedArchiveTrackedObject,
            resourceConversionInputData,
            sharedArtifactRegistry
        ));

        return operationMappingEntity;
    }

    private void processImportedArchive(
        List<ResourceConversionResult> resourceConversionResults,
        Set<String> processedResourceTrackedObjectIds,
        TrackedObject importedArchiveTrackedObject,
        List<ResourceConversionInputData> resourceConversionInputData,
        SharedArtifactRegistry sharedArtifactRegistry
    ) {
        // The skip list is checked before the processed set, so skipped jars are never marked.
        // Other imported archives are deduplicated by tracked-object id, unlike programs and
        // mappings, which use names.
        String jarName = MigrationUtils.buildJarNameFromImportedArchiveName(importedArchiveTrackedObject.getName());
        if (JAR_FILES_TO_SKIP.contains(jarName)) {
            return;
        }
        if (processedResourceTrackedObjectIds.contains(importedArchiveTrackedObject.getId())) {
            return;
        } else {
            processedResourceTrackedObjectIds.add(importedArchiveTrackedObject.getId());
        }
        BlobStoreEntry blobStoreEntry = blobStoreEntryDao.getById(importedArchiveTrackedObject.getPayloadId(), false);
        ImportedArchiveConverter importedArchiveConverter = new ImportedArchiveConverter(
            importedArchiveTrackedObject.getName(),
            blobStoreEntry.getDecompressedPayload(),
            sharedArtifactRegistry
        );
        // The archive input keeps the raw decompressed jar and its name, so convertResources can
        // convert the jar again from the archive.
        ImportedArchiveConversionResult importedArchiveConversionResult = importedArchiveConverter.convert();
        resourceConversionResults.add(importedArchiveConversionResult);

        ImportedArchiveInputData importedArchiveInputData = new ImportedArchiveInputData(
            new ImportedArchiveInputData.ImportedArchiveMetadata(importedArchiveTrackedObject.getName()),
            blobStoreEntry.getDecompressedPayload()
        );
        resourceConversionInputData.add(importedArchiveInputData);
    }

    private void processXslProgram(
        List<ResourceConversionResult> resourceConversionResults,
        Set<String> processedResourceTrackedObjectIds,
        TrackedObject archiveProgramTrackedObject,
        List<ResourceConversionInputData> resourceConversionInputData,
        SharedArtifactRegistry sharedArtifactRegistry
    ) {
        // XSL programs are deduplicated by name. The archive entry stores a file-name-safe form of
        // the name and the payload as the converter holds it.
        if (processedResourceTrackedObjectIds.contains(archiveProgramTrackedObject.getName())) {
            return;
        } else {
            processedResourceTrackedObjectIds.add(archiveProgramTrackedObject.getName());
        }
        XslProgramConverter xslProgramConverter = createXslProgramConverter(archiveProgramTrackedObject, sharedArtifactRegistry);
        XslProgramConversionResult xslProgramConversionResult = xslProgramConverter.convert();
        resourceConversionResults.add(xslProgramConversionResult);
        XslProgramInputData xslProgramInputData = new XslProgramInputData();
        xslProgramInputData.setArchiveProgramName(FileNameFormatter.formatStringForFileName(archiveProgramTrackedObject.getName()));
        xslProgramInputData.setArchiveProgramPayload(xslProgramConverter.getPayload());
        resourceConversionInputData.add(xslProgramInputData);
    }

    private void processJavaProgram(
        List<ResourceConversionResult> resourceConversionResults,
        Set<String> processedResourceTrackedObjectIds,
        TrackedObject archiveProgramTrackedObject,
        List<ResourceConversionInputData> resourceConversionInputData,
        List<TrackedObject> importedArchiveTrackedObjects,
        Map<String, CpiScriptResource> archiveProgramNameToCpiScriptResourceMap,
        List<String> javaMappingClassNamesWithoutCpiScriptResource,
        SharedArtifactRegistry sharedArtifactRegistry,
        MigrationLogData migrationLogData
    ) {
        if (processedResourceTrackedObjectIds.contains(archiveProgramTrackedObject.getName())) {
            return;
        } else {
            processedResourceTrackedObjectIds.add(archiveProgramTrackedObject.getName());
        }

        // The registry is asked by the Groovy file name derived from the program name. The name is
        // marked processed before the lookup, so a program whose custom script cannot be found is
        // skipped for the rest of this call.
        String scriptName = MigrationUtils.buildGroovyFileNameFromArchiveProgramName(archiveProgramTrackedObject.getName());
        CpiResource cpiResource = sharedArtifactRegistry.getCpiScriptResource(scriptName);

        if (cpiResource != null && CpiResource.Mode.USE_CUSTOM_SCRIPT.equals(cpiResource.getMode())) {
            CpiScriptResource cpiScriptResource = cpiResource.getCpiScriptResource();

            // A custom script with a group id binds the program to the newest version of that
            // script. Its file name is written onto the registry's resource and the program is
            // mapped to it, with no conversion and no archive input.
            if (cpiScriptResource != null && cpiScriptResource.getScriptGroupId() != null) {
                TrackedObject cpiScriptTrackedObject = trackedObjectSearchService.getLastVersionOfObjectByGroupId(
                    cpiScriptResource.getScriptGroupId(),
                    archiveProgramTrackedObject.getOrganizationId(),
                    false
                );

                // When no version exists, an error is logged under the resource's key name, and
                // the program is neither converted nor mapped.
                if (cpiScriptTrackedObject == null) {
                    MigrationLogger.addMessage(
                        migrationLogData,
                        MigrationLogType.ERROR,
                        MigrationLogStage.JAVA_PROGRAM_HANDLING,
                        String.format("CPI Script is not found for %s", cpiScriptResource),
                        cpiResource.getKey().getName()
                    );
                    return;
                }

                cpiScriptResource.setScriptName(cpiScriptTrackedObject.getDeserializedAdditionalData().getFileName());
                archiveProgramNameToCpiScriptResourceMap.put(archiveProgramTrackedObject.getName(), cpiScriptResource);
                return;
            } else {
                // A custom-script mode with no chosen script falls back to the built-in conversion
                // after a warning.
                MigrationLogger.addMessage(
                    migrationLogData,
                    MigrationLogType.WARNING,
                    MigrationLogStage.JAVA_PROGRAM_HANDLING,
                    "Custom CPI Script is not selected. Garravan Java Program processing algorithm will be used instead.",
                    cpiResource.getKey().getName()
                );
                processJavaProgram(
                    resourceConversionResults,
                    archiveProgramTrackedObject,
                    importedArchiveTrackedObjects,
                    resourceConversionInputData,
                    javaMappingClassNamesWithoutCpiScriptResource,
                    sharedArtifactRegistry
                );
                return;
            }
        }
        // Without a registry entry, or with any other mode, the Garravan Java conversion is used.
        processJavaProgram(
            resourceConversionResults,
            archiveProgramTrackedObject,
            importedArchiveTrackedObjects,
            resourceConversionInputData,
            javaMappingClassNamesWithoutCpiScriptResource,
            sharedArtifactRegistry
        );
    }

    private void processJavaProgram(
        List<ResourceConversionResult> resourceConversionResults,
        TrackedObject archiveProgramTrackedObject,
        List<TrackedObject> importedArchiveTrackedObjects,
        List<ResourceConversionInputData> resourceConversionInputData,
        List<String> javaMappingClassNamesWithoutCpiScriptResource,
        SharedArtifactRegistry sharedArtifactRegistry
    ) {
        // Built-in conversion records the result and an archive input under a file-name-safe name.
        JavaProgramConverter javaProgramConverter = createJavaProgramConverter(archiveProgramTrackedObject, sharedArtifactRegistry);
        JavaProgramConversionResult javaProgramConversionResult = javaProgramConverter.convert();
        resourceConversionResults.add(javaProgramConversionResult);
        JavaProgramInputData javaProgramInputData = new JavaProgramInputData();
        javaProgramInputData.setArchiveProgramName(FileNameFormatter.formatStringForFileName(archiveProgramTrackedObject.getName()));
        javaProgramInputData.setArchiveProgramPayload(javaProgramConverter.getPayload());
        resourceConversionInputData.add(javaProgramInputData);

        //gather all java mapping names without CPI Script resource
        javaMappingClassNamesWithoutCpiScriptResource.add(MigrationUtils.extractClassName(archiveProgramTrackedObject.getName()));

        // Every parent of type IMPORTED_ARCHIVE is queued, so the jars holding this program are
        // converted in the last step. The parent search runs with batch mode off, and repeats are
        // dropped later by id.
        importedArchiveTrackedObjects.addAll(
            trackedObjectSearchService.getAllParentObjects(
                Collections.singletonList(archiveProgramTrackedObject.getId()),
                archiveProgramTrackedObject.getOrganizationId(),
                false
            ).stream()
                .filter(trackedObject -> trackedObject.getObjectType() == TrackedObjectType.IMPORTED_ARCHIVE)
                .toList()
        );
    }

    private void processMessageMapping(
        Agent sourceAgent,
        List<ResourceConversionResult> resourceConversionResults,
        List<ResourceConversionInputData> resourceConversionInputData,
        List<TrackedObject> importedArchiveTrackedObjects,
        MigrationLogData migrationLogData,
        SharedArtifactRegistry sharedArtifactRegistry,
        Set<String> processedResourceTrackedObjectIds,
        TrackedObject messageMappingTrackedObject
    ) {
        // These collections belong to one message mapping. Its external definitions, function
        // libraries, message types, IDocs and RFC messages go only to its own converter, and each
        // helper also copies them into the archive input.
        Map<String, ExternalDefinitionEntity> externalDefinitionsMap = new HashMap<>();
        List<PiFunctionLibrary> piFunctionLibraries = new ArrayList<>();
        List<MessageTypeWithWsdl> messageTypeWithWsdlList = new ArrayList<>();
        List<byte[]> iDocPayloads = new ArrayList<>();
        Map<String, byte[]> rfcMessageOidToRfcMessagePayloadMap = new HashMap<>();
        MessageMappingInputData messageMappingInputData = new MessageMappingInputData();

        // Children are walked before the duplicate check. For a mapping name seen twice, the child
        // payloads and WSDLs are still fetched and imported archives still queued, but only the
        // first occurrence is converted.
        for (TrackedObject messageMappingChild : messageMappingTrackedObject.getChildObjects()) {
            switch (messageMappingChild.getObjectType()) {
                case EXTERNAL_MESSAGE -> processExternalMessageObject(messageMappingChild, sourceAgent, externalDefinitionsMap, messageMappingInputData);
                case FUNCTION_LIBRARY -> processFunctionLibraryObject(
                    messageMappingChild,
                    piFunctionLibraries,
                    importedArchiveTrackedObjects,
                    messageMappingInputData,
                    sharedArtifactRegistry,
                    migrationLogData
                );
                case MESSAGE_TYPE -> processMessageType(messageMappingChild, sourceAgent, messageTypeWithWsdlList, messageMappingInputData);
                case IDOC -> processIDoc(messageMappingChild, iDocPayloads, messageMappingInputData);
                case RFC_MESSAGE -> processRfcMessage(messageMappingChild, rfcMessageOidToRfcMessagePayloadMap, messageMappingInputData);
                // Imported archives are not read here; they join the shared queue handled at the
                // end of the private processOperationMapping.
                case IMPORTED_ARCHIVE -> importedArchiveTrackedObjects.add(messageMappingChild);
                default -> {
                }
            }
        }

        if (processedResourceTrackedObjectIds.contains(messageMappingTrackedObject.getName())) {
            return;
        } else {
            processedResourceTrackedObjectIds.add(messageMappingTrackedObject.getName());
        }

        // The archive input is added before conversion. A mapping whose conversion throws
        // ConversionException therefore still reaches the archive and is converted again by
        // convertResources. Only its result is missing here.
        MessageMappingConverter messageMappingConverter = createMessageMappingConverter(messageMappingTrackedObject, sharedArtifactRegistry);
        messageMappingInputData.setMessageMappingMetadata(new MessageMappingInputData.MessageMappingMetadata(messageMappingTrackedObject.getName()));
        messageMappingInputData.setPiMessageMappingDescriptor(messageMappingConverter.getPiMessageMappingDescriptor());
        messageMappingInputData.setPiMessageMappingPayload(messageMappingConverter.getPiMessageMappingPayload());
        resourceConversionInputData.add(messageMappingInputData);

        try {
            // The gathered pieces reach the converter through fluent setters. External definitions
            // are passed as a list built from the map's values, so their order follows the
            // HashMap.
            MessageMappingConversionResult conversionResult = messageMappingConverter
                .withMigrationLogData(migrationLogData)
                .withExternalDefinitions(new ArrayList<>(externalDefinitionsMap.values()))
                .withPiFunctionLibraries(piFunctionLibraries)
                .withIDocs(iDocPayloads)
                .withRfcMessages(rfcMessageOidToRfcMessagePayloadMap)
                .withWsdlPayloads(messageTypeWithWsdlList)
                .convert();

            resourceConversionResults.add(conversionResult);

        } catch (ConversionException ex) {
            // The error goes only to the application log, not to the migration log data, and
            // processing continues with the next mapping.
            log.error("Conversion exception: ", ex);
        }
    }

    private MessageMappingConverter createMessageMappingConverter(TrackedObject messageMappingTrackedObject, SharedArtifactRegistry sharedArtifactRegistry) {
        // Two blobs per message mapping: the payload id holds the descriptor and the internal
        // payload id holds the mapping itself.
        BlobStoreEntry messageMappingDescriptorBlobStoreEntry = blobStoreEntryDao.getById(messageMappingTrackedObject.getPayloadId(), false);
        byte[] messageMappingDescriptorPayload = messageMappingDescriptorBlobStoreEntry.getDecompressedPayload();

        BlobStoreEntry messageMappingBlobStoreEntry = blobStoreEntryDao.getById(messageMappingTrackedObject.getInternalPayloadId(), false);
        byte[] messageMappingPayload = messageMappingBlobStoreEntry.getDecompressedPayload();

        return new MessageMappingConverter(
            messageMappingDescriptorPayload,
            messageMappingPayload,
            messageMappingTrackedObject.getName(),
            sharedArtifactRegistry
        );
    }

    private XslProgramConverter createXslProgramConverter(TrackedObject archiveProgramTrackedObject, SharedArtifactRegistry sharedArtifactRegistry) {
        // Reads the program payload with batch mode off and hands name, bytes and registry to the
        // converter; the Java variant below does the same.
        BlobStoreEntry archiveProgramPayloadBlobStoreEntry = blobStoreEntryDao.getById(archiveProgramTrackedObject.getPayloadId(), false);
        byte[] archiveProgramPayload = archiveProgramPayloadBlobStoreEntry.getDecompressedPayload();
        return new XslProgramConverter(archiveProgramTrackedObject.getName(), archiveProgramPayload, sharedArtifactRegistry);
    }

    private JavaProgramConverter createJavaProgramConverter(TrackedObject archiveProgramTrackedObject, SharedArtifactRegistry sharedArtifactRegistry) {
        BlobStoreEntry archiveProgramPayloadBlobStoreEntry = blobStoreEntryDao.getById(archiveProgramTrackedObject.getPayloadId(), false);
        byte[] archiveProgramPayload = archiveProgramPayloadBlobStoreEntry.getDecompressedPayload();
        return new JavaProgramConverter(archiveProgramTrackedObject.getName(), archiveProgramPayload, sharedArtifactRegistry);
    }

    private void processExternalMessageObject(
        TrackedObject externalMessageTrackedObject,
        Agent sourceAgent,
        Map<String, ExternalDefinitionEntity> externalDefinitionsMap,
        MessageMappingInputData messageMappingInputData
    ) {
        // Searches the message's parents for external definitions, keyed by external id in the
        // per-mapping map. A definition already in the map only gains this message's id, and the
        // loop goes on.
        List<TrackedObject> externalMessageParents = trackedObjectSearchService.getAllParentObjects(
            Collections.singletonList(externalMessageTrackedObject.getId()),
            externalMessageTrackedObject.getOrganizationId(),
            false
        );
        for (TrackedObject externalMessageParent : externalMessageParents) {
            if (TrackedObjectType.EXTERNAL_DEFINITION.equals(externalMessageParent.getObjectType())) {
                if (externalDefinitionsMap.containsKey(externalMessageParent.getExternalId())) {
                    ExternalDefinitionEntity externalDefinitionEntity = externalDefinitionsMap.get(externalMessageParent.getExternalId());
                    externalDefinitionEntity.getExternalDefinitionMetadata().getExternalMessageIds().add(externalMessageTrackedObject.getExternalId());
                } else {
                    // A new definition is loaded and fetches a WSDL only when it declares external
                    // imports. It is stored in the map and the archive input, and the break ends
                    // the loop.
                    BlobStoreEntry externalDefinitionBlobStoreEntry = blobStoreEntryDao.getById(externalMessageParent.getPayloadId(), false);
                    byte[] decompressedPayload = externalDefinitionBlobStoreEntry.getDecompressedPayload();
                    byte[] wsdlPayload = null;
                    if (externalMessageParent.getDeserializedAdditionalData().isHasExternalImports()) {
                        wsdlPayload = wsdlClient.downloadWsdl(sourceAgent, externalMessageParent);
                    }

                    ExternalDefinitionEntity externalDefinitionEntity = new ExternalDefinitionEntity();
                    externalDefinitionEntity.setXiObjectPayload(decompressedPayload);
                    externalDefinitionEntity.setExternalWsdlPayload(wsdlPayload);

                    ExternalDefinitionEntity.ExternalDefinitionMetadata externalDefinitionMetadata = new ExternalDefinitionEntity.ExternalDefinitionMetadata();
                    externalDefinitionMetadata.setExternalId(externalMessageParent.getExternalId());
                    externalDefinitionMetadata.setName(externalMessageParent.getName());
                    externalDefinitionMetadata.setSwcName(externalMessageParent.getSwcName());
                    externalDefinitionMetadata.setCategory(externalMessageParent.getDeserializedAdditionalData().getCategory());
                    externalDefinitionMetadata.setHasExternalImports(externalMessageParent.getDeserializedAdditionalData().isHasExternalImports());
                    externalDefinitionMetadata.getExternalMessageIds().add(externalMessageTrackedObject.getExternalId());
                    externalDefinitionEntity.setExternalDefinitionMetadata(externalDefinitionMetadata);

                    externalDefinitionsMap.put(externalDefinitionEntity.getExternalDefinitionMetadata().getExternalId(), externalDefinitionEntity);
                    messageMappingInputData.getExternalDefinitionPayloads().add(externalDefinitionEntity);
                    break;
                }
            }
        }
    }

    private void processFunctionLibraryObject(
        TrackedObject functionLibraryTrackedObject,
        List<PiFunctionLibrary> piFunctionLibraries,
        List<TrackedObject> importedArchiveTrackedObjects,
        MessageMappingInputData messageMappingInputData,
        SharedArtifactRegistry sharedArtifactRegistry,
        MigrationLogData migrationLogData
    ) {
        // The ESR object is built from the library's |-separated name. The payload used for
        // conversion is read by the internal payload id, not the main one.
        ESRObject functionLibraryEsrObject = buildFunctionLibraryEsrObject(functionLibraryTrackedObject);
        BlobStoreEntry functionLibraryPayloadBlobStoreEntry = blobStoreEntryDao.getById(functionLibraryTrackedObject.getInternalPayloadId(), false);
        byte[] functionLibraryPayload = functionLibraryPayloadBlobStoreEntry.getDecompressedPayload();

        // The registry is keyed by the library's Groovy script file name, with the library's
        // tracked name passed alongside.
        CpiResource cpiResource = sharedArtifactRegistry.getScriptCpiResourceInitializedWithCpiFunctionLibraryResource(
            String.format("%s.groovy", MigrationUtils.buildGroovyScriptName(functionLibraryEsrObject)),
            functionLibraryTrackedObject.getName()
        );

        // Only the two modes listed here use a CPI function library. Any other mode, or no
        // resource at all, falls back to the Garravan Groovy script conversion.
        if (cpiResource != null && Arrays.asList(
            CpiResource.Mode.USE_MIGRATED_FUNCTION_LIBRARY,
            CpiResource.Mode.MAP_FUNCTIONS_INDIVIDUALLY
        ).contains(cpiResource.getMode())) {

            CpiResource.CpiFunctionLibraryResource cpiFuncLibResource = cpiResource.getCpiFuncLibResource();

            if (CpiResource.Mode.USE_MIGRATED_FUNCTION_LIBRARY.equals(cpiResource.getMode())) {

                // In "use migrated library" mode, a missing selection falls back to the Garravan
                // algorithm with a warning. A selected library that cannot be found is logged as
                // an error, and the function library is then dropped from this message mapping
                // entirely.
                if (cpiFuncLibResource == null || cpiFuncLibResource.getCpiFunctionLibraryGroupId() == null) {
                    MigrationLogger.addMessage(
                        migrationLogData,
                        MigrationLogType.WARNING,
                        MigrationLogStage.FUNCTION_LIBRARIES_HANDLING,
                        "Suitable CPI Function library is not found or not selected. Garravan Function Library conversion algorithm will be used instead.",
                        cpiResource.getKey().getName()
                    );
                    preparePiFunctionLibraryWithGarravanGroovyScriptMode(
                        piFunctionLibraries,
                        importedArchiveTrackedObjects,
                        messageMappingInputData,
                        functionLibraryEsrObject,
                        functionLibraryPayload,
                        functionLibraryTrackedObject
                    );

                } else {
                    // The newest version in the chosen group supplies the CPI library entity.
                    TrackedObject cpiFunctionLibraryTrackedObject = trackedObjectSearchService.getLastVersionOfObjectByGroupId(
                        cpiFuncLibResource.getCpiFunctionLibraryGroupId(),
                        functionLibraryTrackedObject.getOrganizationId(),
                        false
                    );

                    if (cpiFunctionLibraryTrackedObject == null) {
                        MigrationLogger.addMessage(
                            migrationLogData,
                            MigrationLogType.ERROR,
                            MigrationLogStage.FUNCTION_LIBRARIES_HANDLING,
                            String.format("CPI Function library is not found for %s", cpiFuncLibResource),
                            cpiResource.getKey().getName()
                        );
                        return;
                    }

                    preparePiFunctionLibraryWithCpiFunctionsLibraryMode(
                        piFunctionLibraries,
                        messageMappingInputData,
                        functionLibraryEsrObject,
                        functionLibraryPayload,
                        cpiFunctionLibraryTrackedObject
                    );
                }
            } else if (CpiResource.Mode.MAP_FUNCTIONS_INDIVIDUALLY.equals(cpiResource.getMode())) {

                // In "map individually" mode, an empty or missing PI-to-CPI function map falls
                // back to the Garravan algorithm with a warning.
                if (cpiFuncLibResource == null || MapUtils.isEmpty(cpiFuncLibResource.getPiFunctionIdToCpiFunctionLibraryGroupId())) {
                    MigrationLogger.addMessage(
                        migrationLogData,
                        MigrationLogType.WARNING,
                        MigrationLogStage.FUNCTION_LIBRARIES_HANDLING,
                        "PI Functions mapping is not configured. Garravan Function Library conversion algorithm will be used instead.",
                        cpiResource.getKey().getName()
                    );
                    preparePiFunctionLibraryWithGarravanGroovyScriptMode(
                        piFunctionLibraries,
                        importedArchiveTrackedObjects,
                        messageMappingInputData,
                        functionLibraryEsrObject,
                        functionLibraryPayload,
                        functionLibraryTrackedObject
                    );
                } else {
                    preparePiFunctionLibraryWithMapFunctionsIndividuallyMode(
                        piFunctionLibraries,
                        messageMappingInputData,
                        functionLibraryEsrObject,
                        functionLibraryPayload,
                        functionLibraryTrackedObject,
                        cpiFuncLibResource,
                        cpiResource,
                        migrationLogData
                    );
                }
            }
        } else {
            preparePiFunctionLibraryWithGarravanGroovyScriptMode(
                piFunctionLibraries,
                importedArchiveTrackedObjects,
                messageMappingInputData,
                functionLibraryEsrObject,
                functionLibraryPayload,
                functionLibraryTrackedObject
            );
        }
    }

    private void preparePiFunctionLibraryWithGarravanGroovyScriptMode(
        List<PiFunctionLibrary> piFunctionLibraries,
        List<TrackedObject> importedArchiveTrackedObjects,
        MessageMappingInputData messageMappingInputData,
        ESRObject functionLibraryEsrObject,
        byte[] functionLibraryPayload,
        TrackedObject functionLibraryTrackedObject
    ) {
        // Only the Garravan Groovy script mode pulls in the library's imported archives. The CPI
        // library modes do not need the jars.
        List<TrackedObject> importedArchives = functionLibraryTrackedObject.getChildObjects().stream()
            .filter(trackedObject -> TrackedObjectType.IMPORTED_ARCHIVE.equals(trackedObject.getObjectType()))
            .toList();
        importedArchiveTrackedObjects.addAll(importedArchives);
        // The library is added to this mapping's converter list and to its archive input.
        PiFunctionLibrary piFunctionLibrary = new PiFunctionLibrary(PiFunctionLibrary.Mode.GARRAVAN_GROOVY_SCRIPT, functionLibraryEsrObject, functionLibraryPayload);
        piFunctionLibraries.add(piFunctionLibrary);
        messageMappingInputData.getPiFunctionLibraries().add(piFunctionLibrary);
    }

    private void preparePiFunctionLibraryWithCpiFunctionsLibraryMode(
        List<PiFunctionLibrary> piFunctionLibraries,
        MessageMappingInputData messageMappingInputData,
        ESRObject functionLibraryEsrObject,
        byte[] functionLibraryPayload,
        TrackedObject cpiFunctionLibraryTrackedObject
    ) {
        // Queues no imported archives. The CPI library entity built from the chosen library
        // travels with the PI library.
        CpiFunctionLibraryEntity cpiFunctionLibraryEntity = initCpiFunctionLibraryEntity(functionLibraryEsrObject, cpiFunctionLibraryTrackedObject);
        PiFunctionLibrary piFunctionLibrary = new PiFunctionLibrary(PiFunctionLibrary.Mode.CPI_FUNCTIONS_LIBRARY, functionLibraryEsrObject, functionLibraryPayload);
        piFunctionLibrary.setCpiFunctionLibraryEntity(cpiFunctionLibraryEntity);
        piFunctionLibraries.add(piFunctionLibrary);
        messageMappingInputData.getPiFunctionLibraries().add(piFunctionLibrary);
    }

    private void preparePiFunctionLibraryWithMapFunctionsIndividuallyMode(
        List<PiFunctionLibrary> piFunctionLibraries,
        MessageMappingInputData messageMappingInputData,
        ESRObject functionLibraryEsrObject,
        byte[] functionLibraryPayload,
        TrackedObject functionLibraryTrackedObject,
        CpiResource.CpiFunctionLibraryResource cpiFuncLibResource,
        CpiResource cpiResource,
        MigrationLogData migrationLogData
    ) {
        // Each entry becomes a function keyed by its PI id. If f1 maps to nothing, f2 to an
        // existing group and f3 to a missing one, f1 is kept without a CPI entity and f2 gets one.
        // f3 is dropped with an error logged.
        PiFunctionLibrary piFunctionLibrary = new PiFunctionLibrary(PiFunctionLibrary.Mode.MAP_FUNCTIONS_INDIVIDUALLY, functionLibraryEsrObject, functionLibraryPayload);

        for (Map.Entry<String, String> entry : cpiFuncLibResource.getPiFunctionIdToCpiFunctionLibraryGroupId().entrySet()) {
            String piFunctionId = entry.getKey();
            String cpiFunctionLibraryGroupId = entry.getValue();

            PiFunctionLibrary.PiFunction piFunction = new PiFunctionLibrary.PiFunction();
            piFunction.setKey(piFunctionId);

            if (cpiFunctionLibraryGroupId == null) {
                piFunctionLibrary.getPiFunctions().add(piFunction);
            } else {

                TrackedObject cpiFunctionLibraryTrackedObject = trackedObjectSearchService.getLastVersionOfObjectByGroupId(
                    cpiFunctionLibraryGroupId,
                    functionLibraryTrackedObject.getOrganizationId(),
                    false
                );

                if (cpiFunctionLibraryTrackedObject == null) {
                    MigrationLogger.addMessage(
                        migrationLogData,
                        MigrationLogType.ERROR,
                        MigrationLogStage.FUNCTION_LIBRARIES_HANDLING,
                        String.format("CPI Function library is not found for %s", cpiFuncLibResource),
                        cpiResource.getKey().getName()
                    );
                } else {
                    CpiFunctionLibraryEntity cpiFunctionLibraryEntity = initCpiFunctionLibraryEntity(functionLibraryEsrObject, cpiFunctionLibraryTrackedObject);
                    piFunction.setCpiFunctionLibraryEntity(cpiFunctionLibraryEntity);
                    piFunctionLibrary.getPiFunctions().add(piFunction);
                }
            }
        }
        // The library is recorded even if every function was dropped.
        piFunctionLibraries.add(piFunctionLibrary);
        messageMappingInputData.getPiFunctionLibraries().add(piFunctionLibrary);
    }

    private CpiFunctionLibraryEntity initCpiFunctionLibraryEntity(ESRObject functionLibraryEsrObject, TrackedObject cpiFunctionLibraryTrackedObject) {
        CpiFunctionLibraryEntity cpiFunctionLibraryEntity = new CpiFunctionLibraryEntity();
        // The PI library's object id becomes the entity's oid. The functionLibrariesOid, package
        // name, parsed name and payload come from the CPI library, and its payload is read with
        // the single-argument getById.
        cpiFunctionLibraryEntity.setOid(functionLibraryEsrObject.getObjectId());
        cpiFunctionLibraryEntity.setFunctionLibrariesOid(
            cpiFunctionLibraryTrackedObject.getDeserializedAdditionalData().getCpiFunctionLibrariesOid()
        );
        cpiFunctionLibraryEntity.setCpiPackageName(cpiFunctionLibraryTrackedObject.getSwcName());
        cpiFunctionLibraryEntity.parseName(cpiFunctionLibraryTrackedObject.getName());
        BlobStoreEntry blobStoreEntry = blobStoreEntryDao.getById(cpiFunctionLibraryTrackedObject.getPayloadId());
        cpiFunctionLibraryEntity.setPayload(blobStoreEntry.getDecompressedPayload());
        return cpiFunctionLibraryEntity;
    }

    private void processMessageType(
        TrackedObject messageTypeTrackedObject,
        Agent sourceAgent,
        List<MessageTypeWithWsdl> messageTypeWithWsdlList,
        MessageMappingInputData messageMappingInputData
    ) {
        BlobStoreEntry messageTypePayloadBlobStoreEntry = blobStoreEntryDao.getById(messageTypeTrackedObject.getPayloadId(), false);
        byte[] messageTypePayload = messageTypePayloadBlobStoreEntry.getDecompressedPayload();
        // Each message type gets a fresh WSDL download from the source agent, with no
        // deduplication across mappings.
        byte[] wsdlPayload = wsdlClient.downloadWsdl(sourceAgent, messageTypeTrackedObject);
        MessageTypeWithWsdl messageTypeWithWsdl = MessageTypeWithWsdl.builder()
            .messageTypeName(messageTypeTrackedObject.getName())
            .xiObjectPayload(messageTypePayload)
            .wsdlPayload(wsdlPayload)
            .build();
        messageTypeWithWsdlList.add(messageTypeWithWsdl);
        messageMappingInputData.getMessageTypeWithWsdlList().add(messageTypeWithWsdl);
    }

    private void processIDoc(TrackedObject iDocTrackedObject, List<byte[]> iDocPayloads, MessageMappingInputData messageMappingInputData) {
        BlobStoreEntry iDocPayloadBlobStoreEntry = blobStoreEntryDao.getById(iDocTrackedObject.getPayloadId(), false);
        byte[] decompressedPayload = iDocPayloadBlobStoreEntry.getDecompressedPayload();
        // The converter gets bare IDoc bytes, and the archive gets the same bytes with a
        // file-name-safe name.
        iDocPayloads.add(decompressedPayload);
        messageMappingInputData.getIDocPayloads().add(new PayloadEntity(
            decompressedPayload,
            FileNameFormatter.formatStringForFileName(iDocTrackedObject.getName())
        ));
    }

    private void processRfcMessage(
        TrackedObject rfcMessageTrackedObject,
        Map<String, byte[]> rfcMessageOidToRfcMessagePayloadMap,
        MessageMappingInputData messageMappingInputData
    ) {
        BlobStoreEntry rfcMessagePayloadBlobStoreEntry = blobStoreEntryDao.getById(rfcMessageTrackedObject.getPayloadId(), false);
        byte[] decompressedPayload = rfcMessagePayloadBlobStoreEntry.getDecompressedPayload();
        // Keyed by external id, so two RFC messages with the same id keep only the later payload,
        // in both maps.
        rfcMessageOidToRfcMessagePayloadMap.put(rfcMessageTrackedObject.getExternalId(), decompressedPayload);
        messageMappingInputData.getRfcMessageOidToRfcMessagePayloadMap().put(
            rfcMessageTrackedObject.getExternalId(),
            new PayloadEntity(decompressedPayload, FileNameFormatter.formatStringForFileName(rfcMessageTrackedObject.getName()))
        );
    }

    private ESRObject buildFunctionLibraryEsrObject(TrackedObject functionLibraryTrackedObject) {
        // A null object gives null. Otherwise A|B|C yields name A, namespace B and SWC id C, while
        // object id and SWC name come from the tracked object. A name with fewer than three parts
        // throws ArrayIndexOutOfBoundsException.
        if (functionLibraryTrackedObject == null) {
            return null;
        }
        String[] nameParts = functionLibraryTrackedObject.getName().split("\\|");
        return ESRObject.builder()
            .objectId(functionLibraryTrackedObject.getExternalId())
            .name(nameParts[0])
            .namespace(nameParts[1])
            .swcId(nameParts[2])
            .swcName(functionLibraryTrackedObject.getSwcName())
            .objectType(TrackedObjectType.FUNCTION_LIBRARY)
            .build();
    }

    private static String makeAlphanumericWithUnderscore(String string) {
        // Keeps letters, digits and dots and turns other characters such as spaces and slashes
        // into underscores, so Orders In/EU becomes Orders_In_EU. Dots survive, so a flow name can
        // later become a slash-separated URL.
        return string.replaceAll("[^a-zA-Z0-9-.]", "_");
    }

    private static void requirePathInsideFolder(Path folder, String path, String archiveName) {
        // Path.startsWith compares whole name elements. With folder /data/a, the name ../b.zip
        // resolves to /data/b.zip and fails, and /data/ab would fail too. A path equal to the
        // folder itself is rejected as well.
        Path resolvedPath = Paths.get(path).toAbsolutePath().normalize();
        if (!resolvedPath.startsWith(folder) || resolvedPath.equals(folder)) {
            throw new ApplicationException(String.format("Invalid archive name %s", archiveName));
        }
    }
}
