/*
 * Migrates one PI integration object, either an ICO or a receiver determination, into one or more
 * CPI integration flows, in two passes. The check pass, checkAndPrepareDataForMigration, loads the
 * object, its channels and its child mappings and operations. It fills defaults into the request's
 * migration options, converts each included iflow into a bundled model, saves every conversion
 * input in an archive and returns a preview. The build pass, buildIFlows, reads those archives
 * back by name, converts again with the final package and iflow names, and stores the results and
 * the check request on the process context. uploadIFlow, deployIFlow and
 * uploadPartnerDirectoryObjects later fetch that context by process id and read the package,
 * target agent, description and check request left on it by the earlier steps.
 */
package com.garravan.irt.devops.pitocpimigration.migrationprocess.execution;

import com.garravan.integration.common.entity.RequestContext;
import com.garravan.integration.cpi.client.CpiIntegrationFlowClient;
import com.garravan.integration.cpi.client.IntegrationPackageClient;
import com.garravan.integration.cpi.entity.designtime_artifacts.CreateIFlowRequest;
import com.garravan.integration.cpi.entity.designtime_artifacts.IntegrationPackage;
import com.garravan.integration.cpi.entity.designtime_artifacts.UpdateIFlowRequest;
import com.garravan.integration.cpi.entity.partner_directory.AlternativePartner;
import com.garravan.integration.cpi.entity.runtime_artifacts.IntegrationContent;
import com.garravan.integration.directory.dto.CommunicationChannel;
import com.garravan.integration.directory.dto.CommunicationChannelID;
import com.garravan.integration.directory.dto.CommunicationComponentID;
import com.garravan.integration.directory.dto.DesignObjectID;
import com.garravan.integration.directory.dto.InboundProcessing;
import com.garravan.integration.directory.dto.IntegratedConfiguration750;
import com.garravan.integration.directory.dto.OutboundProcessing;
import com.garravan.integration.directory.dto.ReceiverDeterminationMapping;
import com.garravan.integration.directory.dto.Receivers750;
import com.garravan.integration.directory.mapper.IntegratedConfiguration750ToIntegratedConfigurationMapper;
import com.garravan.irt.common.exception.ApplicationException;
import com.garravan.irt.common.exception.SwcMappingNotFoundException;
import com.garravan.irt.common.facade.CpiRuntimeArtifactServiceFacade;
import com.garravan.irt.common.facade.SwcMappingServiceFacade;
import com.garravan.irt.common.integration.RequestContextCreationService;
import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.BlobStoreEntry;
import com.garravan.irt.common.model.ChannelInfo;
import com.garravan.irt.common.model.CpiIntegrationObjectData;
import com.garravan.irt.common.model.IntegrationObject;
import com.garravan.irt.common.model.MigrationTemplate;
import com.garravan.irt.common.model.ProIntegrationObjectData;
import com.garravan.irt.common.model.TrackedObject;
import com.garravan.irt.common.model.devops.pitocpimigration.CpiResource;
import com.garravan.irt.common.model.devops.pitocpimigration.CpiScriptResource;
import com.garravan.irt.common.model.enumeration.IntegrationObjectType;
import com.garravan.irt.common.model.enumeration.TrackedObjectType;
import com.garravan.irt.common.model.transport.InterfaceProjectionConfig;
import com.garravan.irt.common.model.transport.ReceiverProjectionConfig;
import com.garravan.irt.cpi.integration.CpiIntegrationObjectDataRuntimeLoader;
import com.garravan.irt.dao.daowrapper.AgentDao;
import com.garravan.irt.dao.daowrapper.BlobStoreEntryDao;
import com.garravan.irt.dao.daowrapper.MigrationTemplateDao;
import com.garravan.irt.dao.daowrapper.TrackedObjectDao;
import com.garravan.irt.dao.service.IntegrationObjectSearchService;
import com.garravan.irt.dao.service.TrackedObjectSearchService;
import com.garravan.irt.devops.pitocpimigration.DualStackMigrationService;
import com.garravan.irt.devops.pitocpimigration.MigrationConfigurationService;
import com.garravan.irt.devops.pitocpimigration.MigrationUtilsService;
import com.garravan.irt.devops.pitocpimigration.PartnerDirectoryService;
import com.garravan.irt.devops.pitocpimigration.PipelineAllProfileService;
import com.garravan.irt.devops.pitocpimigration.bpmn.converter.GraphToBpmnConverter;
import com.garravan.irt.devops.pitocpimigration.bpmn.dto.GraphToBpmnConversionResult;
import com.garravan.irt.devops.pitocpimigration.conversion.ChannelData;
import com.garravan.irt.devops.pitocpimigration.conversion.ConversionInputData;
import com.garravan.irt.devops.pitocpimigration.conversion.ConversionProcessor;
import com.garravan.irt.devops.pitocpimigration.conversion.ICOParameters;
import com.garravan.irt.devops.pitocpimigration.conversion.IFlowParameters;
import com.garravan.irt.devops.pitocpimigration.conversion.MainProcessConversionResult;
import com.garravan.irt.devops.pitocpimigration.conversion.handler.sendercomminication.FileContentConverterGenerator;
import com.garravan.irt.devops.pitocpimigration.conversion.xslt.XsltData;
import com.garravan.irt.devops.pitocpimigration.conversion.xslt.XsltKey;
import com.garravan.irt.devops.pitocpimigration.dto.ChannelMapping;
import com.garravan.irt.devops.pitocpimigration.dto.DualStackData;
import com.garravan.irt.devops.pitocpimigration.dto.FileContentConversionMode;
import com.garravan.irt.devops.pitocpimigration.dto.MigrationOptions;
import com.garravan.irt.devops.pitocpimigration.dto.MigrationResult;
import com.garravan.irt.devops.pitocpimigration.dto.ModuleReplacement;
import com.garravan.irt.devops.pitocpimigration.dto.ParameterValueReplacementTable;
import com.garravan.irt.devops.pitocpimigration.dto.ProfileType;
import com.garravan.irt.devops.pitocpimigration.dto.XsltMode;
import com.garravan.irt.devops.pitocpimigration.dto.response.MigrationConfigurationResponse;
import com.garravan.irt.devops.pitocpimigration.dto.response.MigrationPreview;
import com.garravan.irt.devops.pitocpimigration.exception.MissingLinkException;
import com.garravan.irt.devops.pitocpimigration.logging.MigrationLogData;
import com.garravan.irt.devops.pitocpimigration.logging.MigrationLogStage;
import com.garravan.irt.devops.pitocpimigration.logging.MigrationLogType;
import com.garravan.irt.devops.pitocpimigration.logging.MigrationLogger;
import com.garravan.irt.devops.pitocpimigration.mapping.B2BMessageMappingData;
import com.garravan.irt.devops.pitocpimigration.mapping.FileContentConverterData;
import com.garravan.irt.devops.pitocpimigration.mapping.MessageMappingConversionResult;
import com.garravan.irt.devops.pitocpimigration.migrationprocess.api.IFlowMigrationData;
import com.garravan.irt.devops.pitocpimigration.migrationprocess.api.InterfaceSettings;
import com.garravan.irt.devops.pitocpimigration.migrationprocess.api.MigrationCheckRequest;
import com.garravan.irt.devops.pitocpimigration.migrationprocess.api.MigrationRequest;
import com.garravan.irt.devops.pitocpimigration.migrationprocess.api.ReceiverSettings;
import com.garravan.irt.devops.pitocpimigration.migrationprocess.domain.MigrationCheckProcessContext;
import com.garravan.irt.devops.pitocpimigration.migrationprocess.domain.MigrationCheckProcessStage;
import com.garravan.irt.devops.pitocpimigration.migrationprocess.domain.MigrationProcessAbstractContext;
import com.garravan.irt.devops.pitocpimigration.migrationprocess.domain.MigrationProcessContext;
import com.garravan.irt.devops.pitocpimigration.migrationprocess.domain.MigrationProcessStage;
import com.garravan.irt.devops.pitocpimigration.migrationprocess.process.MigrationProcessManager;
import com.garravan.irt.devops.pitocpimigration.model.datapreparation.ConversionArchiveData;
import com.garravan.irt.devops.pitocpimigration.model.datapreparation.ResourceConversionInputData;
import com.garravan.irt.devops.pitocpimigration.model.operation.OperationEntity;
import com.garravan.irt.devops.pitocpimigration.model.operation.OperationMappingEntity;
import com.garravan.irt.devops.pitocpimigration.resourceconversion.ResourceConversionResult;
import com.garravan.irt.devops.pitocpimigration.resourceconversion.ResourceType;
import com.garravan.irt.devops.pitocpimigration.sharedartifacts.SharedArtifactRegistry;
import com.garravan.irt.devops.pitocpimigration.sharedartifacts.SharedArtifactRegistryFactory;
import com.garravan.irt.devops.pitocpimigration.utils.BundledModelUtils;
import com.garravan.irt.devops.pitocpimigration.utils.MigrationUtils;
import com.garravan.irt.devops.transport.pro.ReceiversAndInterfacesProjectionService;
import com.garravan.irt.pro.integration.util.CommonIntegratedConfiguration;
import com.garravan.irt.pro.integration.util.IntegrationDirectoryUtils;
import com.garravan.irt.service.LicenseService;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import net.lingala.zip4j.ZipFile;

import org.apache.camel.Body;
import org.apache.camel.Header;
import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.SetUtils;
import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.SerializationUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.core.io.Resource;
import org.springframework.stereotype.Service;

@Slf4j
@Service
public class MigrationService extends AbstractMigrationService {
    
    private final ReceiversAndInterfacesProjectionService receiversAndInterfacesProjectionService;
    private final SwcMappingServiceFacade swcMappingServiceFacade;
    private final ReceiverSettingsService receiverSettingsService;
    private final PartnerDirectoryService partnerDirectoryService;
    private final PipelineAllProfileService pipelineAllProfileService;
    private final DualStackMigrationService dualStackMigrationService;
    private final MigrationUtilsService migrationUtilsService;
    private final OperationMappingMigrationService operationMappingMigrationService;
    private final MigrationConfigurationService migrationConfigurationService;
    private final MigrationSettingsService migrationSettingsService;
    private final MigrationLogsTaggingRulesService migrationLogsTaggingRulesService;
    private final MigrationProcessManager migrationProcessManager;
    private final RequestContextCreationService requestContextCreationService;
    private final ConversionArchiveDataComponent conversionArchiveDataComponent;
    private final ContentConverterLoader contentConverterLoader;
    private final CpiIntegrationFlowClient cpiIntegrationFlowClient;
    private final IntegrationPackageClient integrationPackageClient;
    private final CpiIntegrationObjectDataRuntimeLoader cpiIntegrationObjectDataRuntimeLoader;
    private final SharedArtifactRegistryFactory sharedArtifactRegistryFactory;
    private final BlobStoreEntryDao blobStoreEntryDao;
    private final AgentDao agentDao;
    private final MigrationTemplateDao migrationTemplateDao;
    /**
     * The iflow template archive from the classpath. Its bytes are read again on every conversion
     * and become the base of each bundled model, so the same resource must stay readable across
     * calls.
     */
    private final Resource templateIFlowArchive;
    private final CpiRuntimeArtifactServiceFacade cpiRuntimeArtifactServiceFacade;

    /**
     * Also handed to the parent constructor. This field is what the methods here call for loading
     * integration objects with their related objects or by id.
     */
    private final IntegrationObjectSearchService integrationObjectSearchService;

