/*
 * Checks a transport before it runs and records each problem both in a TransportValidationResult
 * and in the additional data of the affected source transport item. validateTransport first
 * rejects unsupported registry types, clears earlier errors and warnings on source items and flags
 * objects that are not at their latest version. It then sends the transport to a registry-specific
 * path. Integration directory transports get configuration, dependency, target-name uniqueness and
 * naming-rule checks. API management transports get configuration and naming-rule checks. Cloud
 * integration transports get external-resource, naming-rule and Git pipeline checks. Each path
 * fetches the current transport configurations once into a map keyed by transport item id and
 * passes that map, unchanged, to its later checks. Tag warnings and denying rules run last for
 * every registry type.
 */
package com.garravan.irt.devops.transport.validation;

import com.garravan.integration.directory.dto.OutboundProcessing;
import com.garravan.irt.common.dto.criteria.TrackedObjectSearchCriteria;
import com.garravan.irt.common.dto.gitpipelines.GitPipelineValidationResult;
import com.garravan.irt.common.exception.ApplicationException;
import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.CpiIntegrationObjectData;
import com.garravan.irt.common.model.Landscape;
import com.garravan.irt.common.model.Tag;
import com.garravan.irt.common.model.TrackedObject;
import com.garravan.irt.common.model.devops.TrackedObjectNameMapping;
import com.garravan.irt.common.model.devops.namingvalidation.NamingConventionRules;
import com.garravan.irt.common.model.enumeration.RegistryType;
import com.garravan.irt.common.model.enumeration.TrackedObjectType;
import com.garravan.irt.common.model.transport.InterfaceProjectionConfig;
import com.garravan.irt.common.model.transport.ProIcoTransportConfigurationData;
import com.garravan.irt.common.model.transport.ReceiverProjectionConfig;
import com.garravan.irt.common.model.transport.RelatedObjectInfo;
import com.garravan.irt.common.model.transport.Transport;
import com.garravan.irt.common.model.transport.TransportItem;
import com.garravan.irt.cpi.integration.CpiIntegrationObjectDataRuntimeLoader;
import com.garravan.irt.dao.daowrapper.AgentDao;
import com.garravan.irt.dao.daowrapper.NamingConventionRulesDao;
import com.garravan.irt.dao.daowrapper.TagDao;
import com.garravan.irt.dao.daowrapper.TrackedObjectNameMappingDao;
import com.garravan.irt.dao.service.TrackedObjectSearchService;
import com.garravan.irt.devops.namingvalidation.domain.NamingConventionRuleCsvRow;
import com.garravan.irt.devops.namingvalidation.domain.NamingConventionRuleCsvRowConverter;
import com.garravan.irt.devops.namingvalidation.domain.validators.ObjectNamingConventionRulesValidator;
import com.garravan.irt.devops.transport.dto.CurrentTransportConfiguration;
import com.garravan.irt.devops.transport.dto.TransportConfigurationObjectMetadata;
import com.garravan.irt.devops.transport.dto.request.GetCurrentTransportConfigurationRequest;
import com.garravan.irt.devops.transport.transportconfiguration.TransportConfigurationSimpleService;
import com.garravan.irt.devops.transport.transportconfiguration.cpi.CpiTransportConfigurationUtils;
import com.garravan.irt.devops.transport.transportprocess.domain.validation.operation.DenyingRulesValidator;
import com.garravan.irt.devops.transport.transportprocess.domain.validation.operation.TagValidator;
import com.garravan.irt.service.GitPipelineValidationServiceFacade;
import com.garravan.irt.service.LicenseService;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Predicate;
import java.util.function.Supplier;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.SetUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Service;

import static com.garravan.irt.common.model.enumeration.TrackedObjectType.CHANNEL;
import static com.garravan.irt.common.model.enumeration.TrackedObjectType.COMPONENT;
import static com.garravan.irt.common.model.enumeration.TrackedObjectType.CPI_IFLOW;
import static com.garravan.irt.common.model.enumeration.TrackedObjectType.ICO;
import static com.garravan.irt.common.model.enumeration.TrackedObjectType.PARTY;
import static com.garravan.irt.common.model.enumeration.TrackedObjectType.RECEIVER_AGREEMENT;
import static com.garravan.irt.common.model.enumeration.TrackedObjectType.SCENARIO;
import static com.garravan.irt.common.model.enumeration.TrackedObjectType.SENDER_AGREEMENT;
import static com.garravan.irt.common.model.enumeration.TrackedObjectType.SYSTEM;
import static com.garravan.irt.common.model.enumeration.TransportConfigurationDataType.toTrackedObjectType;

@Slf4j
@Service
@RequiredArgsConstructor
public class TransportValidator {

    /**
     * Only source items whose object type is in this list get a transport configuration fetched;
     * every other item is stored with an empty Optional, so the configuration-based checks skip
     * it.
     */
    private static final List<TrackedObjectType> allowedTrackedObjectTypesForTransportConfiguration =
        TrackedObjectType.getAllowedForTransportConfiguration();
    /**
     * Maps an object type to the types of related objects that must already exist on the target
     * system. A type missing from this map gets an empty set, so its items have no dependency
     * check. For example, a CHANNEL item has its related COMPONENT and SYSTEM objects checked, but
     * not its PARTY.
     */
    private static final Map<TrackedObjectType, Set<TrackedObjectType>> REQUIRED_DEPENDENCIES_PER_TYPE = new HashMap<>();

    static {
        REQUIRED_DEPENDENCIES_PER_TYPE.put(COMPONENT, SetUtils.hashSet(PARTY));
        REQUIRED_DEPENDENCIES_PER_TYPE.put(SYSTEM, SetUtils.hashSet(PARTY));

        REQUIRED_DEPENDENCIES_PER_TYPE.put(CHANNEL, SetUtils.hashSet(COMPONENT, SYSTEM));

        REQUIRED_DEPENDENCIES_PER_TYPE.put(ICO, SetUtils.hashSet(COMPONENT, SYSTEM, CHANNEL));

        REQUIRED_DEPENDENCIES_PER_TYPE.put(SENDER_AGREEMENT, SetUtils.hashSet(COMPONENT, SYSTEM, CHANNEL));
        REQUIRED_DEPENDENCIES_PER_TYPE.put(RECEIVER_AGREEMENT, SetUtils.hashSet(COMPONENT, SYSTEM, CHANNEL));

        // SCENARIO lists every other type in the map, so every related object of those kinds is
        // checked unless the same transport already carries it.
        REQUIRED_DEPENDENCIES_PER_TYPE.put(
            SCENARIO,
            SetUtils.hashSet(PARTY, COMPONENT, SYSTEM, CHANNEL, ICO, SENDER_AGREEMENT, RECEIVER_AGREEMENT)
        );
    }

