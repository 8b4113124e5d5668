/*
 * Checks a tenant's stored license before testing, DevOps, migration, monitoring and related
 * operations. Every check first loads the organization's IrtLicense through the persistence
 * service and, in most methods, verifies the product license key against an RSA public key and a
 * salt that subclasses supply. It then compares counts with caps or the current time with end
 * dates. The object-license checks go from requested objects to the objects that can carry a
 * license, look up each license by agent system id and SHA-256 of the object name, and collect
 * missing items. Missing items go to the autolicensing service when the organization property
 * enables it; otherwise they are thrown in an ObjectLicenseException.
 */
package com.garravan.irt.service;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.garravan.integration.cpi.entity.event_mesh.SubscriptionMetadata;
import com.garravan.irt.changetracking.TrackedObjectsHierarchyService;
import com.garravan.irt.changetracking.TrackedObjectsLookupAcrossLandscapeService;
import com.garravan.irt.changetracking.TrackedObjectsLookupAcrossLandscapeService.GetTrackedObjectsAcrossLandscapeAndTrackedObjectIdsRelatedToDevelopmentLandscapes;
import com.garravan.irt.common.dto.criteria.AgentSearchCriteria;
import com.garravan.irt.common.dto.criteria.ConsumerSearchCriteria;
import com.garravan.irt.common.dto.criteria.IntegrationObjectSearchCriteria;
import com.garravan.irt.common.dto.criteria.TrackedObjectSearchCriteria;
import com.garravan.irt.common.dto.license.LicenseValidationResult;
import com.garravan.irt.common.dto.license.MissingObjectLicenseData;
import com.garravan.irt.common.dto.license.MissingObjectLicenseItem;
import com.garravan.irt.common.dto.license.MissingObjectLicenseItem.MissingObjectLicenseItemKey;
import com.garravan.irt.common.dto.request.LookupTrackedObjectsAcrossLandscapeRequest;
import com.garravan.irt.common.exception.ApplicationException;
import com.garravan.irt.common.exception.LicenseException;
import com.garravan.irt.common.exception.ObjectLicenseException;
import com.garravan.irt.common.model.AbstractEntity;
import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.GeneralShortInfo;
import com.garravan.irt.common.model.IntegrationObject;
import com.garravan.irt.common.model.Landscape;
import com.garravan.irt.common.model.Property;
import com.garravan.irt.common.model.TestCase;
import com.garravan.irt.common.model.TrackedObject;
import com.garravan.irt.common.model.enumeration.IntegrationObjectType;
import com.garravan.irt.common.model.enumeration.LicenseValidationType;
import com.garravan.irt.common.model.enumeration.Platform;
import com.garravan.irt.common.model.enumeration.TicketType;
import com.garravan.irt.common.model.enumeration.TrackedObjectType;
import com.garravan.irt.common.model.license.IrtLicense;
import com.garravan.irt.common.model.supporttool.Consumer;
import com.garravan.irt.dao.daowrapper.AgentDao;
import com.garravan.irt.dao.daowrapper.ConsumerDao;
import com.garravan.irt.dao.daowrapper.PropertyDao;
import com.garravan.irt.dao.daowrapper.TrackedObjectDao;
import com.garravan.irt.dao.service.IntegrationObjectSearchService;
import com.garravan.irt.dao.service.LandscapeSearchService;
import com.garravan.irt.license.DeploymentType;
import com.garravan.irt.license.LicenseModelVersion;
import com.garravan.irt.license.ObjectLicense;
import com.garravan.irt.license.ProductLicense;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import lombok.Getter;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.IterableUtils;
import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.time.FastDateFormat;
import org.springframework.beans.factory.annotation.Autowired;

import static com.garravan.commons.Utils.buildIdToObjectMap;
import static com.garravan.commons.Utils.getValuesList;
import static com.garravan.commons.Utils.getValuesSet;
import static com.garravan.irt.changetracking.synchronization.execution.trackedobject.integrationsuite.cpi.CpiTrackedObjectsFactory.createTopicVirtualObject;
import static com.garravan.irt.common.model.enumeration.LicenseValidationType.STANDARD_DEVELOPMENT;
import static com.garravan.irt.common.model.enumeration.LicenseValidationType.STANDARD_MIGRATION;
import static com.garravan.irt.common.model.enumeration.LicenseValidationType.fromTicketType;
import static java.lang.String.format;
import static java.util.stream.Collectors.toMap;
import static org.apache.commons.lang3.StringUtils.isNotEmpty;
import static org.apache.commons.lang3.StringUtils.join;

/**
 * This class validate license in case of testing, devops or migration operations.
 *
 */
@Slf4j
public abstract class AbstractLicenseService implements LicenseService {

    //these object types are checking in licensing
    private static final List<TrackedObjectType> LICENSED_OBJECT_TYPES = Arrays.asList(
        TrackedObjectType.ICO,
        TrackedObjectType.RECEIVER_DETERMINATION,
        TrackedObjectType.CPI_IFLOW,
        TrackedObjectType.CLOUD_B2B_SCENARIO,
        TrackedObjectType.API_PROXY
    );

    /**
     * Types that stop the DevOps or migration check for the whole source object. The list is
     * mutable, so the static block can fill it from several TrackedObjectType group helpers. It is
     * only ever queried with contains, so a type that appears in two groups does no harm. Types
     * that are in neither this list nor LICENSED_OBJECT_TYPES go on to the hierarchy search.
     */
    private static final List<TrackedObjectType> NOT_LICENSED_OBJECT_TYPES = new ArrayList<>();

    static {
        // The explicit types are added first. The type groups below are appended after them, so
        // this list grows with whatever those TrackedObjectType helpers return.
        NOT_LICENSED_OBJECT_TYPES.addAll(Arrays.asList(
            TrackedObjectType.PARTY,
            TrackedObjectType.COMPONENT,
            TrackedObjectType.SYSTEM,
            TrackedObjectType.IMPORTED_ARCHIVE,
            TrackedObjectType.ARCHIVE_PROGRAM,
            TrackedObjectType.RFC_MESSAGE,
            TrackedObjectType.OPERATION,
            TrackedObjectType.DATA_TYPE,
            TrackedObjectType.PACKAGE,
            TrackedObjectType.VALUE_MAPPING,
            TrackedObjectType.SCRIPT_COLLECTION,
            TrackedObjectType.CPI_MESSAGE_MAPPING,
            TrackedObjectType.CPI_FUNCTION_LIBRARIES,
            TrackedObjectType.CPI_IMPORTED_ARCHIVES,
            TrackedObjectType.KEY_VALUE_MAP,
            TrackedObjectType.ENCRYPTED_KEY_VALUE_MAP
        ));
        // Partner directory, security content, CPI local resource, API management resource and
        // registry types are all excluded from object licensing as whole groups.
        NOT_LICENSED_OBJECT_TYPES.addAll(TrackedObjectType.getPartnerDirectoryObjectTypes());
        NOT_LICENSED_OBJECT_TYPES.addAll(TrackedObjectType.getSecurityContentObjectTypes());
        NOT_LICENSED_OBJECT_TYPES.addAll(TrackedObjectType.getCpiLocalResourceTypes());
        NOT_LICENSED_OBJECT_TYPES.addAll(TrackedObjectType.getApiManagementResourceObjectTypes());
        NOT_LICENSED_OBJECT_TYPES.addAll(TrackedObjectType.getIrtRegistryObjectTypes());
    }

    /**
     * Decoded once in the constructor and shared by every key validation in this class. Product
     * licenses and object licenses are checked against this same key.
     */
    private final transient PublicKey publicKey;

    /**
     * Reads tracked objects by criteria and child links. It supplies the objects whose licenses
     * are checked.
     */
    private final TrackedObjectDao trackedObjectDao;

    private final ConsumerDao consumerDao;

    private final AgentDao agentDao;

    /**
     * Gives access to the organization's IrtLicense and to object licenses keyed by system id and
     * name hash. Nearly every public method starts with this service.
     */
    private final LicensePersistenceService licensePersistenceService;

    /**
     * Walks an object's hierarchy to find the licensable objects beneath it for DevOps and
     * migration checks.
     */
    private final TrackedObjectsHierarchyService trackedObjectsHierarchyService;

    private final IntegrationObjectSearchService integrationObjectSearchService;

    private final LandscapeSearchService landscapeSearchService;

    /**
     * Receives missing license items when automated licensing is enabled, instead of an exception
     * being thrown.
     */
    private final AutolicensingService autolicensingService;

    /**
     * Read only to obtain the enableAutomatedLicensing organization property.
     */
    private final PropertyDao propertyDao;

    /**
     * Field-injected rather than passed to the constructor, so it is still null while the
     * constructor runs. Only the object-license methods use it, and they run after construction.
     */
    @Autowired
    private TrackedObjectsLookupAcrossLandscapeService trackedObjectsLookupAcrossLandscapeService;

    /**
     * The constructor calls the abstract getPublicKey before any subclass field initializer or
     * subclass constructor body has run. An override must therefore return its key without relying
     * on subclass instance state. A key that cannot be decoded or parsed makes construction fail
     * with the declared Exception.
     */
    public AbstractLicenseService(
        TrackedObjectDao trackedObjectDao,
        ConsumerDao consumerDao,
        AgentDao agentDao,
        LicensePersistenceService licensePersistenceService,
        TrackedObjectsHierarchyService trackedObjectsHierarchyService,
        IntegrationObjectSearchService integrationObjectSearchService,
        LandscapeSearchService landscapeSearchService,
        AutolicensingService autolicensingService,
        PropertyDao propertyDao
    ) throws Exception {
        this.consumerDao = consumerDao;
        this.agentDao = agentDao;
        this.licensePersistenceService = licensePersistenceService;
        this.trackedObjectDao = trackedObjectDao;
        this.trackedObjectsHierarchyService = trackedObjectsHierarchyService;
        this.integrationObjectSearchService = integrationObjectSearchService;
        this.landscapeSearchService = landscapeSearchService;
        this.autolicensingService = autolicensingService;
        this.propertyDao = propertyDao;
        // The text from getPublicKey must be Base64 of an X.509 SubjectPublicKeyInfo encoding of
        // an RSA key. Invalid Base64 throws IllegalArgumentException, and an invalid key spec
        // throws InvalidKeySpecException.
        KeyFactory kf = KeyFactory.getInstance("RSA");
        publicKey = kf.generatePublic(new X509EncodedKeySpec(Base64.getDecoder().decode(getPublicKey())));
    }

    /**
     * Returns false instead of throwing. It checks the product license key first and only then
     * checks each embedded object license, all against the license model version stored in the
     * license's additional data.
     */
    @Override
    public boolean validateLicense(IrtLicense irtLicense) {
        log.debug("#validateLicense");
        // This step has no deployment-type check, unlike
        // validateLicenseAndThrowExceptionIfNotValid, so a key that verifies correctly passes here
        // on either deployment.
        boolean isValidLicense = irtLicense.getProductLicense().validateLicenseKey(publicKey, getLicenseSalt(), irtLicense.getDeserializedAdditionalData().getLicenseModelVersion());
        if (!isValidLicense) {
            return false;
        }
        return validateObjectLicenses(irtLicense.getProductLicense().getObjectLicenses(), irtLicense.getDeserializedAdditionalData().getLicenseModelVersion());
    }