    public MigrationService(
            ReceiversAndInterfacesProjectionService receiversAndInterfacesProjectionService,
            SwcMappingServiceFacade swcMappingServiceFacade,
            PartnerDirectoryService partnerDirectoryService, DualStackMigrationService dualStackMigrationService,
            OperationMappingMigrationService operationMappingMigrationService,
            ConversionArchiveDataComponent conversionArchiveDataComponent,
            CpiIntegrationFlowClient cpiIntegrationFlowClient, IntegrationPackageClient integrationPackageClient,
            TrackedObjectDao trackedObjectDao, TrackedObjectSearchService trackedObjectSearchService,
            LicenseService licenseService,
            ReceiverSettingsService receiverSettingsService, MigrationSettingsService migrationSettingsService,
            CpiIntegrationObjectDataRuntimeLoader cpiIntegrationObjectDataRuntimeLoader,
            PipelineAllProfileService pipelineAllProfileService, MigrationUtilsService migrationUtilsService,
            MigrationConfigurationService migrationConfigurationService,
            MigrationLogsTaggingRulesService migrationLogsTaggingRulesService,
            MigrationProcessManager migrationProcessManager,
            RequestContextCreationService requestContextCreationService, ContentConverterLoader contentConverterLoader,
            SharedArtifactRegistryFactory sharedArtifactRegistryFactory,
            BlobStoreEntryDao blobStoreEntryDao,
            AgentDao agentDao,
            MigrationTemplateDao migrationTemplateDao,
            @Value("classpath:pitocpimigration/iflow-template.zip")
            Resource templateIFlowArchive, CpiRuntimeArtifactServiceFacade cpiRuntimeArtifactServiceFacade,
            IntegrationObjectSearchService integrationObjectSearchService) {
        // The parent receives the tracked-object DAO, the tracked-object search service and the
        // license service. This class reaches trackedObjectDao, trackedObjectSearchService and
        // validateLicenseByIntegrationObjectId through the parent, which is why none of the three
        // is stored here.
        super(integrationObjectSearchService, trackedObjectSearchService, trackedObjectDao, licenseService);
        this.receiversAndInterfacesProjectionService = receiversAndInterfacesProjectionService;
        this.swcMappingServiceFacade = swcMappingServiceFacade;
        this.partnerDirectoryService = partnerDirectoryService;
        this.dualStackMigrationService = dualStackMigrationService;
        this.operationMappingMigrationService = operationMappingMigrationService;
        this.conversionArchiveDataComponent = conversionArchiveDataComponent;
        this.cpiIntegrationFlowClient = cpiIntegrationFlowClient;
        this.integrationPackageClient = integrationPackageClient;
        this.receiverSettingsService = receiverSettingsService;
        this.migrationSettingsService = migrationSettingsService;
        this.cpiIntegrationObjectDataRuntimeLoader = cpiIntegrationObjectDataRuntimeLoader;
        this.pipelineAllProfileService = pipelineAllProfileService;
        this.migrationUtilsService = migrationUtilsService;
        this.migrationConfigurationService = migrationConfigurationService;
        this.migrationLogsTaggingRulesService = migrationLogsTaggingRulesService;
        this.migrationProcessManager = migrationProcessManager;
        this.requestContextCreationService = requestContextCreationService;
        this.contentConverterLoader = contentConverterLoader;
        this.sharedArtifactRegistryFactory = sharedArtifactRegistryFactory;
        this.blobStoreEntryDao = blobStoreEntryDao;
        this.agentDao = agentDao;
        this.migrationTemplateDao = migrationTemplateDao;
        this.templateIFlowArchive = templateIFlowArchive;
        this.cpiRuntimeArtifactServiceFacade = cpiRuntimeArtifactServiceFacade;
        this.integrationObjectSearchService = integrationObjectSearchService;
    }
    
    /**
     * Check pass for one integration object. It resolves channels, the integrated configuration
     * and the receiver settings, fills missing options for the chosen profile, and converts each
     * included iflow. The preview is stored on the context and also returned. On failure the
     * method still stores a preview, built from the log and whatever archive exists, before it
     * rethrows, so the caller can show what went wrong.
     */
    public MigrationPreview checkAndPrepareDataForMigration(@Body MigrationCheckProcessContext migrationCheckProcessContext) {
        log.debug("#checkAndPrepareDataForMigration: migrationCheckProcessContext = {}", migrationCheckProcessContext);
        // The stage is set first so that a failure while loading data is reported under the
        // collecting stage. convertIcoToSingleCpiIflow moves it on to CONVERT_FROM_PI_OBJECT once
        // the resources are gathered.
        migrationCheckProcessContext.setStage(MigrationCheckProcessStage.COLLECT_DATA_AND_CONVERT_RESOURCES.name());

        MigrationCheckRequest migrationCheckRequest = migrationCheckProcessContext.getMigrationCheckRequest();
        String organizationId = migrationCheckRequest.getOrganizationId();
        boolean batchMode = migrationCheckRequest.isUseBatchSqlSession();

        IntegrationObject integrationObject = integrationObjectSearchService.getIntegrationObjectWithRelatedObjects(
            migrationCheckRequest.getPiIntegrationObjectId(), organizationId
        );
        ProIntegrationObjectData proIntegrationObjectData = integrationObject.getConcreteObjectData(ProIntegrationObjectData.class);

        // Stored settings are merged in before the profile type is defaulted, so
        // initProfileTypeIfNull only acts when the profile type is still null after the merge.
        migrationSettingsService.enrichMigrationCheckRequestWithStoreMigrationSettings(
            migrationCheckRequest, proIntegrationObjectData, batchMode
        );

        migrationCheckRequest.initProfileTypeIfNull();

        MigrationOptions migrationOptions = migrationCheckRequest.getMigrationOptions();
        ProfileType profileType = migrationOptions.getProfileType();
        // B2B_SCENARIO is rejected here, before any agent, tracked object or channel is loaded.
        if (profileType == ProfileType.B2B_SCENARIO) {
            throw new ApplicationException("B2B Scenario profile is not supported since release 2510");
        }

        Agent sourceAgent = agentDao.getByIdAndOrganizationId(integrationObject.getAgentId(), organizationId, batchMode);
        Agent targetAgent = agentDao.getByIdAndOrganizationId(migrationCheckRequest.getCpiAgentId(), organizationId, batchMode);

        String trackedObjectId = proIntegrationObjectData.getDeserializedAdditionalData().getTrackedObjectId();
        TrackedObject trackedObject = trackedObjectDao.getById(trackedObjectId, batchMode);

        CommonIntegratedConfiguration commonIntegratedConfiguration = migrationUtilsService.getCommonIntegratedConfiguration(trackedObject.getPayloadId(), batchMode);

        MigrationLogData migrationLogData = new MigrationLogData();

        // Stays null when no mapping of software component versions exists for the source agent.
        // That case is logged only as a warning, and the null map is passed on into the conversion
        // input.
        Map<String, LinkedHashSet<String>> swcIdsMapping = null;

        try {
            swcIdsMapping = swcMappingServiceFacade.getSwcIdsMappingFromDB(sourceAgent.getId(), organizationId, batchMode);
        } catch (SwcMappingNotFoundException ex) {
            MigrationLogger.addMessage(
                migrationLogData, MigrationLogType.WARNING, MigrationLogStage.QUERY_SOFTWARE_VERSION_COMPONENTS_MAP,
                String.format(
                    "%s. In most cases, this isn't an issue. However, it could become problematic if you have a complex hierarchy of Software Version Components imported into each other.",
                    ExceptionUtils.getMessage(ex)
                ), ""
            );
        }

        IntegratedConfiguration750 integratedConfiguration;

        Map<CommunicationChannelID, ChannelData> channelsMap;
        List<TrackedObject> icoOrInterfaceDeterminations = new ArrayList<>();
        // An ICO supplies its own channels and stored configuration. A receiver determination
        // assembles both from its dual-stack sender and receiver agreements. Any other object type
        // stops the check with an error.
        switch (integrationObject.getObjectType()) {
            case ICO:
                channelsMap = buildChannelMap(integrationObject);

                integratedConfiguration = commonIntegratedConfiguration.getIntegratedConfiguration750();
                // When only the older configuration form is stored, it is mapped to the 750 form.
                // If both forms are absent, the null check below stops the check with the tracked
                // object in the message.
                if (integratedConfiguration == null && commonIntegratedConfiguration.getIntegratedConfiguration() != null) {
                    integratedConfiguration = IntegratedConfiguration750ToIntegratedConfigurationMapper.integratedConfigurationToIntegratedConfiguration750(
                        commonIntegratedConfiguration.getIntegratedConfiguration()
                    );
                }

                if (integratedConfiguration == null) {
                    throw new ApplicationException(
                        String.format("Unexpected error: integratedConfiguration is null. Tracked object: %s", trackedObject)
                    );
                }

                // For an ICO, its own tracked object is the only source whose child mappings and
                // operations are collected later.
                icoOrInterfaceDeterminations.add(trackedObject);
                break;

            case RECEIVER_DETERMINATION:
                DualStackData dualStackData = dualStackMigrationService.collectDualStackData(integrationObject.getId(), organizationId, batchMode);

                IntegrationObject senderAgreement = dualStackData.getSenderAgreement();

                // The map starts empty and gains a sender channel only when a sender agreement
                // exists. Each receiver agreement then adds its receiver channels, and a channel
                // id seen twice keeps the data loaded last.
                channelsMap = new HashMap<>();
                if (senderAgreement != null) {
                    addSenderChannelToChannelsMap(
                        senderAgreement.getConcreteObjectData(ProIntegrationObjectData.class),
                        channelsMap
                    );
                }

                for (IntegrationObject receiverAgreement : dualStackData.getReceiverAgreements()) {
                    ProIntegrationObjectData receiverAgreementProIntegrationObjectData = receiverAgreement.getConcreteObjectData(
                        ProIntegrationObjectData.class);

                    addReceiverChannelsToChannelsMap(receiverAgreementProIntegrationObjectData, channelsMap);
                }

                integratedConfiguration = dualStackMigrationService.prepareIntegratedConfiguration(
                    proIntegrationObjectData, dualStackData, senderAgreement, organizationId, batchMode
                );

                // For a receiver determination, the interface determinations found for it replace
                // the ICO as the sources of child mappings and operations.
                List<TrackedObject> interfaceDeterminationsTrackedObjects = dualStackMigrationService.searchInterfaceDeterminationTrackedObjects(
                    dualStackData, integrationObject, organizationId, batchMode
                );
                icoOrInterfaceDeterminations.addAll(interfaceDeterminationsTrackedObjects);
                break;
            default:
                throw new ApplicationException(String.format("Migration of %s is not supported", integrationObject.getObjectType()));
        }

        // Loaded once here for the preview. initXsltDataMap reads the templates again for each
        // converted iflow.
        List<MigrationTemplate> migrationTemplates = migrationTemplateDao.selectMigrationTemplates(organizationId);

        // One registry is shared by every iflow of this run, so a resource already handled for one
        // iflow can be matched again for the next. Its processed CPI resources end up in the
        // result on both the success and the failure path.
        SharedArtifactRegistry sharedArtifactRegistry = sharedArtifactRegistryFactory.createSharedArtifactRegistry(
            migrationCheckRequest.getCpiResources(), sourceAgent.getId(), migrationCheckRequest.getCpiAgentId(),
            migrationLogData, organizationId, batchMode
        );

        // The computed list is written back to the request, so the pipeline helpers, the
        // projection configs and the saved archives all work from the same receiver settings.
        List<ReceiverSettings> receiverSettingsList = receiverSettingsService.getReceiverSettingsList(
            integratedConfiguration, migrationCheckRequest.getReceiverSettingsList(), migrationCheckRequest.isInitialCheck(), profileType
        );
        migrationCheckRequest.setReceiverSettingsList(receiverSettingsList);

        // The order of steps matters. initXsltMode reads the receiver settings set just above, and
        // initInboundProcessingQueueName reads the XSLT mode, so it must run after initXsltMode.
        // For example, with no mode given and one included interface without conditions the mode
        // becomes P2P and the queue "PIPQ01"; with two such interfaces it becomes SINGLE_XSLT and
        // the queue "PIPX01".
        if (ProfileType.PIPELINE_ALL.equals(profileType)) {
            initPipelineAllParameters(integratedConfiguration, migrationOptions, migrationCheckRequest.getIflowTechnicalNamePrefix());
            initXsltMode(migrationCheckRequest);
            initInboundProcessingQueueName(migrationCheckRequest);

            pipelineAllProfileService.handlePipelineInboundIflows(migrationCheckRequest);
            pipelineAllProfileService.distributeProjectionConfigsForPipelineOutboundIflows(migrationCheckRequest, receiverSettingsList);

            // P2P allows at most one distinct included mapping. Because distinct DesignObjectIDs
            // are counted, two interfaces sharing one mapping still pass, and interfaces with an
            // empty mapping are not counted. The first set passed here is only a throwaway for the
            // helper.
            if (migrationOptions.getXsltMode() == XsltMode.P2P) {
                List<ReceiverProjectionConfig> receiverProjectionConfigs = receiverSettingsService.receiverSettingsListToReceiverProjectionConfigs(receiverSettingsList);
                Set<DesignObjectID> notExcludedMappings = new HashSet<>();
                fetchMappingsFromInterfaceProjectionConfigs(new HashSet<>(), notExcludedMappings, receiverProjectionConfigs);
                if (notExcludedMappings.size() > 1) {
                    throw new ApplicationException("'P2P' XSLT mode may be used if only one interface is included. Exclude the rest of the interfaces or use another mode.");
                }
            }

            // The warning names Extended Receiver Determination whenever dynamic rules exist, even
            // when external rules exist as well; it names External Receiver Rules only when there
            // are no dynamic rules.
            if (migrationOptions.getXsltMode() == XsltMode.SINGLE_XSLT || migrationOptions.getXsltMode() == XsltMode.MULTIPLE_XSLTS) {
                Receivers750 receivers = integratedConfiguration.getReceivers();
                if (CollectionUtils.isNotEmpty(receivers.getExternalReceiverRule()) || CollectionUtils.isNotEmpty(receivers.getDynamicReceiverRule())) {
                    MigrationLogger.addMessage(
                        migrationLogData, MigrationLogType.MANUAL_ACTION_REQUIRED,
                        MigrationLogStage.INTEGRATION_OBJECT_CONVERSION,
                        String.format(
                            "Integration object has %s. The corresponding receivers will be added in the Receiver Determination XSLT, but you need to adjust the conditions manually.",
                            CollectionUtils.isNotEmpty(receivers.getDynamicReceiverRule()) ? "Extended Receiver Determination" : "External Receiver Rules"
                        ),
                        integratedConfiguration.getIntegratedConfigurationID().toString()
                    );
                }
            }
        } else {
            // Profiles other than PIPELINE_ALL produce a single outbound iflow. Its exclusions may
            // be narrowed first, and its projection configs are then stored on the first iflow
            // migration data.
            if (ProfileType.PIPELINE_INBOUND.equals(profileType)) {
                initInboundProcessingQueueName(migrationCheckRequest);
            }
            includeOnlyOneInterfaceForB2BScenarioOrPipelineOutbound(migrationCheckRequest, receiverSettingsList);
            List<ReceiverProjectionConfig> receiverProjectionConfigs = receiverSettingsService.receiverSettingsListToReceiverProjectionConfigs(receiverSettingsList);
            migrationCheckRequest.getFirstIflowMigrationData().setReceiverProjectionConfigs(receiverProjectionConfigs);
        }

        // Inbound iflows come first, followed by one entry per included interface of each included
        // receiver; entries without iflow data are dropped. Results keep this order, so for
        // profiles other than PIPELINE_ALL the archive of the first result is the one reported.
        List<IFlowMigrationData> iFlowMigrationDataList = new ArrayList<>();
        iFlowMigrationDataList.addAll(migrationCheckRequest.getInboundIflowMigrationDataList());
        iFlowMigrationDataList.addAll(
            receiverSettingsList
                .stream()
                .filter(receiverSettings -> !receiverSettings.isExcluded())
                .flatMap(receiverSettings -> receiverSettings.getInterfaceSettingsList().stream())
                .filter(interfaceSettings -> !interfaceSettings.isExcluded())
                .map(InterfaceSettings::getIflowMigrationData)
                .filter(Objects::nonNull)
                .collect(Collectors.toList())
        );

        List<MigrationResult.IFlowMigrationResult> iFlowMigrationResults = new ArrayList<>();

        try {
            for (IFlowMigrationData iFlowMigrationData : iFlowMigrationDataList) {
                // An excluded iflow still gets a result so that the preview lists it, but it is
                // neither converted nor archived.
                if (iFlowMigrationData.isExcluded()) {
                    MigrationResult.IFlowMigrationResult iFlowMigrationResult = new MigrationResult.IFlowMigrationResult(iFlowMigrationData);
                    iFlowMigrationResults.add(iFlowMigrationResult);
                    continue;
                }

                // Each iflow receives its own deep copy of the configuration made by
                // serialization. Changes made while converting one iflow therefore cannot reach
                // the next iflow, nor the CSV check and the logging below that read the shared
                // copy.
                convertIcoToSingleCpiIflow(
                    iFlowMigrationResults, migrationCheckProcessContext, iFlowMigrationData, profileType, integrationObject,
                    icoOrInterfaceDeterminations, channelsMap, SerializationUtils.clone(integratedConfiguration), sourceAgent, targetAgent,
                    sharedArtifactRegistry, migrationLogData, swcIdsMapping, organizationId, batchMode
                );
            }

            // A LinkedHashSet drops channel mappings that repeat across iflows and keeps the order
            // in which they first appear.
            Set<ChannelMapping> channelMappings = iFlowMigrationResults
                .stream()
                .filter(iFlowMigrationResult1 -> !iFlowMigrationResult1.getIflowMigrationData().isExcluded())
                .flatMap(iFlowMigrationResult1 -> iFlowMigrationResult1.getChannelMappings().stream())
                .collect(Collectors.toCollection(LinkedHashSet::new));

            MigrationResult migrationResult = new MigrationResult(iFlowMigrationResults, channelMappings, migrationTemplates, migrationLogData);
            migrationResult.setReceiverSettingsList(receiverSettingsList);
            migrationResult.setCpiResources(sharedArtifactRegistry.getProcessedCpiResources());
            migrationResult.setMigrationOptions(migrationOptions);
            // This check runs on the shared configuration and the full channel map, not on the
            // per-iflow copies.
            migrationResult.setHasChannelsWithCsvConversion(
                hasChannelsWithCsvConversion(channelsMap, integratedConfiguration, profileType)
            );

            // PIPELINE_ALL packs all per-iflow results into one combined archive. Other profiles
            // reuse the archive written for the first, single result.
            if (ProfileType.PIPELINE_ALL.equals(profileType)) {
                String pipelineAllArchiveName = conversionArchiveDataComponent.buildArchiveForPipelineAllProfile(iFlowMigrationResults, migrationCheckRequest);
                migrationResult.setInputDataArchiveName(pipelineAllArchiveName);

                // Only adds a warning when the partner directory already holds an alternative
                // partner for this sender; the check itself is not blocked.
                lookupAlternativePartnerAndAddWarningIfExists(migrationOptions, targetAgent, migrationLogData, integratedConfiguration);
            } else {
                migrationResult.setInputDataArchiveName(iFlowMigrationResults.get(0).getInputDataArchiveName());
            }

            MigrationPreview migrationPreview = migrationResult.toMigrationPreview();

            migrationCheckProcessContext.setMigrationPreview(migrationPreview);
            return migrationPreview;
        } catch (Exception ex) {
            // Even on failure a preview is stored, carrying the log and an archive name, so the
            // collected messages and inputs remain available. The archive is the rebuilt combined
            // one for PIPELINE_ALL, or else the first result's archive. convertIcoToSingleCpiIflow
            // adds a result holding that archive before it rethrows.
            String archiveName;

            if (ProfileType.PIPELINE_ALL.equals(profileType)) {
                try {
                    archiveName = conversionArchiveDataComponent.buildArchiveForPipelineAllProfile(iFlowMigrationResults, migrationCheckRequest);
                } catch (IOException ioException) {
                    log.error("Can't build archive after migration error had occurred: ", ioException);
                    // If the combined archive cannot be written either, both messages go into one
                    // error, with the original failure kept as the cause, and no preview is
                    // stored.
                    throw new ApplicationException(
                        String.format(
                            "Can't build archive after migration error had occurred. Initial error message: %s. Archive building error message: %s",
                            ExceptionUtils.getMessage(ex), ExceptionUtils.getMessage(ioException)
                        ),
                        ex
                    );
                }
            } else {
                // With no result at all there is no archive to report, so the error is wrapped and
                // thrown without a preview.
                if (iFlowMigrationResults.isEmpty()) {
                    throw new ApplicationException(String.format("Error occurred: %s", ExceptionUtils.getMessage(ex)), ex);
                }
                archiveName = iFlowMigrationResults.get(0).getInputDataArchiveName();
            }

            MigrationResult migrationResult = new MigrationResult(migrationLogData, archiveName);
            migrationResult.setReceiverSettingsList(receiverSettingsList);
            migrationResult.setCpiResources(sharedArtifactRegistry.getProcessedCpiResources());
            migrationResult.setMigrationOptions(migrationOptions);
            migrationResult.setMigrationTemplates(migrationTemplates);
            migrationCheckProcessContext.setMigrationPreview(migrationResult.toMigrationPreview());

            // MissingLinkException is rethrown with its own type so callers can tell it apart.
            // Every other failure is wrapped in an ApplicationException.
            if (ex instanceof MissingLinkException) {
                throw (MissingLinkException) ex;
            }

            throw new ApplicationException(String.format("Error occurred: %s", ExceptionUtils.getMessage(ex)), ex);
        }
    }

