/*
 * States a transport passes through on one target landscape item.
 */
package com.garravan.irt.common.model.transport;

public enum LandscapeItemStatus {
    WAITING_FOR_APPROVAL,
    IN_PROGRESS,
    IMPORTED,
    DECLINED
}
