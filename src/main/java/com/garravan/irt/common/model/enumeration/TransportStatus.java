/*
 * States a transport passes through, from CREATED to IMPORTED, REVERTED or CANCELED.
 */
package com.garravan.irt.common.model.enumeration;

public enum TransportStatus {

    CREATED,
    WAITING_FOR_APPROVAL,
    DECLINED,
    IN_PROGRESS,
    IMPORTED,
    REVERTED,
    CANCELED
}
