/*
 * Decides whether a CPI tracked object may be imported into a target landscape item during a
 * transport. When it refuses, it usually marks the ObjectTransportContext as SKIPPED with a
 * message. validateIfItIsPossibleToPerformImport runs a fixed chain of checks and stops at the
 * first failure: already processed, previous item status, packages, unchanged IFlow configuration,
 * security content credential, target existence and version compliance.
 * validateIfItIsPossibleToImportIFlowConfiguration serves configuration-only transports and needs
 * the target IFlow to exist at exactly the source version. Both can mark the target TransportItem
 * as SKIPPED_BECAUSE_ALREADY_EXIST; only the general path persists that change through
 * transportDao.
 */
package com.garravan.irt.devops.transport.transportprocess.execution.cpi.validation;

import com.garravan.integration.cpi.entity.designtime_artifacts.IntegrationPackage;
import com.garravan.irt.common.dto.criteria.TrackedObjectSearchCriteria;
import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.LandscapeItem;
import com.garravan.irt.common.model.SecurityContentCredential;
import com.garravan.irt.common.model.TrackedObject;
import com.garravan.irt.common.model.enumeration.TrackedObjectType;
import com.garravan.irt.common.model.enumeration.TransportItemStatus;
import com.garravan.irt.common.model.transport.Transport;
import com.garravan.irt.common.model.transport.TransportItem;
import com.garravan.irt.dao.daowrapper.SecurityContentCredentialDao;
import com.garravan.irt.dao.daowrapper.TrackedObjectDao;
import com.garravan.irt.dao.daowrapper.TransportDao;
import com.garravan.irt.dao.service.TrackedObjectSearchService;
import com.garravan.irt.devops.transport.transportprocess.domain.ObjectTransportContext;
import com.garravan.irt.devops.transport.transportprocess.domain.TransportProcessStatus;
import com.garravan.irt.devops.transport.transportprocess.execution.TargetTransportItemHandler;
import com.garravan.irt.devops.transport.transportprocess.execution.cpi.comparison.ObjectVersionComparatorFactory;
import com.garravan.irt.devops.transport.transportprocess.execution.cpi.validation.version.VersionValidator;

import java.util.List;
import java.util.Map;
import java.util.Optional;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.springframework.stereotype.Service;

@Slf4j
@Service
public class CpiObjectImportExecutionValidator extends AbstractCpiObjectTransportExecutionValidator {

    /**
     * Runs the released, not-deleted, latest-version searches that find the object already on the
     * target agent.
     */
    private final TrackedObjectDao trackedObjectDao;
    /**
     * Used only for security content objects, to check that the source object has a credential
     * stored in the tool.
     */
    private final SecurityContentCredentialDao securityContentCredentialDao;
    /**
     * Supplies the current IFlow configuration tracked object, so its id can be compared with the
     * id recorded before synchronization.
     */
    private final TrackedObjectSearchService trackedObjectSearchService;
    private final TargetTransportItemHandler targetTransportItemHandler;
    private final ObjectVersionComparatorFactory objectVersionComparatorFactory;
    private final VersionValidator versionValidator;
    /**
     * Its compareVersions result is boxed and may be null; both versionValidator and
     * checkIfImportAllowedWhenObjectAlreadyExists treat null as having no comparison.
     */
    private final CpiObjectVersionComparator cpiObjectVersionComparator;

    public CpiObjectImportExecutionValidator(
        TransportDao transportDao,
        TrackedObjectDao trackedObjectDao,
        SecurityContentCredentialDao securityContentCredentialDao,
        TrackedObjectSearchService trackedObjectSearchService,
        TargetTransportItemHandler targetTransportItemHandler,
        ObjectVersionComparatorFactory objectVersionComparatorFactory,
        VersionValidator versionValidator,
        CpiObjectVersionComparator cpiObjectVersionComparator
    ) {
        // The superclass keeps transportDao, which checkIfImportAllowedWhenObjectAlreadyExists
        // uses to persist the updated target item.
        super(transportDao);

        this.trackedObjectDao = trackedObjectDao;
        this.securityContentCredentialDao = securityContentCredentialDao;
        this.trackedObjectSearchService = trackedObjectSearchService;
        this.targetTransportItemHandler = targetTransportItemHandler;
        this.objectVersionComparatorFactory = objectVersionComparatorFactory;
        this.versionValidator = versionValidator;
        this.cpiObjectVersionComparator = cpiObjectVersionComparator;
    }


