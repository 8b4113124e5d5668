/*
 * Kinds of external configuration store entries; only the PI-to-CPI migration config exists.
 */
package com.garravan.irt.common.model.enumeration;

public enum ExternalConfigurationStoreEntryType {

    PI_TO_CPI_MIGRATION_CONFIG
}