    /**
     * Builds the current transport configuration for one tracked object. It is called once per
     * eligible source item, inside fetchTransportConfigurationsForSourceTransportItems.
     */
    private final TransportConfigurationSimpleService transportConfigurationSimpleService;

    /**
     * Runs after every other check and receives the same result object, so it can add to the
     * errors that were collected before it.
     */
    private final DenyingRulesValidator denyingRulesValidator;
    private final TrackedObjectNameMappingDao trackedObjectNameMappingDao;
    private final AgentDao agentDao;
    private final TrackedObjectSearchService trackedObjectSearchService;
    private final CpiIntegrationObjectDataRuntimeLoader cpiIntegrationObjectDataRuntimeLoader;
    private final GitPipelineValidationServiceFacade gitPipelineValidationServiceFacade;
    private final LicenseService licenseService;

    private final NamingConventionRulesDao namingConventionRulesDao;
    private final TagDao tagDao;

    /**
     * Only adds warnings here. It is called without the validation result, so it cannot change
     * whether the transport is valid.
     */
    private final TagValidator tagValidator;

    /**
     * Throws ApplicationException, without checking anything, when the registry type is not one
     * that supports transport validation. Otherwise it returns a result that starts out valid and
     * is made invalid by any failing check. Checks that throw, such as a missing target agent for
     * a cloud integration transport, stop the whole validation.
     */
    public TransportValidationResult validateTransport(final Transport transport) {
        log.debug("#validateTransport(Transport transport): {}", transport);
        // This is fixed at false in this method and passed to every registry-specific check, the
        // tag validator and the denying rules, which hand it on to their lookups.
        boolean batchMode = false;
        if (!RegistryType.getRegistryTypesThatSupportTransportValidation().contains(transport.getDeserializedAdditionalData().getRegistryType())) {
            throw new ApplicationException(
                String.format(
                    "Transport validation is available only for INTEGRATION_DIRECTORY, CLOUD_INTEGRATION and API_MANAGEMENT transports but Transport %s has %s registry type",
                    transport.getTechnicalTransportId(),
                    transport.getDeserializedAdditionalData().getRegistryType()
                )
            );
        }

        //clear existing validation errors before an attempt of validating
        transport.getTransportItems().stream()
            .filter(TransportItem::isSourceTransportItem)
            .forEach(transportItem -> {
                // Errors and warnings are only ever appended in this class. Clearing them first
                // lets the same transport be validated again without repeating old messages. Only
                // source items are cleared.
                transportItem.getDeserializedAdditionalData().getValidationWarnings().clear();
                transportItem.getDeserializedAdditionalData().getValidationErrors().clear();
            });

        // Each check sets valid to false and appends messages. Nothing here sets it back to true,
        // so one failure anywhere leaves the whole result invalid.
        TransportValidationResult transportValidationResult = TransportValidationResult.valid();

        //the latest version check is skipped for composite landscapes with locked version workflow
        if (!transport.getLandscape().isCompositeWithLockedVersionWorkflow()) {
            // Runs before the registry-specific checks. Its "Not latest version" item errors
            // therefore sit ahead of any errors those checks add.
            validateLatestVersions(transport, transportValidationResult);
        }

        // The switch names three registry types and has no default branch. Any other type that
        // passes the guard above skips straight to the tag and denying-rule steps.
        switch (transport.getDeserializedAdditionalData().getRegistryType()) {
            case INTEGRATION_DIRECTORY -> validateProTransport(transport, transportValidationResult, batchMode);
            case API_MANAGEMENT -> validateApiManagementTransport(transport, transportValidationResult, batchMode);
            case CLOUD_INTEGRATION -> validateCpiTransport(transport, transportValidationResult, batchMode);
        }
        // These two steps run for every registry type, after the type-specific checks have filled
        // in the result.
        tagValidator.createWarningsIfObjectsAreLinkedWithLandscapeValidationTags(transport, batchMode);
        denyingRulesValidator.requireThatTransportDoesntHaveDeniedOrExcludedObjects(transportValidationResult, transport, batchMode);
        return transportValidationResult;
    }

    /**
     * A source item counts as not latest when its tracked object has a next version id.
     * Integration advisory object types are exempt. Each stale item gets its own error, but the
     * transport gets only one summary error. For example, three stale items produce three item
     * errors and one transport error.
     */
    private void validateLatestVersions(Transport transport, TransportValidationResult transportValidationResult) {
        boolean hasNotLatestVersions = false;
        for (TransportItem transportItem : transport.getSourceTransportItems()) {
            if (TrackedObjectType.isIntegrationAdvisoryObject(transportItem.getTrackedObject().getObjectType()) ||
                transportItem.getTrackedObject().getNextVersionId() == null
            ) {
                continue;
            }
            transportItem.getDeserializedAdditionalData().getValidationErrors().add("Not latest version");
            hasNotLatestVersions = true;
        }
        if (hasNotLatestVersions) {
            transportValidationResult.setValid(false);
            transportValidationResult.getValidationErrors().add("Transport has not latest source objects");
        }
    }

    /**
     * The configuration map is built first because the configuration, dependency and naming checks
     * all read it. The uniqueness check does not use it and relies on name mappings instead.
     */
    private void validateProTransport(Transport transport, TransportValidationResult transportValidationResult, boolean batchMode) {
        Map<String, Optional<CurrentTransportConfiguration>> sourceTransportItemIdToTransportConfigurationMap =
            fetchTransportConfigurationsForSourceTransportItems(transport);

        validateTransportConfigurations(transportValidationResult, transport, sourceTransportItemIdToTransportConfigurationMap);

        validateRequiredDependenciesExistenceOnTargetSystem(transportValidationResult, transport,
            sourceTransportItemIdToTransportConfigurationMap, batchMode);

        validateUniquenessOfTargetObjects(transportValidationResult, transport, batchMode);
        validateNamingConventionRulesInTargetObjectName(transportValidationResult, transport,
            sourceTransportItemIdToTransportConfigurationMap, batchMode);
    }

    /**
     * Unlike the integration directory path, this path has no dependency-existence or target-name
     * uniqueness check.
     */
    private void validateApiManagementTransport(Transport transport, TransportValidationResult transportValidationResult, boolean batchMode) {
        Map<String, Optional<CurrentTransportConfiguration>> sourceTransportItemIdToTransportConfigurationMap =
            fetchTransportConfigurationsForSourceTransportItems(transport);
        validateTransportConfigurations(transportValidationResult, transport, sourceTransportItemIdToTransportConfigurationMap);

        validateNamingConventionRulesInTargetObjectName(transportValidationResult, transport,
            sourceTransportItemIdToTransportConfigurationMap, batchMode);
    }

