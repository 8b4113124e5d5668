/*
 * Prepares the flow that a test run of a CPI integration flow will actually call, for one test
 * running mode. The public entry method downloads the source flow's model, refreshes its
 * modification date and design version from the package listing, and sorts its senders into
 * standard and not-standard lists. In normal-data mode, when the senders allow it, the deployed
 * source flow is used directly. Otherwise an internal test package is found or created, a test
 * copy of the flow is reused, updated or created, and then deployed. Its details are copied back
 * into the source flow's test running data. Both flow data objects are changed in place and passed
 * between the private steps.
 */
package com.garravan.irt.testing.scenariopreparation.cpi;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.garravan.diff.core.dto.DiffReport;
import com.garravan.integration.common.entity.RequestContext;
import com.garravan.integration.cpi.client.CpiIntegrationFlowClient;
import com.garravan.integration.cpi.client.CpiIntegrationFlowExternalConfigurationsClient;
import com.garravan.integration.cpi.client.IntegrationPackageClient;
import com.garravan.integration.cpi.entity.designtime_artifacts.CreateIFlowRequest;
import com.garravan.integration.cpi.entity.designtime_artifacts.CreateOrUpdatePackageRequest;
import com.garravan.integration.cpi.entity.designtime_artifacts.IntegrationPackage;
import com.garravan.integration.cpi.entity.designtime_artifacts.UpdateIFlowRequest;
import com.garravan.integration.cpi.entity.runtime_artifacts.CpiExternalConfiguration;
import com.garravan.integration.cpi.entity.runtime_artifacts.IntegrationContent;
import com.garravan.irt.changetracking.iflowconfiguration.IFlowConfigurationRetriever;
import com.garravan.irt.common.exception.ApplicationException;
import com.garravan.irt.common.facade.TrackedObjectsComparisonServiceFacade;
import com.garravan.irt.common.integration.RequestContextCreationService;
import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.CpiIntegrationObjectData;
import com.garravan.irt.common.model.IntegrationObject;
import com.garravan.irt.common.model.cpiobjectmodel.IFlowModel;
import com.garravan.irt.common.model.cpiobjectmodel.SenderMetadata;
import com.garravan.irt.common.model.testcaserunning.TestCaseRunningMode;
import com.garravan.irt.common.model.util.CpiIntegrationConstants;
import com.garravan.irt.common.model.util.IFlowModelParser;
import com.garravan.irt.cpi.integration.CpiIntegrationObjectDataRuntimeLoader;
import com.garravan.irt.dao.CpiIntegrationObjectDataMapper;
import com.garravan.irt.service.CpiRuntimeArtifactService;
import com.garravan.irt.testing.integrationobject.cpi.IgnoreMplsFromNotStandardSenderAdaptersValidator;

import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Optional;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.ListUtils;
import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.time.FastDateFormat;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

/**
 * Spring service whose collaborators and configuration values all come in through the single
 * constructor; its only state is final fields, and each call works on the flow data objects passed
 * to it.
 */
@Slf4j
@Service
public class CpiTestScenarioManagementService {

    /**
     * Timestamp used to name the folder for a failed create or update dump; FastDateFormat
     * instances can be shared across threads, so one static instance serves every call.
     */
    private static final FastDateFormat FAILED_REQUEST_DATE_FORMAT = FastDateFormat.getInstance("yyyyMMdd-HHmmss");
    /**
     * Used only to persist the source flow data once its stored sender metadata for the test flow
     * has changed.
     */
    private final CpiIntegrationObjectDataMapper batchCpiIntegrationObjectDataMapper;

    private final RequestContextCreationService requestContextCreationService;

    private final CpiIntegrationFlowClient cpiIntegrationFlowClient;

    private final CpiIntegrationObjectDataRuntimeLoader cpiIntegrationObjectDataRuntimeLoader;

    private final TrackedObjectsComparisonServiceFacade trackedObjectsComparisonServiceFacade;

    private final IntegrationPackageClient integrationPackageClient;

    private final CpiIntegrationFlowExternalConfigurationsClient cpiIntegrationFlowExternalConfigurationsClient;

    /**
     * Cloud connector settings applied to the test flow model only when the source flow has no
     * runtime location id.
     */
    private final String cloudConnectorUrl;
    private final String locationId;
    private final boolean onPremise;
    /**
     * Gates dumping of failed update requests only; failed create requests are dumped whatever
     * this flag says.
     */
    private final boolean logFailedRequestsOfTestIflowUpdate;
    /**
     * Resolved once in the constructor; a relative value such as the default resolves against the
     * process working directory.
     */
    private final Path pathToFailedRequestsOfTestIflowUpdate;
    private final IFlowConfigurationRetriever iFlowConfigurationRetriever;
    private final CpiRuntimeArtifactService cpiRuntimeArtifactService;

    /**
     * Base for the receiver address set on test flows whose source has a runtime location id.
     */
    private final String reportUrl;

