/*
 * The four actions that can be requested on agreements.
 */
package com.garravan.irt.service.agreement.api.dto;

public enum AgreementAction {

    ACTIVATE,
    DEACTIVATE,
    UPDATE,
    DELETE
}