    /**
     * The external-resource check runs before any configuration is fetched. It throws when the
     * target agent cannot be found, and then nothing else in this path runs.
     */
    private void validateCpiTransport(Transport transport, TransportValidationResult transportValidationResult, boolean batchMode) {
        validateThatTargetAgentContainsAllExternalResources(transportValidationResult, transport, batchMode);

        Map<String, Optional<CurrentTransportConfiguration>> sourceTransportItemIdToTransportConfigurationMap =
            fetchTransportConfigurationsForSourceTransportItems(transport);
        validateNamingConventionRulesInTargetObjectName(transportValidationResult, transport,
            sourceTransportItemIdToTransportConfigurationMap, batchMode);
        // Git pipeline results only add item warnings and never change whether the transport is
        // valid.
        validateThatGitPipelineValidationsAreSuccessful(transport, batchMode);
    }

    /**
     * Loops over all transport items, not only source items, so every item id has an entry and
     * later get calls never return a null Optional. Only source items of an allowed type are
     * stored with a configuration. Optional.of throws if the service returns null.
     */
    private Map<String, Optional<CurrentTransportConfiguration>> fetchTransportConfigurationsForSourceTransportItems(Transport transport) {
        Map<String, Optional<CurrentTransportConfiguration>> sourceTransportItemIdToTransportConfigurationMap = new HashMap<>();
        for (TransportItem transportItem : transport.getTransportItems()) {
            if (transportItem.isSourceTransportItem() &&
                allowedTrackedObjectTypesForTransportConfiguration.contains(transportItem.getTrackedObjectType())
            ) {
                // Requesting related object info is what fills getRelatedObjectInfoList, which the
                // dependency check reads for each item.
                CurrentTransportConfiguration currentTransportConfiguration =
                    transportConfigurationSimpleService.getCurrentTransportConfigurationAndReplacePasswordsIfItNeeds(
                        GetCurrentTransportConfigurationRequest.builder()
                            .organizationId(transport.getOrganizationId())
                            .landscape(transport.getLandscape())
                            .trackedObjectId(transportItem.getTrackedObjectId())
                            .trackedObjectType(transportItem.getTrackedObjectType())
                            .initRelatedObjectInfo(true)
                            .build()
                    );
                sourceTransportItemIdToTransportConfigurationMap.put(transportItem.getId(), Optional.of(currentTransportConfiguration));
            } else {
                sourceTransportItemIdToTransportConfigurationMap.put(transportItem.getId(), Optional.empty());
            }
        }
        return sourceTransportItemIdToTransportConfigurationMap;
    }

    /**
     * Both conditions are checked and either one can make the result false. Naming validation
     * therefore needs a binary landscape that also has naming validation enabled.
     */
    private boolean checkIfTransportIsEligibleForNamingConventionRulesValidation(Transport transport) {
        boolean eligibleTransportForNamingConventionRulesResult = true;
        log.debug("start checkIfTransportIsEligibleForNamingConventionRulesValidation -- transportId {} ", transport.getId());

        if (!transport.getLandscape().isEnableNamingValidation()) {
            log.debug("landscape not eligible for naming convention rules validation -- transportId {} ", transport.getId());
            eligibleTransportForNamingConventionRulesResult = false;
        }
        if (!transport.getLandscape().isBinary()) {
            log.debug("landscape is not binary and eligible for naming convention rules validation -- transportId {} ", transport.getId());
            eligibleTransportForNamingConventionRulesResult = false;
        }
        return eligibleTransportForNamingConventionRulesResult;
    }

    /**
     * Adds an error only in two cases: an item carries more than one tag, or its target name fails
     * the matching rules. It returns silently when the transport is not eligible, has no source
     * items, has no rules for the source agent or has an empty parsed rule list. It also skips an
     * item with no configuration, no tags or no matching rule rows.
     */
    private void validateNamingConventionRulesInTargetObjectName(
        TransportValidationResult transportValidationResult, Transport transport,
        Map<String, Optional<CurrentTransportConfiguration>> sourceTransportItemIdToTransportConfigurationMap, boolean batchMode) {

        if (checkIfTransportIsEligibleForNamingConventionRulesValidation(transport) && Optional.ofNullable(sourceTransportItemIdToTransportConfigurationMap)
            .isPresent()) {

            List<TransportItem> transportItems = transport.getTransportItems().stream().filter(TransportItem::isSourceTransportItem)
                .collect(Collectors.toList());

            if (transportItems.isEmpty()) {
                log.debug("source transport items list is empty -- transportId {} ", transport.getId());
                return;
            }
            // Rules are looked up by the agent of the source landscape, not the target one.
            NamingConventionRules namingConventionRules = namingConventionRulesDao
                .getByAgentId(transport.getLandscape().getSourceAgentId(), batchMode);
            if (!Optional.ofNullable(namingConventionRules).isPresent()) {
                log.debug("there are no naming convention rules connected to source landscape agent -- transportId {} ", transport.getId());
                return;
            }
            // An empty result is treated as a CSV that could not be parsed and ends the check for
            // every item.
            List<NamingConventionRuleCsvRow> namingConventionRulesCsvRows = NamingConventionRuleCsvRowConverter
                .convertCsvStringToObject(namingConventionRules.getRulesCsv());
            if (namingConventionRulesCsvRows.isEmpty()) {
                log.debug("error parsing the naming convention csv file -- transportId {} ", transport.getId());
                return;
            }
            transportItems.forEach(transportItem -> {
                Optional<CurrentTransportConfiguration> currentTransportConfiguration =
                    sourceTransportItemIdToTransportConfigurationMap.get(transportItem.getId());
                if (!currentTransportConfiguration.isPresent()) {
                    log.debug("there is no current transport configuration -- transportId {} ", transport.getId());
                    return;
                }
                // Tags are looked up by the tracked object's group id, within the transport's
                // organization.
                List<Tag> tags = tagDao.selectTagsByTrackedObjectGroupIdAndOrganizationId(transportItem.getTrackedObject().getGroupId(),
                    transport.getOrganizationId(), batchMode);
                if (Optional.ofNullable(tags).isPresent() && !tags.isEmpty()) {
                    // This is the object's metadata on the first target landscape item. Its object
                    // name is the name checked against the rules and shown in the error messages.
                    TransportConfigurationObjectMetadata transportConfigurationObjectMetadata = currentTransportConfiguration.get()
                        .getLandscapeItemToTransportConfigurationObjectMetadataMap()
                        .get(transport.getLandscape().getFirstTargetLandscapeItemId());
                    // Exactly one tag is required to pick a rule set. With two or more tags the
                    // item gets an error and its name is not checked.
                    if (tags.size() != 1) {
                        addValidationErrorToTransportItemAndValidationResult(transportItem, transportValidationResult, transport,
                            "Object with type %s which is mapped with source object with name %s has more than one tag assigned pointing to naming convention rules. "
                                + "Landscape: %s. Transport: %s", transportConfigurationObjectMetadata);
                        log.error("object with groupId {} has more than one naming convention rules tag  ,transportId {} ",
                            transportItem.getTrackedObject().getGroupId(), transport.getId());
                        return;
                    }
                    // A rule row applies when its name equals the single tag's name and its object
                    // type, read as a TrackedObjectType constant, equals the item's type. Enum
                    // valueOf throws IllegalArgumentException for a type string that matches no
                    // constant.
                    Predicate<NamingConventionRuleCsvRow> namingConventionRuleCsvFilter = namingConventionRuleCsvRow ->
                        (namingConventionRuleCsvRow.getName().equals(tags.get(0).getName()) &&
                            TrackedObjectType.valueOf(namingConventionRuleCsvRow.getObjectType()).equals(transportItem.getTrackedObject().getObjectType()));

                    List<NamingConventionRuleCsvRow> filteredNamingConventionRuleCsvRows =
                        namingConventionRulesCsvRows.stream().filter(namingConventionRuleCsvFilter).collect(Collectors.toList());

                    if (filteredNamingConventionRuleCsvRows.isEmpty()) {
                        log.debug("there was no namingConventionRulesCsvRows for this tag name {} ,transportId {} ", tags.get(0).getName(),
                            transport.getId());
                        return;
                    }
                    // Only the filtered rows for this tag and type are passed to the validator,
                    // together with the target-side object name.
                    boolean targetObjectValidationResult = ObjectNamingConventionRulesValidator
                        .validateTrackedObjectName(filteredNamingConventionRuleCsvRows, transportConfigurationObjectMetadata.getObjectName());
                    if (!targetObjectValidationResult) {
                        addValidationErrorToTransportItemAndValidationResult(transportItem, transportValidationResult, transport,
                            "Object with type %s which is mapped with source object with name %s, is not compliant with naming convention rules. "
                                + "Landscape: %s. Transport: %s", transportConfigurationObjectMetadata);
                    }
                } else {
                    log.debug("there is no tag associated with groupId {} ,transportId {} ", transportItem.getTrackedObject().getGroupId(),
                        transport.getId());
                }
            });
            log.debug("finish validateNamingConventionRulesInTargetObjectName -- transportId {} ", transport.getId());
        }
        return;
    }

