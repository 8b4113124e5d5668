package com.garravan.irt.devops.pitocpimigration.model.operation;

import com.garravan.integration.directory.dto.DesignObjectID;

import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.ToString;

/**
 * A service interface operation: its request message and whether it is synchronous.
 */
@Getter
@ToString
@AllArgsConstructor(staticName = "of")
public class OperationEntity implements Serializable {

    private final DesignObjectID id;

    private final String requestMessageName;

    private final Boolean synchronous;

    public boolean isSynchronous() {
        return Boolean.TRUE.equals(synchronous);
    }
}
