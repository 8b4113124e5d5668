package com.garravan.irt.common.model.devops;

/**
 * How the landscapes of a composite landscape pass an object on: each stage takes the latest
 * version, or every stage takes the version locked when the first stage transported it.
 */
public enum TransportWorkflow {
    LATEST_VERSION,
    LOCKED_VERSION
}