    /**
     * Returns false as soon as a check fails, and true when processing should go on. If an object
     * already exists on the target with an equal version, the item is marked and persisted as
     * already existing; the method still returns true for an IFlow but false for every other type.
     * The order matters: cheap state checks run before the database lookup of the target object,
     * and the version comparison is computed once and shared by the last two steps.
     */
    public boolean validateIfItIsPossibleToPerformImport(
        ObjectTransportContext objectTransportContext,
        Agent targetAgent,
        String targetObjectName,
        TrackedObjectType objectType,
        Transport transport,
        LandscapeItem targetLandscapeItem,
        TransportItem prevTransportItem,
        TransportItem targetTransportItem,
        Map<String, TransportItem> transportItemsMap,
        Pair<IntegrationPackage, IntegrationPackage> prevPackageAndTargetPackage,
        String iflowConfigurationTrackedObjectIdRelatedToIFlowBeforeSynchronization,
        Map<String, ObjectTransportContext> alreadyProcessedCpiObjectsMap,
        boolean suppressExecutionWarnings
    ) {
        // Runs before any early return, so it happens on every call whatever the outcome.
        cleanupErrorMessageFromTransportItem(prevTransportItem);
        // A true answer from either handler check ends validation with false; any status on the
        // context is left to what the handler set.
        if (targetTransportItemHandler.checkIfImportWasAlreadyProcessedBeforeOrObjectAlreadyExists(objectTransportContext, targetTransportItem)) {
            return false;
        }
        if (targetTransportItemHandler.checkIfImportWasAlreadyProcessedInAnotherTransport(
                objectTransportContext,
                targetTransportItem,
                alreadyProcessedCpiObjectsMap,
                targetObjectName
        )
        ) {
            return false;
        }
        // Non-binary landscapes need the object to have reached the previous system successfully
        // before it moves on to the next one.
        if (!checkIfStatusOfPreviousTransportItemAllowsImport(objectTransportContext, transport, targetTransportItem, transportItemsMap)) {
            return false;
        }

        if (!checkIfPrevAndTargetPackagesAreFound(objectTransportContext, objectType, prevPackageAndTargetPackage)) {
            return false;
        }

        //this part of validation required ONLY for IFlow and other tracked objects validation doesn't required.
        if (TrackedObjectType.CPI_IFLOW.equals(objectType) && !targetLandscapeItem.isRequireApproval()) {
            TrackedObject sourceTrackedObject = objectTransportContext.getSourceTrackedObject();
            if (iflowConfigurationTrackedObjectIdRelatedToIFlowBeforeSynchronization != null &&
                    !validateIfIFlowConfigurationWasNotUpdatedDuringInitialSynchronization(
                            sourceTrackedObject,
                            objectTransportContext,
                            iflowConfigurationTrackedObjectIdRelatedToIFlowBeforeSynchronization
                    )) {
                return false;
            }
        }


        // Security content is refused unless the source object has a credential stored in the
        // tool.
        if (TrackedObjectType.isSecurityContentObject(objectType)) {
            boolean includesGarravanCredentials = validateSecurityContentGarravanCredentials(objectTransportContext, targetTransportItem, objectType);
            if (!includesGarravanCredentials) {
                return false;
            }
        }


        // Null when the target agent has no released, non-deleted latest version with this name
        // (and package, when one is known).
        TrackedObject targetTrackedObject = findTargetTrackedObject(targetAgent, targetObjectName, objectType, prevPackageAndTargetPackage);

        // A missing target object is acceptable for a full import and fails only for
        // configuration-only transports.
        if (!checkIfTargetObjectExistsWhenItIsRequired(objectTransportContext, targetTrackedObject, transport)) {
            return false;
        }

        TrackedObject prevTrackedObject = objectTransportContext.getPrevTrackedObject();
        // The result is computed once and passed both to the version validator and to the final
        // already-exists step.
        Integer targetVersionComparisonResult = cpiObjectVersionComparator.compareVersions(prevTrackedObject, targetTrackedObject);
        if(!versionValidator.checkIfVersionIsCompliant(objectTransportContext,
                transport,
                prevTransportItem,
                targetTransportItem,
                prevTrackedObject,
                targetTrackedObject,
                targetVersionComparisonResult,
                suppressExecutionWarnings)){
            return false;
        }

        return checkIfImportAllowedWhenObjectAlreadyExists(objectTransportContext, objectType, transport, targetTransportItem, targetTrackedObject, targetVersionComparisonResult);
    }

