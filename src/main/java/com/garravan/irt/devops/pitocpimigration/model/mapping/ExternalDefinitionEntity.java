package com.garravan.irt.devops.pitocpimigration.model.mapping;

import com.garravan.irt.common.model.enumeration.ExternalDefinitionCategory;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import lombok.Getter;
import lombok.Setter;

/**
 * An external definition used by a message mapping, with the messages of it the mapping uses.
 */
@Getter
@Setter
public class ExternalDefinitionEntity implements Serializable {

    private byte[] xiObjectPayload;

    private byte[] externalWsdlPayload;

    private ExternalDefinitionMetadata externalDefinitionMetadata;

    @Getter
    @Setter
    public static class ExternalDefinitionMetadata implements Serializable {

        private String externalId;

        private String name;

        private String swcName;

        private ExternalDefinitionCategory category;

        private boolean hasExternalImports;

        private List<String> externalMessageIds = new ArrayList<>();
    }
}
