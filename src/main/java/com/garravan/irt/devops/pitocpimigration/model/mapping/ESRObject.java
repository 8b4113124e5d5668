package com.garravan.irt.devops.pitocpimigration.model.mapping;

import com.garravan.irt.common.model.enumeration.TrackedObjectType;

import java.io.Serializable;

import lombok.Builder;
import lombok.Getter;
import lombok.ToString;

/**
 * Identity of an object of the PI Enterprise Services Repository.
 */
@Getter
@Builder
@ToString
public class ESRObject implements Serializable {

    private final String objectId;

    private final String name;

    private final String namespace;

    private final String swcId;

    private final String swcName;

    private final TrackedObjectType objectType;
}
