/*
 * Supplies the three installation-specific values that AbstractLicenseService asks for through
 * overridden getters: the salt, the public key used to check licence signatures, and whether this
 * is an on-premise installation. The checks themselves are inherited. This class only passes its
 * DAOs and services up through the constructor and decides on-premise or cloud once, from the
 * deployment type.
 */
package com.garravan.irt.service;

import com.garravan.irt.changetracking.TrackedObjectsHierarchyService;
import com.garravan.irt.dao.daowrapper.AgentDao;
import com.garravan.irt.dao.daowrapper.ConsumerDao;
import com.garravan.irt.dao.daowrapper.PropertyDao;
import com.garravan.irt.dao.daowrapper.TrackedObjectDao;
import com.garravan.irt.dao.service.IntegrationObjectSearchService;
import com.garravan.irt.dao.service.LandscapeSearchService;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

/**
 * Licence service of this installation. Licences are signed by the licence server; only the
 * public half of its key is known here, so a licence can be checked but never made.
 */
// Named so, because the synchronization route calls it by the name "licenseService".
@Service("licenseService")
public class GarravanLicenseService extends AbstractLicenseService {

    /**
     * Base64 text of the verifying key. It must match the key the licence server signs with, or
     * valid licences would fail the check.
     */
    private static final String PUBLIC_KEY =
        "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAtQRji3NoYYNz0uvzOg5SSV88B8D/Nzuyf+tU3u467Of73nApVTUaC9psSPiuJCnKWOBinHlSxoicyCTM1w+9q/HaHgwUNjWfKB6gP8w3y39u907v4oxCcJBaCVF0xreY547Vl3A5jlCx/q4UoCIzlz+bfAJm4adJHF4Xm/WcxjbGTArRk9ojRXXu6LRW3S1ohKxXrC7W77aFJAGjw8GUy8VYFuRieXymjrDHr+8iGrNhfmm7hbzr+jXdw4x+CN9+xMzivSd69xZN5MFFX/REoQrFtUpLhPqSx1DMX+ZNyIC8/gsBOABmOaQAvtCGUiV/44LYGB6Vb2ytm8GAYJmgkQIDAQAB";

    /**
     * A fixed value handed to the base class through getLicenseSalt; changing it changes what the
     * base class receives for every licence.
     */
    private static final String LICENSE_SALT = "garravan-irt-license";

    private final boolean onPremise;

    public GarravanLicenseService(
        TrackedObjectDao trackedObjectDao,
        ConsumerDao consumerDao,
        AgentDao agentDao,
        LicensePersistenceService licensePersistenceService,
        TrackedObjectsHierarchyService trackedObjectsHierarchyService,
        IntegrationObjectSearchService integrationObjectSearchService,
        LandscapeSearchService landscapeSearchService,
        AutolicensingService autolicensingService,
        PropertyDao propertyDao,
        @Value("${irt.deployment-type}") String deploymentType
    ) throws Exception {
        // The constructor declares throws Exception, so a failure while the base class is set up
        // stops the creation of this bean.
        super(trackedObjectDao, consumerDao, agentDao, licensePersistenceService, trackedObjectsHierarchyService,
            integrationObjectSearchService, landscapeSearchService, autolicensingService, propertyDao);
        // Only the value cloud, in any letter case, counts as a cloud deployment; any other value,
        // including a misspelling, means on-premise. The property has no default, so startup fails
        // when it is missing.
        this.onPremise = !"cloud".equalsIgnoreCase(deploymentType);
    }

    @Override
    protected String getLicenseSalt() {
        return LICENSE_SALT;
    }

    @Override
    protected String getPublicKey() {
        return PUBLIC_KEY;
    }

    @Override
    protected boolean isOnPremise() {
        return onPremise;
    }
}