    /**
     * Stops at the first object license whose key fails. An empty list returns true. Every license
     * is verified with the same public key, salt and model version.
     */
    @Override
    public boolean validateObjectLicenses(List<ObjectLicense> objectLicenses, LicenseModelVersion licenseModelVersion) {
        log.debug("#validateObjectLicenses");
        for (ObjectLicense objectLicense : objectLicenses) {
            boolean isValidLicense = objectLicense.validateLicenseKey(publicKey, getLicenseSalt(), licenseModelVersion);
            if (!isValidLicense) {
                return false;
            }
        }
        return true;
    }

    /**
     * Throwing counterpart of validateLicense for the product license alone. It takes the model
     * version from the license's additional data and does not check the object licenses.
     */
    public void validateLicenseAndThrowExceptionIfNotValid(IrtLicense irtLicense) {
        ProductLicense productLicense = irtLicense.getProductLicense();
        validateLicenseAndThrowExceptionIfNotValid(productLicense, irtLicense.getDeserializedAdditionalData().getLicenseModelVersion());
    }

    /**
     * A null product license passes all three checks without error. When a license is present, its
     * key must verify, and its deployment type must match this installation: CLOUD fails on an
     * on-premise build and ON_PREMISE fails on a cloud build. Other deployment types pass both
     * checks.
     */
    public void validateLicenseAndThrowExceptionIfNotValid(ProductLicense productLicense, LicenseModelVersion licenseModelVersion) {
        if (productLicense != null && !productLicense.validateLicenseKey(publicKey, getLicenseSalt(), licenseModelVersion)) {
            throw new LicenseException("Product license is not valid");
        }

        if (productLicense != null && productLicense.getDeploymentType().equals(DeploymentType.CLOUD) && isOnPremise()) {
            throw new LicenseException("Cloud license can't be used in the on-premise version");
        }

        if (productLicense != null && productLicense.getDeploymentType().equals(DeploymentType.ON_PREMISE) && !isOnPremise()) {
            throw new LicenseException("On-premise license can't be used in the cloud version");
        }
    }

    /**
     * Each cap check follows the same order: load the license, verify its key and deployment type,
     * then compare the count. The caller passes the total count after the change, not the
     * increment.
     */
    @Override
    public void validateNumberOfAgents(int newNumberOfAgents, String organizationId, boolean batchMode) {
        IrtLicense irtLicense = licensePersistenceService.getIrtLicense(organizationId, batchMode);
        ProductLicense productLicense = irtLicense.getProductLicense();
        validateLicenseAndThrowExceptionIfNotValid(productLicense, irtLicense.getDeserializedAdditionalData().getLicenseModelVersion());
        // A cap of -1 means unlimited agents, so the comparison is skipped.
        if (productLicense.getMaxNumberOfAgents() == -1) {
            return;
        }
        // The new total may equal the cap. For example, with a cap of 5, a total of 5 passes and a
        // total of 6 throws.
        if (newNumberOfAgents > productLicense.getMaxNumberOfAgents()) {
            throw new LicenseException(
                format(
                    "Total number of agents after agent creation: %d.\n" +
                        "There are only %d agents are available in the current license. Go to https://vendor.example/pricing to learn how to purchase new.",
                    newNumberOfAgents,
                    productLicense.getMaxNumberOfAgents()
                )
            );
        }
    }

    /**
     * The cap is compared as it is. Unlike validateNumberOfAgents, there is no -1 shortcut here.
     */
    @Override
    public void validateNumberOfAgentsWithGitIntegration(int newNumberOfAgentsWithGitIntegration, String organizationId, boolean batchMode) {
        IrtLicense irtLicense = licensePersistenceService.getIrtLicense(organizationId, batchMode);
        ProductLicense productLicense = irtLicense.getProductLicense();
        validateLicenseAndThrowExceptionIfNotValid(productLicense, irtLicense.getDeserializedAdditionalData().getLicenseModelVersion());
        if (newNumberOfAgentsWithGitIntegration > productLicense.getMaxNumberOfSystemsWithGitIntegration()) {
            throw new LicenseException(
                format(
                    "Total number of agents with enabled git integration after agent creation: %d.\n" +
                        "There are only %d agents with git integration are available in the current license. Go to https://vendor.example/pricing to learn how to purchase new.",
                    newNumberOfAgentsWithGitIntegration,
                    productLicense.getMaxNumberOfSystemsWithGitIntegration()
                )
            );
        }
    }

    /**
     * Derives the count of monitored systems from the consumers: each distinct agent id that has
     * at least one consumer counts once. For example, consumers on agents A, A and B give 2.
     */
    @Override
    public void validateNumberOfSystemsForMonitoring(String organizationId, boolean batchMode) {
        ConsumerSearchCriteria consumerSearchCriteria = new ConsumerSearchCriteria(organizationId);
        List<Consumer> consumers = consumerDao.searchByCriteria(consumerSearchCriteria, batchMode);
        Set<String> agentIdsHavingConsumers = getValuesSet(consumers, Consumer::getAgentId);

        int countOfAgentsHavingConsumers = agentIdsHavingConsumers.size();
        validateNumberOfSystemsForMonitoring(countOfAgentsHavingConsumers, organizationId, batchMode);
    }

    /**
     * The caller gives the system count directly. Equal to the cap passes, and one more than the
     * cap throws.
     */
    @Override
    public void validateNumberOfSystemsForMonitoring(int systemsForMonitoringCount, String organizationId, boolean batchMode) {
        IrtLicense irtLicense = licensePersistenceService.getIrtLicense(organizationId, batchMode);
        ProductLicense productLicense = irtLicense.getProductLicense();
        validateLicenseAndThrowExceptionIfNotValid(productLicense, irtLicense.getDeserializedAdditionalData().getLicenseModelVersion());
        if (systemsForMonitoringCount > productLicense.getMaxNumberOfSystemsForMonitoring()) {
            throw new LicenseException(
                format(
                    "Total number of monitored systems: %d.\n" +
                        "There are only %d monitored systems are available in the current license. Go to https://vendor.example/pricing to learn how to purchase new.",
                    systemsForMonitoringCount,
                    productLicense.getMaxNumberOfSystemsForMonitoring()
                )
            );
        }
    }

    /**
     * Only migration and development tickets have caps. Any other ticket type, including null,
     * fails with ApplicationException rather than LicenseException, so callers that catch only
     * LicenseException will not catch it.
     */
    public void validateNumberOfTickets(int newNumberOfTickets, TicketType ticketType, String organizationId, boolean batchMode) {
        IrtLicense irtLicense = licensePersistenceService.getIrtLicense(organizationId, batchMode);
        ProductLicense productLicense = irtLicense.getProductLicense();
        validateLicenseAndThrowExceptionIfNotValid(productLicense, irtLicense.getDeserializedAdditionalData().getLicenseModelVersion());
        int ticketsCount;
        if (TicketType.MIGRATION.equals(ticketType)) {
            ticketsCount = productLicense.getMaxNumberOfMigrationTickets();
        } else if (TicketType.DEVELOPMENT.equals(ticketType)) {
            ticketsCount = productLicense.getMaxNumberOfDevelopmentTickets();
        } else {
            throw new ApplicationException(format("Approve Ticket Creation doesn't work for %s Ticket type", ticketType));
        }
        // A cap of -1 means unlimited tickets of that type.
        if (ticketsCount == -1) {
            return;
        }
        // The new total may equal the cap. For example, with a cap of 10, an eleventh ticket
        // throws.
        if (newNumberOfTickets > ticketsCount) {
            throw new LicenseException(
                format(
                    "License validation failed. Total number of %s tickets: %d.\n" +
                        "There are only %d tickets are available in the current license. Go to https://vendor.example/pricing to learn how to purchase new.",
                    ticketType,
                    newNumberOfTickets,
                    ticketsCount
                )
            );
        }
    }

    /**
     * Testing is allowed only while the testing end date exists and has not passed. validateDate
     * enforces this and names the date in the message.
     */
    @Override
    public void validateTestingLicenseEndDate(String organizationId, boolean batchMode) {
        IrtLicense irtLicense = licensePersistenceService.getIrtLicense(organizationId, batchMode);
        ProductLicense productLicense = irtLicense.getProductLicense();
        validateLicenseAndThrowExceptionIfNotValid(productLicense, irtLicense.getDeserializedAdditionalData().getLicenseModelVersion());
        Date currentDate = new Date();
        validateDate(productLicense.getTestingLicenseEndDate(), currentDate, "Testing License End Date");
    }

    /**
     * Passes if either the testing license or the PI to CPI migration license is still running.
     * The later of the two end dates decides the result.
     */
    @Override
    public void validateTestingOrPiToCpiMigrationLicenseEndDate(String organizationId, boolean batchMode) {
        IrtLicense irtLicense = licensePersistenceService.getIrtLicense(organizationId, batchMode);
        ProductLicense productLicense = irtLicense.getProductLicense();
        validateLicenseAndThrowExceptionIfNotValid(productLicense, irtLicense.getDeserializedAdditionalData().getLicenseModelVersion());
        Date testingLicenseEndDate = productLicense.getTestingLicenseEndDate();
        Date piToCpiMigrationLicenseEndDate = productLicense.getPiToCpiMigrationLicenseEndDate();
        Date currentDate = new Date();
        Date licenseEndDate = testingLicenseEndDate;
        // Chooses the later non-null date. For example, if testing ended ten days ago and
        // migration ends in twenty days, the migration date is used and the check passes. If only
        // one date is set, that date is used.
        if (piToCpiMigrationLicenseEndDate != null && (licenseEndDate == null || piToCpiMigrationLicenseEndDate.after(licenseEndDate))) {
            licenseEndDate = piToCpiMigrationLicenseEndDate;
        }
        // Fails when neither date is set or the chosen date has passed. The message shows both
        // dates, using "not defined" for a missing one.
        if (licenseEndDate == null || currentDate.after(licenseEndDate)) {
            FastDateFormat dateFormat = FastDateFormat.getInstance("dd/MM/yyyy HH:mm:ss");
            String testingLicenseEndDateString = testingLicenseEndDate != null ? dateFormat.format(testingLicenseEndDate) : "not defined";
            String piToCpiMigrationLicenseEndDateString = piToCpiMigrationLicenseEndDate != null ? dateFormat.format(piToCpiMigrationLicenseEndDate) : "not defined";
            String currentDateString = dateFormat.format(currentDate);
            throw new LicenseException(
                format(
                    "License validation failed. Current Date: %s.\n" +
                        "Testing License End Date: %s,\n" +
                        "PI to CPI migration License End Date: %s.\n" +
                        "Go to https://vendor.example/pricing to learn how to purchase new.",
                    currentDateString,
                    testingLicenseEndDateString,
                    piToCpiMigrationLicenseEndDateString
                )
            );
        }
    }

