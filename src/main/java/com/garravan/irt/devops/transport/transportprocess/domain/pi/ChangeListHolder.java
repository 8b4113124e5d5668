package com.garravan.irt.devops.transport.transportprocess.domain.pi;

import com.garravan.integration.directory.dto.ChangeListID;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.ToString;

/**
 * A change list of the PI Integration Directory that a transport created and may activate or
 * revert.
 */
@Getter
@ToString
@AllArgsConstructor(access = AccessLevel.PRIVATE)
public class ChangeListHolder {

    private final ChangeListID changeListID;

    /**
     * Rejects a missing wrapper and a wrapper whose inner id is null, so every holder carries a
     * change list id.
     */
    public static ChangeListHolder create(ChangeListID changeListID) {
        if (changeListID == null || changeListID.getChangeListID() == null) {
            throw new IllegalArgumentException("Change list id is required");
        }
        return new ChangeListHolder(changeListID);
    }
}