    /**
     * The template must contain four %s placeholders. They are filled in order with the object
     * type, the target object name, the landscape name and the technical transport id. Each
     * message is logged and added to both the result and the item.
     */
    private void addValidationErrorToTransportItemAndValidationResult(TransportItem transportItem,
                                                                      TransportValidationResult transportValidationResult, Transport transport,
                                                                      String errorMessage, TransportConfigurationObjectMetadata transportConfigurationObjectMetadata) {
        String errorMsg = String.format(errorMessage, transportItem.getTrackedObject().getObjectType(),
            transportConfigurationObjectMetadata.getObjectName(), transport.getLandscape().getName(),
            transport.getTechnicalTransportId());
        log.warn(errorMsg);
        transportValidationResult.setValid(false);
        transportValidationResult.getValidationErrors().add(errorMsg);
        transportItem.getDeserializedAdditionalData().getValidationErrors().add(errorMsg);
    }

    /**
     * Copies errors that the configuration service attached to each source item's configuration.
     * Items with an empty Optional are skipped. When the same message appears on several items, it
     * is added to the result list once for each of them.
     */
    private void validateTransportConfigurations(
        final TransportValidationResult validationResult, final Transport transport,
        final Map<String, Optional<CurrentTransportConfiguration>> sourceTransportItemIdToTransportConfigurationMap
    ) {
        for (TransportItem transportItem : transport.getTransportItems()) {
            if (!transportItem.isSourceTransportItem()) {
                continue;
            }
            sourceTransportItemIdToTransportConfigurationMap.get(transportItem.getId()).ifPresent(currentTransportConfiguration -> {
                if (CollectionUtils.isNotEmpty(currentTransportConfiguration.getValidationErrors())) {
                    validationResult.setValid(false);
                    validationResult.getValidationErrors().addAll(currentTransportConfiguration.getValidationErrors());
                    transportItem.getDeserializedAdditionalData()
                        .getValidationErrors().addAll(currentTransportConfiguration.getValidationErrors());
                }
            });
        }
    }

    /**
     * Runs only for binary landscapes and checks against the first target landscape item only. For
     * each source item with a configuration, it keeps the related objects whose type is required
     * for that item's type. It drops any that the transport itself carries and any that an ICO
     * projection excludes, then checks each remaining one through validateSourceObject.
     */
    private void validateRequiredDependenciesExistenceOnTargetSystem(
        TransportValidationResult validationResult,
        Transport transport,
        Map<String, Optional<CurrentTransportConfiguration>> sourceTransportItemIdToTransportConfigurationMap,
        boolean batchMode
    ) {
        if (!transport.getLandscape().isBinary()) {
            return;
        }
        String sourceLandscapeItemId = transport.getLandscape().getSourceLandscapeItemId();
        String targetLandscapeItemId = transport.getLandscape().getTargetLandscapeItems().get(0).getId();

        // Describes each transported object in RelatedObjectInfo form, taken from its metadata on
        // the source landscape item. A dependency that travels in the same transport is then not
        // required on the target. This relies on RelatedObjectInfo equality across name, type and
        // group id.
        Set<RelatedObjectInfo> sourceObjectsThatShouldNotBeValidated = sourceTransportItemIdToTransportConfigurationMap.values().stream()
            .filter(Optional::isPresent)
            .map(Optional::get)
            .map(currentTransportConfiguration -> getRelatedObjectInfo(sourceLandscapeItemId, currentTransportConfiguration))
            .collect(Collectors.toSet());

        transport.getTransportItems().stream()
            .filter(TransportItem::isSourceTransportItem)
            .forEach(transportItem -> {
                // getOrDefault gives types without declared dependencies an empty set, which
                // filters out every related object below.
                Set<TrackedObjectType> typesOfRequiredDependencies =
                    REQUIRED_DEPENDENCIES_PER_TYPE.getOrDefault(transportItem.getTrackedObjectType(), new HashSet<>());
                // Sorting by object type makes an item's dependency errors appear in a fixed type
                // order.
                sourceTransportItemIdToTransportConfigurationMap.get(transportItem.getId())
                    .ifPresent(currentTransportConfiguration -> {
                        //in this method we are interested only in related objects which types are declared via REQUIRED_DEPENDENCIES_PER_TYPE
                        List<RelatedObjectInfo> relatedSourceObjectsThatMustBeValidatedOnTargetSystem =
                            currentTransportConfiguration.getRelatedObjectInfoList().stream()
                                .filter(relatedObjectInfo -> typesOfRequiredDependencies.contains(relatedObjectInfo.getObjectType()))
                                .filter(relatedObjectInfo -> !sourceObjectsThatShouldNotBeValidated.contains(relatedObjectInfo))
                                .filter(relatedObjectInfo -> !isObjectExcludedByProjection(
                                        transport,
                                        sourceTransportItemIdToTransportConfigurationMap,
                                        transportItem.getTrackedObject(),
                                        currentTransportConfiguration,
                                        relatedObjectInfo
                                    )
                                )
                                .sorted(Comparator.comparing(RelatedObjectInfo::getObjectType))
                                .collect(Collectors.toList());

                        relatedSourceObjectsThatMustBeValidatedOnTargetSystem.forEach(
                            sourceObjectInfo ->
                                validateSourceObject(
                                    validationResult,
                                    transport,
                                    batchMode,
                                    sourceLandscapeItemId,
                                    targetLandscapeItemId,
                                    transportItem,
                                    sourceObjectInfo
                                )
                        );
                    });
            });
    }