    /**
     * Validation for transports that carry only an IFlow configuration. It succeeds only when
     * exactly one latest released target IFlow exists with the same version as the source. In that
     * case it fills the target item and sets the context to
     * OBJECT_ALREADY_EXISTS_ON_THE_TARGET_SYSTEM but does not serialize or persist the item. Every
     * other outcome sets SKIPPED with a message and returns false.
     */
    public boolean validateIfItIsPossibleToImportIFlowConfiguration(
        ObjectTransportContext objectTransportContext,
        Agent targetAgent,
        String newCpiObjectId,
        LandscapeItem targetLandscapeItem,
        TransportItem targetTransportItem,
        IntegrationPackage targetPackage,
        String iflowConfigurationTrackedObjectIdRelatedToIFlowBeforeSynchronization,
        Map<String, ObjectTransportContext> alreadyProcessedCpiObjectsMap
    ) {

        if (targetTransportItemHandler.checkIfImportWasAlreadyProcessedBeforeOrObjectAlreadyExists(objectTransportContext, targetTransportItem)) {
            return false;
        }
        if (targetTransportItemHandler.checkIfImportWasAlreadyProcessedInAnotherTransport(
                objectTransportContext,
                targetTransportItem,
                alreadyProcessedCpiObjectsMap,
                newCpiObjectId
        )
        ) {
            return false;
        }

        // The target package's technical name is required for the search below, so a missing
        // package stops here.
        if (targetPackage == null) {
            objectTransportContext.setStatus(TransportProcessStatus.SKIPPED);
            objectTransportContext.setErrorMessage("Unexpected error. Target package not found!");
            return false;
        }

        if (!targetLandscapeItem.isRequireApproval()) {
            TrackedObject sourceTrackedObject = objectTransportContext.getSourceTrackedObject();
            // For configuration-only transports the recorded configuration id is mandatory, unlike
            // in the general import path.
            if (iflowConfigurationTrackedObjectIdRelatedToIFlowBeforeSynchronization == null) {
                objectTransportContext.setStatus(TransportProcessStatus.SKIPPED);
                objectTransportContext.setErrorMessage("Unexpected error. Can't find IFlow configuration tracked object related to this IFlow in transportTrackedObjectsResult");
                return false;
            }
            if (!validateIfIFlowConfigurationWasNotUpdatedDuringInitialSynchronization(
                    sourceTrackedObject,
                    objectTransportContext,
                    iflowConfigurationTrackedObjectIdRelatedToIFlowBeforeSynchronization
            )) {
                return false;
            }
        }

        // The search is always for CPI_IFLOW, filtered by the target package, because the
        // configuration belongs to an IFlow that must already exist.
        List<TrackedObject> targetTrackedObjectsResult = searchLatestNotDeletedReleasedVersionOfTargetTrackedObject(
                targetAgent,
                newCpiObjectId,
                TrackedObjectType.CPI_IFLOW,
                targetPackage.getTechnicalName()
        );

        // CollectionUtils.size returns 0 for a null list, so a null search result falls through to
        // the not-found branch rather than failing.
        if (CollectionUtils.size(targetTrackedObjectsResult) > 1) {
            objectTransportContext.setStatus(TransportProcessStatus.SKIPPED);
            objectTransportContext.setErrorMessage(String.format("Unexpected error. Found %d latest versions of %s", CollectionUtils.size(targetTrackedObjectsResult), newCpiObjectId));
            return false;
        } else if (CollectionUtils.size(targetTrackedObjectsResult) == 1) {
            TrackedObject targetTrackedObject = targetTrackedObjectsResult.get(0);
            TrackedObject sourceTrackedObject = objectTransportContext.getSourceTrackedObject();
            // Any non-zero result skips the item, whether the source is older or newer, because a
            // configuration-only transport must not change the IFlow version.
            int comparisonResult = versionNumberComparator.compare(sourceTrackedObject.getVersion(), targetTrackedObject.getVersion());
            if (comparisonResult != 0) {
                objectTransportContext.setStatus(TransportProcessStatus.SKIPPED);
                objectTransportContext.setErrorMessage(
                        String.format(
                                "Version of the source IFlow (%s) should be equal to the version of the existing IFlow (%s) because current transport has been created only for IFlow configuration. To process the full transport revert the ticket back to Development stage and process 'Start Transport' operation.",
                                sourceTrackedObject.getVersion(),
                                targetTrackedObject.getVersion()
                        )
                );
                return false;
            }

            // Points the target item at the existing IFlow and records its id as the state before
            // import; these changes stay in memory for the caller.
            targetTransportItem.setTrackedObject(targetTrackedObject);
            targetTransportItem.setTrackedObjectId(targetTrackedObject.getId());
            targetTransportItem.setStatus(TransportItemStatus.SKIPPED_BECAUSE_ALREADY_EXIST);
            targetTransportItem.getDeserializedAdditionalData().setObjectIdOfStateBeforeImport(targetTrackedObject.getId());
            objectTransportContext.setTransportItemId(targetTransportItem.getId());
            objectTransportContext.setStatus(TransportProcessStatus.OBJECT_ALREADY_EXISTS_ON_THE_TARGET_SYSTEM);
            return true;
        } else {
            objectTransportContext.setStatus(TransportProcessStatus.SKIPPED);
            objectTransportContext.setErrorMessage("Target IFlow is not found. It's required for transports created with importing only IFlow configuration option");
            return false;
        }
    }

