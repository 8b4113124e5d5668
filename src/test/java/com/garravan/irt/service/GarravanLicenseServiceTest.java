/*
 * Runs GarravanLicenseService against a real database context: the DataSourceConfig and MyBatis
 * mapper beans, with Liquibase migrations applied. Each test runs in a transaction that Spring's
 * test support rolls back, so the licence rows written by storeLicence are gone afterwards. Each
 * test stores one licence under its own organization id through IrtLicenseDao. It then calls the
 * service's validate methods, which are given that id or the stored licence. The service itself is
 * not a bean of this context and is rebuilt by hand before every test from the autowired DAOs.
 */
package com.garravan.irt.service;

import com.garravan.irt.common.exception.LicenseException;
import com.garravan.irt.common.model.enumeration.Platform;
import com.garravan.irt.common.model.license.IrtLicense;
import com.garravan.irt.config.db.DataSourceConfig;
import com.garravan.irt.dao.config.MybatisMappersConfig;
import com.garravan.irt.dao.daowrapper.AgentDao;
import com.garravan.irt.dao.daowrapper.ConsumerDao;
import com.garravan.irt.dao.daowrapper.IrtLicenseDao;
import com.garravan.irt.dao.daowrapper.PropertyDao;
import com.garravan.irt.dao.daowrapper.TicketDao;
import com.garravan.irt.dao.daowrapper.TrackedObjectDao;
import com.garravan.irt.license.DeploymentType;
import com.garravan.irt.license.LicenseModelVersion;
import com.garravan.irt.license.ObjectLicense;
import com.garravan.irt.license.ProductLicense;

import java.security.SecureRandom;
import java.util.Base64;
import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.ImportAutoConfiguration;
import org.springframework.boot.autoconfigure.jdbc.DataSourceTransactionManagerAutoConfiguration;
import org.springframework.boot.autoconfigure.liquibase.LiquibaseAutoConfiguration;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.transaction.annotation.Transactional;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

/**
 * The licence checks of GarravanLicenseService on licences stored in the database. No licence can
 * be made that passes, so only refusals are tested: a licence not signed with the private half of
 * the fixed key, an expired one and a missing one.
 */
@SpringBootTest(
    classes = {DataSourceConfig.class, MybatisMappersConfig.class}
)
@ImportAutoConfiguration({LiquibaseAutoConfiguration.class, DataSourceTransactionManagerAutoConfiguration.class})
@Transactional
class GarravanLicenseServiceTest {

    // Milliseconds in one day, as a long. This keeps 365 * DAY, which is 31,536,000,000, from
    // overflowing int, whose maximum is 2,147,483,647.
    private static final long DAY = 24L * 60 * 60 * 1000;

    // JUnit creates a new test instance per method, so each test gets a fresh id, and no row left
    // by another test can be found under it.
    private final String organizationId = UUID.randomUUID().toString();

    // These DAOs come from the MyBatis mapper context; the service that uses them is assembled in
    // createService.
    @Autowired
    private IrtLicenseDao irtLicenseDao;
    @Autowired
    private TicketDao ticketDao;
    @Autowired
    private ConsumerDao consumerDao;
    @Autowired
    private TrackedObjectDao trackedObjectDao;
    @Autowired
    private AgentDao agentDao;
    @Autowired
    private PropertyDao propertyDao;

    // Replaced before every test, so no state carries over between the two tests.
    private GarravanLicenseService licenseService;

    // Collaborators passed as null are used only after a licence has passed its checks.
    @BeforeEach
    void createService() throws Exception {
        // Built on the same DAO instances the test writes through, inside the same transaction, so
        // the licences inserted by storeLicence are visible to it.
        LicensePersistenceService licensePersistenceService = new LicensePersistenceService("https", "license.example", 443,
            ticketDao, consumerDao, null, trackedObjectDao, agentDao, irtLicenseDao, null, null, null);
        // The last argument, "on-premise", corresponds to the DeploymentType.ON_PREMISE that
        // storeLicence gives every licence.
        licenseService = new GarravanLicenseService(trackedObjectDao, consumerDao, agentDao, licensePersistenceService,
            null, null, null, null, propertyDao, "on-premise");
    }

