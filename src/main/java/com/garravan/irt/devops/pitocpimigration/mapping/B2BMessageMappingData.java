package com.garravan.irt.devops.pitocpimigration.mapping;

import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * What a B2B iFlow needs of a converted message mapping: its name and the file in the bundle.
 */
@Getter
@AllArgsConstructor
public class B2BMessageMappingData implements Serializable {

    private final String messageMappingName;

    /**
     * Built by MessageMappingConverter as MAPPING_FOLDER + name + ".mmap".
     */
    private final String mappingFilePath;
}
