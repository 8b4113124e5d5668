package com.garravan.irt.common.model;

import java.util.UUID;

import org.apache.commons.lang3.time.FastDateFormat;

/**
 * The system-specific data of an integration object: one subclass per platform.
 */
public abstract class IntegrationObjectData extends AbstractEntity {

    // Used to put dates into hashes that detect changes, so it needs a fixed, full-precision form.
    protected static final FastDateFormat dateFormat = FastDateFormat.getInstance("yyyy-MM-dd'T'HH:mm:ss.SSSZ");

    // The synchronizations link the data's id to its integration object before the data is stored.
    protected IntegrationObjectData() {
        // Every construction draws a new random UUID, so instances built separately don't share an
        // id by default.
        super(UUID.randomUUID().toString());
    }

    public abstract String getIntegrationObjectDataType();

    public abstract String getTitle();
}