    /**
     * Passes only while the PI to CPI migration end date is set and still in the future. A missing
     * date fails the same way as a past one.
     */
    @Override
    public void validatePiToCpiMigrationLicenseEndDate(String organizationId, boolean batchMode) {
        IrtLicense irtLicense = licensePersistenceService.getIrtLicense(organizationId, batchMode);
        ProductLicense productLicense = irtLicense.getProductLicense();
        validateLicenseAndThrowExceptionIfNotValid(productLicense, irtLicense.getDeserializedAdditionalData().getLicenseModelVersion());
        Date piToCpiMigrationLicenseEndDate = productLicense.getPiToCpiMigrationLicenseEndDate();
        Date currentDate = new Date();
        if (piToCpiMigrationLicenseEndDate == null || currentDate.after(piToCpiMigrationLicenseEndDate)) {
            FastDateFormat dateFormat = FastDateFormat.getInstance("dd/MM/yyyy HH:mm:ss");
            String piToCpiMigrationLicenseEndDateString = piToCpiMigrationLicenseEndDate != null ? dateFormat.format(piToCpiMigrationLicenseEndDate) : "not defined";
            String currentDateString = dateFormat.format(currentDate);
            throw new LicenseException(
                format(
                    "License validation failed. Current Date: %s.\n" +
                        "PI to CPI migration License End Date: %s.\n" +
                        "Go to https://vendor.example/pricing to learn how to purchase new.",
                    currentDateString,
                    piToCpiMigrationLicenseEndDateString
                )
            );
        }
    }

    /**
     * Recordings normally need the testing license. The migration end date may extend this only
     * when the platform set has exactly one element and that element is PRO.
     */
    @Override
    public void validateRecordingCreation(String organizationId, Set<Platform> platforms, boolean batchMode) {
        IrtLicense irtLicense = licensePersistenceService.getIrtLicense(organizationId, batchMode);
        ProductLicense productLicense = irtLicense.getProductLicense();
        validateLicenseAndThrowExceptionIfNotValid(productLicense, irtLicense.getDeserializedAdditionalData().getLicenseModelVersion());
        Date testingLicenseEndDate = productLicense.getTestingLicenseEndDate();
        Date piToCpiMigrationLicenseEndDate = productLicense.getPiToCpiMigrationLicenseEndDate();
        Date currentDate = new Date();
        Date licenseEndDate = testingLicenseEndDate;
        // CollectionUtils.size returns 0 for null, so a null or multi-platform set always falls
        // back to the testing end date alone.
        if (
            CollectionUtils.size(platforms) == 1 &&
                IterableUtils.get(platforms, 0).equals(Platform.PRO) &&
                piToCpiMigrationLicenseEndDate != null
        ) {
            // The migration date replaces the testing date only if the testing date is missing or
            // earlier. A later testing date stays in force.
            if (licenseEndDate == null || piToCpiMigrationLicenseEndDate.after(licenseEndDate)) {
                licenseEndDate = piToCpiMigrationLicenseEndDate;
            }
        }
        // Fails when the chosen date is missing or has passed, for example when the testing date
        // is absent and the platforms are not exactly {PRO}.
        if (licenseEndDate == null || currentDate.after(licenseEndDate)) {
            FastDateFormat dateFormat = FastDateFormat.getInstance("dd/MM/yyyy HH:mm:ss");
            String testingLicenseEndDateString = testingLicenseEndDate != null ? dateFormat.format(testingLicenseEndDate) : "not defined";
            String piToCpiMigrationLicenseEndDateString = piToCpiMigrationLicenseEndDate != null ? dateFormat.format(piToCpiMigrationLicenseEndDate) : "not defined";
            String currentDateString = dateFormat.format(currentDate);
            throw new LicenseException(
                format(
                    "License validation failed before recording creation. Current Date: %s.\n" +
                        "Testing License End Date: %s,\n" +
                        "PI to CPI migration License End Date (works only for PI recordings): %s.\n" +
                        "Go to https://vendor.example/pricing to learn how to purchase new.",
                    currentDateString,
                    testingLicenseEndDateString,
                    piToCpiMigrationLicenseEndDateString
                )
            );
        }
    }

    /**
     * Same rule as validateRecordingCreation, but the migration end date applies only when the
     * platform set is exactly {CPI}.
     */
    @Override
    public void validateTestCaseRunning(String organizationId, Set<Platform> platforms, boolean batchMode) {
        IrtLicense irtLicense = licensePersistenceService.getIrtLicense(organizationId, batchMode);
        ProductLicense productLicense = irtLicense.getProductLicense();
        validateLicenseAndThrowExceptionIfNotValid(productLicense, irtLicense.getDeserializedAdditionalData().getLicenseModelVersion());
        Date testingLicenseEndDate = productLicense.getTestingLicenseEndDate();
        Date piToCpiMigrationLicenseEndDate = productLicense.getPiToCpiMigrationLicenseEndDate();
        Date currentDate = new Date();
        Date licenseEndDate = testingLicenseEndDate;
        // For example, with platforms {CPI, PRO}, only the testing end date counts, even if the
        // migration license is still active.
        if (
            CollectionUtils.size(platforms) == 1 &&
                IterableUtils.get(platforms, 0).equals(Platform.CPI) &&
                piToCpiMigrationLicenseEndDate != null
        ) {
            if (licenseEndDate == null || piToCpiMigrationLicenseEndDate.after(licenseEndDate)) {
                licenseEndDate = piToCpiMigrationLicenseEndDate;
            }
        }
        if (licenseEndDate == null || currentDate.after(licenseEndDate)) {
            FastDateFormat dateFormat = FastDateFormat.getInstance("dd/MM/yyyy HH:mm:ss");
            String testingLicenseEndDateString = testingLicenseEndDate != null ? dateFormat.format(testingLicenseEndDate) : "not defined";
            String piToCpiMigrationLicenseEndDateString = piToCpiMigrationLicenseEndDate != null ? dateFormat.format(piToCpiMigrationLicenseEndDate) : "not defined";
            String currentDateString = dateFormat.format(currentDate);
            throw new LicenseException(
                format(
                    "License validation failed before test case running. Current Date: %s.\n" +
                        "Testing License End Date: %s,\n" +
                        "PI to CPI migration License End Date (works only for CPI testing): %s.\n" +
                        "Go to https://vendor.example/pricing to learn how to purchase new.",
                    currentDateString,
                    testingLicenseEndDateString,
                    piToCpiMigrationLicenseEndDateString
                )
            );
        }
    }

    /**
     * Does not verify the product license key. It acts only in one window: the testing license is
     * missing or expired while the migration license is still active. Outside that window it
     * returns without checking anything, even when both licenses are expired.
     */
    @Override
    public void validateParticularTestCasesRunning(String organizationId, List<TestCase> testCases, boolean batchMode) {
        IrtLicense irtLicense = licensePersistenceService.getIrtLicense(organizationId, batchMode);
        ProductLicense productLicense = irtLicense.getProductLicense();
        Date testingLicenseEndDate = productLicense.getTestingLicenseEndDate();
        Date piToCpiMigrationLicenseEndDate = productLicense.getPiToCpiMigrationLicenseEndDate();
        Date currentDate = new Date();
        //only test cases created by migrator before licenses for migrator ended
        if ((testingLicenseEndDate == null || currentDate.after(testingLicenseEndDate)) && piToCpiMigrationLicenseEndDate != null && currentDate.before(piToCpiMigrationLicenseEndDate)) {
            // Inside the window, every test case is checked and all offending ones are collected
            // before anything is thrown, so a single message lists them all.
            FastDateFormat dateFormat = FastDateFormat.getInstance("dd/MM/yyyy HH:mm:ss");
            List<String> errorLines = new ArrayList<>();
            for (TestCase testCase : testCases) {
                // A test case not marked as migrated from PRO to CPI cannot run under the
                // migration license alone, so it is listed by id only.
                if (!testCase.getDeserializedAdditionalData().isMigratedFromProToCpi()) {
                    errorLines.add(testCase.getId());
                } else if (testCase.isMigratedFromPiButSourcePiTestCaseOrCurrentTestCaseCreatedEarlierThan30DaysAgo(currentDate)) {
                    if (testCase.getDeserializedAdditionalData().getSourcePiTestCaseCreationDate() != null) {
                        errorLines.add(
                            String.format(
                                "%s, source PI test case creation date: %s",
                                testCase.getId(),
                                dateFormat.format(testCase.getDeserializedAdditionalData().getSourcePiTestCaseCreationDate())
                            )
                        );
                    } else {
                        errorLines.add(
                            String.format(
                                "%s, creation date: %s",
                                testCase.getId(),
                                dateFormat.format(testCase.getCreationDate())
                            )
                        );
                    }
                }
            }
            if (!errorLines.isEmpty()) {
                String testingLicenseEndDateString = testingLicenseEndDate != null ? dateFormat.format(testingLicenseEndDate) : "not defined";
                // This date is non-null here, because the window condition requires it, so it is
                // formatted without a null check.
                String piToCpiMigrationLicenseEndDateString = dateFormat.format(piToCpiMigrationLicenseEndDate);
                String currentDateString = dateFormat.format(currentDate);
                throw new LicenseException(
                    format(
                        "License validation failed for the following test cases:\n" +
                            "%s\n" +
                            "Current Date: %s.\n" +
                            "Testing License End Date: %s,\n" +
                            "PI to CPI migration License End Date (works only for CPI testing): %s.\n" +
                            "Go to https://vendor.example/pricing to learn how to purchase new.",
                        join(errorLines, ",\n"),
                        currentDateString,
                        testingLicenseEndDateString,
                        piToCpiMigrationLicenseEndDateString
                    )
                );
            }
        }
    }

    /**
     * DevOps operations need a DevOps end date that is present and not yet past.
     */
    @Override
    public void validateDevOpsLicenseEndDate(String organizationId, boolean batchMode) {
        IrtLicense irtLicense = licensePersistenceService.getIrtLicense(organizationId, batchMode);
        ProductLicense productLicense = irtLicense.getProductLicense();
        validateLicenseAndThrowExceptionIfNotValid(productLicense, irtLicense.getDeserializedAdditionalData().getLicenseModelVersion());
        Date currentDate = new Date();
        validateDate(productLicense.getDevOpsLicenseEndDate(), currentDate, "DevOps License End Date");
    }

    /**
     * Not an interface override. It applies the same single-date rule to the replication end date.
     */
    public void validateReplicationLicenseEndDate(String organizationId, boolean batchMode) {
        IrtLicense irtLicense = licensePersistenceService.getIrtLicense(organizationId, batchMode);
        ProductLicense productLicense = irtLicense.getProductLicense();
        validateLicenseAndThrowExceptionIfNotValid(productLicense, irtLicense.getDeserializedAdditionalData().getLicenseModelVersion());
        Date currentDate = new Date();
        validateDate(productLicense.getReplicationLicenseEndDate(), currentDate, "Replication License End Date");
    }