    /**
     * Property defaults: locationId empty, onPremise true, failed-update logging off, dump folder
     * failed-test-iflow-updates; the cloud connector URL and report URL have no default, so they
     * must be configured.
     */
    public CpiTestScenarioManagementService(@Qualifier("batchCpiIntegrationObjectDataMapper") CpiIntegrationObjectDataMapper batchCpiIntegrationObjectDataMapper,
                                            RequestContextCreationService requestContextCreationService,
                                            CpiIntegrationFlowClient cpiIntegrationFlowClient,
                                            CpiIntegrationObjectDataRuntimeLoader cpiIntegrationObjectDataRuntimeLoader,
                                            TrackedObjectsComparisonServiceFacade trackedObjectsComparisonServiceFacade,
                                            IntegrationPackageClient integrationPackageClient,
                                            CpiIntegrationFlowExternalConfigurationsClient cpiIntegrationFlowExternalConfigurationsClient,
                                            @Value("${irt.cloud-connector.url}") String cloudConnectorUrl,
                                            @Value("${irt.cloud-connector.locationId:}") String locationId,
                                            @Value("${irt.cloud-connector.on-premise:true}") boolean onPremise,
                                            @Value("${report.url}") String reportUrl,
                                            @Value("${irt.testing.cpi.log-failed-requests-of-test-iflow-update:false}") boolean logFailedRequestsOfTestIflowUpdate,
                                            @Value("${irt.testing.cpi.path-to-failed-requests-of-test-iflow-update:failed-test-iflow-updates}") String pathToFailedRequestsOfTestIflowUpdate,
                                            IFlowConfigurationRetriever iFlowConfigurationRetriever,
                                            CpiRuntimeArtifactService cpiRuntimeArtifactService) {
        this.batchCpiIntegrationObjectDataMapper = batchCpiIntegrationObjectDataMapper;
        this.requestContextCreationService = requestContextCreationService;
        this.cpiIntegrationFlowClient = cpiIntegrationFlowClient;
        this.cpiIntegrationObjectDataRuntimeLoader = cpiIntegrationObjectDataRuntimeLoader;
        this.trackedObjectsComparisonServiceFacade = trackedObjectsComparisonServiceFacade;
        this.integrationPackageClient = integrationPackageClient;
        this.cpiIntegrationFlowExternalConfigurationsClient = cpiIntegrationFlowExternalConfigurationsClient;
        this.cloudConnectorUrl = cloudConnectorUrl;
        this.locationId = locationId;
        this.onPremise = onPremise;
        this.reportUrl = reportUrl;
        this.logFailedRequestsOfTestIflowUpdate = logFailedRequestsOfTestIflowUpdate;
        this.pathToFailedRequestsOfTestIflowUpdate = Paths.get(pathToFailedRequestsOfTestIflowUpdate);
        this.iFlowConfigurationRetriever = iFlowConfigurationRetriever;
        this.cpiRuntimeArtifactService = cpiRuntimeArtifactService;
    }