    /**
     * Detects whether the IFlow configuration was replaced during synchronization. It compares the
     * configuration tracked object id recorded before synchronization with the id found now, and
     * any difference skips the item. The recorded id must be non-null because equals is called on
     * it; both callers check for null first.
     */
    private boolean validateIfIFlowConfigurationWasNotUpdatedDuringInitialSynchronization(
        TrackedObject sourceTrackedObject,
        ObjectTransportContext objectTransportContext,
        String iflowConfigurationTrackedObjectIdRelatedToIFlowBeforeSynchronization
    ) {
        TrackedObject trackedObjectIFlowConfiguration = trackedObjectSearchService.getIFlowConfigurationTrackedObject(sourceTrackedObject, false);
        if (!iflowConfigurationTrackedObjectIdRelatedToIFlowBeforeSynchronization.equals(trackedObjectIFlowConfiguration.getId())) {
            objectTransportContext.setStatus(TransportProcessStatus.SKIPPED);
            objectTransportContext.setErrorMessage(
                    "IFlow configuration tracked object related to this IFlow was updated during the initial synchronization. Click 'Compare' button to check if it has the expected state"
            );
            return false;
        }
        return true;
    }

    /**
     * Binary landscapes skip this check entirely. Otherwise the previous item is looked up by the
     * target item's prevTransportItemId and must have been imported successfully, skipped because
     * it already existed, or be the source item itself. Any other status, such as a failed import,
     * blocks the import with a message naming the previous system.
     */
    private boolean checkIfStatusOfPreviousTransportItemAllowsImport(
        ObjectTransportContext objectTransportContext,
        Transport transport,
        TransportItem targetTransportItem,
        Map<String, TransportItem> transportItemsMap
    ) {
        if (transport.getLandscape().isBinary()) {
            return true;
        }
        TransportItem previousTransportItem = transportItemsMap.get(targetTransportItem.getPrevTransportItemId());
        List<TransportItemStatus> allowedStatuses = List.of(
                TransportItemStatus.IMPORTED_SUCCESSFULLY,
                TransportItemStatus.SKIPPED_BECAUSE_ALREADY_EXIST,
                TransportItemStatus.SOURCE
        );
        if (!allowedStatuses.contains(previousTransportItem.getStatus())) {
            objectTransportContext.setStatus(TransportProcessStatus.SKIPPED);
            objectTransportContext.setErrorMessage(String.format(
                    "This Tracked Object was not successfully imported to %s. So it is impossible to import it to the next system",
                    previousTransportItem.getLandscapeItem().getSystemDescription()
            ));
            return false;
        }

        return true;
    }

