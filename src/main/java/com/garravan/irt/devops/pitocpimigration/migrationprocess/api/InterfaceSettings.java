package com.garravan.irt.devops.pitocpimigration.migrationprocess.api;

import java.io.Serializable;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * A receiver interface of the integrated configuration: name is the interface DesignObjectID as
 * text, mapping the operation mapping used for it.
 */
@Getter
@Setter
@ToString
public class InterfaceSettings implements Serializable {

    private String name;

    private String mapping;

    private String condition;

    private boolean excluded;

    /**
     * The linked iFlow data is part of this object's serialized form, so IFlowMigrationData must
     * stay Serializable.
     */
    private IFlowMigrationData iflowMigrationData;
}
