/*
 * Result of one message mapping conversion, typed as a message mapping and holding the mapping
 * name together with the bundle path chosen by the converter.
 */
package com.garravan.irt.devops.pitocpimigration.mapping;

import com.garravan.irt.devops.pitocpimigration.resourceconversion.ResourceConversionResult;
import com.garravan.irt.devops.pitocpimigration.resourceconversion.ResourceType;

import lombok.Getter;

@Getter
public class MessageMappingConversionResult extends ResourceConversionResult {

    private final String messageMappingNameWithoutExtension;

    private final B2BMessageMappingData b2BMessageMappingData;

    public MessageMappingConversionResult(String messageMappingNameWithoutExtension, String mappingFilePath) {
        this.messageMappingNameWithoutExtension = messageMappingNameWithoutExtension;
        // The B2B data is derived here from the same two arguments, so its name always equals
        // messageMappingNameWithoutExtension.
        this.b2BMessageMappingData = new B2BMessageMappingData(messageMappingNameWithoutExtension, mappingFilePath);
    }

    @Override
    public ResourceType getType() {
        return ResourceType.MESSAGE_MAPPING;
    }
}