    /**
     * Build pass. It reopens the archive(s) written by the check pass, validates the license for
     * the PI object, and builds one iflow per included entry of the request. It then stores the
     * check request, the PI object id, the CPI resources and the results on the context for the
     * upload and partner directory steps.
     */
    public List<MigrationResult.IFlowMigrationResult> buildIFlows(@Body MigrationProcessContext migrationProcessContext) throws Exception {
        log.debug("#buildIFlows: migrationProcessContext = {}", migrationProcessContext);
        migrationProcessContext.setStage(MigrationProcessStage.CONVERT_FROM_PI_OBJECT);
        MigrationRequest migrationRequest = migrationProcessContext.getMigrationRequest();
        String organizationId = migrationRequest.getOrganizationId();
        boolean batchMode = migrationRequest.isUseBatchSqlSession();
        List<MigrationResult.IFlowMigrationResult> iFlowMigrationResults = new ArrayList<>();
        MigrationLogData migrationLogData = new MigrationLogData();

        MigrationCheckRequest migrationCheckRequest;
        if (ProfileType.PIPELINE_ALL.equals(migrationRequest.getMigrationOptions().getProfileType())) {
            // For PIPELINE_ALL the named archive is an outer archive. It holds the check request
            // and one inner archive per iflow. Its folder is the archive path without ".zip"; for
            // example "run.zip" is unpacked into "run".
            String commonBasePath = resolveArchivePath(conversionArchiveDataComponent.getPiToCpiArchivesPath(), migrationRequest.getArchiveName());
            String commonUnzippedFolderPath = commonBasePath.replace(".zip", "");
            try {
                ZipFile commonZipFile = new ZipFile(commonBasePath);
                commonZipFile.extractAll(commonUnzippedFolderPath);

                // The check request comes from the outer folder, and the license is checked before
                // any iflow is converted.
                migrationCheckRequest = conversionArchiveDataComponent.getMigrationCheckRequestByPath(commonUnzippedFolderPath);
                validateLicenseByIntegrationObjectId(migrationCheckRequest.getPiIntegrationObjectId(), organizationId, batchMode);

                IntegrationObject integrationObject = integrationObjectSearchService.getIntegrationObjectById(
                    migrationCheckRequest.getPiIntegrationObjectId(), organizationId, batchMode);

                SharedArtifactRegistry sharedArtifactRegistry = sharedArtifactRegistryFactory.createSharedArtifactRegistry(
                    migrationCheckRequest.getCpiResources(), integrationObject.getAgentId(), migrationCheckRequest.getCpiAgentId(),
                    migrationLogData, organizationId, batchMode);

                List<MigrationRequest.IFlowData> iflowDataList = migrationRequest.getIflowDataList();
                for (MigrationRequest.IFlowData iFlowData : iflowDataList) {
                    // Excluded iflows are skipped without unpacking their archives.
                    if (iFlowData.getIflowMigrationData().isExcluded()) {
                        continue;
                    }

                    // Inner archive names are resolved inside the unpacked outer folder, under the
                    // same containment rule as the outer archive.
                    String basePath = resolveArchivePath(commonUnzippedFolderPath, iFlowData.getArchiveName());
                    String unzippedFolderPath = basePath.replace(".zip", "");
                    ZipFile zipFile = new ZipFile(basePath);
                    zipFile.extractAll(unzippedFolderPath);

                    ConversionArchiveData conversionArchiveData = ConversionArchiveData.parseFolder(
                        unzippedFolderPath, conversionArchiveDataComponent.getObjectMapper()
                    );

                    // buildIFlow removes the inner unpacked folder itself, even when it fails.
                    MigrationResult.IFlowMigrationResult iFlowMigrationResult = buildIFlow(
                        conversionArchiveData, migrationCheckRequest, migrationProcessContext, sharedArtifactRegistry, migrationRequest.getPackageName(), iFlowData, unzippedFolderPath, migrationLogData,
                        integrationObject, zipFile, organizationId);

                    iFlowMigrationResults.add(iFlowMigrationResult);

                    // buildIFlow wrote the bundled model into the inner archive. Adding that file
                    // to the outer archive carries the change back into the archive that stays on
                    // disk.
                    commonZipFile.addFile(new File(basePath));
                }
            } finally {
                // The outer unpacked folder is removed even when a build fails; the outer archive
                // itself is kept.
                FileUtils.deleteDirectory(Paths.get(commonUnzippedFolderPath).toFile());
            }
        } else {
            // Single-iflow profiles use only the first iflow data. The check request is read from
            // the archive instead of from a separate file.
            MigrationRequest.IFlowData iFlowData = migrationRequest.getIflowDataList().get(0);

            String basePath = resolveArchivePath(conversionArchiveDataComponent.getPiToCpiArchivesPath(), migrationRequest.getArchiveName());
            String unzippedFolderPath = basePath.replace(".zip", "");
            ZipFile zipFile = new ZipFile(basePath);
            zipFile.extractAll(unzippedFolderPath);

            ConversionArchiveData conversionArchiveData = ConversionArchiveData.parseFolder(
                unzippedFolderPath, conversionArchiveDataComponent.getObjectMapper()
            );

            migrationCheckRequest = conversionArchiveData.getMigrationCheckRequest();
            validateLicenseByIntegrationObjectId(migrationCheckRequest.getPiIntegrationObjectId(), organizationId, batchMode);

            IntegrationObject integrationObject = integrationObjectSearchService.getIntegrationObjectById(
                    migrationCheckRequest.getPiIntegrationObjectId(), organizationId, batchMode);

            SharedArtifactRegistry sharedArtifactRegistry = sharedArtifactRegistryFactory.createSharedArtifactRegistry(
                    migrationCheckRequest.getCpiResources(), integrationObject.getAgentId(), migrationCheckRequest.getCpiAgentId(),
                    migrationLogData, organizationId, batchMode);

            MigrationResult.IFlowMigrationResult iFlowMigrationResult = buildIFlow(
                conversionArchiveData, migrationCheckRequest, migrationProcessContext, sharedArtifactRegistry, migrationRequest.getPackageName(), iFlowData, unzippedFolderPath, migrationLogData,
                integrationObject, zipFile, organizationId
            );

            iFlowMigrationResults.add(iFlowMigrationResult);
        }

        // Set only after every build succeeded. uploadPartnerDirectoryObjects later reads the
        // check request and the PI object id from here.
        migrationProcessContext.setPiIntegrationObjectId(migrationCheckRequest.getPiIntegrationObjectId());
        migrationProcessContext.setCpiResources(migrationCheckRequest.getCpiResources());
        migrationProcessContext.setMigrationCheckRequest(migrationCheckRequest);
        migrationProcessContext.setIflowMigrationResults(iFlowMigrationResults);
        return iFlowMigrationResults;
    }