    @Test
    void refusesALicenceNotSignedWithTheFixedKey() {
        // The end date lies a year ahead (now + 31,536,000,000 ms), so an expired date cannot be
        // the reason this licence is refused; the random key is the only flaw.
        IrtLicense irtLicense = storeLicence(new Date(System.currentTimeMillis() + 365 * DAY), randomSignature());

        // validateLicense reports the bad signature by returning false. Each validate call below
        // looks the same licence up by organizationId and throws LicenseException with the message
        // "Product license is not valid".
        assertThat(licenseService.validateLicense(irtLicense)).isFalse();
        assertThatThrownBy(() -> licenseService.validateTestingLicenseEndDate(organizationId, false))
            .isInstanceOf(LicenseException.class).hasMessage("Product license is not valid");
        // Even a request for a single agent gets the invalid-licence message, not one about the
        // agent count.
        assertThatThrownBy(() -> licenseService.validateNumberOfAgents(1, organizationId, false))
            .isInstanceOf(LicenseException.class).hasMessage("Product license is not valid");
        assertThatThrownBy(() -> licenseService.validateTestCaseRunning(organizationId, Set.of(Platform.CPI), false))
            .isInstanceOf(LicenseException.class).hasMessage("Product license is not valid");

        // An object licence tied to the stored licence by its id, carrying its own random key; it
        // is refused by returning false under model V1, not by an exception.
        ObjectLicense objectLicense = new ObjectLicense();
        objectLicense.setLicenseId(irtLicense.getId());
        objectLicense.setSystemId("CPI_DEV");
        objectLicense.setObjectHash("abc");
        objectLicense.setTesting(true);
        objectLicense.setLicenseKey(randomSignature());
        assertThat(licenseService.validateObjectLicenses(List.of(objectLicense), LicenseModelVersion.V1)).isFalse();
    }

    @Test
    void refusesAnExpiredUnsignedOrMissingLicence() {
        // The end date is a day in the past (now − 86,400,000 ms) and the key is null, so the
        // licence is both expired and unsigned. The assertions require only a LicenseException,
        // not which of the two causes it.
        storeLicence(new Date(System.currentTimeMillis() - DAY), null);
        assertThatThrownBy(() -> licenseService.validateTestingLicenseEndDate(organizationId, false))
            .isInstanceOf(LicenseException.class);
        assertThatThrownBy(() -> licenseService.validateDevOpsLicenseEndDate(organizationId, false))
            .isInstanceOf(LicenseException.class);
        assertThatThrownBy(() -> licenseService.validateRecordingCreation(organizationId, Set.of(Platform.PRO), false))
            .isInstanceOf(LicenseException.class);

        // No licence was stored under this id, so the refusal names the missing licence rather
        // than a date or a signature.
        String otherOrganizationId = UUID.randomUUID().toString();
        assertThatThrownBy(() -> licenseService.validateTestingLicenseEndDate(otherOrganizationId, false))
            .isInstanceOf(LicenseException.class).hasMessageContaining("Cannot find License");
        assertThatThrownBy(() -> licenseService.validateNumberOfAgents(1, otherOrganizationId, false))
            .isInstanceOf(LicenseException.class).hasMessageContaining("Cannot find License");
    }

    // Stores a licence with all three end dates set to endDate and no object licences. It returns
    // the row as read back from the database, not the object built here.
    private IrtLicense storeLicence(Date endDate, String licenseKey) {
        ProductLicense productLicense = new ProductLicense();
        productLicense.setLicenseId(UUID.randomUUID().toString());
        productLicense.setDeploymentType(DeploymentType.ON_PREMISE);
        productLicense.setMaxNumberOfAgents(-1);
        productLicense.setTestingLicenseEndDate(endDate);
        productLicense.setDevOpsLicenseEndDate(endDate);
        productLicense.setPiToCpiMigrationLicenseEndDate(endDate);
        productLicense.setObjectLicenses(List.of());
        productLicense.setLicenseKey(licenseKey);

        IrtLicense irtLicense = new IrtLicense();
        // The stored licence shares its id with the product licence, and the object licence in the
        // first test refers to it through irtLicense.getId().
        irtLicense.setId(productLicense.getLicenseId());
        irtLicense.setOrganizationId(organizationId);
        irtLicense.setProductLicense(productLicense);
        // Serialization runs after every product-licence field is set, since the insert writes the
        // serialized form.
        irtLicense.serializeLicenseData();
        // The model version is set on the deserialized additional data before
        // serializeAdditionalData runs, the same set-then-serialize order used for the product
        // licence.
        irtLicense.getDeserializedAdditionalData().setLicenseModelVersion(LicenseModelVersion.V1);
        irtLicense.serializeAdditionalData();
        irtLicenseDao.insert(irtLicense, false);
        // Read back by organization id; because the id is unique to this test, the only match is
        // the row just inserted.
        return irtLicenseDao.selectByOrganizationId(organizationId, false);
    }

    // the size of an RSA-2048 signature, made by no key
    private static String randomSignature() {
        // 256 random bytes encode to 344 Base64 characters (86 groups of 4, the last padded with
        // "==").
        byte[] bytes = new byte[256];
        new SecureRandom().nextBytes(bytes);
        return Base64.getEncoder().encodeToString(bytes);
    }
}