    /**
     * Runs in a new transaction that suspends any caller transaction, so the sender metadata
     * update made further down is handled apart from the caller's work. Returns the source flow
     * data itself when the test can run against it, otherwise the internal test flow data.
     */
    @Transactional(propagation = Propagation.REQUIRES_NEW)
    public CpiIntegrationObjectData checkAndUpdateIfNeedsTestIntegrationFlow(
        Agent agent,
        CpiIntegrationObjectData sourceIntegrationFlowData,
        TestCaseRunningMode testCaseRunningMode,
        IntegrationObject.TestConfiguration testConfiguration
    ) {
        log.debug("#checkAndUpdateIfNeedsTestIntegrationFlow: agent={}, sourceIntegrationFlowData={}, testCaseRunningMode={}", agent.getSystemId(), sourceIntegrationFlowData, testCaseRunningMode);
        try {
            // Must run first: the sender parsing below reads the model XML that this download
            // stores on the source data.
            fillArtifactModel(agent, sourceIntegrationFlowData);
            // Refreshes the modification date that later becomes part of the test flow
            // description; a stale date would cause the test flow to be rebuilt or reused wrongly.
            updateCpiIntegrationObjectData(agent, sourceIntegrationFlowData);

            // Both lists start empty because the parse step only appends to them.
            List<SenderMetadata> standardTypesSenderMetadataList = new ArrayList<>();
            List<SenderMetadata> notStandardTypesSenderMetadataList = new ArrayList<>();
            parseAndCheckSenderSideInTheSourceIFlow(
                sourceIntegrationFlowData.getArtifactModel().getModelXml().getRight(),
                sourceIntegrationFlowData.getTechnicalName(),
                standardTypesSenderMetadataList,
                notStandardTypesSenderMetadataList
            );

            boolean ignoreMplsFromNotStandardSenderAdapters = sourceIntegrationFlowData.getDeserializedAdditionalData().isIgnoreMplsFromNotStandardSenderAdapters();
            boolean normalDataTestingMode = TestCaseRunningMode.RUN_WITH_NORMAL_DATA.equals(testCaseRunningMode);
            // May throw when the sender mix and mode rule out ignoring messages from not-standard
            // senders; the catch below wraps that too.
            IgnoreMplsFromNotStandardSenderAdaptersValidator.validateIfItIsPossibleToIgnoreMplsFromNotStandardSenderAdaptersDuringTestRunning(standardTypesSenderMetadataList, notStandardTypesSenderMetadataList, sourceIntegrationFlowData, normalDataTestingMode);

            // Direct path: only normal-data mode, and only when every sender is standard or
            // not-standard senders are to be ignored. No test package or test flow is touched
            // then.
            if (normalDataTestingMode && (notStandardTypesSenderMetadataList.isEmpty() || ignoreMplsFromNotStandardSenderAdapters)) {
                // A null result here would fail at getVersion below and reach the caller as an
                // ApplicationException through the catch.
                IntegrationContent integrationContent = cpiRuntimeArtifactService.getRuntimeArtifact(
                    sourceIntegrationFlowData.getTechnicalName(),
                    sourceIntegrationFlowData.getDeserializedAdditionalData().getRuntimeLocationId(),
                    agent
                );
                // put replaces any earlier entry for this mode, so the data of this run always
                // wins on the direct path.
                sourceIntegrationFlowData.getTestRunningDataMap().put(
                        testCaseRunningMode,
                        new CpiIntegrationObjectData.TestRunningData(
                                standardTypesSenderMetadataList,
                                sourceIntegrationFlowData.getTechnicalName(),
                                sourceIntegrationFlowData.getDeserializedAdditionalData().getPackageTechnicalName(),
                                null,
                                sourceIntegrationFlowData.getDeserializedAdditionalData().getDesignArtifactVersion(),
                                integrationContent.getVersion(),
                                sourceIntegrationFlowData.getDeserializedAdditionalData().getRuntimeLocationId()
                        )
                );
                return sourceIntegrationFlowData;
            }
            log.debug("Internal test package and iFlow will be checked and updated for iFlow: {}", sourceIntegrationFlowData.getTechnicalName());
            // Found or created; a package is needed before the test flow can be looked up or
            // created inside it.
            IntegrationPackage irtInternalTestPackage = getInternalTestPackage(agent, sourceIntegrationFlowData);
            CpiIntegrationObjectData internalCpiIntegrationObjectData = checkAndUpdateInternalTestIFlowState(
                agent,
                irtInternalTestPackage,
                sourceIntegrationFlowData,
                standardTypesSenderMetadataList,
                notStandardTypesSenderMetadataList,
                testCaseRunningMode,
                testConfiguration
            );
            // Must follow the test flow step, which sets the task id and sender list that this
            // copies onto the source data.
            enrichSourceIntegrationFlowData(agent, sourceIntegrationFlowData, internalCpiIntegrationObjectData, testCaseRunningMode);
            return internalCpiIntegrationObjectData;
        } catch (Exception ex) {
            // Wraps every failure, including ApplicationExceptions thrown deeper, so the caller
            // always sees the source flow title in the message.
            String errorMsg = "Error occurred while checking and updating Garravan test scenario for IFlow %s".formatted(sourceIntegrationFlowData.getTitle());
            throw new ApplicationException(errorMsg, ex);
        }
    }

    /**
     * Splits senders into two lists that the caller supplies and must pass in empty. Senders named
     * with the GarravanIrtSender prefix must be simple-type and have a URL, or an exception is
     * thrown; other senders count as standard only when simple and not using client-certificate
     * auth.
     */
    public void parseAndCheckSenderSideInTheSourceIFlow(
        byte[] bpmnModelXml,
        String iFlowTechnicalName,
        List<SenderMetadata> standardComponentTypeSenderMetadataList,
        List<SenderMetadata> notStandardComponentTypeSenderMetadataList
    ) {
        // Parses the model again from bytes; the order of the sender list follows the parser and
        // decides the order of both output lists.
        List<SenderMetadata> senderMetadataList = IFlowModelParser.parseIFlow(bpmnModelXml, iFlowTechnicalName).getSenderMetadataList();
        for (SenderMetadata senderMetadata : senderMetadataList) {
            // Case-sensitive prefix check on the participant name; a matching sender skips the
            // client-certificate check below.
            if (senderMetadata.getName().startsWith("GarravanIrtSender")) {
                if (!IFlowModelParser.isComponentTypeSimple(senderMetadata.getComponentType())) {
                    throw new ApplicationException(
                            String.format(
                                    "Garravan Sender participant was found but component type is '%s'. Only SOAP, HTTPS, ProcessDirect, IDOC, XI and JMS are allowed.",
                                    senderMetadata.getComponentType()
                            )
                    );
                }
                if (StringUtils.isBlank(senderMetadata.getUrl())) {
                    throw new ApplicationException(
                            String.format(
                                    "Garravan Sender participant with component type '%s' was found but url is empty!",
                                    senderMetadata.getComponentType()
                            )
                    );
                }
                // A prefixed sender that passed both checks counts as standard even if it uses
                // client-certificate auth.
                standardComponentTypeSenderMetadataList.add(senderMetadata);
                continue;
            }
            if (IFlowModelParser.isComponentTypeSimple(senderMetadata.getComponentType()) && !senderMetadata.isClientCertificateAuthType()) {
                standardComponentTypeSenderMetadataList.add(senderMetadata);
                continue;
            }
            // Reached for any non-simple type, and for simple types with client-certificate auth.
            notStandardComponentTypeSenderMetadataList.add(senderMetadata);
        }
    }

