/*
 * Subclasses supply the property name and the per-organization work, and this class drives both
 * once the Spring application is ready. migrate() walks the active organizations and runs
 * migrateOrganization for each one through a TransactionTemplate. Inside that transaction the
 * marker is read, the work runs, and the marker is written, so the work and the marker commit or
 * roll back together. A failure in one organization is logged and the loop moves on to the next.
 * deploymentType only labels log lines.
 */
package com.garravan.irt.dao.migration;

import com.garravan.irt.common.model.Property;
import com.garravan.irt.dao.daowrapper.OrganizationDao;
import com.garravan.irt.dao.daowrapper.PropertyDao;

import lombok.extern.slf4j.Slf4j;

import org.springframework.boot.context.event.ApplicationReadyEvent;
import org.springframework.context.event.EventListener;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.support.TransactionTemplate;

/**
 * A one-off data change that runs once per active organization after start-up. Each organization
 * is migrated in its own transaction, which also stores the property named by getPropertyName()
 * as "true", so a finished organization is never migrated again.
 */
@Slf4j
public abstract class DataMigration {

    private final TransactionTemplate transactionTemplate;
    private final OrganizationDao organizationDao;
    private final PropertyDao propertyDao;
    private final String deploymentType;

    protected DataMigration(PlatformTransactionManager platformTransactionManager,
                            OrganizationDao organizationDao,
                            PropertyDao propertyDao,
                            String deploymentType) {
        // Built once from the manager and reused for every organization.
        this.transactionTemplate = new TransactionTemplate(platformTransactionManager);
        this.organizationDao = organizationDao;
        this.propertyDao = propertyDao;
        this.deploymentType = deploymentType;
    }

    /**
     * The name must stay stable: under a new name no organization has the marker, so every
     * organization is migrated again.
     */
    protected abstract String getPropertyName();

    /**
     * Called inside the organization's transaction with batchMode false; a RuntimeException thrown
     * here rolls back its changes together with the marker.
     */
    protected abstract void processForOrganization(String organizationId, boolean batchMode);

    /**
     * The listener fires only when the subclass is a Spring bean, after the context is fully
     * started.
     */
    @EventListener(ApplicationReadyEvent.class)
    public void migrate() {
        for (String organizationId : organizationDao.getActiveOrganizationIds()) {
            try {
                // Each organization gets its own transaction, so a failure rolls back only that
                // organization's work.
                transactionTemplate.executeWithoutResult(status -> migrateOrganization(organizationId));
            } catch (RuntimeException ex) {
                log.error("Data migration {} failed for organizationId={} ({} deployment)", getPropertyName(), organizationId, deploymentType, ex);
            }
        }
    }

    private void migrateOrganization(String organizationId) {
        Property property = propertyDao.getByOrganizationIdAndName(organizationId, getPropertyName(), false);
        // Only the exact value "true" counts as done; any other stored value, such as "false",
        // runs the migration again and updates that row.
        if (property != null && "true".equals(property.getValue())) {
            return;
        }
        log.info("Running data migration {} for organizationId={} ({} deployment)", getPropertyName(), organizationId, deploymentType);
        // The work runs before the marker is written, so if the work throws, no marker is stored.
        processForOrganization(organizationId, false);
        // A new property row is inserted the first time; an existing row with another value is
        // updated in place.
        if (property == null) {
            propertyDao.insert(new Property(organizationId, getPropertyName(), "true"), false);
        } else {
            property.setValue("true");
            propertyDao.update(property, false);
        }
    }
}