    /**
     * Not an interface override. It applies the same single-date rule to the migration end date.
     */
    public void validateMigrationLicenseEndDate(String organizationId, boolean batchMode) {
        IrtLicense irtLicense = licensePersistenceService.getIrtLicense(organizationId, batchMode);
        ProductLicense productLicense = irtLicense.getProductLicense();
        validateLicenseAndThrowExceptionIfNotValid(productLicense, irtLicense.getDeserializedAdditionalData().getLicenseModelVersion());
        Date currentDate = new Date();
        validateDate(productLicense.getMigrationLicenseEndDate(), currentDate, "Migration License End Date");
    }

    /**
     * Monitoring needs a monitoring end date that is present and not yet past.
     */
    @Override
    public void validateMonitoringLicenseEndDate(String organizationId, boolean batchMode) {
        IrtLicense irtLicense = licensePersistenceService.getIrtLicense(organizationId, batchMode);
        ProductLicense productLicense = irtLicense.getProductLicense();
        validateLicenseAndThrowExceptionIfNotValid(productLicense, irtLicense.getDeserializedAdditionalData().getLicenseModelVersion());
        Date currentDate = new Date();
        validateDate(productLicense.getMonitoringLicenseEndDate(), currentDate, "Monitoring License End Date");
    }

    /**
     * The message labels this date "Git/Editor License End Date", although it is read from the git
     * integration end date.
     */
    @Override
    public void validateGitIntegrationLicenseEndDate(String organizationId, boolean batchMode) {
        IrtLicense irtLicense = licensePersistenceService.getIrtLicense(organizationId, batchMode);
        ProductLicense productLicense = irtLicense.getProductLicense();
        validateLicenseAndThrowExceptionIfNotValid(productLicense, irtLicense.getDeserializedAdditionalData().getLicenseModelVersion());
        Date currentDate = new Date();
        validateDate(productLicense.getGitIntegrationLicenseEndDate(), currentDate, "Git/Editor License End Date");
    }

    /**
     * The throwException flag covers only the date check. A product license key or deployment-type
     * failure from the earlier step is always thrown.
     */
    @Override
    public LicenseValidationResult validateDocumentationLicenseEndDate(String organizationId, boolean throwException, boolean batchMode) {
        IrtLicense irtLicense = licensePersistenceService.getIrtLicense(organizationId, batchMode);
        ProductLicense productLicense = irtLicense.getProductLicense();
        validateLicenseAndThrowExceptionIfNotValid(productLicense, irtLicense.getDeserializedAdditionalData().getLicenseModelVersion());
        Date currentDate = new Date();
        try {
            validateDate(productLicense.getDocumentationLicenseEndDate(), currentDate, "Documentation License End Date");
            return new LicenseValidationResult(true);
        } catch (LicenseException licenseException) {
            // The caller either gets the exception itself or gets a failed result that carries the
            // same message.
            if (throwException) {
                throw licenseException;
            } else {
                return new LicenseValidationResult(false, licenseException.getMessage());
            }
        }
    }

    /**
     * Passes while either the PI to CPI migration license or the documentation license is still
     * running. The later date decides.
     */
    @Override
    public LicenseValidationResult validatePiToCpiMigrationOrDocumentationLicenseEndDate(String organizationId, boolean throwException, boolean batchMode) {
        IrtLicense irtLicense = licensePersistenceService.getIrtLicense(organizationId, batchMode);
        ProductLicense productLicense = irtLicense.getProductLicense();
        validateLicenseAndThrowExceptionIfNotValid(productLicense, irtLicense.getDeserializedAdditionalData().getLicenseModelVersion());
        Date piToCpiMigrationLicenseEndDate = productLicense.getPiToCpiMigrationLicenseEndDate();
        Date documentationLicenseEndDate = productLicense.getDocumentationLicenseEndDate();
        return validateTwoLicenseEndDates(
            piToCpiMigrationLicenseEndDate,
            documentationLicenseEndDate,
            "PI to CPI migration License End Date",
            "Documentation License End Date",
            throwException
        );
    }

    /**
     * Passes while either the DevOps license or the documentation license is still running. The
     * later date decides.
     */
    @Override
    public LicenseValidationResult validateDevOpsOrDocumentationLicenseEndDate(String organizationId, boolean throwException, boolean batchMode) {
        IrtLicense irtLicense = licensePersistenceService.getIrtLicense(organizationId, batchMode);
        ProductLicense productLicense = irtLicense.getProductLicense();
        validateLicenseAndThrowExceptionIfNotValid(productLicense, irtLicense.getDeserializedAdditionalData().getLicenseModelVersion());
        return validateTwoLicenseEndDates(
            productLicense.getDevOpsLicenseEndDate(),
            productLicense.getDocumentationLicenseEndDate(),
            "DevOps License End Date",
            "Documentation License End Date",
            throwException
        );
    }

    /**
     * Shared by the two "either license" checks. It picks the later non-null date, fails when both
     * dates are null or the chosen date has passed, and then throws or returns a failed result
     * depending on throwException.
     */
    private LicenseValidationResult validateTwoLicenseEndDates(
        Date firstLicenseEndDate,
        Date secondLicenseEndDate,
        String firstLicenseName,
        String secondLicenseName,
        boolean throwException
    ) {
        Date currentDate = new Date();
        Date licenseEndDate = firstLicenseEndDate;
        // For example, if the first date is null and the second is in the future, the second date
        // is used and the check passes. If the first is later than the second, the first stays in
        // force.
        if (secondLicenseEndDate != null) {
            if (licenseEndDate == null || secondLicenseEndDate.after(licenseEndDate)) {
                licenseEndDate = secondLicenseEndDate;
            }
        }

        // A date equal to the current time passes, because Date.after is strict.
        if (licenseEndDate == null || currentDate.after(licenseEndDate)) {
            FastDateFormat dateFormat = FastDateFormat.getInstance("dd/MM/yyyy HH:mm:ss");
            String firstLicenseEndDateString = firstLicenseEndDate != null ? dateFormat.format(firstLicenseEndDate) : "not defined";
            String secondLicenseEndDateString = secondLicenseEndDate != null ? dateFormat.format(secondLicenseEndDate) : "not defined";
            String currentDateString = dateFormat.format(currentDate);
            String errorMessage = format(
                "License validation failed. Current Date: %s.\n" +
                    "%s: %s.\n" +
                    "%s: %s," +
                    "\nGo to https://vendor.example/pricing to learn how to purchase new.",
                currentDateString,
                firstLicenseName,
                firstLicenseEndDateString,
                secondLicenseName,
                secondLicenseEndDateString
            );
            if (throwException) {
                throw new LicenseException(
                    errorMessage
                );
            } else {
                return new LicenseValidationResult(
                    false,
                    errorMessage
                );
            }
        } else {
            return new LicenseValidationResult(true);
        }
    }

    /**
     * Checks testing object licenses for a batch of test cases. It drops test cases already
     * covered by an active migration license, groups the remaining agent object ids by landscape,
     * and checks each landscape. Missing items from every landscape are gathered before a single
     * request or exception, so one failing landscape does not hide the others.
     */
    @Override
    public void validateTestingObjectLicense(List<TestCase> testCases, String organizationId, boolean batchMode) {
        IrtLicense irtLicense = licensePersistenceService.getIrtLicense(organizationId, batchMode);
        ProductLicense productLicense = irtLicense.getProductLicense();

        Date piToCpiMigrationLicenseEndDate = productLicense.getPiToCpiMigrationLicenseEndDate();
        Date currentDate = new Date();

        // While the migration license is active, only test cases that the TestCase predicate flags
        // need a testing object license. When the migration date is missing or already past, every
        // test case is kept. The parameter is reassigned to a new list, so the caller's list is
        // unchanged.
        testCases = testCases.stream()
            .filter(
                testCase ->
                    piToCpiMigrationLicenseEndDate == null ||
                        piToCpiMigrationLicenseEndDate.before(currentDate) ||
                        testCase.isNotMigratedFromPiOrSourceTestCaseOrCurrentTestCaseCreatedEarlierThan30DaysAgo(currentDate)
            )
            .collect(Collectors.toList());

        // Maps landscape id to agent object ids. A null landscape id forms its own group, which
        // the per-landscape check handles without a landscape.
        Map<String, Set<String>> landscapeIdToAgentObjectIds = new HashMap<>();
        testCases.forEach(
            testCase -> {
                // putIfAbsent followed by get keeps one set per landscape, so an object id that
                // appears in several test cases is checked once per landscape.
                landscapeIdToAgentObjectIds.putIfAbsent(testCase.getLandscapeId(), new HashSet<>());
                landscapeIdToAgentObjectIds.get(testCase.getLandscapeId()).add(testCase.getAgentObjectId());
            }
        );
        //exception with this data should be thrown after all validations
        Set<MissingObjectLicenseItem> missingObjectLicenseItems = new LinkedHashSet<>();
        // Only ObjectLicenseException is caught. Any other exception, such as an invalid object
        // license key or an unknown landscape id, stops the whole method and skips the remaining
        // landscapes.
        landscapeIdToAgentObjectIds.forEach(
            (landscapeId, agentObjectIds) -> {
                try {
                    validateTestingObjectLicense(
                        new ArrayList<>(agentObjectIds),
                        landscapeId,
                        organizationId,
                        batchMode
                    );
                } catch (ObjectLicenseException ex) {
                    // The inner check throws only when automated licensing is off. When it is on,
                    // that check has already requested licenses itself and contributes nothing
                    // here.
                    missingObjectLicenseItems.addAll(ex.getMissingObjectLicenseData().getMissingObjectLicenseItems());
                }
            }
        );
        // The gathered set keeps first-seen order and drops items that MissingObjectLicenseItem
        // treats as equal, so the same missing object from two landscapes is reported once.
        if (!missingObjectLicenseItems.isEmpty()) {
            if (isAutomatedLicensingEnabled(organizationId)) {
                autolicensingService.requestObjectLicenses(missingObjectLicenseItems.stream().toList(), organizationId);
            } else {
                throw new ObjectLicenseException(
                    String.format("The following objects are not licensed for testing:\n%s", join(getNotLicensedObjects(missingObjectLicenseItems, new ArrayList<>()), ",\n")),
                    new MissingObjectLicenseData(new ArrayList<>(missingObjectLicenseItems), null)
                );
            }
        }
    }