    /**
     * Looks up the name mapping for the source object's type and name on the target landscape
     * item. No mapping at all gives a "Couldn't find object name mapping" error. A mapping that
     * points to no existing target object gives a "Dependency is missing" error. A mapping to an
     * existing object adds nothing.
     */
    private void validateSourceObject(TransportValidationResult validationResult, Transport transport, boolean batchMode,
                                      String sourceLandscapeItemId, String targetLandscapeItemId, TransportItem transportItem,
                                      RelatedObjectInfo sourceObjectInfo) {
        Map<RelatedObjectInfo, List<String>> sourceObjectToValidationErrorsCache = new HashMap<>();
        if (sourceObjectToValidationErrorsCache.containsKey(sourceObjectInfo)) {
            transportItem.getDeserializedAdditionalData().getValidationErrors().addAll(sourceObjectToValidationErrorsCache.get(sourceObjectInfo));
            return;
        }
        sourceObjectToValidationErrorsCache.put(sourceObjectInfo, new ArrayList<>());

        TrackedObjectNameMapping targetObjectNameMappingEntry = trackedObjectNameMappingDao
            .lookupMappingEntryOnSpecifiedLandscapeItemAcrossTheSameLandscape(
                transport.getOrganizationId(),
                targetLandscapeItemId,
                sourceObjectInfo.getObjectType(),
                sourceObjectInfo.getObjectName(),
                sourceLandscapeItemId,
                batchMode
            );
        if (targetObjectNameMappingEntry == null) {
            String errorMsg = String.format(
                "Couldn't find object name mapping for source object %s. Landscape: %s",
                sourceObjectInfo, transport.getLandscape().getName()
            );
            log.warn(errorMsg);
            validationResult.setValid(false);
            validationResult.getValidationErrors().add(errorMsg);
            transportItem.getDeserializedAdditionalData().getValidationErrors().add(errorMsg);
            sourceObjectToValidationErrorsCache.get(sourceObjectInfo).add(errorMsg);
        } else {
            // A mapping with no tracked object group id, or one whose related object is flagged
            // deleted, counts as missing on the target.
            if (targetObjectNameMappingEntry.getTrackedObjectGroupId() == null
                || targetObjectNameMappingEntry.isRelatedObjectDeleted()
            ) {
                String validationErrorMsg = String.format(
                    "Dependency is missing: %s %s mapped from source object %s doesn't exist on target system",
                    targetObjectNameMappingEntry.getObjectType().getTitle(),
                    targetObjectNameMappingEntry.getObjectName(),
                    sourceObjectInfo.getObjectName()
                );
                validationResult.setValid(false);
                validationResult.getValidationErrors().add(validationErrorMsg);
                transportItem.getDeserializedAdditionalData().getValidationErrors().add(validationErrorMsg);
                sourceObjectToValidationErrorsCache.get(sourceObjectInfo).add(validationErrorMsg);
            }
        }
    }

    /**
     * Runs only for binary landscapes and checks every target landscape item, not just the first.
     * Within one object type and one target item, the first source item mapped to a name claims
     * that name. Each later item of the same type mapped to the same name gets an error. For
     * example, two CHANNEL items both mapped to "X" on target T leave the first item clean and
     * give the second an error.
     */
    private void validateUniquenessOfTargetObjects(final TransportValidationResult validationResult, final Transport transport, boolean batchMode) {
        if (!transport.getLandscape().isBinary()) {
            return;
        }
        String sourceLandscapeItemId = transport.getLandscape().getSourceLandscapeItemId();
        // Nested as type, then target landscape item id, then mapped names. The same target name
        // under two different types is therefore not a conflict.
        Map<TrackedObjectType, Map<String, Set<String>>> objectTypeToMapOfTargetLandscapeItemIdToObjectNamesMap = new HashMap<>();

        for (TransportItem transportItem : transport.getTransportItems()) {
            if (!transportItem.isSourceTransportItem()) continue;

            TrackedObjectType objectType = transportItem.getTrackedObjectType();
            Map<String, Set<String>> targetLandscapeItemIdToObjectNamesMap = objectTypeToMapOfTargetLandscapeItemIdToObjectNamesMap
                .computeIfAbsent(objectType, k -> new HashMap<>());

            transport.getLandscape().getTargetLandscapeItems().forEach(
                landscapeItem -> {
                    TrackedObjectNameMapping nameMapping = trackedObjectNameMappingDao
                        .lookupMappingEntryOnSpecifiedLandscapeItemAcrossTheSameLandscape(
                            transport.getOrganizationId(),
                            landscapeItem.getId(),
                            objectType,
                            transportItem.getTrackedObject().getName(),
                            sourceLandscapeItemId,
                            batchMode
                        );
                    //objects without a name mapping are skipped here
                    if (nameMapping == null) return;

                    // The name is recorded only when it is new, so the first claimant never gets
                    // an error.
                    Set<String> objectNames = targetLandscapeItemIdToObjectNamesMap.computeIfAbsent(landscapeItem.getId(), k -> new HashSet<>());
                    if (objectNames.contains(nameMapping.getObjectName())) {
                        String errorMsg = String.format(
                            "Source object with type %s, that will be mapped to object with name %s, already exist. Landscape: %s. Transport: %s",
                            objectType, nameMapping.getObjectName(), transport.getLandscape().getName(),
                            transport.getTechnicalTransportId()
                        );
                        log.warn(errorMsg);
                        validationResult.setValid(false);
                        validationResult.getValidationErrors().add(errorMsg);
                        transportItem.getDeserializedAdditionalData().getValidationErrors().add(errorMsg);
                    } else {
                        objectNames.add(nameMapping.getObjectName());
                    }
                }
            );
        }
    }