    /**
     * Rejects a name that, after normalising, lands outside the base folder or on the folder
     * itself. For example, with base "archives", "a.zip" resolves to "archives/a.zip" and is
     * accepted, while "../a.zip" or "." is refused. The returned path keeps the base folder as it
     * was given, not the absolute form used for the check.
     */
    private String resolveArchivePath(String baseFolder, String archiveName) {
        Path baseFolderPath = Paths.get(baseFolder).toAbsolutePath().normalize();
        Path archivePath = baseFolderPath.resolve(archiveName).normalize();
        if (!archivePath.startsWith(baseFolderPath) || archivePath.equals(baseFolderPath)) {
            throw new ApplicationException(String.format("Invalid archive name: %s", archiveName));
        }
        return Paths.get(baseFolder, archiveName).toString();
    }

    /**
     * Rebuilds one iflow from an unpacked conversion archive. It replaces the stored iflow
     * parameters with the final names and package, converts the resources again through the shared
     * registry, converts the object, and writes the bundled model back into the archive. The
     * description it sets is what uploadIFlow sends as the iflow description.
     */
    private MigrationResult.IFlowMigrationResult buildIFlow(
        ConversionArchiveData conversionArchiveData,
        MigrationCheckRequest migrationCheckRequest,
        MigrationProcessContext migrationProcessContext,
        SharedArtifactRegistry sharedArtifactRegistry,
        String packageName,
        MigrationRequest.IFlowData iFlowData,
        String unzippedFolderPath,
        MigrationLogData migrationLogData,
        IntegrationObject integrationObject,
        ZipFile zipFile,
        String organizationId
    ) throws Exception {
        try {
            IFlowMigrationData iflowMigrationData = iFlowData.getIflowMigrationData();

            // The package display name comes from the package already on the process context, so
            // that package must be set before this pass runs.
            conversionArchiveData.getConversionInputData().setIflowParameters(
                new IFlowParameters(
                    iflowMigrationData.getIflowTechnicalName(), iflowMigrationData.getIflowDisplayedName(),
                    iflowMigrationData.getUrl(), packageName, migrationProcessContext.getIntegrationPackage().getDisplayedName(),
                    migrationCheckRequest.getMigrationOptions().getProfileType()
                )
            );

            List<ResourceConversionResult> resourceConversionResults = operationMappingMigrationService.convertResources(
                conversionArchiveData, sharedArtifactRegistry, migrationLogData
            );

            // The calculated XML from the request goes to the BPMN converter here; the check pass
            // passes null in its place. The source agent id is the PI object's agent, used for
            // parameter value replacement.
            MigrationResult.IFlowMigrationResult iFlowMigrationResult = convertAndGetMigrationResult(
                migrationProcessContext, migrationCheckRequest, conversionArchiveData.getConversionInputData(),
                resourceConversionResults, iflowMigrationData, iflowMigrationData.getMigrationOptions(),
                migrationCheckRequest.getMigrationOptions().getProfileType(), migrationLogData, iFlowData.getCalculatedXml(),
                integrationObject.getAgentId(), migrationProcessContext.getTargetAgent(), sharedArtifactRegistry, organizationId
            );

            // Stores the bundled model in the inner archive, which buildIFlows then copies into
            // the outer archive for PIPELINE_ALL.
            conversionArchiveDataComponent.writeBundledModelToArchiveForDebugging(
                zipFile, iFlowMigrationResult.getBundledModel(), iflowMigrationData.getIflowTechnicalName()
            );

            migrationProcessContext.setIflowDescription(String.format("Migrated from %s", conversionArchiveData.getObjectName()));

            return iFlowMigrationResult;
        } finally {
            // The unpacked folder is removed on success and on failure; the zip file stays.
            FileUtils.deleteDirectory(Paths.get(unzippedFolderPath).toFile());
        }
    }

    /**
     * Creates or updates one iflow in the target package, using the process context found by
     * process id. An iflow with the same technical name that already exists in the package is
     * updated in place; otherwise a new one is created.
     */
    public void uploadIFlow(@Body MigrationResult.IFlowMigrationResult iflowMigrationResult, @Header("processId") String processId) {
        log.debug("#uploadIFlow: iflowMigrationResult = {}, processId = {}", iflowMigrationResult, processId);
        IFlowMigrationData iFlowMigrationData = iflowMigrationResult.getIflowMigrationData();
        MigrationProcessContext migrationProcessContext = migrationProcessManager.getMigrationProcessContext(processId);
        migrationProcessContext.setStage(MigrationProcessStage.UPLOAD_IFLOW);

        IntegrationPackage integrationPackage = migrationProcessContext.getIntegrationPackage();

        // Returns null when the package holds no iflow with this technical name, and that null
        // selects the create branch below.
        CpiIntegrationObjectData iflowData = cpiIntegrationObjectDataRuntimeLoader.getCpiIFlow(
            migrationProcessContext.getTargetAgent(),
            integrationPackage.getTechnicalName(), integrationPackage.getDisplayedName(),
            integrationPackage.getExternalId(), iFlowMigrationData.getIflowTechnicalName()
        );

        RequestContext targetRequestContext = requestContextCreationService.createRequestContext(migrationProcessContext.getTargetAgent());

        // The timestamp is taken before the remote call. It is stored on the context only after
        // the call returns, so a failed upload leaves migratedAt unchanged.
        Date migratedAt = new Date();

        if (iflowData != null) {
            // An update addresses the existing artifact by its external id. A create, below, uses
            // the technical name as the id.
            UpdateIFlowRequest updateIFlowRequest = UpdateIFlowRequest.builder()
                                                                      .id(iflowData.getExternalId())
                                                                      .name(iFlowMigrationData.getIflowDisplayedName())
                                                                      .description(migrationProcessContext.getIflowDescription())
                                                                      .packageExternalId(integrationPackage.getExternalId())
                                                                      .packageTechnicalName(integrationPackage.getTechnicalName())
                                                                      .bundledModel(iflowMigrationResult.getBundledModel())
                                                                      .build();

            cpiIntegrationFlowClient.updateArtifact(targetRequestContext, updateIFlowRequest);
        } else {
            CreateIFlowRequest createIFlowRequest = CreateIFlowRequest.builder()
                                                                      .id(iFlowMigrationData.getIflowTechnicalName())
                                                                      .name(iFlowMigrationData.getIflowDisplayedName())
                                                                      .description(migrationProcessContext.getIflowDescription())
                                                                      .packageExternalId(integrationPackage.getExternalId())
                                                                      .packageTechnicalName(integrationPackage.getTechnicalName())
                                                                      .bundledModel(iflowMigrationResult.getBundledModel())
                                                                      .build();

            cpiIntegrationFlowClient.createIFlow(targetRequestContext, createIFlowRequest);
        }
        migrationProcessContext.setMigratedAt(migratedAt);
        migrationProcessContext.logProgress(String.format("IFlow '%s' is uploaded to '%s'", iFlowMigrationData.getIflowTechnicalName(),
            migrationProcessContext.getTargetAgent().getSystemId()));
    }

    /**
     * Only triggers deployment of the iflow by its technical name and logs that it was triggered.
     * It does not wait for the runtime status.
     */
    public void deployIFlow(@Body MigrationResult.IFlowMigrationResult iflowMigrationResult, @Header("processId") String processId) {
        MigrationProcessContext migrationProcessContext = migrationProcessManager.getMigrationProcessContext(processId);
        RequestContext targetRequestContext = requestContextCreationService.createRequestContext(migrationProcessContext.getTargetAgent());
        cpiIntegrationFlowClient.deployIFlowViaPublicApi(
            targetRequestContext, iflowMigrationResult.getIflowMigrationData().getIflowTechnicalName()
        );
        migrationProcessContext.logProgress(String.format("IFlow %s is triggered for deployment",
            iflowMigrationResult.getIflowMigrationData().getIflowDisplayedName()));
    }