    /**
     * Downloads the flow by its package external id and its own external id and replaces any
     * artifact model already set; used for the source flow and for the internal test flow.
     */
    private void fillArtifactModel(Agent agent, CpiIntegrationObjectData sourceIntegrationFlowData) {
        sourceIntegrationFlowData.setArtifactModel(
            IFlowModel.create(
                sourceIntegrationFlowData.getTechnicalName(),
                cpiIntegrationFlowClient.downloadIFlow(
                    requestContextCreationService.createRequestContext(agent),
                    sourceIntegrationFlowData.getDeserializedAdditionalData().getPackageExternalId(),
                    sourceIntegrationFlowData.getExternalId()
                )
            )
        );
    }

    /**
     * Searches by a filter expression on the derived internal package technical name. One hit is
     * returned, several hits throw, and none leads to creating the package and searching again.
     * The repeated search returns the package as listed, with the external id and names used
     * later, rather than the create request.
     */
    private IntegrationPackage getInternalTestPackage(Agent agent, CpiIntegrationObjectData sourceIFlowData) {
        List<IntegrationPackage> integrationPackagesSearchResult = integrationPackageClient.getIntegrationPackages(
            requestContextCreationService.createRequestContext(agent),
            String.format(
                "TechnicalName eq '%s'",
                CpiIntegrationConstants.buildIrtPackageTechnicalName(sourceIFlowData.getDeserializedAdditionalData().getPackageTechnicalName())
            )
        );
        if (integrationPackagesSearchResult.size() == 1) {
            return integrationPackagesSearchResult.get(0);
        } else if (integrationPackagesSearchResult.size() > 1) {
            // The message shows the source package technical name, not the derived internal name
            // that was searched.
            throw new ApplicationException(
                String.format(
                    "Unexpected state: %d integration packages were found by name %s.",
                    integrationPackagesSearchResult.size(),
                    sourceIFlowData.getDeserializedAdditionalData().getPackageTechnicalName()
                )
            );
        }

        // The technical name must be built the same way as in the search above, or the repeated
        // search would miss the new package.
        CreateOrUpdatePackageRequest createPackageRequest = new CreateOrUpdatePackageRequest();
        createPackageRequest.setTechnicalName(
            CpiIntegrationConstants.buildIrtPackageTechnicalName(sourceIFlowData.getDeserializedAdditionalData().getPackageTechnicalName())
        );
        createPackageRequest.setDisplayName(CpiIntegrationConstants.buildIrtPackageDisplayName(sourceIFlowData.getPackageName()));
        createPackageRequest.setShortDescription(
            String.format(
                "Package contains copies of agent objects of the package %s with the replaced sender integration",
                sourceIFlowData.getDeserializedAdditionalData().getPackageTechnicalName()
            )
        );
        createPackageRequest.setVendor("Garravan");
        // Fixed version for every package created here.
        createPackageRequest.setVersion("1.0");

        integrationPackageClient
            .createIntegrationPackage(requestContextCreationService.createRequestContext(agent), createPackageRequest);
        return getInternalTestPackage(agent, sourceIFlowData);
    }