    /**
     * Partner directory and security content objects do not belong to a package and are exempt.
     * For other types a null pair passes, while a pair with a null left (the previous system's
     * package) or a null right (the target package) fails, and the left side is checked first.
     */
    private boolean checkIfPrevAndTargetPackagesAreFound(
        ObjectTransportContext objectTransportContext,
        TrackedObjectType objectType,
        Pair<IntegrationPackage, IntegrationPackage> prevPackageAndTargetPackage
    ) {
        if (!TrackedObjectType.isPartnerDirectoryOrSecurityContentObject(objectType)) {
            if (prevPackageAndTargetPackage != null && prevPackageAndTargetPackage.getLeft() == null) {
                objectTransportContext.setStatus(TransportProcessStatus.SKIPPED);
                objectTransportContext.setErrorMessage("Unexpected error: related package from current source system wasn't found!");
                return false;
            }
        }

        if (!TrackedObjectType.isPartnerDirectoryOrSecurityContentObject(objectType)) {
            if (prevPackageAndTargetPackage != null && prevPackageAndTargetPackage.getRight() == null) {
                objectTransportContext.setStatus(TransportProcessStatus.SKIPPED);
                objectTransportContext.setErrorMessage("Unexpected error: related package from target system wasn't not found!");
                return false;
            }
        }
        return true;
    }

    /**
     * Looks up the credential by the source tracked object's id; absence is handed to the
     * inherited handleSecurityContentCredentialAbsence, which receives the target item, context,
     * type and object name, and the method then returns false.
     */
    private boolean validateSecurityContentGarravanCredentials(
        ObjectTransportContext objectTransportContext,
        TransportItem targetTransportItem,
        TrackedObjectType objectType
    ) {
        TrackedObject sourceTrackedObject = objectTransportContext.getSourceTrackedObject();
        SecurityContentCredential sourceSecurityContentCredential = securityContentCredentialDao.selectByTrackedObjectId(sourceTrackedObject.getId());
        if (sourceSecurityContentCredential == null) {
            log.debug("sourceTrackedObject {} doesnt have sourceSecurityContentCredential in the tool", sourceTrackedObject.getName());
            handleSecurityContentCredentialAbsence(
                    targetTransportItem,
                    objectTransportContext,
                    objectType,
                    sourceTrackedObject.getName()
            );
            return false;
        }
        return true;
    }

    /**
     * When the pair or its target package is null, the package name stays null and the search runs
     * without a package filter; the first search result is taken, or null if there is none.
     */
    private TrackedObject findTargetTrackedObject(
        Agent targetAgent,
        String targetObjectName,
        TrackedObjectType objectType,
        Pair<IntegrationPackage, IntegrationPackage> prevPackageAndTargetPackage
    ) {
        String targetPackageTechnicalName = Optional.ofNullable(prevPackageAndTargetPackage)
                .map(Pair::getRight)
                .map(IntegrationPackage::getTechnicalName)
                .orElse(null);
        return searchLatestNotDeletedReleasedVersionOfTargetTrackedObject(
                targetAgent,
                targetObjectName,
                objectType,
                targetPackageTechnicalName
        )
                .stream()
                .findFirst()
                .orElse(null);
    }