    /**
     * Only an ICO source object can exclude one of its dependencies. SCENARIO and every other type
     * return false. For an ICO, the configuration data is cast to
     * ProIcoTransportConfigurationData, and the cast throws ClassCastException for any other data
     * class.
     */
    private boolean isObjectExcludedByProjection(final Transport transport,
                                                 final Map<String, Optional<CurrentTransportConfiguration>> sourceTransportItemIdToTransportConfigurationMap,
                                                 final TrackedObject sourceObject,
                                                 final CurrentTransportConfiguration sourceObjectTransportConfiguration,
                                                 final RelatedObjectInfo relatedObjectInfoToCheck) {
        if (TrackedObjectType.SCENARIO.equals(sourceObject.getObjectType())) {
            return false;
        }

        if (TrackedObjectType.ICO.equals(sourceObject.getObjectType())) {
            return isDependentObjectExcludedByIcoProjection(sourceObject,
                ((ProIcoTransportConfigurationData) sourceObjectTransportConfiguration.getTransportConfigurationData()).getReceiverProjectionConfigs(),
                relatedObjectInfoToCheck
            );
        }
        return false;
    }

    /**
     * Returns false when there is no receiver projection config. SYSTEM and COMPONENT are excluded
     * when an excluded receiver has exactly their name. CHANNEL is excluded when its component's
     * receiver is excluded, or when the receiver interface it serves is excluded. PARTY is
     * excluded when no receiver that is still included starts with the party name followed by "|".
     * Every other type returns false.
     */
    protected boolean isDependentObjectExcludedByIcoProjection(TrackedObject sourceIcoObject,
                                                               List<ReceiverProjectionConfig> icoReceiverProjectionConfig,
                                                               RelatedObjectInfo dependentObjectToCheck) {
        if (CollectionUtils.isEmpty(icoReceiverProjectionConfig)) {
            return false;
        }
        // A Supplier is used because a Stream can be consumed only once. Each get call builds a
        // fresh stream of the excluded receivers.
        Supplier<Stream<ReceiverProjectionConfig>> excludedReceivers =
            () -> icoReceiverProjectionConfig.stream().filter(ReceiverProjectionConfig::isExcluded);
        TrackedObjectType dependentObjectType = dependentObjectToCheck.getObjectType();
        String dependentObjectName = dependentObjectToCheck.getObjectName();
        switch (dependentObjectType) {
            case SYSTEM, COMPONENT -> {
                return excludedReceivers.get().anyMatch(receiver -> dependentObjectName.equals(receiver.getName()));
            }
            case CHANNEL -> {
                // The channel's communication component id is taken from the channel name and
                // compared with receiver names, so a fully excluded receiver excludes all of its
                // channels.
                String componentID = TrackedObject.getCommunicationComponentIDFromName(dependentObjectName).toString();
                boolean isReceiverFullyExcluded = excludedReceivers.get().anyMatch(receiver -> componentID.equals(receiver.getName()));
                if (isReceiverFullyExcluded) {
                    return true;
                }
                // Keys are the receiver config name, then "|", then the interface config name.
                // They are collected from every receiver, excluded or not.
                Set<String> excludedInterfaces = new HashSet<>();
                for (ReceiverProjectionConfig receiverProjectionConfigEntry : icoReceiverProjectionConfig) {
                    excludedInterfaces.addAll(receiverProjectionConfigEntry.getInterfaceProjectionConfigs().stream()
                        .filter(InterfaceProjectionConfig::isExcluded)
                        .map(interfaceProjectionConfig -> receiverProjectionConfigEntry.getName() + "|" + interfaceProjectionConfig.getName())
                        .collect(Collectors.toList()));
                }

                // Uses the first outbound processing whose channel string equals the channel name.
                // It builds receiver|name|namespace|software component version, with a blank
                // version turned into an empty string. For example, receiver "R", interface "I",
                // namespace "N" and a blank version give "R|I|N|". That matches only an excluded
                // interface named "I|N|" under receiver "R".
                List<OutboundProcessing> outboundProcessingList = sourceIcoObject.getDeserializedAdditionalData().getOutboundProcessingList();
                Optional<String> receiverInterfaceRelatedToReceiverChannel = CollectionUtils.emptyIfNull(
                        outboundProcessingList
                    ).stream()
                    .filter(outboundProcessing -> outboundProcessing.getCommunicationChannel().toString().equals(dependentObjectName))
                    .findFirst()
                    .map(
                        outboundProcessing ->
                            String.format(
                                "%s|%s|%s|%s",
                                outboundProcessing.getReceiver().toString(),
                                outboundProcessing.getReceiverInterface().getName(),
                                outboundProcessing.getReceiverInterface().getNamespace(),
                                StringUtils.defaultIfBlank(outboundProcessing.getReceiverInterface().getSoftwareComponentVersionID(), "")
                            )
                    );
                // A channel that no outbound processing refers to is not excluded.
                return receiverInterfaceRelatedToReceiverChannel.map(excludedInterfaces::contains).orElse(false);
            }
            case PARTY -> {
                // Example: for party "P", with receiver "P|S1" excluded and receiver "Q|S2"
                // included, no included receiver starts with "P|", so the party is excluded. When
                // every receiver is excluded, noneMatch on the empty stream is also true.
                Supplier<Stream<ReceiverProjectionConfig>> notExcludedReceivers =
                    () -> icoReceiverProjectionConfig.stream().filter(receiverProjectionConfig -> !receiverProjectionConfig.isExcluded());
                return notExcludedReceivers.get().noneMatch(receiver -> receiver.getName().startsWith(dependentObjectName + "|"));
            }
            default -> {
                return false;
            }
        }
    }

    /**
     * True only when every listed ICO's projection excludes the object. An empty map gives true,
     * because allMatch is true on an empty stream. An ICO with no config is checked with an empty
     * list, which yields false. A key that is not an item id of the transport makes
     * getTransportItem throw.
     */
    protected boolean isDependentObjectExcludedByAllIcoProjectionsWhereItIsPresented(
        Transport transport,
        Map<String, Optional<List<ReceiverProjectionConfig>>> sourceIcoTransportItemToReceiverProjectionConfigForIcosThatHaveCurrentDependentObject,
        RelatedObjectInfo relatedObjectInfo
    ) {
        return sourceIcoTransportItemToReceiverProjectionConfigForIcosThatHaveCurrentDependentObject
            .entrySet()
            .stream()
            .allMatch(entry ->
                isDependentObjectExcludedByIcoProjection(
                    getTransportItem(transport, entry.getKey()).getTrackedObject(),
                    entry.getValue().orElse(new ArrayList<>()),
                    relatedObjectInfo
                )
            );
    }

