package com.garravan.irt.dao.migration.v2109;

/**
 * Merges tracked object groups that describe the same external object.
 */
public interface TrackedObjectsDuplicationResolverInterface {

    /**
     * Has the same parameter list as DataMigration.processForOrganization: one organization id and
     * a batch flag.
     */
    void resolveDuplicates(String organizationId, boolean batchMode);
}