    /**
     * Copies the test flow's sender list, names and deploy task id into the source flow's entry
     * for this mode. The stored sender list is keyed by the test flow technical name and is
     * persisted only when it changes.
     */
    private void enrichSourceIntegrationFlowData(
        Agent agent,
        CpiIntegrationObjectData sourceIntegrationFlowData, CpiIntegrationObjectData internalCpiIntegrationObjectData,
        TestCaseRunningMode testCaseRunningMode
    ) {
        // Null when no sender list was stored yet for this test flow.
        List<SenderMetadata> senderMetadataList = sourceIntegrationFlowData.getDeserializedAdditionalData()
            .getIflowTechnicalNameToSenderMetadataList()
            .get(internalCpiIntegrationObjectData.getTechnicalName());

        // On the path that reuses a test flow without redeploying, this entry may be new and
        // empty, since that path sets nothing on it.
        CpiIntegrationObjectData.TestRunningData internalCpiIntegrationObjectTestRunningData = internalCpiIntegrationObjectData.getTestRunningDataMap()
                .computeIfAbsent(
                        testCaseRunningMode,
                        k -> new CpiIntegrationObjectData.TestRunningData()
                );
        // When neither side knows the senders, the test flow's own model is downloaded and parsed
        // to fill them in.
        if (CollectionUtils.isEmpty(internalCpiIntegrationObjectTestRunningData.getSenderMetadataList()) && CollectionUtils.isEmpty(senderMetadataList)) {
            fillArtifactModel(agent, internalCpiIntegrationObjectData);
            List<SenderMetadata> internalCpiIntegrationObjectSenderMetadataList = IFlowModelParser
                .parseIFlow(internalCpiIntegrationObjectData.getArtifactModel().getModelXml().getRight(), internalCpiIntegrationObjectData.getTechnicalName())
                .getSenderMetadataList();
            internalCpiIntegrationObjectTestRunningData.setSenderMetadataList(internalCpiIntegrationObjectSenderMetadataList);
        }

        // ListUtils.isEqualList returns false when exactly one list is null, so a missing stored
        // list is replaced whenever the test flow has senders.
        if (CollectionUtils.isNotEmpty(internalCpiIntegrationObjectTestRunningData.getSenderMetadataList())
            && !ListUtils.isEqualList(senderMetadataList, internalCpiIntegrationObjectTestRunningData.getSenderMetadataList())) {
            sourceIntegrationFlowData.getDeserializedAdditionalData()
                .getIflowTechnicalNameToSenderMetadataList().put(
                    internalCpiIntegrationObjectData.getTechnicalName(),
                    internalCpiIntegrationObjectTestRunningData.getSenderMetadataList()
                );
            // Serializing first makes the stored form carry the changed map before the mapper
            // writes the row.
            sourceIntegrationFlowData.serializeAdditionalData();
            batchCpiIntegrationObjectDataMapper.update(sourceIntegrationFlowData);
        }
        // Picks up an entry built earlier in this call for this mode, such as the one with
        // versions on the reuse path, and adds the test flow details to it.
        CpiIntegrationObjectData.TestRunningData sourceTestRunningData = sourceIntegrationFlowData.getTestRunningDataMap().computeIfAbsent(
                testCaseRunningMode,
                k -> new CpiIntegrationObjectData.TestRunningData()
        );
        sourceTestRunningData.setSenderMetadataList(sourceIntegrationFlowData.getDeserializedAdditionalData().getIflowTechnicalNameToSenderMetadataList().get(internalCpiIntegrationObjectData.getTechnicalName()));
        sourceTestRunningData.setTestIFlowTechnicalName(internalCpiIntegrationObjectData.getTechnicalName());
        sourceTestRunningData.setTestIFlowPackageTechnicalName(internalCpiIntegrationObjectData.getDeserializedAdditionalData().getPackageTechnicalName());
        // When the reused test flow was already running, no deploy ran, so no new task id is set
        // here.
        sourceTestRunningData.setTaskId(internalCpiIntegrationObjectTestRunningData.getTaskId());
    }

    /**
     * Loads every flow of the test package and returns the first whose technical name equals the
     * name derived from source name and mode, or null. The derived name gives one test flow per
     * source flow and mode.
     */
    private CpiIntegrationObjectData getInternalTestIFlowData(
        Agent agent,
        IntegrationPackage irtInternalTestPackage,
        CpiIntegrationObjectData sourceIFlowData,
        TestCaseRunningMode testCaseRunningMode
    ) {
        List<CpiIntegrationObjectData> integrationFlowsOfTestPackage = cpiIntegrationObjectDataRuntimeLoader.getIFlowsByPackage(
            agent,
            irtInternalTestPackage.getTechnicalName(),
            irtInternalTestPackage.getDisplayedName(),
            irtInternalTestPackage.getExternalId()
        );

        CpiIntegrationObjectData irtInternalTestIFlow = null;
        String irtInternalTestIFlowTechnicalName = CpiIntegrationConstants.buildIrtTestObjectName(sourceIFlowData.getTechnicalName(), testCaseRunningMode);
        for (CpiIntegrationObjectData iFlow : integrationFlowsOfTestPackage) {
            if (iFlow.getTechnicalName().equals(irtInternalTestIFlowTechnicalName)) {
                irtInternalTestIFlow = iFlow;
                break;
            }
        }
        if (irtInternalTestIFlow != null) {
            return irtInternalTestIFlow;
        }
        return null;
    }

    /**
     * Looks the source flow up in its package listing by technical name and copies its
     * modification date and version; when no flow matches, the data stays as it was. Changes are
     * in memory only.
     */
    private void updateCpiIntegrationObjectData(Agent agent, CpiIntegrationObjectData sourceIFlowData) {
        List<CpiIntegrationObjectData> integrationFlowsOfSourcePackage = cpiIntegrationObjectDataRuntimeLoader.getIFlowsByPackage(
            agent,
            sourceIFlowData.getDeserializedAdditionalData().getPackageTechnicalName(),
            sourceIFlowData.getPackageName(),
            sourceIFlowData.getDeserializedAdditionalData().getPackageExternalId()
        );

        integrationFlowsOfSourcePackage.stream()
            .filter(integrationFlowOfSourcePackage -> integrationFlowOfSourcePackage.getTechnicalName().equals(sourceIFlowData.getTechnicalName()))
            .findFirst()
            .ifPresent(integrationFlowOfSourcePackage -> {
                sourceIFlowData.setModificationDate(integrationFlowOfSourcePackage.getModificationDate());
                sourceIFlowData.getDeserializedAdditionalData().setDesignArtifactVersion(integrationFlowOfSourcePackage.getVersion());
            });
    }