    private TransportItem getTransportItem(
        Transport transport,
        String transportItemId
    ) {
        // Optional.get throws NoSuchElementException when no transport item has the given id.
        return transport.getTransportItems().stream().filter(item -> item.getId().equals(transportItemId)).findFirst().get();
    }

    /**
     * Builds the RelatedObjectInfo for a transported object itself, so it can be compared with the
     * related-object entries of other items. The name and group id come from the object's metadata
     * on the source landscape item. The type is converted from the configuration data type.
     */
    private RelatedObjectInfo getRelatedObjectInfo(String sourceLandscapeItemId,
                                                   CurrentTransportConfiguration currentTransportConfiguration) {
        TransportConfigurationObjectMetadata objectMetadata = currentTransportConfiguration.getLandscapeItemToTransportConfigurationObjectMetadataMap()
            .get(sourceLandscapeItemId);
        return RelatedObjectInfo.builder()
            .objectName(objectMetadata.getObjectName())
            .objectType(toTrackedObjectType(currentTransportConfiguration.getTransportConfigurationData().getType()))
            .objectGroupId(objectMetadata.getTrackedObjectGroupId())
            .build();
    }

    /**
     * Runs only for binary landscapes. External resources that the transport already carries are
     * collected first, so they are not required on the target. Throws ApplicationException when
     * the first target landscape item's agent cannot be found, which stops the whole validation.
     * Then every source item of a type that can have external resources is checked on its own.
     */
    private void validateThatTargetAgentContainsAllExternalResources(
        TransportValidationResult validationResult,
        Transport transport,
        boolean batchMode
    ) {
        if (!transport.getLandscape().isBinary()) {
            return;
        }

        Set<TrackedObject> externalResourcesFromTransport = transport.getTransportItems().stream()
            .filter(sourceTransportItem -> sourceTransportItem.isSourceTransportItem() &&
                TrackedObjectType.getCpiExternalResourcesTypes().contains(sourceTransportItem.getTrackedObject().getObjectType())
            )
            .map(TransportItem::getTrackedObject)
            .collect(Collectors.toSet());

        Agent targetAgent = agentDao.getByIdAndOrganizationId(
            transport.getLandscape().getFirstTargetLandscapeItem().getAgentId(), transport.getOrganizationId(), batchMode
        );
        if (targetAgent == null) {
            throw new ApplicationException(
                String.format("Cannot find agent with id %s", transport.getLandscape().getFirstTargetLandscapeItem().getAgentId())
            );
        }

        for (TransportItem transportItem : transport.getTransportItems()) {
            if (transportItem.isSourceTransportItem() &&
                TrackedObjectType.getCpiObjectTypesHavingExternalResources().contains(transportItem.getTrackedObject().getObjectType())
            ) {
                validateThatTargetAgentContainsAllExternalResources(
                    validationResult,
                    transportItem,
                    externalResourcesFromTransport,
                    transport.getLandscape(),
                    targetAgent,
                    batchMode
                );
            }
        }
    }

    /**
     * Skipped unless the source agent has Git integration enabled, and then the licence end date
     * is validated before any iFlow is checked. Each source iFlow gets a warning when its pipeline
     * status is neither VALIDATION_DISABLED nor SUCCESS. A missing pipeline file gets its own
     * message, and any other status is reported with its content.
     */
    private void validateThatGitPipelineValidationsAreSuccessful(Transport transport, boolean batchMode) {
        Agent sourceAgent = agentDao.getByIdAndOrganizationId(
            transport.getLandscape().getSourceAgentId(), transport.getOrganizationId(), batchMode
        );
        if (!sourceAgent.getDeserializedAdditionalData().isGitIntegrationEnabled()) {
            return;
        }

        licenseService.validateGitIntegrationLicenseEndDate(
            sourceAgent.getOrganizationId(), batchMode
        );
        for (TransportItem transportItem : transport.getTransportItems()) {
            if (transportItem.isSourceTransportItem() &&
                CPI_IFLOW.equals(transportItem.getTrackedObject().getObjectType())) {
                TrackedObject iFlow = transportItem.getTrackedObject();
                GitPipelineValidationResult gitPipelineValidationResult = gitPipelineValidationServiceFacade.getPipelineValidationResult(
                    sourceAgent,
                    iFlow
                );
                GitPipelineValidationResult.Status gitPipelineValidationStatus = gitPipelineValidationResult.getStatus();
                if (!GitPipelineValidationResult.Status.VALIDATION_DISABLED.equals(gitPipelineValidationStatus) &&
                    !GitPipelineValidationResult.Status.SUCCESS.equals(gitPipelineValidationStatus)
                ) {
                    String warningMessage;
                    if (GitPipelineValidationResult.Status.FILE_NOT_FOUND.equals(gitPipelineValidationStatus)) {
                        warningMessage = String.format(
                            "Agent %s has a property 'Integrate with Git Pipelines' enabled but a file pipeline-validation.txt is not found for the IFlow",
                            sourceAgent.getSystemId()
                        );
                    } else {
                        warningMessage = String.format(
                            "Git validation status: %s. Content: %s.", gitPipelineValidationStatus, gitPipelineValidationResult.getPipelineValidationContent()
                        );
                    }
                    transportItem.getDeserializedAdditionalData().getValidationWarnings().add(warningMessage);
                }
            }
        }
    }