    /**
     * Writes the partner directory objects needed by a PIPELINE_ALL migration: an alternative
     * partner, the receiver and interface determination parameters for the chosen XSLT mode, and
     * the inbound conversion endpoints. It relies on the check request and PI object id that
     * buildIFlows stored on the context.
     */
    public void uploadPartnerDirectoryObjects(
        @Header("processId") String processId,
        @Header("organizationId") String organizationId
    ) {
        log.debug("#uploadPartnerDirectoryObjects: processId: {}, organizationId: {}", processId, organizationId);
        MigrationProcessContext migrationProcessContext = migrationProcessManager.getMigrationProcessContext(processId);
        migrationProcessContext.setStage(MigrationProcessStage.UPLOAD_PARTNER_DIRECTORY_OBJECTS);

        MigrationCheckRequest migrationCheckRequest = migrationProcessContext.getMigrationCheckRequest();

        // Any other profile returns here without touching the partner directory.
        if (!ProfileType.PIPELINE_ALL.equals(migrationCheckRequest.getMigrationOptions().getProfileType())) {
            return;
        }
        // Queues the partner id for later synchronization under PD_PARTNER; the list is created
        // the first time it is needed.
        migrationProcessContext
            .getTypeToPartnerDirectoryObjectsForSynchronization()
            .computeIfAbsent(TrackedObjectType.PD_PARTNER, k -> new ArrayList<>())
            .add(migrationCheckRequest.getMigrationOptions().getPartnerId());

        List<ReceiverSettings> receiverSettingsList = migrationCheckRequest.getReceiverSettingsList();

        // The configuration is loaded again by PI object id for the XSLT uploads below, instead of
        // being taken from the archive.
        IntegratedConfiguration750 integratedConfiguration = migrationUtilsService.getIntegratedConfiguration(
            migrationProcessContext.getPiIntegrationObjectId(), organizationId
        );

        partnerDirectoryService.createAlternativePartner(migrationProcessContext);
        // Each mode uploads its own parameters and deletes the kinds the other modes write. A
        // migration repeated in a different mode therefore leaves only the current mode's
        // parameters. Every delete is of the "if exists" form, so a parameter that is absent is
        // not an error.
        switch (migrationCheckRequest.getMigrationOptions().getXsltMode()) {
            // P2P writes string parameters. An excluded receiver loses its interface determination
            // string, an included one gets a receiver determination string, and each included
            // interface gets an interface determination string holding its iflow URL.
            case P2P:
                for (ReceiverSettings receiverSettings : receiverSettingsList) {
                    if (receiverSettings.isExcluded()) {
                        partnerDirectoryService.deleteInterfaceDeterminationStringParameterIfExists(
                            migrationProcessContext, receiverSettings.getServiceName(), PartnerDirectoryService.ParameterDeletionReason.EXCLUDED_RECEIVER
                        );
                        continue;
                    }

                    partnerDirectoryService.uploadReceiverDeterminationStringParameter(
                        migrationProcessContext, receiverSettings.getServiceName()
                    );

                    for (InterfaceSettings interfaceSettings : receiverSettings.getInterfaceSettingsList()) {
                        if (interfaceSettings.isExcluded()) {
                            continue;
                        }

                        partnerDirectoryService.uploadInterfaceDeterminationStringParameter(
                            migrationProcessContext, receiverSettings.getServiceName(),
                            interfaceSettings.getIflowMigrationData().getUrl()
                        );
                    }
                }

                // The binary parameters of the XSLT modes are deleted at receiver level and for
                // every receiver, including excluded ones.
                partnerDirectoryService.deleteReceiverDeterminationBinaryParameterIfExists(migrationProcessContext);
                for (ReceiverSettings receiverSettings : receiverSettingsList) {
                    partnerDirectoryService.deleteInterfaceDeterminationBinaryParameterIfExists(
                        migrationProcessContext, receiverSettings.getServiceName(), PartnerDirectoryService.ParameterDeletionReason.DIFFERENT_XSLT_MODE
                    );
                }
                break;
            case SINGLE_XSLT:
                // The single receiver determination XSLT is uploaded with true, whereas
                // MULTIPLE_XSLTS passes false; that flag is the only difference between the two
                // calls. Afterwards every string parameter and every per-receiver interface
                // determination XSLT is removed.
                partnerDirectoryService.uploadReceiverDeterminationXslt(migrationProcessContext, receiverSettingsList, integratedConfiguration, true);
                partnerDirectoryService.deleteReceiverDeterminationStringParameterIfExists(migrationProcessContext);

                for (ReceiverSettings receiverSettings : receiverSettingsList) {
                    partnerDirectoryService.deleteInterfaceDeterminationBinaryParameterIfExists(
                        migrationProcessContext, receiverSettings.getServiceName(), PartnerDirectoryService.ParameterDeletionReason.DIFFERENT_XSLT_MODE
                    );

                    partnerDirectoryService.deleteInterfaceDeterminationStringParameterIfExists(
                        migrationProcessContext, receiverSettings.getServiceName(), PartnerDirectoryService.ParameterDeletionReason.DIFFERENT_XSLT_MODE
                    );
                }
                break;
            case MULTIPLE_XSLTS:
                // Each included receiver gets its own interface determination XSLT built from its
                // interface settings. An excluded receiver has its interface XSLT deleted instead.
                partnerDirectoryService.uploadReceiverDeterminationXslt(migrationProcessContext, receiverSettingsList, integratedConfiguration, false);
                for (ReceiverSettings receiverSettings : receiverSettingsList) {
                    if (receiverSettings.isExcluded()) {
                        partnerDirectoryService.deleteInterfaceDeterminationBinaryParameterIfExists(
                            migrationProcessContext, receiverSettings.getServiceName(), PartnerDirectoryService.ParameterDeletionReason.EXCLUDED_RECEIVER
                        );
                        continue;
                    }

                    partnerDirectoryService.uploadInterfaceDeterminationXslt(
                        migrationProcessContext, receiverSettings.getServiceName(), receiverSettings.getInterfaceSettingsList(),
                        integratedConfiguration
                    );
                }
                partnerDirectoryService.deleteReceiverDeterminationStringParameterIfExists(migrationProcessContext);

                for (ReceiverSettings receiverSettings : receiverSettingsList) {
                    partnerDirectoryService.deleteInterfaceDeterminationStringParameterIfExists(
                        migrationProcessContext, receiverSettings.getServiceName(), PartnerDirectoryService.ParameterDeletionReason.DIFFERENT_XSLT_MODE
                    );
                }
                break;
            // Any other mode changes no determination parameters; only the alternative partner and
            // the inbound endpoints are written.
            default:
                break;
        }

        // An inbound conversion endpoint is uploaded for each included inbound iflow whose own
        // profile is PIPELINE_INBOUND_CONVERSION, using the iflow's URL.
        for (IFlowMigrationData iflowMigrationData : migrationCheckRequest.getInboundIflowMigrationDataList()) {
            if (ProfileType.PIPELINE_INBOUND_CONVERSION.equals(iflowMigrationData.getMigrationOptions().getProfileType()) && !iflowMigrationData.isExcluded()) {
                partnerDirectoryService.uploadInboundConversionEndpoint(migrationProcessContext, iflowMigrationData.getUrl());
            }
        }
    }

    /**
     * Fills sender name, sender interface and partner id only where they are null, so values the
     * user supplied are kept. The sender name is built from the configuration's sender party and
     * component and then normalised, the interface is the first part of the interface name, and
     * the partner id defaults to the iflow technical name prefix.
     */
    private void initPipelineAllParameters(
        IntegratedConfiguration750 integratedConfiguration,
        MigrationOptions migrationOptions,
        String iflowTechnicalNamePrefix
    ) {
        if (migrationOptions.getSenderName() == null) {
            String senderName = CommunicationComponentID.builder()
                                                        .partyID(integratedConfiguration.getIntegratedConfigurationID().getSenderPartyID())
                                                        .componentID(integratedConfiguration.getIntegratedConfigurationID().getSenderComponentID())
                                                        .build().toString();
            senderName = MigrationUtils.normalizeName(senderName);
            migrationOptions.setSenderName(senderName);
        }

        if (migrationOptions.getSenderInterface() == null) {
            String senderInterface = integratedConfiguration.getIntegratedConfigurationID().getInterfaceName();
            senderInterface = MigrationUtils.getFirstPartOfString(senderInterface);
            
            migrationOptions.setSenderInterface(senderInterface);
        }

        if (migrationOptions.getPartnerId() == null) {
            migrationOptions.setPartnerId(iflowTechnicalNamePrefix);
        }
    }

    /**
     * A mode already present is kept. Otherwise P2P is chosen only when exactly one included
     * interface remains and no condition is set; in every other case SINGLE_XSLT is chosen.
     */
    private void initXsltMode(MigrationCheckRequest migrationCheckRequest) {
        MigrationOptions migrationOptions = migrationCheckRequest.getMigrationOptions();
        if (migrationOptions.getXsltMode() == null) {
            if (hasOnlyOneReceiverSettingsAndOneInterfaceSettingsAndTheyDontHaveConditions(migrationCheckRequest)) {
                migrationOptions.setXsltMode(XsltMode.P2P);
            } else {
                migrationOptions.setXsltMode(XsltMode.SINGLE_XSLT);
            }
        }
    }

    /**
     * A queue name already present is kept. "PIPX01" is chosen for PIPELINE_INBOUND and for
     * PIPELINE_ALL with SINGLE_XSLT, and "PIPQ01" for every other case, such as PIPELINE_ALL with
     * P2P or MULTIPLE_XSLTS.
     */
    private void initInboundProcessingQueueName(MigrationCheckRequest migrationCheckRequest) {
        MigrationOptions migrationOptions = migrationCheckRequest.getMigrationOptions();
        if (migrationOptions.getInboundProcessingQueueName() == null) {
            migrationOptions.setInboundProcessingQueueName(
                (migrationOptions.getProfileType() == ProfileType.PIPELINE_ALL && migrationOptions.getXsltMode() == XsltMode.SINGLE_XSLT)
                    || migrationOptions.getProfileType() == ProfileType.PIPELINE_INBOUND
                    ? "PIPX01"
                    : "PIPQ01"
            );
        }
    }

    /**
     * Excluded receivers and interfaces are ignored, and any condition on an included one returns
     * false at once. For example, one included receiver with two included, unconditioned
     * interfaces counts 2 and gives false; one receiver with one such interface plus one excluded
     * interface counts 1 and gives true.
     */
    private boolean hasOnlyOneReceiverSettingsAndOneInterfaceSettingsAndTheyDontHaveConditions(MigrationCheckRequest migrationCheckRequest) {
        int notExcludedInterfaceSettingsWithoutCondition = 0;

        for (ReceiverSettings receiverSettings : migrationCheckRequest.getReceiverSettingsList()) {
            if (receiverSettings.isExcluded()) {
                continue;
            }

            if (StringUtils.isNotEmpty(receiverSettings.getConditionAsString())) {
                return false;
            }

            for (InterfaceSettings interfaceSettings : receiverSettings.getInterfaceSettingsList()) {
                if (interfaceSettings.isExcluded()) {
                    continue;
                }

                if (StringUtils.isNotEmpty(interfaceSettings.getCondition())) {
                    return false;
                }

                notExcludedInterfaceSettingsWithoutCondition++;
            }
        }

        return notExcludedInterfaceSettingsWithoutCondition == 1;
    }