    /**
     * Reuses the test flow when its description fingerprint and external configurations match the
     * source; it is then redeployed only if not already started or starting. Otherwise it builds a
     * test model from the source, updates or creates the test flow, copies the profile parameter,
     * reloads the flow and deploys it.
     */
    private CpiIntegrationObjectData checkAndUpdateInternalTestIFlowState(
        Agent agent,
        IntegrationPackage irtInternalTestPackage,
        CpiIntegrationObjectData sourceIFlowData,
        List<SenderMetadata> standardComponentTypeInitialSenderMetadataList,
        List<SenderMetadata> notStandardComponentTypeInitialSenderMetadataList,
        TestCaseRunningMode testCaseRunningMode,
        IntegrationObject.TestConfiguration testConfiguration
    ) {
        log.debug(
            "#checkAndUpdateInternalTestIFlowState: agent={}, irtInternalTestPackage={}, sourceIFlowData={}, testCaseRunningMode={}, testConfiguration={}",
            agent, irtInternalTestPackage, sourceIFlowData, testCaseRunningMode, testConfiguration
        );
        // Called outside the try, so a failure here is wrapped only by the caller's catch.
        CpiIntegrationObjectData irtInternalTestIFlowData = getInternalTestIFlowData(agent, irtInternalTestPackage, sourceIFlowData, testCaseRunningMode);
        try {
            // This context carries the runtime location id and is used for every remote call
            // below, including the configuration reads and the deploy.
            RequestContext requestContext = requestContextCreationService.createRequestContext(
                agent,
                sourceIFlowData.getDeserializedAdditionalData().getRuntimeLocationId()
            );
            // Second-level format; the description is compared as an exact string, so changing
            // this pattern would make every existing test flow look outdated.
            FastDateFormat dateFormatter = FastDateFormat.getInstance("dd/MM/yyyy HH:mm:ss");

            // Falls back to the creation date for a flow that was never modified.
            Date sourceIFlowLastModificationDate = sourceIFlowData.getModificationDate() != null ? sourceIFlowData.getModificationDate() : sourceIFlowData.getCreationDate();

            // A null test configuration means no forced headers and an empty header list.
            boolean defineHeadersFromInboundMessageToSendForcibly = testConfiguration != null && testConfiguration.isDefineHeadersFromInboundMessageToSendForcibly();
            List<String> headersToSendForcibly = testConfiguration != null ? testConfiguration.getHeadersToSendForcibly() : Collections.emptyList();

            // The description works as a fingerprint of the source: a change of modification date,
            // or of forced headers while forcing is on, breaks equality and leads to an update.
            StringBuilder internalTestIFlowDescriptionBuilder = new StringBuilder("Source integration flow modification date: ");
            internalTestIFlowDescriptionBuilder.append(dateFormatter.format(sourceIFlowLastModificationDate));
            if (defineHeadersFromInboundMessageToSendForcibly) {
                internalTestIFlowDescriptionBuilder.append(". 'Headers to send forcibly' fingerprint: ");
                // MD5 hex of the joined header names; a different order of the same names gives a
                // different hash. When forcing is off the list does not enter the fingerprint.
                String hash = DigestUtils.md5Hex(StringUtils.join(headersToSendForcibly));
                internalTestIFlowDescriptionBuilder.append(hash);
            }
            String internalTestIFlowDescription = internalTestIFlowDescriptionBuilder.toString();

            // Same derivation as in getInternalTestIFlowData, so the flow created here is the one
            // found by the reload below.
            String internalTestIFlowName = CpiIntegrationConstants.buildIrtTestObjectName(sourceIFlowData.getTechnicalName(), testCaseRunningMode);

            // The && short-circuits, so the two configuration reads run only for an existing test
            // flow whose description matches.
            if (irtInternalTestIFlowData != null
                && irtInternalTestIFlowData.getDescription().equals(internalTestIFlowDescription)
                && areExternalConfigurationsEqual(
                    sourceIFlowData,
                    irtInternalTestIFlowData,
                    requestContext
                )
            ) {
                // In memory only, so later calls and the deploy refer to the source flow's runtime
                // location.
                irtInternalTestIFlowData.getDeserializedAdditionalData().setRuntimeLocationId(sourceIFlowData.getDeserializedAdditionalData().getRuntimeLocationId());
                IntegrationContent deployedArtifact = cpiRuntimeArtifactService.getRuntimeArtifact(irtInternalTestIFlowData.getTechnicalName(), requestContext);
                // Versions are recorded only when the source has no entry for this mode yet; an
                // existing entry is kept.
                if (Optional.ofNullable(deployedArtifact).isPresent()) {
                    // The variable is reassigned further down, so the lambda needs this
                    // effectively final copy.
                    CpiIntegrationObjectData finalIrtInternalTestIFlowData = irtInternalTestIFlowData;
                    sourceIFlowData.getTestRunningDataMap().computeIfAbsent(testCaseRunningMode, testCaseRunning -> CpiIntegrationObjectData.TestRunningData.builder()
                            .designArtifactVersion(finalIrtInternalTestIFlowData.getVersion())
                            .runtimeArtifactVersion(deployedArtifact.getVersion())
                            .runtimeLocationId(finalIrtInternalTestIFlowData.getDeserializedAdditionalData().getRuntimeLocationId())
                            .build());
                    // A running or starting test flow is returned as is with no deploy; any other
                    // status, or no deployed artifact, falls through to a redeploy.
                    if (deployedArtifact.getStatus().equals("STARTED") || deployedArtifact.getStatus().equals("STARTING")) {
                        return irtInternalTestIFlowData;
                    }
                }
                // The task id is kept on the test flow entry; enrichSourceIntegrationFlowData
                // copies it to the source.
                CpiIntegrationObjectData.TestRunningData testRunningData = irtInternalTestIFlowData.getTestRunningDataMap().computeIfAbsent(
                        testCaseRunningMode,
                        k -> new CpiIntegrationObjectData.TestRunningData()
                );
                // This reuse path uses the same context with the runtime location as the deploy
                // after create or update further down.
                String taskId = cpiIntegrationFlowClient.deployIFlow(
                    requestContext,
                    irtInternalTestPackage.getExternalId(),
                    irtInternalTestIFlowData.getExternalId(),
                    irtInternalTestIFlowData.getTechnicalName()
                );
                testRunningData.setTaskId(taskId);
                return irtInternalTestIFlowData;
            }

            // Built from the source data with both sender lists, as sorted by the parse step.
            IFlowModel iFlowModel = IFlowModel.create(sourceIFlowData, standardComponentTypeInitialSenderMetadataList, notStandardComponentTypeInitialSenderMetadataList);

            // With a runtime location id, the model is not on-premise and its receiver address is
            // reportUrl with the mock-data step path appended; locationId is left unset on this
            // branch.
            if (StringUtils.isNotBlank(sourceIFlowData.getDeserializedAdditionalData().getRuntimeLocationId())) {
                iFlowModel.setOnPremise(false);
                String receiverAddress = String.format("%s%s", reportUrl, "/api/cpi-testing-mock-data/step/");
                iFlowModel.setCloudConnectorUrl(receiverAddress);
            } else {
                iFlowModel.setLocationId(locationId);
                iFlowModel.setOnPremise(onPremise);
                iFlowModel.setCloudConnectorUrl(cloudConnectorUrl);
            }

            // Produces the model whose bundled form is uploaded below, carrying the source
            // technical name, the test flow name, the running mode and the forced-header settings.
            IFlowModel irtInternalTestIFlowModel = IFlowModelParser.replacePartsOfIFlowIfNeeds(
                iFlowModel,
                new IFlowModelParser.IFlowModelReplacementParameters(
                    true,
                    iFlowModel.getTechnicalName(),
                    internalTestIFlowName,
                    internalTestIFlowName,
                    testCaseRunningMode,
                    defineHeadersFromInboundMessageToSendForcibly,
                    headersToSendForcibly,
                    false,
                    false,
                    null,
                    null,
                    null
                )
            );
            // Copy profile param.
            CpiExternalConfiguration profileConfigParam = iFlowConfigurationRetriever.retrieveSapProfileId(sourceIFlowData.getTechnicalName(), requestContext);
            // An existing test flow is updated by its external id; otherwise a new one is created
            // with the test flow name as both id and name.
            if (irtInternalTestIFlowData != null) {
                UpdateIFlowRequest updateIFlowRequest = UpdateIFlowRequest.builder()
                    .id(irtInternalTestIFlowData.getExternalId())
                    .name(internalTestIFlowName)
                    .description(internalTestIFlowDescription)
                    .packageExternalId(irtInternalTestPackage.getExternalId())
                    .packageTechnicalName(irtInternalTestPackage.getTechnicalName())
                    .bundledModel(irtInternalTestIFlowModel.getBundledModel())
                    .build();
                try {
                    cpiIntegrationFlowClient.updateArtifact(requestContext, updateIFlowRequest);
                } catch (Exception ex) {
                    // The dump goes to a folder made of the dump root, package technical name,
                    // test flow name and timestamp with -update, holding the request as JSON and
                    // the bundled model as a zip.
                    if (logFailedRequestsOfTestIflowUpdate) {
                        try {
                            Path failedRequestLogPath = Paths.get(
                                pathToFailedRequestsOfTestIflowUpdate.toString(),
                                irtInternalTestPackage.getTechnicalName(),
                                internalTestIFlowName,
                                FAILED_REQUEST_DATE_FORMAT.format(new Date()) + "-update"
                            );
                            FileUtils.writeStringToFile(
                                Paths.get(failedRequestLogPath.toString(), "request-metadata.json").toFile(),
                                new ObjectMapper().writeValueAsString(updateIFlowRequest),
                                StandardCharsets.UTF_8
                            );
                            FileUtils.writeByteArrayToFile(
                                Paths.get(failedRequestLogPath.toString(), "bundled-model.zip").toFile(),
                                irtInternalTestIFlowModel.getBundledModel()
                            );
                        } catch (Exception innerEx) {
                            // A failed dump is only logged, so the original update failure still
                            // reaches the caller below.
                            log.error("Couldn't log failed internal iflow update request", innerEx);
                        }
                    }
                    throw ex;
                }
            } else {
                CreateIFlowRequest createIFlowRequest = CreateIFlowRequest.builder()
                    .id(internalTestIFlowName)
                    .name(internalTestIFlowName)
                    .description(internalTestIFlowDescription)
                    .packageExternalId(irtInternalTestPackage.getExternalId())
                    .packageTechnicalName(irtInternalTestPackage.getTechnicalName())
                    .bundledModel(irtInternalTestIFlowModel.getBundledModel())
                    .build();
                try {
                    cpiIntegrationFlowClient.createIFlow(requestContext, createIFlowRequest);
                } catch (Exception ex) {
                    // Create failures are dumped whatever logFailedRequestsOfTestIflowUpdate says,
                    // into a folder ending in -create.
                    try {
                        Path failedRequestLogPath = Paths.get(
                            pathToFailedRequestsOfTestIflowUpdate.toString(),
                            irtInternalTestPackage.getTechnicalName(),
                            internalTestIFlowName,
                            FAILED_REQUEST_DATE_FORMAT.format(new Date()) + "-create"
                        );
                        FileUtils.writeStringToFile(
                            Paths.get(failedRequestLogPath.toString(), "request-metadata.json").toFile(),
                            new ObjectMapper().writeValueAsString(createIFlowRequest),
                            StandardCharsets.UTF_8
                        );
                        FileUtils.writeByteArrayToFile(
                            Paths.get(failedRequestLogPath.toString(), "bundled-model.zip").toFile(),
                            irtInternalTestIFlowModel.getBundledModel()
                        );
                    } catch (Exception innerEx) {
                        log.error("Couldn't log failed internal iflow create request", innerEx);
                    }
                    // Rethrows the create failure, which the outer catch wraps with the source
                    // flow title.
                    throw ex;
                }
            }
            // Uploaded only after create or update succeeded, and only when the source flow had a
            // profile parameter.
            if (Optional.ofNullable(profileConfigParam).isPresent()) {
                cpiIntegrationFlowExternalConfigurationsClient.uploadCpiExternalConfiguration(
                    requestContext,
                    internalTestIFlowName,
                    Collections.singletonList(profileConfigParam)
                );
            }
            // Reloaded from the package listing to get the stored data, such as the external id,
            // of the flow just written; a null here means it is not listed under the expected
            // name.
            irtInternalTestIFlowData = getInternalTestIFlowData(
                agent,
                irtInternalTestPackage,
                sourceIFlowData,
                testCaseRunningMode
            );
            if (irtInternalTestIFlowData == null) {
                throw new ApplicationException("Couldn't find test integration flow " + internalTestIFlowName + ".");
            }
            // In memory only, as on the reuse path.
            irtInternalTestIFlowData.getDeserializedAdditionalData().setRuntimeLocationId(sourceIFlowData.getDeserializedAdditionalData().getRuntimeLocationId());
            CpiIntegrationObjectData.TestRunningData testRunningData = irtInternalTestIFlowData.getTestRunningDataMap().computeIfAbsent(
                    testCaseRunningMode,
                    k -> new CpiIntegrationObjectData.TestRunningData()
            );
            // Recorded so that enrichSourceIntegrationFlowData can compare it to the stored sender
            // list and persist it when it differs.
            testRunningData.setSenderMetadataList(iFlowModel.getSenderMetadataList());

            String taskId = cpiIntegrationFlowClient.deployIFlow(
                requestContext,
                irtInternalTestPackage.getExternalId(),
                irtInternalTestIFlowData.getExternalId(),
                irtInternalTestIFlowData.getTechnicalName()
            );
            testRunningData.setTaskId(taskId);
            return irtInternalTestIFlowData;
        } catch (Exception ex) {
            // Adds the source flow title and the cause message; the caller wraps this again in its
            // own ApplicationException.
            throw new ApplicationException(
                String.format(
                    "Error occurred while checking and updating internal test integration flow for source integration flow  %s: %s",
                    sourceIFlowData.getTitle(),
                    ex.getMessage()
                ),
                ex
            );
        }
    }

    /**
     * Reads the external configurations of the source and test flows with the same context and
     * compares them through the facade; they count as equal only when the diff report finds no
     * difference.
     */
    private boolean areExternalConfigurationsEqual(
        CpiIntegrationObjectData sourceIFlowData,
        CpiIntegrationObjectData irtInternalTestIFlowData,
        RequestContext requestContext
    ) {
        List<CpiExternalConfiguration> sourceIFlowExternalConfigurationList = cpiIntegrationFlowExternalConfigurationsClient
            .getCpiExternalConfigurations(
                requestContext,
                sourceIFlowData.getTechnicalName()
            );
        List<CpiExternalConfiguration> testIFlowExternalConfigurationList = cpiIntegrationFlowExternalConfigurationsClient
            .getCpiExternalConfigurations(
                requestContext,
                irtInternalTestIFlowData.getTechnicalName()
            );
        DiffReport diffReport = trackedObjectsComparisonServiceFacade.compareIFlowConfigurations(
            sourceIFlowExternalConfigurationList,
            testIFlowExternalConfigurationList
        );
        return !diffReport.isDiffExists();
    }
}