    /**
     * Takes the object's first-level children on the source agent that are external-resource types
     * and not in the transport. Their names are turned into the technical names they would get on
     * the first target landscape item and grouped by type. Names found on the target agent are
     * then removed. Any name still left makes the item invalid.
     */
    private void validateThatTargetAgentContainsAllExternalResources(TransportValidationResult validationResult,
                                                                     TransportItem transportItem,
                                                                     Set<TrackedObject> externalResourcesFromTransport,
                                                                     Landscape landscape,
                                                                     Agent targetAgent,
                                                                     boolean batchMode) {
        TrackedObject trackedObject = transportItem.getTrackedObject();
        List<TrackedObject> externalResourcesFromSourceAgent =
            trackedObjectSearchService.getChildObjects1stLevel(
                trackedObject.getAgentId(),
                trackedObject.getId(),
                trackedObject.getOrganizationId(),
                batchMode
            ).stream()
                .filter(
                    externalResource -> TrackedObjectType.getCpiExternalResourcesTypes().contains(externalResource.getObjectType()) &&
                        !externalResourcesFromTransport.contains(externalResource)
                ).toList();
        if (externalResourcesFromSourceAgent.isEmpty()) {
            return;
        }
        // The grouped sets are the same sets that removeExistingResourcesNamesFromSet prunes, so
        // the later error message lists only the names still missing. A type with nothing missing
        // shows an empty list.
        Map<TrackedObjectType, Set<String>> objectTypeToNewResourcesNamesMap = externalResourcesFromSourceAgent.stream()
            .collect(
                Collectors.groupingBy(
                    TrackedObject::getObjectType,
                    Collectors.mapping(
                        externalResource -> CpiTransportConfigurationUtils.createNewTechnicalName(
                            externalResource.getName(),
                            landscape.getFirstTargetLandscapeItem(),
                            externalResource.getObjectType(),
                            landscape
                        ),
                        Collectors.toSet()
                    )
                )
            );
        // Using &= instead of a short-circuit check makes every type's set get pruned, even after
        // one type has already failed. The message then shows the correct remaining names for all
        // types.
        boolean isItemValid = true;
        for (Map.Entry<TrackedObjectType, Set<String>> objectTypeToNewResourcesNamesEntry : objectTypeToNewResourcesNamesMap.entrySet()) {
            TrackedObjectType resourcesType = objectTypeToNewResourcesNamesEntry.getKey();
            Set<String> resourcesNames = objectTypeToNewResourcesNamesEntry.getValue();
            removeExistingResourcesNamesFromSet(resourcesNames, resourcesType, landscape, targetAgent, batchMode);
            isItemValid &= resourcesNames.isEmpty();
        }

        if (!isItemValid) {
            // Each object type has its own message that lists only the resource types relevant to
            // it. Any other type throws ApplicationException and stops the whole validation.
            String errorMsg = switch (trackedObject.getObjectType()) {
                case CPI_IFLOW -> String.format(
                    "Target agent doesn't contain the following external resources.%n" +
                        "Script collections: %s%n" +
                        " Message mappings: %s%n" +
                        " Function libraries: %s%n" +
                        "That's why the iFlow won't work after transport",
                    StringUtils.join(objectTypeToNewResourcesNamesMap.getOrDefault(TrackedObjectType.SCRIPT_COLLECTION, new HashSet<>()), ", "),
                    StringUtils.join(objectTypeToNewResourcesNamesMap.getOrDefault(TrackedObjectType.CPI_MESSAGE_MAPPING, new HashSet<>()), ", "),
                    StringUtils.join(
                        objectTypeToNewResourcesNamesMap.getOrDefault(TrackedObjectType.CPI_FUNCTION_LIBRARIES, new HashSet<>()),
                        ", "
                    )
                );
                case CPI_MESSAGE_MAPPING -> String.format(
                    "Target agent doesn't contain the following external resources.%n" +
                        "Function libraries: %s%n" +
                        "That's why the Message Mapping won't work after transport",
                    StringUtils.join(
                        objectTypeToNewResourcesNamesMap.getOrDefault(TrackedObjectType.CPI_FUNCTION_LIBRARIES, new HashSet<>()),
                        ", "
                    )
                );
                case CPI_FUNCTION_LIBRARIES -> String.format(
                    "Target agent doesn't contain the following external resources.%n" +
                        "Imported archives: %s%n" +
                        "That's why the Function library won't work after transport",
                    StringUtils.join(
                        objectTypeToNewResourcesNamesMap.getOrDefault(TrackedObjectType.CPI_IMPORTED_ARCHIVES, new HashSet<>()),
                        ", "
                    )
                );
                default -> throw new ApplicationException(
                    String.format("Unexpected tracked object type %s is used in the external validation method", trackedObject.getObjectType())
                );
            };
            log.warn(errorMsg);
            validationResult.setValid(false);
            validationResult.getValidationErrors().add(errorMsg);
            transportItem.getDeserializedAdditionalData().getValidationErrors().add(errorMsg);
        }
    }

    /**
     * Searches the target agent for the latest, non-deleted objects of this type whose names are
     * in the set. It collects their packages and loads each package's live artifacts of this type.
     * Every artifact technical name found is removed from the caller's set. Example: with names
     * {A, B}, search finds A in package P and P's artifacts include A, so the set ends as {B}.
     */
    private void removeExistingResourcesNamesFromSet(Set<String> resourcesNames,
                                                     TrackedObjectType resourcesType,
                                                     Landscape landscape,
                                                     Agent targetAgent,
                                                     boolean batchMode) {
        TrackedObjectSearchCriteria searchCriteria = TrackedObjectSearchCriteria.builder(landscape.getOrganizationId())
            .agentId(targetAgent.getId())
            .objectTypes(Collections.singletonList(resourcesType))
            .objectNames(new ArrayList<>(resourcesNames))
            .isLastObjects(true)
            .isDeleted(false)
            .build();
        // PackageInfo equality covers all three fields, so collecting into a Set loads each
        // package only once, even when several resources share it.
        Set<PackageInfo> packageInfoSet = trackedObjectSearchService.searchByCriteria(searchCriteria, false, batchMode).stream()
            .map(
                searchedResource -> PackageInfo
                    .builder()
                    .technicalName(searchedResource.getSwcName())
                    .displayedName(searchedResource.getDeserializedAdditionalData().getPackageDisplayedName())
                    .externalId(searchedResource.getDeserializedAdditionalData().getPackageExternalId())
                    .build()
            )
            .collect(Collectors.toSet());
        // A name is removed only if an artifact loaded from a package matches it. A search hit
        // alone does not remove it.
        for (PackageInfo packageInfo : packageInfoSet) {
            List<CpiIntegrationObjectData> resources = cpiIntegrationObjectDataRuntimeLoader.getArtifactsByPackage(
                targetAgent,
                packageInfo.getTechnicalName(),
                packageInfo.getDisplayedName(),
                packageInfo.getExternalId(),
                resourcesType
            );

            for (CpiIntegrationObjectData resource : resources) {
                resourcesNames.remove(resource.getTechnicalName());
            }
        }
    }

    /**
     * Identifies a package for the runtime loader by its technical name, displayed name and
     * external id. Equality over all three fields drives the de-duplication in
     * removeExistingResourcesNamesFromSet.
     */
    @lombok.Getter
    @lombok.Setter
    @lombok.EqualsAndHashCode
    @lombok.Builder
    private static class PackageInfo {
        private String technicalName;
        private String displayedName;
        private String externalId;
    }
}