    /**
     * Per-landscape testing check. It resolves integration object ids to tracked objects and first
     * checks each object on its own. Only if that fails does it retry the failing objects with
     * wider candidate sets, either matching objects across the landscape or same-named latest
     * objects, any one of which may already hold the license.
     */
    public void validateTestingObjectLicense(List<String> objectIds, String landscapeId, String organizationId, boolean batchMode) {
        log.debug("#validateTestingObjectLicense(List<String> objectIds, String landscapeId, String organizationId, boolean batchMode): {}, {}, {}, {}", objectIds, landscapeId, organizationId, batchMode);
        List<IntegrationObject> integrationObjects = integrationObjectSearchService.searchByCriteria(
            IntegrationObjectSearchCriteria
                .builder(organizationId)
                .integrationObjectIds(objectIds)
                .initObjectData(true)
                .build(),
            batchMode
        );
        // Ids that match no integration object are ignored, so an empty result means there is
        // nothing to check.
        if (CollectionUtils.isEmpty(integrationObjects)) {
            return;
        }
        // Chain objects are not licensed themselves. Below, they are replaced by the iflows they
        // chain.
        List<IntegrationObject> iflowChains = integrationObjects
            .stream()
            .filter(integrationObject -> integrationObject.getObjectType() == IntegrationObjectType.CHAIN)
            .toList();
        // Collected into a mutable list because the chained iflows and, later, nothing else are
        // appended to it.
        integrationObjects = integrationObjects
            .stream()
            .filter(integrationObject -> integrationObject.getObjectType() != IntegrationObjectType.CHAIN)
            .collect(Collectors.toList());
        if (!iflowChains.isEmpty()) {
            // Gathers the ids of chained iflows from every chain's CPI additional data. The iflows
            // fetched for them are added as returned and are not expanded again even if they are
            // chains.
            List<String> chainedIFlowIds = iflowChains.stream()
                .flatMap(integrationObject -> integrationObject.getCpiIntegrationObjectData().getDeserializedAdditionalData().getChainedIFlows().stream())
                .map(GeneralShortInfo::getId)
                .collect(Collectors.toList());
            List<IntegrationObject> chainedIFlows = integrationObjectSearchService.searchByCriteria(
                IntegrationObjectSearchCriteria
                    .builder(organizationId)
                    .integrationObjectIds(chainedIFlowIds)
                    .initObjectData(true)
                    .build(),
                batchMode
            );
            integrationObjects.addAll(chainedIFlows);
        }
        // Each integration object points to a tracked object through its platform data: PRO
        // objects read the PRO data, and every other platform reads the CPI data.
        List<String> trackedObjectIds = integrationObjects
            .stream()
            .map(
                integrationObject -> {
                    if (integrationObject.getPlatform() == Platform.PRO) {
                        return integrationObject.getProIntegrationObjectData().getDeserializedAdditionalData().getTrackedObjectId();
                    } else {
                        return integrationObject.getCpiIntegrationObjectData().getDeserializedAdditionalData().getTrackedObjectId();
                    }
                }
            )
            .collect(Collectors.toList());
        List<TrackedObject> trackedObjects = trackedObjectDao.searchByCriteria(
            TrackedObjectSearchCriteria
                .builder(organizationId)
                .trackedObjectIds(trackedObjectIds)
                .build(),
            batchMode
        );
        // Appends virtual topic objects for event mesh integration objects to the list returned by
        // the DAO, so that list must accept additions. The topics are then checked like any other
        // tracked object.
        processEventMeshObjects(trackedObjects, integrationObjects, organizationId);
        try {
            // First pass: each tracked object is a request of its own. If automated licensing is
            // enabled, missing licenses are requested there and no exception reaches the retry
            // below.
            validateTestingObjectLicenseForTrackedObjects(CheckLicenseRequest.createFlatList(trackedObjects), organizationId, batchMode);
        } catch (ObjectLicenseException ex) {
            // Missing items are matched back to tracked objects by the key of object name and
            // system id.
            Set<MissingObjectLicenseItemKey> missingObjectLicenseItemKeys = ex
                .getMissingObjectLicenseData()
                .getMissingObjectLicenseItems()
                .stream()
                .map(MissingObjectLicenseItem::buildKey)
                .collect(Collectors.toSet());
            // Narrows the retry to the tracked objects whose name and system id key failed in the
            // first pass. Objects that passed are not checked again.
            trackedObjects =
                trackedObjects.stream()
                    .filter(
                        trackedObject ->
                            missingObjectLicenseItemKeys.contains(
                                new MissingObjectLicenseItemKey(
                                    trackedObject.getName(),
                                    trackedObject.getDeserializedAdditionalData().getSystemId()
                                )
                            )
                    )
                    .collect(Collectors.toList());
            List<CheckLicenseRequest> checkLicenseRequests = new ArrayList<>();
            // With a landscape, the candidates come from the landscape structure. Without one,
            // they come from latest objects that share the same name and type.
            if (landscapeId != null) {
                // The landscape is loaded with its successors and predecessors so that the lookup
                // can walk across it. An unknown id fails with IllegalArgumentException instead of
                // a license error.
                Landscape landscape = landscapeSearchService.getLandscapeByIdAndOrganizationIdWithSuccessorsAndPredecessors(landscapeId, organizationId, true, batchMode);
                if (landscape == null) {
                    throw new IllegalArgumentException(format("Couldn't find landscape by id '%s'", landscapeId));
                }
                List<Landscape> developmentLandscapes = new ArrayList<>();
                // Fills developmentLandscapes in place. It is computed once and reused for every
                // tracked object in the loop.
                trackedObjectsLookupAcrossLandscapeService.determineDevelopmentLandscapes(landscape, developmentLandscapes);

                for (TrackedObject trackedObject : trackedObjects) {
                    GetTrackedObjectsAcrossLandscapeAndTrackedObjectIdsRelatedToDevelopmentLandscapes result =
                        trackedObjectsLookupAcrossLandscapeService.getTrackedObjectsAcrossLandscapeAndTrackedObjectIdsRelatedToDevelopmentLandscapes(
                            trackedObject,
                            landscape,
                            developmentLandscapes,
                            organizationId,
                            batchMode
                        );
                    // When matching objects exist across the landscape, a testing license on any
                    // one of them satisfies the check. New licenses may be issued for the ids
                    // related to development landscapes, or else only for the object itself.
                    if (!result.trackedObjectsAcrossLandscape().isEmpty()) {
                        //has source object at satellite landscape
                        Set<String> objectIdsForWhichLicenseCanBeIssued;
                        if (!result.trackedObjectIdsRelatedToDevelopmentLandscapes().isEmpty()) {
                            objectIdsForWhichLicenseCanBeIssued = result.trackedObjectIdsRelatedToDevelopmentLandscapes();
                        } else {
                            objectIdsForWhichLicenseCanBeIssued = Collections.singleton(trackedObject.getId());
                        }
                        checkLicenseRequests.add(new CheckLicenseRequest(result.trackedObjectsAcrossLandscape(), objectIdsForWhichLicenseCanBeIssued));
                    } else {
                        // With no match across the landscape, the object must carry its own
                        // license, as in the first pass.
                        checkLicenseRequests.add(new CheckLicenseRequest(trackedObject));
                    }
                }
            } else {
                // Without a landscape, any latest, non-deleted object in the organization with the
                // same name and type counts as a candidate. The search is not limited to a system
                // or agent, but a license may be issued only for the original object.
                for (TrackedObject trackedObject : trackedObjects) {
                    TrackedObjectSearchCriteria trackedObjectSearchCriteria = new TrackedObjectSearchCriteria(organizationId);
                    trackedObjectSearchCriteria.setObjectNames(Collections.singletonList(trackedObject.getName()));
                    trackedObjectSearchCriteria.setObjectTypes(Collections.singletonList(trackedObject.getObjectType()));
                    trackedObjectSearchCriteria.setIsLastObjects(true);
                    trackedObjectSearchCriteria.setIsDeleted(false);
                    List<TrackedObject> trackedObjectsWithTheSameName = trackedObjectDao.searchByCriteria(trackedObjectSearchCriteria, batchMode);
                    if (!trackedObjectsWithTheSameName.isEmpty()) {
                        checkLicenseRequests.add(new CheckLicenseRequest(trackedObjectsWithTheSameName, Collections.singleton(trackedObject.getId())));
                    } else {
                        checkLicenseRequests.add(new CheckLicenseRequest(trackedObject));
                    }
                }
            }
            // Second pass. It throws ObjectLicenseException, or requests licenses when automated
            // licensing is enabled, for every object none of whose candidates holds a testing
            // license.
            validateTestingObjectLicenseForTrackedObjects(checkLicenseRequests, organizationId, batchMode);
        }
    }

    /**
     * Loads the tracked objects for the given ids in the organization and checks them with the
     * ticket type converted to a license validation type. Ids that match nothing are dropped by
     * the search.
     */
    public void validateDevOpsOrMigrationObjectLicenseByObjectIds(List<String> sourceObjectIds, TicketType ticketType, String landscapeId, String organizationId, boolean batchMode) {
        log.debug(
            "#validateDevOpsOrMigrationObjectLicenseByObjectIds(List<String> sourceObjectIds, TicketType ticketType, String landscapeId, String organizationId, boolean batchMode): {}, {}, {}, {}, {}",
            sourceObjectIds,
            ticketType,
            landscapeId,
            organizationId,
            batchMode
        );
        TrackedObjectSearchCriteria trackedObjectSearchCriteria = new TrackedObjectSearchCriteria(organizationId);
        trackedObjectSearchCriteria.setTrackedObjectIds(sourceObjectIds);
        List<TrackedObject> trackedObjects = trackedObjectDao.searchByCriteria(trackedObjectSearchCriteria, batchMode);
        validateDevOpsOrMigrationObjectLicense(trackedObjects, ticketType, landscapeId, organizationId, batchMode);
    }

    @Override
    public void validateDevOpsOrMigrationObjectLicense(List<TrackedObject> sourceTrackedObjects, TicketType ticketType, String landscapeId, String organizationId, boolean batchMode) {
        // If the conversion yields null, the private method returns without checking anything.
        validateDevOpsOrMigrationObjectLicense(sourceTrackedObjects, fromTicketType(ticketType), landscapeId, organizationId, batchMode);
    }

    /**
     * Without a landscape, no binary-landscape lookup and no landscape validation take place.
     */
    public void validateDevOpsOrMigrationObjectLicense(List<TrackedObject> sourceTrackedObjects, LicenseValidationType licenseValidationType, String organizationId, boolean batchMode) {
        validateDevOpsOrMigrationObjectLicense(sourceTrackedObjects, licenseValidationType, null, organizationId, batchMode);
    }

