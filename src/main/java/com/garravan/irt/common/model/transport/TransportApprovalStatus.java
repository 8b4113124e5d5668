/*
 * Outcomes that an entry of a transport's approval history can record.
 */
package com.garravan.irt.common.model.transport;

public enum TransportApprovalStatus {
    SENT_TO_APPROVAL,
    APPROVED,
    DECLINED,
    CANCELED,
    REVIEWER_CHANGED
}