    /**
     * Converts the object into one iflow during the check pass. It collects the included operation
     * mappings and operations, builds the conversion input, converts, and saves the input in an
     * archive. On success it appends the result to the shared list. On failure it logs the error,
     * still writes an archive, appends a result that holds only the archive name and rethrows,
     * which is what lets the caller's error path find an archive.
     */
    private void convertIcoToSingleCpiIflow(
        List<MigrationResult.IFlowMigrationResult> iFlowMigrationResults,
        MigrationCheckProcessContext migrationCheckProcessContext,
        IFlowMigrationData iflowMigrationData,
        ProfileType migrationCheckRequestProfileType,
        IntegrationObject integrationObject,
        List<TrackedObject> icoOrInterfaceDeterminationTrackedObjects,
        Map<CommunicationChannelID, ChannelData> channelsMap,
        IntegratedConfiguration750 integratedConfiguration,
        Agent sourceAgent,
        Agent targetAgent,
        SharedArtifactRegistry sharedArtifactRegistry,
        MigrationLogData migrationLogData,
        Map<String, LinkedHashSet<String>> swcIdsMapping,
        String organizationId,
        boolean batchMode
    ) throws Exception {
        MigrationOptions iflowMigrationDataMigrationOptions = iflowMigrationData.getMigrationOptions();
        ProfileType iflowMigrationDataProfileType = iflowMigrationDataMigrationOptions.getProfileType();

        MigrationCheckRequest migrationCheckRequest = migrationCheckProcessContext.getMigrationCheckRequest();

        // Built separately for each iflow: the organisation's default templates first, with the
        // templates chosen in the request placed over them.
        Map<XsltKey, XsltData> xsltDataMap = initXsltDataMap(
            migrationCheckRequest, migrationLogData, integratedConfiguration.getIntegratedConfigurationID().toString(), organizationId
        );

        List<ResourceConversionResult> resourceConversionResults = new ArrayList<>();
        Map<DesignObjectID, OperationEntity> operationEntityMap = new HashMap<>();
        Map<DesignObjectID, OperationMappingEntity> operationMappingEntityMap = new HashMap<>();

        List<ResourceConversionInputData> resourceConversionInputDataList = new ArrayList<>();
        Map<String, CpiScriptResource> archiveProgramNameToCpiScriptResourceMap = new HashMap<>();
        Map<String, B2BMessageMappingData> messageMappingNameToB2BMessageMappingDataMap = new HashMap<>();

        // Only module replacements whose script belongs to the target agent are kept.
        List<ModuleReplacement> moduleReplacements = getModuleReplacementsAndMakeProjectionToTargetAgent(targetAgent, organizationId);

        ConversionInputData conversionInputData = null;

        try {
            // Inbound processing and inbound conversion profiles skip mapping collection,
            // exclusion and child processing, so their operation and mapping maps stay empty.
            if (!ProfileType.isPipelineInboundProcessingOrConversionProfile(iflowMigrationDataProfileType)) {
                Set<DesignObjectID> allMappings = new HashSet<>();
                Set<DesignObjectID> notExcludedMappings = new HashSet<>();
                fetchMappingsFromInterfaceProjectionConfigs(allMappings, notExcludedMappings, iflowMigrationData.getReceiverProjectionConfigs());
                addExtendedReceiverDeterminationRuleMappingsIntoCollections(
                    allMappings, notExcludedMappings, integratedConfiguration, iflowMigrationDataProfileType
                );
                // The excluded set is every collected mapping minus the included ones. For
                // example, all {M1, M2} with included {M1} gives excluded {M2}, so M2 is not
                // processed among the children below.
                Set<DesignObjectID> excludedMappings = SetUtils.difference(allMappings, notExcludedMappings);

                // For B2B and pipeline outbound profiles, more than one distinct included mapping
                // stops the conversion.
                if (ProfileType.isB2bScenarioOrPipelineOutbound(iflowMigrationDataProfileType) && notExcludedMappings.size() > 1) {
                    throw new ApplicationException("Please include only one interface");
                }

                // Works on the per-iflow copy passed in, so the exclusions apply only to this
                // iflow.
                receiversAndInterfacesProjectionService.excludeReceiversAndInterfaces(
                    new CommonIntegratedConfiguration(integratedConfiguration), iflowMigrationData.getReceiverProjectionConfigs()
                );

                // The mapping and operation maps are shared across all sources, so a mapping
                // reached through several interface determinations is processed only once.
                for (TrackedObject icoOrInterfaceDeterminationTrackedObject : icoOrInterfaceDeterminationTrackedObjects) {
                    processIcoOrInterfaceDeterminationChildren(
                        migrationCheckProcessContext,
                        icoOrInterfaceDeterminationTrackedObject,
                        sourceAgent,
                        excludedMappings,
                        resourceConversionResults,
                        operationMappingEntityMap,
                        resourceConversionInputDataList,
                        operationEntityMap,
                        archiveProgramNameToCpiScriptResourceMap,
                        migrationLogData,
                        sharedArtifactRegistry
                    );
                }

                log.debug("resourceConversionResults size: {}", resourceConversionResults.size());
            }

            // Reached once the resources are gathered; failures from here on are reported under
            // the conversion stage.
            migrationCheckProcessContext.setStage(MigrationCheckProcessStage.CONVERT_FROM_PI_OBJECT.name());

            migrationLogsTaggingRulesService.addInformationAboutTaggingRuleTagsRelatedToIntegrationObjectAndItsChildren(
                migrationLogData, integrationObject, icoOrInterfaceDeterminationTrackedObjects
            );

            // Only adds a warning when the script collection is not started; the conversion goes
            // on either way.
            checkIfGarravanMigrationScriptCollectionIsDeployed(targetAgent, migrationCheckRequest, migrationLogData);

            // Maps each converted message mapping by its name without extension. Collectors.toMap
            // throws when two converted mappings share that name.
            if (migrationCheckRequestProfileType == ProfileType.B2B_SCENARIO) {
                messageMappingNameToB2BMessageMappingDataMap.putAll(
                    resourceConversionResults
                        .stream()
                        .filter(resourceConversionResult -> resourceConversionResult.getType() == ResourceType.MESSAGE_MAPPING)
                        .map(resourceConversionResult -> (MessageMappingConversionResult) resourceConversionResult)
                        .collect(
                            Collectors.toMap(
                                MessageMappingConversionResult::getMessageMappingNameWithoutExtension,
                                MessageMappingConversionResult::getB2BMessageMappingData
                            )
                        )
                );
            }

            // From here on the input exists, so the error path below reuses it rather than
            // rebuilding it. buildIFlowParameters makes a remote call for the package display
            // name.
            conversionInputData = new ConversionInputData(
                integratedConfiguration, channelsMap, xsltDataMap, operationMappingEntityMap, operationEntityMap
            ).withMigrationLogData(
                migrationLogData
            ).withMigrationOptions(
                iflowMigrationDataMigrationOptions
            ).withIflowParameters(
                buildIFlowParameters(migrationCheckRequest, iflowMigrationData, batchMode)
            ).withIcoParameters(
                new ICOParameters(
                    integrationObject.getProIntegrationObjectData().getDeserializedAdditionalData().getScenarioProcessingType(),
                    integrationObject.getProIntegrationObjectData().getDeserializedAdditionalData().isHasReceiverInterfaceRulesWithTheSameInterfaceButDifferentOperationMappings()
                )
            ).withModuleReplacements(
                moduleReplacements
            ).withArchiveProgramNameToCpiScriptResourceMap(
                archiveProgramNameToCpiScriptResourceMap
            ).withMessageMappingNameToB2BMessageMappingDataMap(
                messageMappingNameToB2BMessageMappingDataMap
            ).withSwcIdsMapping(
                swcIdsMapping
            );

            // The source agent's id is used for parameter value replacement, and the calculated
            // XML is null in the check pass.
            MigrationResult.IFlowMigrationResult iFlowMigrationResult = convertAndGetMigrationResult(
                migrationCheckProcessContext, migrationCheckRequest, conversionInputData, resourceConversionResults, iflowMigrationData,
                iflowMigrationDataMigrationOptions, migrationCheckRequestProfileType, migrationLogData, null, sourceAgent.getId(),
                targetAgent, sharedArtifactRegistry, organizationId
            );
            // A null result means an inbound conversion iflow with nothing to convert, already
            // removed from the request. It produces neither an archive nor a result.
            if (iFlowMigrationResult != null) {
                List<CpiResource> processedCpiResources = sharedArtifactRegistry.getProcessedCpiResources();
                // The registry's processed resources are written into the request before
                // archiving, so the archive carries them to the build pass.
                migrationCheckRequest.setCpiResources(processedCpiResources);

                String inputDataArchiveName = conversionArchiveDataComponent.buildArchiveForIntegrationObject(
                    migrationCheckRequest,
                    iflowMigrationData.getIflowTechnicalName(),
                    resourceConversionInputDataList,
                    conversionInputData,
                    migrationCheckProcessContext.incCreatedArchivesCounter()
                );
                iFlowMigrationResult.setInputDataArchiveName(inputDataArchiveName);
                iFlowMigrationResults.add(iFlowMigrationResult);
            }
        } catch (Exception ex) {
            log.error("Can't convertAndGetMigrationResult: ", ex);
            // The input is rebuilt only when the failure happened before it was assembled, so the
            // archive can still be written. The rebuild makes the same remote call for the package
            // name, which can itself fail.
            if (conversionInputData == null) {
                conversionInputData = new ConversionInputData(
                    integratedConfiguration, channelsMap, xsltDataMap, operationMappingEntityMap, operationEntityMap
                ).withMigrationLogData(
                    migrationLogData
                ).withMigrationOptions(
                    iflowMigrationDataMigrationOptions
                ).withIflowParameters(
                    buildIFlowParameters(migrationCheckRequest, iflowMigrationData, batchMode)
                ).withIcoParameters(
                    new ICOParameters(
                        integrationObject.getProIntegrationObjectData().getDeserializedAdditionalData().getScenarioProcessingType(),
                        integrationObject.getProIntegrationObjectData().getDeserializedAdditionalData().isHasReceiverInterfaceRulesWithTheSameInterfaceButDifferentOperationMappings()
                    )
                ).withModuleReplacements(
                    moduleReplacements
                ).withArchiveProgramNameToCpiScriptResourceMap(
                    archiveProgramNameToCpiScriptResourceMap
                ).withMessageMappingNameToB2BMessageMappingDataMap(
                    messageMappingNameToB2BMessageMappingDataMap
                ).withSwcIdsMapping(
                    swcIdsMapping
                );
            }

            MigrationLogger.addMessage(
                migrationLogData,
                MigrationLogType.ERROR,
                MigrationLogStage.INTEGRATION_OBJECT_CONVERSION,
                ExceptionUtils.getMessage(ex),
                integratedConfiguration.getIntegratedConfigurationID().toString()
            );

            List<CpiResource> processedCpiResources = sharedArtifactRegistry.getProcessedCpiResources();
            migrationCheckRequest.setCpiResources(processedCpiResources);

            String inputDataArchiveName = conversionArchiveDataComponent.buildArchiveForIntegrationObject(
                migrationCheckRequest,
                iflowMigrationData.getIflowTechnicalName(),
                resourceConversionInputDataList,
                conversionInputData,
                migrationCheckProcessContext.incCreatedArchivesCounter()
            );
            // A result holding only the archive name is appended so that the caller's error path
            // can report this archive. The original exception is then rethrown unchanged.
            MigrationResult.IFlowMigrationResult iFlowMigrationResult = new MigrationResult.IFlowMigrationResult(inputDataArchiveName);
            iFlowMigrationResults.add(iFlowMigrationResult);

            throw ex;
        }
    }

    /**
     * Returns true as soon as a channel with the "FileCSV" message protocol is found. The sender
     * channel is checked unless the profile is PIPELINE_INBOUND or PIPELINE_OUTBOUND; the receiver
     * channels are checked unless the profile is an inbound processing or inbound conversion
     * profile. A channel missing from the map counts as not CSV.
     */
    private boolean hasChannelsWithCsvConversion(
        Map<CommunicationChannelID, ChannelData> channelsMap,
        IntegratedConfiguration750 integratedConfiguration,
        ProfileType profileType) {

        if (!Arrays.asList(ProfileType.PIPELINE_INBOUND, ProfileType.PIPELINE_OUTBOUND).contains(profileType)) {
            InboundProcessing inboundProcessing = integratedConfiguration.getInboundProcessing();
            if (inboundProcessing != null) {
                ChannelData channelData = channelsMap.get(inboundProcessing.getCommunicationChannel());
                if (isFileCsvMessageProtocol(channelData)) {
                    return true;
                }
            }
        }
        if (!ProfileType.isPipelineInboundProcessingOrConversionProfile(profileType)) {
            for (OutboundProcessing outboundProcessing : integratedConfiguration.getOutboundProcessing()) {
                ChannelData channelData = channelsMap.get(outboundProcessing.getCommunicationChannel());
                if (isFileCsvMessageProtocol(channelData)) {
                    return true;
                }
            }
        }
        return false;
    }

    private boolean isFileCsvMessageProtocol(ChannelData channelData) {
        // A null channel, for example one never loaded into the map, gives false.
        return channelData != null && "FileCSV".equals(channelData.getCommunicationChannel().getMessageProtocol());
    }

    /**
     * Shared by both passes. It prepares file content converter data when that mode is selected,
     * picks the processor for the profile, converts, renders BPMN, loads the converter jar,
     * applies the value replacements, checks for a script collection, and packs everything into
     * the template archive. Returns null only for an inbound conversion iflow under PIPELINE_ALL
     * that has nothing to convert.
     */
    private MigrationResult.IFlowMigrationResult convertAndGetMigrationResult(
        MigrationProcessAbstractContext migrationProcessAbstractContext,
        MigrationCheckRequest migrationCheckRequest,
        ConversionInputData conversionInputData,
        List<ResourceConversionResult> resourceConversionResults,
        IFlowMigrationData iflowMigrationData,
        MigrationOptions iflowMigrationDataMigrationOptions,
        ProfileType migrationCheckRequestProfileType,
        MigrationLogData migrationLogData,
        String calculatedXml,
        String sourcePiAgentId,
        Agent targetCpiAgent,
        SharedArtifactRegistry sharedArtifactRegistry,
        String organizationId
    ) throws IOException {
        FileContentConverterGenerator fileContentConverterGenerator = new FileContentConverterGenerator();
        FileContentConverterData fileContentConverterData = null;
        // The mode is read from the request-level options, while the profile passed in is the
        // iflow's own profile.
        if (migrationCheckRequest.getMigrationOptions().getFileContentConversionMode() == FileContentConversionMode.GARRAVAN_CONVERTER) {
            fileContentConverterData = fileContentConverterGenerator.getFileContentConverterData(
                conversionInputData, iflowMigrationDataMigrationOptions.getProfileType(), sharedArtifactRegistry
            );
        }

        ConversionProcessor conversionProcessor;
        // Inbound processing and inbound conversion profiles use their own processor build; every
        // other profile uses the default one.
        if (ProfileType.isPipelineInboundProcessingOrConversionProfile(conversionInputData.getMigrationOptions().getProfileType())) {
            conversionProcessor = ConversionProcessor.buildForPipelineInboundProfile();
        } else {
            conversionProcessor = ConversionProcessor.build();
        }

        MainProcessConversionResult conversionResult = conversionProcessor.convert(conversionInputData);

        // Under PIPELINE_ALL, an inbound conversion iflow whose conversion found no inbound
        // conversion is dropped from the request's inbound list. That keeps it out of later steps,
        // including the partner directory endpoint upload.
        if (ProfileType.PIPELINE_INBOUND_CONVERSION.equals(conversionInputData.getMigrationOptions().getProfileType())
            && ProfileType.PIPELINE_ALL.equals(migrationCheckRequestProfileType) && !conversionResult.isHasInboundConversion()) {

            migrationCheckRequest.getInboundIflowMigrationDataList().remove(iflowMigrationData);
            return null;
        }

        // The converter receives the XSLT map from the conversion input; the migration log is
        // attached so its messages join the same log.
        GraphToBpmnConverter graphToBpmnConverter = new GraphToBpmnConverter(iflowMigrationDataMigrationOptions, conversionInputData.getXsltMap())
            .withMigrationLogData(migrationLogData);

        GraphToBpmnConversionResult graphToBpmnConversionResult = graphToBpmnConverter.convert(conversionResult, calculatedXml);
        String bpmnXml = graphToBpmnConversionResult.getBpmnXmlCpiIflow();
        log.trace("bpmnXml = {}", bpmnXml);
        log.debug("piReceiverInfoToIFlowElementId = {}", graphToBpmnConversionResult.getPiReceiverInfoToIFlowElementId());

        // Must run before the bundled model is built, because the jar it sets on the converter
        // data is packed into that model.
        loadContentConverterJarIfNecessary(
            fileContentConverterData, conversionInputData, sharedArtifactRegistry, migrationLogData
        );

        MigrationConfigurationResponse migrationConfiguration = migrationConfigurationService.getMigrationConfiguration(organizationId);
        ParameterValueReplacementTable parameterValueReplacementTable = migrationConfiguration.getParameterValueReplacementTable();

        // Changes the external properties map in place, before it is packed into the bundled model
        // below.
        applyParameterValueReplacementRules(
            conversionResult.getIflowExternalProperties(), parameterValueReplacementTable, sourcePiAgentId, targetCpiAgent.getId()
        );

        checkIfMessageTransformationsScriptCollectionIsDeployedIfNecessary(
            conversionResult, targetCpiAgent, conversionInputData.getIntegratedConfiguration().getIntegratedConfigurationID().toString(), migrationLogData
        );

        // The template bytes are read on every call. The bundled model combines the template, the
        // BPMN, the external properties, the converted resources, the converter data and the
        // linked script collections.
        byte[] bundledModel = BundledModelUtils.buildBundledModel(
            IOUtils.toByteArray(templateIFlowArchive.getInputStream()),
            bpmnXml.getBytes(StandardCharsets.UTF_8), iflowMigrationData.getIflowTechnicalName(),
            iflowMigrationData.getIflowDisplayedName(),
            iflowMigrationDataMigrationOptions, conversionResult.getIflowExternalProperties(), resourceConversionResults,
            fileContentConverterData, conversionResult.getLinkedScriptCollectionNames(),
            Collections.emptyList()
        );

        migrationProcessAbstractContext.logProgress(
            String.format("PI Integration Object is converted to CPI IFlow '%s'", iflowMigrationData.getIflowTechnicalName())
        );

        return new MigrationResult.IFlowMigrationResult(
            iflowMigrationData,
            graphToBpmnConversionResult,
            bundledModel,
            conversionResult.getChannelsMapping()
        );
    }

