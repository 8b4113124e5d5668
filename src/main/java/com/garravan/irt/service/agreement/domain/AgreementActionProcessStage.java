/*
 * Stages an agreement action process passes through; the finalizer sets COMPLETED or FAILED at the
 * end.
 */
package com.garravan.irt.service.agreement.domain;

public enum AgreementActionProcessStage {

    INITIAL_SYNCHRONIZATION,
    ACTIVATE_AGREEMENT,
    DEACTIVATE_AGREEMENT,
    UPDATE_AGREEMENT,
    DELETE_AGREEMENT,
    POST_SYNCHRONIZATION,
    COMPLETED,
    FAILED
}