    /**
     * DevOps and migration object check. For each source object it chooses the objects to inspect,
     * skips sources whose types are exempt, and gathers the licensable objects found directly or
     * in the hierarchy. The source passes if any one of them holds the required license. Failures
     * are merged by key into a map, and source objects with nothing licensable are recorded
     * separately. Then a handler chosen by validation type requests licenses or throws.
     */
    private void validateDevOpsOrMigrationObjectLicense(
        List<TrackedObject> sourceTrackedObjects,
        LicenseValidationType licenseValidationType,
        String landscapeId,
        String organizationId,
        boolean batchMode
    ) {
        //if nothing to validate
        if (licenseValidationType == null || CollectionUtils.isEmpty(sourceTrackedObjects)) {
            // A null type or an empty source list means nothing to check.
            return;
        }
        // STANDARD_DEVELOPMENT reads the DevOps flag. Every other validation type, including
        // STANDARD_MIGRATION and the PI to CPI types, reads the migration flag.
        Function<ObjectLicense, Boolean> licenseBooleanParameter = STANDARD_DEVELOPMENT.equals(licenseValidationType) ? ObjectLicense::isDevOps : ObjectLicense::isMigration;
        // All agents of the organization are loaded once. Every object that is checked must have
        // its agent id in this map, because the license lookup reads the agent's system id and
        // organization id.
        List<Agent> agents = agentDao.searchByCriteria(new AgentSearchCriteria(organizationId), batchMode);
        Map<String, Agent> idToAgentMap = buildIdToObjectMap(agents, AbstractEntity::getId);

        Landscape landscape = null;
        //according to landscape development and migration objects should be looked up in different ways
        if (landscapeId != null) {
            // The landscape is checked against the agent of the first source object only. It also
            // supplies the binary flag that is used below.
            landscape = landscapeSearchService.getAndValidateThatLandscapeContainsItemWithAgentId(landscapeId, organizationId, sourceTrackedObjects.get(0).getAgentId(), batchMode);
        }
        // Keyed by object name and system id, so a missing license shared by several source
        // objects appears once, with those sources as its dependents.
        Map<MissingObjectLicenseItemKey, MissingObjectLicenseItem> missingObjectLicenseItemsMap = new HashMap<>();
        // Source objects whose inspection found no object that could be licensed. Only the PI to
        // CPI handler reports them.
        List<TrackedObject> notLinkedRequestedObjects = new ArrayList<>();
        // The label lets the inner loop skip the current source object entirely, discarding
        // anything already collected for it.
        l1:
        for (TrackedObject sourceTrackedObject : sourceTrackedObjects) {
            //there could be several objects in case of binary landscape
            Set<TrackedObject> sourceObjectsToCheckLicense = new HashSet<>();
            Set<TrackedObject> developmentTrackedObjectsThatCouldBeLicensed = new HashSet<>();
            //in case of binary landscape tracked object validation can be done for development objects
            if (landscape != null && landscape.isBinary()) {
                // In a binary landscape, the latest development objects in the same group are
                // checked in place of the source. If none are found, the source itself is checked.
                List<TrackedObject> foundDevelopmentObjects = trackedObjectsLookupAcrossLandscapeService.lookupDevelopmentTrackedObjectsAcrossLandscape(
                    LookupTrackedObjectsAcrossLandscapeRequest
                        .builder()
                        .trackedObjectGroupIds(Collections.singletonList(sourceTrackedObject.getGroupId()))
                        .landscapeId(landscape.getId())
                        .doesSelectOnlyLastObjects(true)
                        .build(),
                    landscape,
                    batchMode
                );
                if (!foundDevelopmentObjects.isEmpty()) {
                    sourceObjectsToCheckLicense.addAll(foundDevelopmentObjects);
                } else {
                    //if there are no development objects, source object will be checked for validation
                    sourceObjectsToCheckLicense.add(sourceTrackedObject);
                }
            } else {
                sourceObjectsToCheckLicense.add(sourceTrackedObject);
            }
            // Ids of objects that are licensable in their own right. Their missing items are later
            // marked as directly requested scenario objects.
            List<String> directlyRequestedLicensedObjectIds = new ArrayList<>();
            for (TrackedObject sourceDevelopmentObject : sourceObjectsToCheckLicense) {
                // A licensable type is a candidate itself, and no hierarchy search is made for it.
                if (LICENSED_OBJECT_TYPES.contains(sourceDevelopmentObject.getObjectType())) {
                    developmentTrackedObjectsThatCouldBeLicensed.add(sourceDevelopmentObject);
                    directlyRequestedLicensedObjectIds.add(sourceDevelopmentObject.getId());
                    continue;
                } else if (NOT_LICENSED_OBJECT_TYPES.contains(sourceDevelopmentObject.getObjectType())) {
                    // One exempt object skips the whole source object, even when other objects in
                    // the same set are licensable.
                    continue l1;
                } else if (TrackedObjectType.getFileTransportObjectTypes().contains(sourceDevelopmentObject.getObjectType())) {
                    List<String> childIds = trackedObjectDao.getAllChildLinksByObjectId(sourceDevelopmentObject.getId(), batchMode);
                    if (CollectionUtils.isEmpty(childIds)) {
                        if (CollectionUtils.isNotEmpty(sourceDevelopmentObject.getDeserializedAdditionalData().getXiReferenceMetadataList())) {
                            // if file transport links has only phantom links, it should not be checked for license
                            continue l1;
                        }
                    }
                }
                // Stays empty for PI_TO_CPI_MIGRATION_B2B_PROFILE, where no hierarchy search is
                // made. For that type, only directly licensable objects and operation mappings can
                // become candidates.
                List<TrackedObject> trackedObjectsWhichCouldBeLicensed = Collections.emptyList();
                if (licenseValidationType != LicenseValidationType.PI_TO_CPI_MIGRATION_B2B_PROFILE) {
                    List<TrackedObject> fileTransportTrackedObjectsHavingOnlyPhantomLinks = new ArrayList<>();
                    // Searches the hierarchy below the object for LICENSED_OBJECT_TYPES, starting
                    // with a fresh visited set. It also passes PARTY, SYSTEM and COMPONENT as a
                    // further type list, and a list that the search fills with file transport
                    // objects.
                    trackedObjectsWhichCouldBeLicensed = trackedObjectsHierarchyService.findTrackedObjectsInHierarchy(
                        sourceDevelopmentObject,
                        new HashSet<>(),
                        LICENSED_OBJECT_TYPES,
                        null,
                        Arrays.asList(TrackedObjectType.PARTY, TrackedObjectType.SYSTEM, TrackedObjectType.COMPONENT),
                        fileTransportTrackedObjectsHavingOnlyPhantomLinks,
                        batchMode
                    );

                    // A file transport object having only phantom links anywhere in the hierarchy
                    // skips the whole source object.
                    if (CollectionUtils.isNotEmpty(fileTransportTrackedObjectsHavingOnlyPhantomLinks)) {
                        // if part of hierarchy contains file transport links having only phantom links, the whole hierarchy should not be checked for license
                        continue l1;
                    }
                }
                // An operation mapping with nothing licensable beneath it becomes a directly
                // requested candidate itself. Other types with an empty result add nothing.
                if (
                    trackedObjectsWhichCouldBeLicensed.isEmpty() &&
                        sourceDevelopmentObject.getObjectType() == TrackedObjectType.OPERATION_MAPPING
                ) {
                    developmentTrackedObjectsThatCouldBeLicensed.add(sourceDevelopmentObject);
                    directlyRequestedLicensedObjectIds.add(sourceDevelopmentObject.getId());
                } else {
                    developmentTrackedObjectsThatCouldBeLicensed.addAll(trackedObjectsWhichCouldBeLicensed);
                }
            }

            // Filled only with items for objects whose license is missing. The overload used
            // treats every candidate as an object for which a license can be issued.
            Set<MissingObjectLicenseItem> missingObjectLicenseItemsForTrackedObject = new HashSet<>();
            boolean atLeastOneObjectInHierarchyIsSuccessfullyLicensed = checkIfAtLeastOneObjectIsSuccessfullyLicensed(
                developmentTrackedObjectsThatCouldBeLicensed,
                directlyRequestedLicensedObjectIds,
                idToAgentMap,
                licenseBooleanParameter,
                missingObjectLicenseItemsForTrackedObject,
                batchMode
            );
            // When no candidate holds the required flag, the missing items are merged into the
            // map. If there were no candidates at all, the source is recorded as not linked.
            if (!atLeastOneObjectInHierarchyIsSuccessfullyLicensed) {
                //object is not licensed
                if (CollectionUtils.isNotEmpty(missingObjectLicenseItemsForTrackedObject)) {
                    for (MissingObjectLicenseItem missingObjectLicenseItem : missingObjectLicenseItemsForTrackedObject) {
                        // Merging keeps the first item for each key and may attach this source as
                        // a dependent tracked object.
                        addOrUpdateMissingObjectLicenseItem(missingObjectLicenseItem, sourceTrackedObject, missingObjectLicenseItemsMap);
                    }
                } else {
                    //there are no objects for which licenses can be issued found in the hierarchy
                    notLinkedRequestedObjects.add(sourceTrackedObject);
                }
            }
        }
        // The standard types report only the map of missing items. Every other type goes to the PI
        // to CPI handler, which also reports the not-linked source objects.
        if (STANDARD_DEVELOPMENT.equals(licenseValidationType) || STANDARD_MIGRATION.equals(licenseValidationType)) {
            checkMissingObjectsForStandardLicenseValidationTypes(licenseValidationType, missingObjectLicenseItemsMap, organizationId);
        } else {
            checkMissingObjectsForPiToCpiMigration(missingObjectLicenseItemsMap, notLinkedRequestedObjects, organizationId);
        }
    }

    /**
     * Adds one virtual topic object to trackedObjects for each distinct topic of each agent that
     * owns event mesh integration objects. Nothing is added when there are none.
     */
    public void processEventMeshObjects(List<TrackedObject> trackedObjects, List<IntegrationObject> integrationObjects, String organizationId) {
        // The map is empty when no event mesh integration objects are present, so the agent lookup
        // below is skipped.
        Map<String, Set<String>> agentIdToTopics = getAgentIdToTopics(integrationObjects);
        if (MapUtils.isNotEmpty(agentIdToTopics)) {
            List<String> agentIds = new ArrayList<>(agentIdToTopics.keySet());
            // Only agents on the CPI platform are returned. An agent id that is not found maps to
            // null, and null is then passed as the agent to the factory.
            Map<String, Agent> idToAgent = getAgentsByIds(organizationId, agentIds);
            List<TrackedObject> virtualTopicObjects = createTopicVirtualObjects(agentIdToTopics, idToAgent);
            trackedObjects.addAll(virtualTopicObjects);
        }
    }

    /**
     * Groups event mesh integration objects by agent id and merges all their topics into one set
     * per agent. For example, agent A with two objects using topics t1 and t2, and t2 alone, gives
     * {t1, t2}. Collectors.groupingBy rejects a null agent id with NullPointerException.
     */
    private Map<String, Set<String>> getAgentIdToTopics(List<IntegrationObject> integrationObjects) {
        return integrationObjects.stream()
            .filter(integrationObject -> integrationObject.getObjectType() == IntegrationObjectType.EVENT_MESH)
            .collect(
                Collectors.groupingBy(
                    IntegrationObject::getAgentId,
                    Collectors.flatMapping(integrationObject -> extractTopicsFromIntegrationObject(integrationObject).stream(), Collectors.toSet())
                )
            );
    }