    /**
     * Does nothing without converter data or when the data has no Groovy scripts. A jar matching a
     * shared archive artifact by name is preferred; only when none matches is the jar loaded, with
     * failures reported against the configuration id.
     */
    private void loadContentConverterJarIfNecessary(
        FileContentConverterData fileContentConverterData,
        ConversionInputData conversionInputData,
        SharedArtifactRegistry sharedArtifactRegistry,
        MigrationLogData migrationLogData
    ) {
        if (fileContentConverterData == null || CollectionUtils.isEmpty(fileContentConverterData.getGroovyScriptDataList())) {
            return;
        }

        byte[] sharedJar = sharedArtifactRegistry.matchWithSharedArtifact(
            fileContentConverterData.getContentConverterJarName(), TrackedObjectType.ARCHIVE
        );
        if (sharedJar != null) {
            fileContentConverterData.setContentConverterJar(sharedJar);
            return;
        }

        byte[] contentConverterJar = contentConverterLoader.loadContentConverterJar(
            migrationLogData, conversionInputData.getIntegratedConfiguration().getIntegratedConfigurationID().toString()
        );
        fileContentConverterData.setContentConverterJar(contentConverterJar);
    }

    /**
     * Sender channel first, then the receiver channels. A channel id that appears twice keeps the
     * data loaded last.
     */
    private Map<CommunicationChannelID, ChannelData> buildChannelMap(IntegrationObject integrationObject) {
        ProIntegrationObjectData proIntegrationObjectData = integrationObject.getConcreteObjectData(ProIntegrationObjectData.class);

        Map<CommunicationChannelID, ChannelData> channelsMap = new HashMap<>();
        addSenderChannelToChannelsMap(proIntegrationObjectData, channelsMap);

        // A sender agreement carries only a sender channel, so the receiver channels are not added
        // for it.
        if (integrationObject.getObjectType().equals(IntegrationObjectType.SENDER_AGREEMENT)) {
            return channelsMap;
        }

        addReceiverChannelsToChannelsMap(proIntegrationObjectData, channelsMap);

        return channelsMap;
    }

    private void addSenderChannelToChannelsMap(
        ProIntegrationObjectData proIntegrationObjectData,
        Map<CommunicationChannelID, ChannelData> channelsMap
    ) {
        ChannelInfo senderChannel = proIntegrationObjectData.getDeserializedAdditionalData().getSenderChannel();

        // A missing sender channel stops the process with the object's title. Receiver channels
        // below follow the same rule when the whole set is null; an empty set simply adds nothing.
        if (senderChannel == null) {
            throw new ApplicationException(String.format("Sender channel is null for %s", proIntegrationObjectData.getTitle()));
        }

        ChannelData senderChannelData = getChannelData(senderChannel.getTrackedObjectId());
        channelsMap.put(senderChannelData.getCommunicationChannel().getCommunicationChannelID(), senderChannelData);
    }

    private void addReceiverChannelsToChannelsMap(
        ProIntegrationObjectData proIntegrationObjectData,
        Map<CommunicationChannelID, ChannelData> channelsMap
    ) {
        Set<ChannelInfo> receiverChannels = proIntegrationObjectData.getDeserializedAdditionalData().getReceiverChannels();

        if (receiverChannels == null) {
            throw new ApplicationException(String.format("Receiver channels is null for %s", proIntegrationObjectData.getTitle()));
        }

        for (ChannelInfo receiverChannel : receiverChannels) {
            ChannelData receiverChannelData = getChannelData(receiverChannel.getTrackedObjectId());
            channelsMap.put(receiverChannelData.getCommunicationChannel().getCommunicationChannelID(), receiverChannelData);
        }
    }

    /**
     * Always reads outside batch mode. The payload is decompressed, deserialized into a channel,
     * and kept in raw form next to the parsed channel.
     */
    private ChannelData getChannelData(String trackedObjectId) {
        TrackedObject channelTrackedObject = trackedObjectDao.getById(trackedObjectId, false);
        BlobStoreEntry blobStoreEntry = blobStoreEntryDao.getById(channelTrackedObject.getPayloadId(), false);
        byte[] payload = blobStoreEntry.getDecompressedPayload();
        CommunicationChannel communicationChannel = IntegrationDirectoryUtils.deserializeCommunicationChannel(payload);
        return ChannelData.of(communicationChannel, payload);
    }

    /**
     * Returns only the default templates when the request picks none; otherwise the request's
     * picks are laid over the defaults.
     */
    private Map<XsltKey, XsltData> initXsltDataMap(
        MigrationCheckRequest migrationCheckRequest,
        MigrationLogData migrationLogData,
        String integrationObjectName,
        String organizationId
    ) {
        Map<XsltKey, XsltData> xsltKeyXsltDataMapWithDefaultValues = initXsltDataMapWithDefaultValues(organizationId);

        if (CollectionUtils.isEmpty(migrationCheckRequest.getXsltKeysWithFilePath())) {
            return xsltKeyXsltDataMapWithDefaultValues;
        }

        Map<XsltKey, XsltData> xsltDataMap = initXsltDataMap(migrationCheckRequest.getXsltKeysWithFilePath(), migrationLogData, integrationObjectName, organizationId);
        // User-chosen templates are applied last, so they overwrite a default template for the
        // same XsltKey. Defaults remain for keys that have no user choice.
        xsltKeyXsltDataMapWithDefaultValues.putAll(xsltDataMap);
        return xsltKeyXsltDataMapWithDefaultValues;
    }

    /**
     * Keyed by direction, adapter type and the retry-only flag. When two default templates share a
     * key, the one read later replaces the earlier one.
     */
    private Map<XsltKey, XsltData> initXsltDataMapWithDefaultValues(String organizationId) {
        List<MigrationTemplate> migrationTemplates = migrationTemplateDao.selectMigrationTemplates(organizationId)
                                                                         .stream()
                                                                         .filter(MigrationTemplate::isDefaultTemplate)
                                                                         .collect(Collectors.toList());
        Map<XsltKey, XsltData> xsltDataMap = new HashMap<>();

        for (MigrationTemplate migrationTemplate : migrationTemplates) {
            XsltData xsltData = XsltData.of(migrationTemplate.getId(), migrationTemplate.getName(), migrationTemplate.getXsltPayload());
            xsltDataMap.put(XsltKey.of(migrationTemplate.getDirection(), migrationTemplate.getAdapterType(), migrationTemplate.isOnlyForRetry()), xsltData);
        }

        return xsltDataMap;
    }

    /**
     * Entries without a template id are skipped. An id not found for the organisation adds a
     * warning and is left out, so that key keeps its default, if any.
     */
    private Map<XsltKey, XsltData> initXsltDataMap(
        List<MigrationCheckRequest.XsltKeyWithFilePath> xsltKeysWithFilePath,
        MigrationLogData migrationLogData,
        String integrationObjectName,
        String organizationId
    ) {
        Map<XsltKey, XsltData> xsltDataMap = new HashMap<>();

        for (MigrationCheckRequest.XsltKeyWithFilePath xsltKeyWithFilePath : xsltKeysWithFilePath) {
            if (StringUtils.isEmpty(xsltKeyWithFilePath.getMigrationTemplateId())) {
                continue;
            }

            MigrationTemplate migrationTemplate = migrationTemplateDao.selectByIdAndOrganizationId(
                xsltKeyWithFilePath.getMigrationTemplateId(),
                organizationId
            );

            if (migrationTemplate == null) {
                MigrationLogger.addMessage(
                    migrationLogData,
                    MigrationLogType.WARNING,
                    MigrationLogStage.CHANNEL_MAPPING_PROCESSING,
                    String.format("Channel mapping template with id %s is not found", xsltKeyWithFilePath.getMigrationTemplateId()),
                    integrationObjectName
                );
            } else {
                xsltDataMap.put(
                    xsltKeyWithFilePath.getXsltKey(),
                    XsltData.of(migrationTemplate.getId(), migrationTemplate.getName(), migrationTemplate.getXsltPayload())
                );
            }
        }

        return xsltDataMap;
    }

