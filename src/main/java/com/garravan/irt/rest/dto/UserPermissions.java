package com.garravan.irt.rest.dto;

import lombok.Getter;

/**
 * What the current user may do with the returned data, so the UI can offer only those actions.
 */
@Getter
public class UserPermissions {

    private final boolean editTickets;

    private final boolean workWithLandscape;

    private UserPermissions(boolean editTickets, boolean workWithLandscape) {
        this.editTickets = editTickets;
        this.workWithLandscape = workWithLandscape;
    }

    /**
     * The only way to build an instance; both flags are final, so they never change after
     * creation.
     */
    public static UserPermissions initForTickets(boolean canEditTickets, boolean canWorkWithLandscape) {
        return new UserPermissions(canEditTickets, canWorkWithLandscape);
    }
}