    /**
     * Fails only for the combination of a missing target object and a configuration-only
     * transport.
     */
    private boolean checkIfTargetObjectExistsWhenItIsRequired(
        ObjectTransportContext objectTransportContext,
        TrackedObject targetTrackedObject,
        Transport transport
    ) {
        if (targetTrackedObject == null && transport.getDeserializedAdditionalData().isImportOnlyIFlowConfiguration()) {
            objectTransportContext.setStatus(TransportProcessStatus.SKIPPED);
            objectTransportContext.setErrorMessage("Target tracked object is not found. It's required for transports created with importing only IFlow configuration option");
            return false;
        }
        return true;
    }

    /**
     * Returns true unless both a target object and a comparison result exist and the versions are
     * equal or the transport is configuration-only. In that case the item is marked and persisted
     * as already existing, and the return value depends on the type. For example, a comparison of
     * 0 for CPI_IFLOW gives true, while the same 0 for any other type gives false.
     */
    private boolean checkIfImportAllowedWhenObjectAlreadyExists(
        ObjectTransportContext objectTransportContext,
        TrackedObjectType objectType,
        Transport transport,
        TransportItem targetTransportItem,
        TrackedObject targetTrackedObject,
        Integer targetVersionComparisonResult
    ) {
        if (targetTrackedObject != null && targetVersionComparisonResult != null) {
            boolean objectVersionsAreEqual = targetVersionComparisonResult == 0;

            // A configuration-only transport reuses the existing target object even when the
            // comparison is non-zero.
            if (objectVersionsAreEqual || transport.getDeserializedAdditionalData().isImportOnlyIFlowConfiguration()) {

                targetTransportItem.setTrackedObject(targetTrackedObject);
                targetTransportItem.setTrackedObjectId(targetTrackedObject.getId());
                targetTransportItem.setStatus(TransportItemStatus.SKIPPED_BECAUSE_ALREADY_EXIST);
                targetTransportItem.getDeserializedAdditionalData().setObjectIdOfStateBeforeImport(targetTrackedObject.getId());
                // The additional data is serialized before updateTransportItem so that the
                // recorded objectIdOfStateBeforeImport is stored with the item.
                targetTransportItem.serializeAdditionalData();
                transportDao.updateTransportItem(targetTransportItem);

                objectTransportContext.setTransportItemId(targetTransportItem.getId());
                objectTransportContext.setStatus(TransportProcessStatus.OBJECT_ALREADY_EXISTS_ON_THE_TARGET_SYSTEM);

                return objectType == TrackedObjectType.CPI_IFLOW;
            }
        }
        return true;
    }

    /**
     * Builds criteria for the target agent's organization: released, not deleted, latest versions
     * only, one object type and one name. The package filter is added only when a package name is
     * given; otherwise null is passed for it.
     */
    private List<TrackedObject> searchLatestNotDeletedReleasedVersionOfTargetTrackedObject(
        Agent targetAgent,
        String targetObjectName,
        TrackedObjectType objectType,
        String targetPackageName
    ) {
        TrackedObjectSearchCriteria trackedObjectSearchCriteria = TrackedObjectSearchCriteria.builder(targetAgent.getOrganizationId())
            .isReleasedVersions(true)
            .isDeleted(false)
            .isLastObjects(true)
            .agentId(targetAgent.getId())
            .objectTypes(List.of(objectType))
            .objectNames(List.of(targetObjectName))
            .swcNames(targetPackageName != null ? List.of(targetPackageName) : null)
            .build();

        return trackedObjectDao.searchByCriteria(trackedObjectSearchCriteria);
    }

}