    /**
     * Collects the children of one ICO or interface determination, ignoring data types, and
     * attaches them to its tracked object. Operation mappings are converted through the mapping
     * service, and operations are recorded by design object id. The maps it fills are shared with
     * every other source processed in the same conversion.
     */
    private void processIcoOrInterfaceDeterminationChildren(
        MigrationCheckProcessContext migrationCheckProcessContext,
        TrackedObject icoOrInterfaceDeterminationTrackedObject,
        Agent sourceAgent,
        Set<DesignObjectID> excludedMappings,
        List<ResourceConversionResult> resourceConversionResults,
        Map<DesignObjectID, OperationMappingEntity> operationMappingEntityMap,
        List<ResourceConversionInputData> resourceConversionInputDataList,
        Map<DesignObjectID, OperationEntity> operationEntityMap,
        Map<String, CpiScriptResource> archiveProgramNameToCpiScriptResourceMap,
        MigrationLogData migrationLogData,
        SharedArtifactRegistry sharedArtifactRegistry
    ) {
        List<TrackedObject> trackedObjects = trackedObjectSearchService.getAllChildObjects(
            icoOrInterfaceDeterminationTrackedObject.getId(),
            new HashSet<>(),
            icoOrInterfaceDeterminationTrackedObject.getOrganizationId(),
            false,
            Collections.singletonList(TrackedObjectType.DATA_TYPE),
            false
        );
        icoOrInterfaceDeterminationTrackedObject.setChildObjects(trackedObjects);

        // Created fresh for each source, so resource ids already handled for one source are not
        // remembered for the next.
        Set<String> processedResourceTrackedObjectIds = new HashSet<>();
        for (TrackedObject trackedObject : trackedObjects) {
            switch (trackedObject.getObjectType()) {
                case OPERATION_MAPPING:
                    DesignObjectID designObjectID = MigrationUtils.buildDesignObjectId(trackedObject);
                    // A mapping already in the map, or excluded for this iflow, is skipped. Each
                    // mapping is therefore processed at most once per conversion.
                    if (!operationMappingEntityMap.containsKey(designObjectID) && !excludedMappings.contains(designObjectID)) {
                        OperationMappingEntity operationMappingEntity = operationMappingMigrationService.processOperationMapping(
                            migrationCheckProcessContext, sourceAgent, resourceConversionResults, resourceConversionInputDataList,
                            migrationLogData, sharedArtifactRegistry, trackedObject, processedResourceTrackedObjectIds,
                            archiveProgramNameToCpiScriptResourceMap, false
                        );
                        operationMappingEntityMap.put(designObjectID, operationMappingEntity);
                    }
                    break;
                // Operations are always stored; an operation reached again through another source
                // replaces the earlier entry with equal data.
                case OPERATION:
                    DesignObjectID designObjectID2 = MigrationUtils.buildDesignObjectId(trackedObject);
                    operationEntityMap.put(
                        designObjectID2,
                        OperationEntity.of(
                            designObjectID2,
                            trackedObject.getDeserializedAdditionalData().getRequestMessageName(),
                            trackedObject.getDeserializedAdditionalData().getSynchronousOperation()
                        )
                    );
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * For B2B and pipeline outbound profiles, when there are receivers and the request is an
     * initial check or nothing is excluded yet, the selection is reduced to a single interface.
     * Only the first receiver and its first interface stay included. For example, two receivers
     * with two interfaces each leave receiver 0, interface 0 as the only included pair. A user's
     * partial exclusion made after the initial check is left alone.
     */
    private void includeOnlyOneInterfaceForB2BScenarioOrPipelineOutbound(
        MigrationCheckRequest migrationCheckRequest,
        List<ReceiverSettings> receiverSettingsList
    ) {
        if (ProfileType.isB2bScenarioOrPipelineOutbound(migrationCheckRequest.getMigrationOptions().getProfileType())
            && CollectionUtils.isNotEmpty(receiverSettingsList) && (migrationCheckRequest.isInitialCheck() || areAllInterfacesIncluded(receiverSettingsList))) {

            long notExcludedInterfacesCount = receiverSettingsList
                .stream()
                .flatMap(receiverSettings1 -> receiverSettings1.getInterfaceSettingsList().stream())
                .filter(interfaceSettings1 -> !interfaceSettings1.isExcluded())
                .count();

            if (notExcludedInterfacesCount > 1) {
                for (int i = 0; i < receiverSettingsList.size(); i++) {
                    ReceiverSettings receiverSettings = receiverSettingsList.get(i);
                    receiverSettings.setExcluded(i != 0);

                    for (int j = 0; j < receiverSettings.getInterfaceSettingsList().size(); j++) {
                        InterfaceSettings interfaceSettings = receiverSettings.getInterfaceSettingsList().get(j);
                        interfaceSettings.setExcluded(receiverSettings.isExcluded() || j != 0);
                    }
                }
            }
        }
    }

    /**
     * True when no interface under any receiver is excluded, whether or not its receiver is
     * excluded.
     */
    private boolean areAllInterfacesIncluded(List<ReceiverSettings> receiverSettingsList) {
        long excludedInterfacesCount = receiverSettingsList
            .stream()
            .flatMap(receiverSettings -> receiverSettings.getInterfaceSettingsList().stream())
            .filter(InterfaceSettings::isExcluded).count();
        return excludedInterfacesCount == 0;
    }

    /**
     * Interfaces without a mapping are skipped. Included interfaces also add their mapping to the
     * second set, and since both are sets, repeated mappings count once.
     */
    private void fetchMappingsFromInterfaceProjectionConfigs(
        Set<DesignObjectID> allMappings,
        Set<DesignObjectID> notExcludedMappings,
        List<ReceiverProjectionConfig> receiverProjectionConfigs
    ) {
        for (ReceiverProjectionConfig receiverProjectionConfig : receiverProjectionConfigs) {
            for (InterfaceProjectionConfig interfaceProjectionConfig : receiverProjectionConfig.getInterfaceProjectionConfigs()) {
                if (StringUtils.isEmpty(interfaceProjectionConfig.getMapping())) {
                    continue;
                }

                DesignObjectID mapping = MigrationUtils.buildDesignObjectId(interfaceProjectionConfig.getMapping());
                allMappings.add(mapping);
                if (!interfaceProjectionConfig.isExcluded()) {
                    notExcludedMappings.add(mapping);
                }
            }
        }
    }

    /**
     * Mappings of dynamic receiver rules always join the full set. For B2B and pipeline outbound
     * profiles they are left out of the included set, so those mappings end up excluded from child
     * processing and do not count against the one-mapping rule.
     */
    private void addExtendedReceiverDeterminationRuleMappingsIntoCollections(
        Set<DesignObjectID> allMappings, Set<DesignObjectID> notExcludedMappings,
        IntegratedConfiguration750 integratedConfiguration,
        ProfileType iflowMigrationDataProfileType) {

        if (integratedConfiguration.getReceivers() != null
            && CollectionUtils.isNotEmpty(integratedConfiguration.getReceivers().getDynamicReceiverRule())) {

            for (ReceiverDeterminationMapping dynamicReceiverRule : integratedConfiguration.getReceivers().getDynamicReceiverRule()) {
                if (dynamicReceiverRule.getMapping() != null) {
                    allMappings.add(dynamicReceiverRule.getMapping());
                    if (!ProfileType.isB2bScenarioOrPipelineOutbound(iflowMigrationDataProfileType)) {
                        notExcludedMappings.add(dynamicReceiverRule.getMapping());
                    }
                }
            }
        }
    }

    /**
     * Loads the target agent and asks CPI for the package by technical name to get its display
     * name. Each call therefore makes a remote request.
     */
    private IFlowParameters buildIFlowParameters(MigrationCheckRequest migrationCheckRequest, IFlowMigrationData iflowMigrationData, boolean batchMode) {
        Agent targetAgent = agentDao.getById(migrationCheckRequest.getCpiAgentId(), batchMode);

        IntegrationPackage integrationPackage = integrationPackageClient.getIntegrationPackageByTechnicalName(
            requestContextCreationService.createRequestContext(targetAgent),
            migrationCheckRequest.getPackageName()
        );

        return new IFlowParameters(
            iflowMigrationData.getIflowTechnicalName(),
            iflowMigrationData.getIflowDisplayedName(),
            iflowMigrationData.getUrl(),
            migrationCheckRequest.getPackageName(),
            integrationPackage.getDisplayedName(),
            iflowMigrationData.getMigrationOptions().getProfileType()
        );
    }

    /**
     * For each external parameter, the first row holding non-empty values for both agents whose
     * source value occurs in the parameter has every occurrence of that value replaced by the
     * target value. No further rows are tried for that parameter. For example, with
     * "pi-host/path", source "pi-host" and target "cpi-host", the value becomes "cpi-host/path".
     * The map is changed in place.
     */
    public void applyParameterValueReplacementRules(
        Map<String, String> iflowExternalParameters,
        ParameterValueReplacementTable parameterValueReplacementTable,
        String sourcePiAgentId,
        String targetCpiAgentId
    ) {
        if (parameterValueReplacementTable == null || CollectionUtils.isEmpty(parameterValueReplacementTable.getRows())) {
            return;
        }

        for (Map.Entry<String, String> entry : iflowExternalParameters.entrySet()) {
            String iflowParameterValue = entry.getValue();

            for (ParameterValueReplacementTable.Row row : parameterValueReplacementTable.getRows()) {
                ParameterValueReplacementTable.Cell sourceCell = row.get(sourcePiAgentId);
                ParameterValueReplacementTable.Cell targetCell = row.get(targetCpiAgentId);

                // Rows that lack a cell for either agent, or hold an empty value in one, are
                // ignored.
                if (sourceCell == null || targetCell == null || StringUtils.isEmpty(sourceCell.getValue()) || StringUtils.isEmpty(targetCell.getValue())) {
                    continue;
                }

                if (StringUtils.isNotEmpty(iflowParameterValue) && iflowParameterValue.contains(sourceCell.getValue())) {
                    iflowParameterValue = iflowParameterValue.replace(sourceCell.getValue(), targetCell.getValue());
                    entry.setValue(iflowParameterValue);
                    break;
                }
            }
        }
    }

    /**
     * Applies only to the LOCAL_PROCESSES and B2B_SCENARIO profiles. A runtime artifact that is
     * not "STARTED", or a lookup that fails, counts as not deployed and adds a warning against the
     * exception handler. The conversion itself is never stopped.
     */
    private void checkIfGarravanMigrationScriptCollectionIsDeployed(Agent targetAgent, MigrationCheckRequest migrationCheckRequest, MigrationLogData migrationLogData) {
        ProfileType profileType = migrationCheckRequest.getMigrationOptions().getProfileType();
        if (ProfileType.LOCAL_PROCESSES.equals(profileType) || ProfileType.B2B_SCENARIO.equals(profileType)) {
            boolean garravanMigrationScriptCollectionIsDeployed = false;
            try {
                IntegrationContent integrationContent = cpiRuntimeArtifactServiceFacade.getRuntimeArtifact("GarravanMigration", requestContextCreationService.createRequestContext(targetAgent));
                garravanMigrationScriptCollectionIsDeployed = "STARTED".equals(integrationContent.getStatus());
            } catch (Exception ex) {
                log.warn(ExceptionUtils.getMessage(ex));
            }
            if (!garravanMigrationScriptCollectionIsDeployed) {
                MigrationLogger.addMessage(
                    migrationLogData,
                    MigrationLogType.WARNING,
                    MigrationLogStage.LOCAL_PROCESSES_CREATION,
                    "'GarravanMigration' script collection is not deployed. It is required for error handling. Please deploy it.",
                    "Exception Handler"
                );
            }
        }
    }

    /**
     * Runs only when the conversion links that utilities script collection. A failed lookup counts
     * as not deployed and only adds a warning, tied to the configuration id.
     */
    private void checkIfMessageTransformationsScriptCollectionIsDeployedIfNecessary(
        MainProcessConversionResult conversionResult, Agent targetAgent, String integrationConfigurationId,
        MigrationLogData migrationLogData
    ) {
        if (conversionResult.getLinkedScriptCollectionNames().contains("com.sap.integration.cloud.utilities.MessageTransformations.Utilities")) {
            boolean messageTransformationsScriptCollectionIsDeployed = false;
            try {
                IntegrationContent integrationContent = cpiRuntimeArtifactServiceFacade.getRuntimeArtifact(
                    "com.sap.integration.cloud.utilities.MessageTransformations.Utilities", requestContextCreationService.createRequestContext(targetAgent)
                );
                messageTransformationsScriptCollectionIsDeployed = "STARTED".equals(integrationContent.getStatus());
            } catch (Exception ex) {
                log.warn(ExceptionUtils.getMessage(ex));
            }
            if (!messageTransformationsScriptCollectionIsDeployed) {
                MigrationLogger.addMessage(
                    migrationLogData,
                    MigrationLogType.WARNING,
                    MigrationLogStage.INTEGRATION_OBJECT_CONVERSION,
                    "'MessageTransformations Utilities' script collection is not deployed. It is required for Flat <-> XML conversion. Please install 'Message Transformation Utilities' package and deploy the script collection.",
                    integrationConfigurationId
                );
            }
        }
    }

    /**
     * Keeps only replacements whose CPI script belongs to the target agent, so scripts from other
     * tenants are never used.
     */
    private List<ModuleReplacement> getModuleReplacementsAndMakeProjectionToTargetAgent(Agent targetAgent, String organizationId) {
        List<ModuleReplacement> moduleReplacements = migrationConfigurationService.getMigrationConfiguration(organizationId).getModuleReplacements();
        moduleReplacements = moduleReplacements
            .stream()
            .filter(moduleReplacement -> targetAgent.getId().equals(moduleReplacement.getCpiScript().getAgentId()))
            .collect(Collectors.toList());
        return moduleReplacements;
    }

    /**
     * Looks up an alternative partner for the sender name and interface on the target agent. When
     * one exists, a warning with its PID is added; nothing is created or changed here.
     */
    private void lookupAlternativePartnerAndAddWarningIfExists(
        MigrationOptions migrationOptions, Agent targetAgent,
        MigrationLogData migrationLogData, IntegratedConfiguration750 integratedConfiguration
    ) {
        Optional<AlternativePartner> alternativePartnerOptional = partnerDirectoryService.retrieveAlternativePartner(migrationOptions, targetAgent);
        alternativePartnerOptional.ifPresent(
            alternativePartner ->
                MigrationLogger.addMessage(
                    migrationLogData, MigrationLogType.WARNING,
                    MigrationLogStage.INTEGRATION_OBJECT_CONVERSION,
                    String.format(
                        "An alternative partner with Sender Name '%s' and Sender Interface '%s' already exists (PID: %s). This is not an issue if you're using a Garravan-migrated inbound IFlow. However, if you're using a generic inbound IFlow (for IDoc/XI), you must ensure the integration scenario is uniquely identified by Sender Name and Sender Interface.",
                        migrationOptions.getSenderName(),
                        migrationOptions.getSenderInterface(),
                        alternativePartner.getPid()
                    ),
                    integratedConfiguration.getIntegratedConfigurationID().toString()
                )
        );
    }
}