    /**
     * Topic patterns from both input and output subscription metadata are combined. A topic used
     * in both directions appears once.
     */
    private Set<String> extractTopicsFromIntegrationObject(IntegrationObject integrationObject) {
        Set<String> inputTopics = integrationObject.getCpiIntegrationObjectData()
            .getDeserializedAdditionalData()
            .getSubscriptionsMetadataForInput()
            .stream()
            .map(SubscriptionMetadata::getTopicPattern)
            .collect(Collectors.toSet());
        Set<String> outputTopics = integrationObject.getCpiIntegrationObjectData()
            .getDeserializedAdditionalData()
            .getSubscriptionsMetadataForOutput()
            .stream()
            .map(SubscriptionMetadata::getTopicPattern)
            .collect(Collectors.toSet());

        // Merge both sets into one
        Set<String> allTopics = new HashSet<>(inputTopics);
        allTopics.addAll(outputTopics);

        return allTopics;
    }

    /**
     * Uses the DAO overload without batchMode and restricts the search to the given ids on the CPI
     * platform. toMap would throw on a duplicate agent id.
     */
    private Map<String, Agent> getAgentsByIds(String organizationId, List<String> agentIds) {
        AgentSearchCriteria agentSearchCriteria = new AgentSearchCriteria(organizationId);
        agentSearchCriteria.setAgentIds(agentIds);
        agentSearchCriteria.setPlatforms(Collections.singletonList(Platform.CPI));
        return agentDao.searchByCriteria(agentSearchCriteria).stream()
            .collect(Collectors.toMap(AbstractEntity::getId, Function.identity()));
    }

    /**
     * One virtual object per topic string within each agent entry. The same topic under two agents
     * yields two objects.
     */
    private List<TrackedObject> createTopicVirtualObjects(Map<String, Set<String>> agentIdToTopics, Map<String, Agent> idToAgent) {
        return agentIdToTopics.entrySet().stream()
            .flatMap(entry ->
                entry.getValue().stream()
                    .map(topic -> createTopicVirtualObject(topic, idToAgent.get(entry.getKey())))
            )
            .collect(Collectors.toList());
    }


    /**
     * Checks testing licenses for a list of requests. Each request passes if any of its candidate
     * objects holds a testing object license. Otherwise, items for the objects for which a license
     * can be issued are collected. All collected items are either sent to autolicensing or thrown
     * together.
     */
    private void validateTestingObjectLicenseForTrackedObjects(List<CheckLicenseRequest> checkLicenseRequests, String organizationId, boolean batchMode) {
        // Every agent in the organization is loaded into an id map once, for the license lookups
        // of all requests.
        Map<String, Agent> agentsMap = agentDao
            .searchByCriteria(
                AgentSearchCriteria
                    .builder(organizationId)
                    .build(),
                batchMode
            )
            .stream()
            .collect(toMap(AbstractEntity::getId, Function.identity()));

        // A list, so the same object may appear once for each request that reports it.
        List<MissingObjectLicenseItem> missingObjectLicenseItems = new ArrayList<>();

        checkLicenseRequests.forEach(
            checkLicenseRequest -> {
                Set<MissingObjectLicenseItem> missingObjectLicenseItemsForCurrentObject = new LinkedHashSet<>();
                // Every candidate id is passed as directly requested, so each collected item is
                // marked as a scenario object. The marking below repeats this for all items.
                boolean atLeastOneObjectInTheListIsLicensed = checkIfAtLeastOneObjectIsSuccessfullyLicensed(
                    checkLicenseRequest.getObjectsWhichCanAlreadyHaveLicense(),
                    checkLicenseRequest.getObjectIdsForWhichLicenseCanBeIssued(),
                    getValuesList(checkLicenseRequest.getObjectsWhichCanAlreadyHaveLicense(), AbstractEntity::getId),
                    agentsMap,
                    ObjectLicense::isTesting,
                    missingObjectLicenseItemsForCurrentObject,
                    batchMode
                );
                // Items from a request are kept only if none of its candidates is licensed. A
                // licensed candidate found later in the order still passes the request.
                if (!atLeastOneObjectInTheListIsLicensed) {
                    missingObjectLicenseItems.addAll(missingObjectLicenseItemsForCurrentObject);
                }
            }
        );
        if (CollectionUtils.isNotEmpty(missingObjectLicenseItems)) {
            for (MissingObjectLicenseItem missingObjectLicenseItem : missingObjectLicenseItems) {
                // Marks each item as needing a testing license before it is requested or reported.
                missingObjectLicenseItem.setTesting(true);
                missingObjectLicenseItem.setScenarioObjectRequested(true);
            }
            // The enableAutomatedLicensing property is read again on each call, so the same check
            // can throw for one organization and only request licenses for another.
            if (isAutomatedLicensingEnabled(organizationId)) {
                autolicensingService.requestObjectLicenses(missingObjectLicenseItems.stream().toList(), organizationId);
            } else {
                MissingObjectLicenseData missingObjectLicenseData = new MissingObjectLicenseData(missingObjectLicenseItems, null);
                throw new ObjectLicenseException(
                    String.format("The following objects are not licensed for testing:\n%s", join(getNotLicensedObjects(missingObjectLicenseItems, new ArrayList<>()), ",\n")),
                    missingObjectLicenseData
                );
            }
        }
    }

    /**
     * Merges one missing item into the map by its name and system id key. The first item stored
     * for a key is kept, and later items with the same key are discarded. If the incoming item is
     * not a directly requested scenario object, the source object is added to the stored item's
     * dependents.
     */
    private void addOrUpdateMissingObjectLicenseItem(
        MissingObjectLicenseItem missingObjectLicenseItem,
        TrackedObject trackedObject,
        Map<MissingObjectLicenseItemKey, MissingObjectLicenseItem> missingObjectLicenseItemsMap
    ) {
        MissingObjectLicenseItemKey missingObjectLicenseItemKey = MissingObjectLicenseItem.buildKey(missingObjectLicenseItem);
        // computeIfAbsent returns the item that is already present when one exists, so the
        // dependents go onto the stored item and never onto the discarded one.
        MissingObjectLicenseItem missingObjectLicenseItemInTheMap = missingObjectLicenseItemsMap.computeIfAbsent(missingObjectLicenseItemKey, k -> missingObjectLicenseItem);
        if (!missingObjectLicenseItem.isScenarioObjectRequested()) {
            missingObjectLicenseItemInTheMap.getDependentTrackedObjects().add(trackedObject);
        }
    }

    /**
     * Shared by the single-date checks. A missing end date fails like a past one. The current time
     * equal to the end date passes, because after is strict.
     */
    private void validateDate(Date licenseEndDate, Date currentDate, String dateParameterName) {
        if (licenseEndDate == null || currentDate.after(licenseEndDate)) {
            FastDateFormat dateFormat = FastDateFormat.getInstance("dd/MM/yyyy HH:mm:ss");
            String testingLicenseEndDateString = licenseEndDate != null ? dateFormat.format(licenseEndDate) : "not defined";
            String currentDateString = dateFormat.format(currentDate);
            throw new LicenseException(
                format(
                    "License validation failed. %s: %s. Current Date: %s.\n" +
                        "Go to https://vendor.example/pricing to learn how to purchase new.",
                    dateParameterName,
                    testingLicenseEndDateString,
                    currentDateString
                )
            );
        }
    }

    /**
     * Convenience overload that treats every candidate as an object for which a license can be
     * issued.
     */
    private boolean checkIfAtLeastOneObjectIsSuccessfullyLicensed(
        Set<TrackedObject> objectsWhichCanAlreadyHaveLicense,
        List<String> directlyRequestedLicensedObjectIds,
        Map<String, Agent> idToAgentMap,
        Function<ObjectLicense, Boolean> licenseBooleanParameter,
        Set<MissingObjectLicenseItem> missingObjectLicenseItemsForTrackedObject,
        boolean batchMode
    ) {
        return checkIfAtLeastOneObjectIsSuccessfullyLicensed(
            objectsWhichCanAlreadyHaveLicense,
            getValuesSet(objectsWhichCanAlreadyHaveLicense, AbstractEntity::getId),
            directlyRequestedLicensedObjectIds,
            idToAgentMap,
            licenseBooleanParameter,
            missingObjectLicenseItemsForTrackedObject,
            batchMode
        );
    }

    /**
     * Walks the candidates in iteration order and stops at the first one whose license has the
     * required flag. Missing items are collected only for candidates listed as objects for which a
     * license can be issued, and only until that point. An empty candidate set returns false with
     * no items.
     */
    private boolean checkIfAtLeastOneObjectIsSuccessfullyLicensed(
        Set<TrackedObject> objectsWhichCanAlreadyHaveLicense,
        Set<String> objectIdsForWhichLicenseCanBeIssued,
        List<String> directlyRequestedLicensedObjectIds,
        Map<String, Agent> idToAgentMap,
        Function<ObjectLicense, Boolean> licenseBooleanParameter,
        Set<MissingObjectLicenseItem> missingObjectLicenseItemsForTrackedObject,
        boolean batchMode
    ) {
        boolean successfullyLicensed = false;
        for (TrackedObject trackedObject : objectsWhichCanAlreadyHaveLicense) {
            // May throw LicenseException when an existing object license key fails verification,
            // which ends the whole check instead of counting as a missing license.
            MissingObjectLicenseItem missingObjectLicenseItem = getMissingObjectLicenseItem(
                trackedObject,
                idToAgentMap,
                licenseBooleanParameter,
                batchMode
            );
            // Candidates outside the issuable set can satisfy the check, but they never produce a
            // missing item, so no license is requested for them.
            if (missingObjectLicenseItem != null && objectIdsForWhichLicenseCanBeIssued.contains(trackedObject.getId())) {
                // Directly requested objects are marked so that merging does not record them as
                // dependents.
                if (directlyRequestedLicensedObjectIds.contains(trackedObject.getId())) {
                    missingObjectLicenseItem.setScenarioObjectRequested(true);
                }
                missingObjectLicenseItemsForTrackedObject.add(missingObjectLicenseItem);
            }
            if (missingObjectLicenseItem == null) {
                //at least one object in the list is licensed
                successfullyLicensed = true;
                break;
            }
        }
        return successfullyLicensed;
    }

    /**
     * Reports missing items for STANDARD_DEVELOPMENT and STANDARD_MIGRATION. It sets the matching
     * flag on each item, then requests licenses or throws with a list of names and system ids.
     */
    private void checkMissingObjectsForStandardLicenseValidationTypes(
        LicenseValidationType licenseValidationType,
        Map<MissingObjectLicenseItemKey, MissingObjectLicenseItem> missingObjectLicenseItemsMap,
        String organizationId
    ) {
        // An empty map means every source object was either licensed or skipped.
        if (MapUtils.isEmpty(missingObjectLicenseItemsMap)) {
            return;
        }
        // The list holds the same item objects as the map, so the flags set in the loop below are
        // visible through it.
        List<MissingObjectLicenseItem> missingObjectLicenseItems = new ArrayList<>(missingObjectLicenseItemsMap.values());
        for (MissingObjectLicenseItem missingObjectLicenseItem : missingObjectLicenseItemsMap.values()) {
            if (STANDARD_DEVELOPMENT.equals(licenseValidationType)) {
                missingObjectLicenseItem.setDevOps(true);
            } else {
                missingObjectLicenseItem.setMigration(true);
            }
        }
        List<TrackedObject> allDependentTrackedObjects = missingObjectLicenseItems.stream()
            .flatMap(item -> item.getDependentTrackedObjects().stream())
            .toList();
        // Automated licensing is used only when no tracked object is a dependent of more than one
        // item. For example, if one source depends on two missing items, the request is refused
        // and the exception is thrown. Duplicates are detected with TrackedObject equality.
        boolean allDependentTrackedObjectsAreUnique = allDependentTrackedObjects.size() == allDependentTrackedObjects
            .stream()
            .distinct()
            .count();
        if (isAutomatedLicensingEnabled(organizationId) && allDependentTrackedObjectsAreUnique) {
            autolicensingService.requestObjectLicenses(missingObjectLicenseItems, organizationId);
        } else {
            // The not-linked list is always empty for the standard types.
            MissingObjectLicenseData missingObjectLicenseData = new MissingObjectLicenseData(missingObjectLicenseItems, new ArrayList<>());
            throw new ObjectLicenseException(
                String.format("The following objects are not licensed for %s:%n%s",
                    STANDARD_DEVELOPMENT.equals(licenseValidationType) ? "DevOps" : "migration",
                    join(getNotLicensedObjects(missingObjectLicenseItems, new ArrayList<>()), ",\n")),
                missingObjectLicenseData);
        }
    }

    /**
     * Reports missing items for the PI to CPI migration types. Items are always flagged for
     * migration, and not-linked source objects are appended to the message and to the exception
     * data.
     */
    private void checkMissingObjectsForPiToCpiMigration(
        Map<MissingObjectLicenseItemKey, MissingObjectLicenseItem> missingObjectLicenseItemsMap,
        List<TrackedObject> notLinkedRequestedObjects,
        String organizationId
    ) {
        // Proceeds if there are either missing items or source objects with nothing licensable.
        if (MapUtils.isEmpty(missingObjectLicenseItemsMap) && CollectionUtils.isEmpty(notLinkedRequestedObjects)) {
            return;
        }
        List<MissingObjectLicenseItem> missingObjectLicenseItems = new ArrayList<>(missingObjectLicenseItemsMap.values());
        for (MissingObjectLicenseItem missingObjectLicenseItem : missingObjectLicenseItemsMap.values()) {
            missingObjectLicenseItem.setMigration(true);
        }
        // Uses the same uniqueness rule for dependents as the standard handler before automated
        // licensing may be used.
        List<TrackedObject> allDependentTrackedObjects = missingObjectLicenseItems.stream()
            .flatMap(item -> item.getDependentTrackedObjects().stream())
            .toList();
        boolean allDependentTrackedObjectsAreUnique = allDependentTrackedObjects.size() == allDependentTrackedObjects
            .stream()
            .distinct()
            .count();
        if (isAutomatedLicensingEnabled(organizationId) && allDependentTrackedObjectsAreUnique) {
            autolicensingService.requestObjectLicenses(missingObjectLicenseItems, organizationId);
        } else {
            MissingObjectLicenseData missingObjectLicenseData = new MissingObjectLicenseData(missingObjectLicenseItems, notLinkedRequestedObjects);
            throw new ObjectLicenseException(
                String.format("The following objects are not licensed for migration:%n%s", join(getNotLicensedObjects(missingObjectLicenseItems, notLinkedRequestedObjects), ",\n")),
                missingObjectLicenseData
            );
        }
    }

    /**
     * Salt used in every product and object key verification in this class.
     */
    protected abstract String getLicenseSalt();

    /**
     * Base64 text of the X.509-encoded RSA public key. It is read only in the constructor.
     */
    protected abstract String getPublicKey();

    /**
     * Decides which deployment type of product license is accepted.
     */
    protected abstract boolean isOnPremise();

    /**
     * A missing object license passes here, because it is reported as a missing item instead. Only
     * a license that is present but fails verification throws.
     */
    private void validateLicenseAndThrowExceptionIfNotValid(ObjectLicense objectLicense, LicenseModelVersion licenseModelVersion) {
        if (objectLicense != null && !objectLicense.validateLicenseKey(publicKey, getLicenseSalt(), licenseModelVersion)) {
            throw new LicenseException("Object license is not valid");
        }
    }

    /**
     * Looks up the object's license by its agent's system id and the SHA-256 hex of the object
     * name, within the agent's organization. For example, two objects with the same name on the
     * same system share one license. The IrtLicense is loaded again for each object to get the
     * model version.
     */
    private MissingObjectLicenseItem getMissingObjectLicenseItem(
        TrackedObject trackedObject,
        Map<String, Agent> idToAgentMap,
        Function<ObjectLicense, Boolean> licenseBooleanParameter,
        boolean batchMode
    ) {
        // Throws NullPointerException if the object's agent is not in the map.
        Agent agent = idToAgentMap.get(trackedObject.getAgentId());
        String hash = DigestUtils.sha256Hex(trackedObject.getName());
        IrtLicense irtLicense = licensePersistenceService.getIrtLicense(agent.getOrganizationId(), batchMode);
        ObjectLicense objectLicense = licensePersistenceService.getObjectLicense(agent.getSystemId(), hash, agent.getOrganizationId(), batchMode);

        return getMissingObjectLicenseItem(trackedObject, agent, licenseBooleanParameter, irtLicense, objectLicense);
    }

    /**
     * Verifies any existing object license, then returns null when the license has the required
     * flag, or else a missing item describing the object. The existing testing, DevOps and
     * migration flags are copied onto the item, so a caller can see what the license already
     * grants.
     */
    private MissingObjectLicenseItem getMissingObjectLicenseItem(
        TrackedObject trackedObject,
        Agent agent,
        Function<ObjectLicense, Boolean> licenseBooleanParameter,
        IrtLicense irtLicense,
        ObjectLicense objectLicense
    ) {
        validateLicenseAndThrowExceptionIfNotValid(objectLicense, irtLicense.getDeserializedAdditionalData().getLicenseModelVersion());
        MissingObjectLicenseItem missingObjectLicenseItem = null;
        // A license without the required flag counts as missing, just like no license at all.
        if (
            objectLicense == null ||
                !licenseBooleanParameter.apply(objectLicense)
        ) {
            missingObjectLicenseItem = new MissingObjectLicenseItem();
            missingObjectLicenseItem.setTrackedObjectId(trackedObject.getId());
            missingObjectLicenseItem.setObjectName(trackedObject.getName());
            missingObjectLicenseItem.setDisplayedName(trackedObject.getDisplayedName());
            missingObjectLicenseItem.setSystemId(agent.getSystemId());
            missingObjectLicenseItem.setObjectType(trackedObject.getObjectType());
            if (objectLicense != null) {
                missingObjectLicenseItem.setTesting(objectLicense.isTesting());
                missingObjectLicenseItem.setDevOps(objectLicense.isDevOps());
                missingObjectLicenseItem.setMigration(objectLicense.isMigration());
            }
        }
        return missingObjectLicenseItem;
    }

    /**
     * Defaults to "false" when the property is not set. Only the exact lowercase "true" enables
     * automated licensing.
     */
    private boolean isAutomatedLicensingEnabled(String organizationId) {
        Property property = propertyDao.getByOrganizationIdAndName(organizationId, "enableAutomatedLicensing", "false");
        return "true".equals(property.getValue());
    }

    /**
     * Formats each entry as its displayed name, or its object name when the displayed name is
     * empty, followed by the system id in parentheses. For example, an empty displayed name, the
     * name OrderFlow and system S1 give "OrderFlow (S1)". Missing items come first, then tracked
     * objects.
     */
    @Override
    public List<String> getNotLicensedObjects(Collection<MissingObjectLicenseItem> missingObjectLicenseItems,
                                              Collection<TrackedObject> notLicensedTrackedObjects) {
        List<String> notLicensedObjects = new ArrayList<>();
        for (MissingObjectLicenseItem missingObjectLicenseItem : missingObjectLicenseItems) {
            notLicensedObjects.add(
                format(
                    "%s (%s)",
                    isNotEmpty(missingObjectLicenseItem.getDisplayedName()) ? missingObjectLicenseItem.getDisplayedName() : missingObjectLicenseItem.getObjectName(),
                    missingObjectLicenseItem.getSystemId()
                )
            );
        }
        // Tracked objects read the system id from their own additional data, not from an agent.
        for (TrackedObject notLicensedTrackedObject : notLicensedTrackedObjects) {
            notLicensedObjects.add(
                format(
                    "%s (%s)",
                    isNotEmpty(notLicensedTrackedObject.getDisplayedName()) ? notLicensedTrackedObject.getDisplayedName() : notLicensedTrackedObject.getName(),
                    notLicensedTrackedObject.getDeserializedAdditionalData().getSystemId()
                )
            );
        }
        return notLicensedObjects;
    }

    /**
     * Pairs a set of candidate objects, any of which may already hold the license, with the ids
     * for which a license may be issued if none does. The testing check consumes these pairs.
     */
    @Getter
    private static class CheckLicenseRequest {

        //this set contains all objects which can already have license, if there is at least one license, validation is successful
        private final Set<TrackedObject> objectsWhichCanAlreadyHaveLicense;
        //this set contains ids of all tracked objects, for which license can be created in case of error
        private final Set<String> objectIdsForWhichLicenseCanBeIssued;

        /**
         * Single-object request: the object is both the only candidate and the only id for which a
         * license can be issued.
         */
        public CheckLicenseRequest(TrackedObject initialRequestedObject) {
            this(
                Collections.singletonList(initialRequestedObject),
                Collections.singleton(initialRequestedObject.getId())
            );
        }

        /**
         * Both collections must be non-empty, or IllegalArgumentException is thrown. Candidate
         * order matters because the license check stops at the first licensed candidate. The
         * issuable set is stored as passed, without a copy.
         */
        public CheckLicenseRequest(List<TrackedObject> objectsWhichCanAlreadyHaveLicense, Set<String> objectIdsForWhichLicenseCanBeIssued) {
            if (CollectionUtils.isEmpty(objectsWhichCanAlreadyHaveLicense)) {
                throw new IllegalArgumentException("objectsWhichCanAlreadyHaveLicense can't be empty");
            }
            if (CollectionUtils.isEmpty(objectIdsForWhichLicenseCanBeIssued)) {
                throw new IllegalArgumentException("objectIdsForWhichLicenseCanBeIssued can't be empty");
            }
            //we need this to preserve the ordering
            this.objectsWhichCanAlreadyHaveLicense = new LinkedHashSet<>(objectsWhichCanAlreadyHaveLicense);
            this.objectIdsForWhichLicenseCanBeIssued = objectIdsForWhichLicenseCanBeIssued;
        }

        /**
         * One single-object request per tracked object, in list order.
         */
        public static List<CheckLicenseRequest> createFlatList(List<TrackedObject> trackedObjects) {
            return trackedObjects.stream().map(CheckLicenseRequest::new).collect(Collectors.toList());
        }

        @JsonIgnore
        public CheckLicenseRequest getSelf() {
            return this;
        }
    }
}
